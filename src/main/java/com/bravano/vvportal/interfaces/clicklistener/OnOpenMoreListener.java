/*
 * Callback carrying a group's id, type and name; AdapterDiscover gives it to
 * DiscoverFragmentCategory.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnOpenMoreListener {
    void onOpernMore(int groupId, int groupType, String groupName);
}

/*
 * Callback carrying a page id; AdapterDiscover hands it to DiscoverFragmentPop.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnBookItemClickListener {
    void onSliderItemClick(int pageId);
}

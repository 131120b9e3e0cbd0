/*
 * Callback carrying a position and a name; AdapterDiscover passes it to DiscoverFragmentPop.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnSliderBtnMoreClickListener {
    void onSliderBtnMoreCLick(int position, String name);
}

/*
 * Receives the MySeries tied to a tapped page of AdapterBannerLarge.
 */
package com.bravano.vvportal.interfaces.clicklistener;

import com.bravano.vvportal.entity.MySeries;

public interface OnBannerLargeClickListener {
    void onBannerLargeClick(MySeries mySeries);
}

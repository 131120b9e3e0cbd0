/*
 * Callback carrying a bid; AdapterBookDetail hands it to each BookDetailPagerFragment.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnOpenBookDetailListener {
    void onOpenBookDetail(int bid);
}

/*
 * The two methods pair up: one call when the tab is entered, the other when it is left.
 */
package com.bravano.vvportal.interfaces;

/**
 * Told by BookShopActivity when the bookshelf tab is selected (with a series to open, if any) or
 * left.
 */
public interface OnBookshelfPageSelectedListener {
    void onBookshelfPageSelected(boolean openSeries, int seriesId, int seriesPayed);

    void onBookshelfPageNotSelected();
}

/*
 * Carries no data; the receiver reads whatever state it needs itself.
 */
package com.bravano.vvportal.interfaces;

/**
 * Told by BookShopActivity when the recommend tab becomes the current page.
 */
public interface OnRecommendPageSelectedListener {
    void onRecommendPageSelected();
}

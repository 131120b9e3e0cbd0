/*
 * Neither method has arguments, so the receiver tracks for itself whether it is shown.
 */
package com.bravano.vvportal.interfaces;

/**
 * Told by the shop and single-book screens when the personal page is shown or left.
 */
public interface OnPersonalPageSelectedListener {
    void onPersonalPageSelected();

    void onPersonalPageNotSelected();
}

/*
 * Carries no data, so the receiver fetches what it needs after the call.
 */
package com.bravano.vvportal.interfaces;

/**
 * Told by BookDetailFragment when its book data has arrived.
 */
public interface OnGetBookDetailDataListener {
    void OnGetBookDetailData();
}

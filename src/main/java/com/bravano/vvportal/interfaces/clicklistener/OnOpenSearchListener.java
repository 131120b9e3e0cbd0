/*
 * Single callback carrying one string used to open a search.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnOpenSearchListener {
    void onOpenSearch(String str);
}

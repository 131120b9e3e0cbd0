/*
 * Receivers read each part by its fixed index in the one array, so the array must keep that order.
 */
package com.bravano.vvportal.interfaces;

/**
 * Callback for a request that answers with several typed parts at once (the book's data.zip:
 * index 0 menu, 1 link list, 2 media list); exactly one of the two methods is called.
 */
public interface ITypeRequestListener {
    void onResponse(String[] responseArray);

    void onError();
}

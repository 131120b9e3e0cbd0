/*
 * Callback for a request's outcome: onResponse gets the reply text, and onError carries no
 * details.
 */
package com.bravano.vvportal.interfaces;

public interface VVPRequestListener {
    void onResponse(String response);

    void onError();
}

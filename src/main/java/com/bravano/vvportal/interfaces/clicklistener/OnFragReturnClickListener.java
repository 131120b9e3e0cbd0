/*
 * Single callback with no arguments for a return click.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnFragReturnClickListener {
    void onReturnClick();
}

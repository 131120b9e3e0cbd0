/*
 * Single callback with no arguments for a login click.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnPersonalLoginClickListener {
    void onLoginClick();
}

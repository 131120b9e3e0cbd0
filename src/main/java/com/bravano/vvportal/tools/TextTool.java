/*
 * Static helpers that guard TextView text and check the format of a password.
 */
package com.bravano.vvportal.tools;

import android.widget.TextView;

/**
 * Text helpers for the screens and forms.
 */
public class TextTool {
    /**
     * A null text is shown as empty.
     */
    public static void setText(TextView tv, String text) {
        tv.setText(text == null ? "" : text);
    }

    /**
     * A valid password is 6 to 16 letters or digits.
     */
    public static boolean checkPassword(String password) {
        // matches() requires the whole string to fit, so a space or symbol anywhere fails:
        // "abc123" passes, and "abc12", with only 5 characters, fails.
        return password != null && password.matches("[A-Za-z0-9]{6,16}");
    }
}

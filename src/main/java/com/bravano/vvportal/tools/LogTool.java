/*
 * A thin wrapper over android.util.Log. Each method writes at info level under its own tag (flow,
 * login, lyfdebug, download or media), except logE, which logs at error level and also prints the
 * stack trace. Every method is gated by DEBUG.
 */
package com.bravano.vvportal.tools;

import android.util.Log;

public class LogTool {

    /**
     * Setting this to false silences every method here, including the stack traces that logE
     * prints.
     */
    private static boolean DEBUG = true;
    private static String LOG_TAG = "lyfdebug";

    public static void logFlow(String str) {
        if (DEBUG) {
            Log.i("flow", str);
        }
    }

    public static void logLoginFlag(String str) {

        if (DEBUG) {
            Log.i("login", str);
        }
    }

    public static void logI(String logStr) {

        if (DEBUG) {
            Log.i(LOG_TAG, logStr);
        }
    }

    public static void logE(Throwable t) {

        if (DEBUG) {
            t.printStackTrace();
            Log.e(LOG_TAG, t.getMessage(), t);
        }
    }

    public static void logDown(String logStr) {

        if (DEBUG) {
            Log.i("download", logStr);
        }
    }

    public static void logMedia(String logStr) {
        if (DEBUG) {
            Log.i("media", logStr);
        }
    }
}

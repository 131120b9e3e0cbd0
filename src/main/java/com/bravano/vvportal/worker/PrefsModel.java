/*
 * Wraps the app's private SharedPreferences for the last server time and a per-user message time.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

public class PrefsModel {

    public static final String SERVER_TIME = "server_time";
    public static final String MSG_TIME = "msg_time";

    /**
     * Initialised when the class loads, so MyApplication.instance must already be set by then.
     */
    private static SharedPreferences mPrefs = MyApplication.instance.getSharedPreferences("com.bravano.vvportal", Context.MODE_PRIVATE);

    public static void setServerTime(long time) {
        mPrefs.edit().putLong(SERVER_TIME, time).apply();
    }

    public static long getServerTime() {
        // Without a stored value this falls back to the device clock.
        return mPrefs.getLong(SERVER_TIME, System.currentTimeMillis());
    }

    public static void setUserMsgTime(int user_id, long time) {
        // The key appends the id, e.g. user 7 uses msg_time7; a user with no stored time reads 0.
        mPrefs.edit().putLong(MSG_TIME + user_id, time).apply();
    }

    public static long getUserMsgTime(int user_id) {
        return mPrefs.getLong(MSG_TIME + user_id, 0L);
    }
}

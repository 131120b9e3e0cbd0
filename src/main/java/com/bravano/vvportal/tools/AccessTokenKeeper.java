/*
 * Stores only the token string of a Weibo OAuth2 token, under one key of a private preferences
 * file, and rebuilds a token object from that string when it is read. Expiry and the other token
 * fields are not kept, so a token read back carries only its string.
 */
package com.bravano.vvportal.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in SharedPreferences between shares.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "weibo_access_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * A null token (an authorization reply that held none) leaves the stored one as it is.
     */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (token == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so an immediate read already sees the new token.
        pref.edit().putString(KEY_ACCESS_TOKEN, token.getToken()).apply();
    }

    /**
     * Returns the stored token, or null when none was stored.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to empty, which is then treated as no token.
        String token = pref.getString(KEY_ACCESS_TOKEN, "");
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        // The SDK builds a token from the values of an authorization reply.
        Bundle values = new Bundle();
        values.putString(KEY_ACCESS_TOKEN, token);
        return Oauth2AccessToken.parseAccessToken(values);
    }
}

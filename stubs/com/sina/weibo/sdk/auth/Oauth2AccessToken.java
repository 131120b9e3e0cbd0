// Stand-in for the Sina Weibo SDK's Oauth2AccessToken (the SDK is not served here): a token parsed from
// an authorization bundle (access_token, expires_in in seconds). The stand-in Weibo account's bundle
// comes from standInAccount().
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private static final String ACCOUNT_UID = "6190523871";
	private static final String ACCOUNT_TOKEN = "2.00Hq1wYGstandin7a3b9c0d1e2f3a4b";
	private static final long ACCOUNT_EXPIRES_IN = 157679999L;

	private String token = "";
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		if (bundle == null) return null;
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.token = bundle.getString("access_token", "");
		String expiresIn = bundle.getString("expires_in");
		if (!TextUtils.isEmpty(expiresIn)) {
			accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
		}
		return accessToken;
	}

	/** The authorization bundle of the stand-in Weibo account. */
	public static Bundle standInAccount() {
		Bundle values = new Bundle();
		values.putString("uid", ACCOUNT_UID);
		values.putString("access_token", ACCOUNT_TOKEN);
		values.putString("expires_in", String.valueOf(ACCOUNT_EXPIRES_IN));
		return values;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
	}

	public String getToken() {
		return token;
	}
}

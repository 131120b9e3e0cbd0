// Stand-in for the Sina Weibo SDK's AuthInfo (the SDK is not served here): the app key, redirect URL
// and scope of an authorization, which the stand-in account does not need.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	/**
	 * Drops its arguments, which the SDK's AuthInfo keeps.
	 */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}

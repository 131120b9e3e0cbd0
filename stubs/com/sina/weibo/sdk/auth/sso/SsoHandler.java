// Stand-in for the Sina Weibo SDK's SsoHandler (the SDK and the Weibo client are not served here):
// authorize() signs in the stand-in Weibo account at once and hands its token bundle to the listener on
// the main looper, so no activity result is pending for authorizeCallBack.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	/**
	 * Both arguments are ignored here, whereas the SDK's handler keeps the activity and the auth
	 * info to start the Weibo client.
	 */
	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Oauth2AccessToken.standInAccount());
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

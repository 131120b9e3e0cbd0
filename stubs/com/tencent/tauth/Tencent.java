// Stand-in for the Tencent QQ SDK's Tencent (the SDK and the QQ client are not served here): there is
// one stand-in QQ account with a stable openId. login() signs it in at once and, as the SDK does after
// the QQ client returns, calls the listener on the main looper with the login JSON (the app forwards no
// onActivityResult to the SDK).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** The stand-in QQ account. */
	public static final String ACCOUNT_OPEN_ID = "5A3C0D1E2F4B6A7C8D9E0F1A2B3C4D5E";
	static final String ACCOUNT_ACCESS_TOKEN = "8C643ECD8A47EEE7BA342F8F0EF303A4";
	private static final long EXPIRES_IN = 7776000L;

	private final QQToken token = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		// appId and context are ignored, though the SDK uses the app id; each new instance's token
		// stays empty until its own login runs.
		return new Tencent();
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
					response.put("openid", ACCOUNT_OPEN_ID);
					response.put("access_token", ACCOUNT_ACCESS_TOKEN);
					response.put("expires_in", EXPIRES_IN);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
					return;
				}
				token.setOpenId(ACCOUNT_OPEN_ID);
				token.setAccessToken(ACCOUNT_ACCESS_TOKEN);
				listener.onComplete(response);
			}
		});
	}

	public QQToken getQQToken() {
		return token;
	}

	public String getOpenId() {
		return token.getOpenId();
	}
}

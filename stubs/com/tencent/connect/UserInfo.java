// Stand-in for the Tencent QQ SDK's UserInfo (the SDK and QQ's servers are not served here): answers
// the profile of the stand-in QQ account (see Tencent) on the main looper, as the SDK does; a token that
// is not logged in gets an error.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null || !token.isSessionValid()) {
					listener.onError(new UiError(100030, "not logged in", null));
					return;
				}
				JSONObject info = new JSONObject();
				try {
					info.put("ret", 0);
					info.put("nickname", "QQ读者");
					// in the app's language: the app compares it with its gender_male string
					info.put("gender", "Male");
					info.put("province", "北京");
					info.put("figureurl_qq_2", "http://images.example/files/image/qq/" + token.getOpenId() + "/100.png");
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
					return;
				}
				listener.onComplete(info);
			}
		});
	}
}

// Stand-in for the Sina Weibo SDK's WeiboShareSDK and its share API (the SDK and the Weibo client are
// not served here). sendRequest posts as the stand-in Weibo account (Oauth2AccessToken.standInAccount):
// the request is kept in lastRequest (what a user would see posted); with no token given, the account is
// authorized first and the listener gets its token; then the reply comes back to the calling activity
// as the Weibo client sends it, an intent to that activity's class (FLAG_ACTIVITY_SINGLE_TOP |
// FLAG_ACTIVITY_NEW_TASK, so a running single-top activity gets it in onNewIntent), which
// handleWeiboResponse turns into a BaseResponse.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareSDK {
	private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";

	/** The last share request posted, null before any. */
	public static volatile SendMultiMessageToWeiboRequest lastRequest;

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			// Does nothing here; the SDK registers the app key with the installed Weibo client.
			@Override
			public void registerApp() {
			}

			// Unlike the SDK, no Weibo client or web page is opened, and the reply always carries
			// errCode 0.
			@Override
			public void sendRequest(final Activity activity, final SendMultiMessageToWeiboRequest request, AuthInfo authInfo, final String token, final WeiboAuthListener listener) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(token)) {
							listener.onComplete(Oauth2AccessToken.standInAccount());
						}
						lastRequest = request;
						Intent reply = new Intent(activity, activity.getClass());
						reply.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						reply.putExtra(EXTRA_ERRCODE, 0);
						activity.startActivity(reply);
					}
				});
			}

			@Override
			public void handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) return;
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 2);
				response.onResponse(resp);
			}
		};
	}
}

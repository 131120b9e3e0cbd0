// Stand-in for the Sina Weibo SDK's IWeiboShareAPI (the SDK is not served here); see WeiboShareSDK.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {
	void registerApp();

	void sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener);

	void handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}

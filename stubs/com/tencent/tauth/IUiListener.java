// Stand-in for the Tencent QQ SDK's IUiListener (the SDK is not served here): the answer of login and
// of UserInfo.getUserInfo.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}

// Stand-in for the Tencent QQ SDK's QQToken (the SDK is not served here): once logged in, the
// account's openId and access token.
package com.tencent.connect.auth;

public class QQToken {
	private String openId;
	private String accessToken;

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isSessionValid() {
		// Unlike the SDK's token, no expiry time is kept or checked.
		return openId != null && accessToken != null;
	}
}

// Stand-in for the Sina Weibo SDK's BaseResponse (the SDK is not served here): the reply to a share
// request (errCode 0 posted, 1 cancelled, 2 failed).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
}

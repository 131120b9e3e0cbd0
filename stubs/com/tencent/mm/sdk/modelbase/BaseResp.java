// Stand-in for the old WeChat SDK's BaseResp (com.tencent.mm.sdk; not served here): errCode 0 done,
// -2 cancelled by the user, -3 failed to send.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
}

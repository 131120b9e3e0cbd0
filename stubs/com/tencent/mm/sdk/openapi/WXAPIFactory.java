// Stand-in for the old WeChat SDK's WXAPIFactory and its API (com.tencent.mm.sdk; WeChat is not served
// here). sendReq shares as the WeChat client would: the request is kept in lastRequest (what a user
// would see posted), and the reply (BaseResp, errCode 0) comes back as WeChat sends it, an intent to
// the app's <package>.wxapi.WXEntryActivity, whose handleIntent hands it to the handler's onResp when
// its API was created with the app id the request was sent under (else the reply is not for it).
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_APP_ID = "_wxapi_app_id";

	/** The last request sent to WeChat, null before any. */
	public static volatile BaseReq lastRequest;

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		// checkSignature is ignored, and registerApp below does nothing; the SDK checks WeChat's
		// signing certificate and registers the app id with the WeChat client.
		return new IWXAPI() {
			@Override
			public void registerApp(String appId) {
			}

			@Override
			public void sendReq(BaseReq req) {
				lastRequest = req;
				String pkg = context.getPackageName();
				Intent reply = new Intent();
				reply.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
				reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				reply.putExtra(EXTRA_ERRCODE, 0);
				reply.putExtra(EXTRA_APP_ID, appId);
				context.startActivity(reply);
			}

			@Override
			public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE) || !appId.equals(intent.getStringExtra(EXTRA_APP_ID))) return;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -3);
				handler.onResp(resp);
			}
		};
	}
}

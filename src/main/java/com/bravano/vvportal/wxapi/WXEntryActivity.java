/*
 * Receives the WeChat SDK's callback intent, passes it to the SDK for dispatch, and reports the
 * outcome as a short toast before closing. onCreate builds the API object and calls handleIntent
 * with this activity as the handler, so the SDK calls back onReq or onResp. onResp picks a message
 * from the response error code, shows it near the bottom of the screen, and finishes.
 */
package com.bravano.vvportal.wxapi;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    
    private IWXAPI api;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Resources res = getResources();
		// This default covers every code the switch does not match, such as other negative codes,
		// and is the same text as -3 and -2, so only 0 selects error_text_1125.
		String result = res.getString(R.string.error_text_1126);
        // 0 means success; other codes show the failure text
        switch (resp.errCode) {
        case -3:
        	result = res.getString(R.string.error_text_1126);
            break;
        case -2:
        	result = res.getString(R.string.error_text_1126);
            break;
        case 0:
        	result = res.getString(R.string.error_text_1125);
            break;
        }
        Toast toast = Toast.makeText(this, result, Toast.LENGTH_SHORT);
        // Anchors the toast at the bottom with an x offset of 17 and a y offset of 80 pixels.
        toast.setGravity(Gravity.BOTTOM, 17, 80);
        toast.show();
        // Closes the activity once the result is shown, so it does not stay on the back stack.
        finish();
	}
}

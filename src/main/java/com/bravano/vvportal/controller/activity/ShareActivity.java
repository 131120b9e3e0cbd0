/*
 * Posts an intro text and a cover thumbnail to Weibo through the Weibo SDK, then closes. onCreate
 * reads the "intro" and "cover" extras. Only on a first start with both non-empty does it register
 * the API, load the thumbnail through ShareModel and call sendWeibo; otherwise it finishes at
 * once. onNewIntent hands returning intents to ShareModel with this activity as the response
 * handler, and onResponse then finishes. The access token is read from AccessTokenKeeper before
 * sending and written back on completion.
 */
package com.bravano.vvportal.controller.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.AccessTokenKeeper;
import com.bravano.vvportal.worker.ShareModel;

public class ShareActivity extends PhoneScreenPortActivity implements WeiboAuthListener, IWeiboHandler.Response {


    /**
     * Created in onCreate only on the sending path, right before sendWeibo, which uses it.
     */
    private IWeiboShareAPI weiboAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        /*获取启动该act的页面传送来的数据*/
        String intro = intent.getStringExtra("intro");
        String cover = intent.getStringExtra("cover");

        /*没有数据就直接finish*/
        if (savedInstanceState == null) {
            if (!TextUtils.isEmpty(intro) && !TextUtils.isEmpty(cover)) {

                /*初始化weibo*/
                weiboAPI = WeiboShareSDK
                        .createWeiboAPI(MyApplication.instance, "YOUR_WEIBO_APP_KEY");
                weiboAPI.registerApp();

                /*根据cover url获取thumb bitmap*/
                sendWeibo(intro, ShareModel.getThumbBitmap(cover));

            } else {
                finish();
            }
        } else {
            // A recreated activity finishes instead of sending again.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*发送微博*/

    public void sendWeibo2(String intro, Bitmap thumb) {
        // Alternative send that leaves building the message to ShareModel, passing this activity
        // as both of its first two arguments.
        ShareModel.getInstance().sendWeibo(this, this, intro, thumb);
    }

    @Override
    public void onComplete(Bundle bundle) {
        // Stores the parsed token only when its session is valid, with a different toast for each
        // outcome.
        final Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);

        if (newToken.isSessionValid()) {

            makeToast(MyApplication.instance.getResources().getString(R.string.error_text_1125));
            AccessTokenKeeper.writeAccessToken(MyApplication.instance, newToken);

        } else {
            makeToast(MyApplication.instance.getResources().getString(R.string.error_text_1126));
        }
    }

    @Override
    public void onWeiboException(WeiboException e) {

    }

    @Override
    public void onCancel() {

    }

    /*接收回调*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShareModel.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareModel.getInstance().handleWeiboResponse(intent, this);
    }

    /**
     * Finishes whatever the response reports, so every outcome closes the share screen.
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        finish();
    }

    /*发送微博*/
    public void sendWeibo(String intro, Bitmap thumb) {

        WeiboMultiMessage msg = new WeiboMultiMessage();

        /*为msg添加文字内容*/
        TextObject textObject = new TextObject();
        // The post text is the intro followed directly by a fixed link, with no separator.
        textObject.text = intro + "http://apps.share.example/portal/app.html";
        msg.textObject = textObject;

        /*添加图片内容*/
        if (thumb != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(thumb);
            msg.imageObject = imageObject;
        }

        /*创建包装请求对象，封装需要跳转到微博客户端的数据*/
        SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();

        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.multiMessage = msg;

        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://203.0.113.12/vp22", "");
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(MyApplication.instance);
        // An empty string is sent when no token is stored; the listener below stores whatever
        // token completion returns.
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }

        final Resources res = MyApplication.instance.getResources();

        // Completion shows error_text_1125 and stores the returned token without a validity check.
        // Exception and cancel both show error_text_1126.
        weiboAPI.sendRequest(this, req, authInfo, token, new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                makeToast(res.getString(R.string.error_text_1125));

                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(MyApplication.instance, newToken);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                makeToast(res.getString(R.string.error_text_1126));
            }

            @Override
            public void onCancel() {
                makeToast(res.getString(R.string.error_text_1126));
            }
        });
    }

    @Override
    public void makeToast(final String text) {
        // Posts to the UI thread, so callers on any thread can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

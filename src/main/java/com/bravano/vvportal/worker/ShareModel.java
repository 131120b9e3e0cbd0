/*
 * Wraps the Weibo share SDK in a lazily created singleton. The constructor registers the app once.
 * sendWeibo starts SSO authorization and sends a text message with an optional image. The hosting
 * Activity must forward its activity results through onActivityResult and incoming response
 * Intents through handleWeiboResponse so the SDK can complete both steps. The SsoHandler from the
 * latest sendWeibo call is kept in a field so onActivityResult can reach it, and getThumbBitmap
 * and buildTransaction are static helpers for preparing an image and an id.
 */
package com.bravano.vvportal.worker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.AccessTokenKeeper;
import com.bravano.vvportal.tools.MD5;

public class ShareModel {

    public static final String KEY_INTRO = "intro";
    public static final String KEY_COVER = "cover";

    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "http://203.0.113.12/vp22";

    /**
     * Created once in the constructor with the application context, so it is not tied to any
     * single Activity.
     */
    private IWeiboShareAPI weiboAPI;
    /**
     * Replaced on every sendWeibo call; until the first send sets it, onActivityResult does
     * nothing.
     */
    private SsoHandler ssoHandler;
    private static ShareModel instance;

    /**
     * synchronized ensures concurrent first calls create only one instance and register the app
     * only once.
     */
    public static synchronized ShareModel getInstance() {
        if (instance == null) {
            instance = new ShareModel();
        }
        return instance;
    }

    private ShareModel() {
        weiboAPI = WeiboShareSDK.createWeiboAPI(MyApplication.instance, APP_KEY);
        weiboAPI.registerApp();
    }

    public void sendWeibo(Activity mActivity, WeiboAuthListener authListener, String intro, Bitmap thumb){
        AuthInfo authInfo = new AuthInfo(mActivity, APP_KEY, REDIRECT_URL, "");
        ssoHandler = new SsoHandler(mActivity, authInfo);
        ssoHandler.authorize(authListener);

        // Stays empty when no token has been saved; the request is still sent, carrying authInfo
        // and authListener alongside it.
        String token = "";
        Oauth2AccessToken oauth2AccessToken = AccessTokenKeeper.readAccessToken(MyApplication.instance);
        if(oauth2AccessToken != null){
            token = oauth2AccessToken.getToken();
        }

        // 多图文
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        // The fixed link is appended right after intro with no separator; a null intro becomes the
        // text "null" followed by the link.
        textObject.text = intro + "http://app-share.example/app.html";
        weiboMessage.textObject = textObject;

        // The image is optional: with a null thumb only the text object is sent.
        if(thumb != null){
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(thumb);
            weiboMessage.imageObject = imageObject;
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        weiboAPI.sendRequest(mActivity, request, authInfo, token, authListener);
    }

    public void handleWeiboResponse(Intent intent, IWeiboHandler.Response response){
        weiboAPI.handleWeiboResponse(intent, response);
    }

    /**
     * Must be called from the hosting Activity's onActivityResult so the SSO result reaches the
     * listener passed to sendWeibo.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the millisecond clock alone for a null type; otherwise the type is followed directly
     * by the clock digits, so "img" yields "img" plus the current milliseconds.
     */
    public static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Looks up the cached bitmap under the MD5 of the cover string and scales it to 80 by 100
     * pixels with filtering; returns null when the cache has no entry, which sendWeibo accepts as
     * "no image".
     */
    public static Bitmap getThumbBitmap(String cover) {
        Bitmap bitmap = MyApplication.mMemoryCache.getBitmapFromCahce(MD5.md5(cover));
        Bitmap thumb = null;

        if(bitmap != null){
            thumb =  Bitmap.createScaledBitmap(bitmap, 80, 100, true);
        }

        return thumb;
    }
}

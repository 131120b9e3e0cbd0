/*
 * Offers one item, made of a cover, an intro and a name, for sharing to Weibo or to WeChat as
 * either a chat message or a timeline post. onCreate requires all three values; if any is empty
 * the dialog closes. Otherwise it creates and registers the WeChat API and trims the intro to 100
 * characters. The Weibo button opens ShareActivity with the intro and cover rather than posting
 * here. The public sendWeibo builds the actual Weibo request, reuses a stored OAuth token and
 * saves any new one. The WeChat buttons send a web page link with the cover as its thumbnail.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.activity.ShareActivity;
import com.bravano.vvportal.tools.AccessTokenKeeper;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.worker.ShareModel;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

public class ShareDialog extends VVPBaseDialogFragment implements View.OnClickListener {
    /**
     * Values for sendWeixin's type; any value other than WEIXIN_TYPE_FRIEND posts to the timeline.
     */
    public static final int WEIXIN_TYPE_GROUP = 0;
    public static final int WEIXIN_TYPE_FRIEND = 1;
    public static final String TAG_FRAG_SHARE = "frag_share";
    private VVPBaseActivity mActivity;

    private String cover;
    private String intro;
    private String name;

    private View btnDismiss;
    private View btnWeixinFriend;
    private View btnWeixinGroup;
    private View btnWeibo;
    private IWeiboShareAPI weiboAPI;
    private IWXAPI iwxapi;

    private SsoHandler ssoHandler;

    /**
     * Stores the three share values in the arguments Bundle so they survive re-creation; onCreate
     * reads them under the same keys.
     */
    public static ShareDialog newInstance(String cover, String intro, String name) {
        Bundle args = new Bundle();
        args.putString("cover", cover);
        args.putString("intro", intro);
        args.putString("name", name);
        ShareDialog frag = new ShareDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            cover = args.getString("cover");
            intro = args.getString("intro");
            name = args.getString("name");
            // All three values must be non-empty; any empty one closes the dialog before a view is
            // built.
            if (!TextUtils.isEmpty(cover) && !TextUtils.isEmpty(intro) && !TextUtils.isEmpty(name)) {
                iwxapi = WXAPIFactory.createWXAPI(MyApplication.instance, "YOUR_WX_APP_ID", true);
                iwxapi.registerApp("YOUR_WX_APP_ID");

                // Cuts the intro to its first 100 characters; for example, a 150-character intro
                // keeps characters 0 to 99. Every share target uses this trimmed text.
                if (intro.length() > 100) {
                    intro = intro.substring(0, 100);
                }
            } else {
                dismissAllowingStateLoss();
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The style is applied on phones and tablets alike, unlike the register dialog's
        // tablet-only styling.
        DialogTool.initDialogStyle(getDialog(), true);
        View v = inflater.inflate(R.layout.aa_lyf_dialog_share, container, false);
        getViews(v);
        setViews();
        return v;
    }

    private void setViews() {
        btnDismiss.setOnClickListener(this);

        btnWeibo.setOnClickListener(this);
        btnWeixinFriend.setOnClickListener(this);
        btnWeixinGroup.setOnClickListener(this);

    }

    /**
     * Toggles only the three share targets, so the close button stays clickable while they are
     * disabled.
     */
    private void setBtnClickable(boolean clickable) {
        btnWeibo.setClickable(clickable);
        btnWeixinFriend.setClickable(clickable);
        btnWeixinGroup.setClickable(clickable);
    }

    private void getViews(View v) {
        btnDismiss = v.findViewById(R.id.aa_lyf_btn_share_dismiss);
        btnWeixinFriend = v.findViewById(R.id.aa_lyf_btn_share_weixin_friend);
        btnWeixinGroup = v.findViewById(R.id.aa_lyf_btn_share_weixin_group);
        btnWeibo = v.findViewById(R.id.aa_lyf_btn_share_weibo);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setShareDialogSize(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        // Blocks repeat share taps until the runnable posted on the tapped view re-enables them
        // after clickable_time.
        setBtnClickable(false);
        switch (v.getId()) {
            case R.id.aa_lyf_btn_share_weibo:
                startShareAct();
                break;
            case R.id.aa_lyf_btn_share_weixin_friend:
                sendWeixin(WEIXIN_TYPE_FRIEND);
                break;
            case R.id.aa_lyf_btn_share_weixin_group:
                sendWeixin(WEIXIN_TYPE_GROUP);
                break;
            case R.id.aa_lyf_btn_share_dismiss:
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }

        v.postDelayed(new Runnable() {
            public void run() {
                setBtnClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    private void startShareAct() {
        // Only intro and cover are passed on; the name is not used for the Weibo path.
        Intent i = new Intent(mActivity, ShareActivity.class);
        i.putExtra("intro" , intro);
        i.putExtra("cover" , cover);
        startActivity(i);
    }

    public void sendWeibo(Bitmap thumb) {
        WeiboMultiMessage msg = new WeiboMultiMessage();

        TextObject textObject = new TextObject();

        // The post text is the trimmed intro followed directly by the share page address, with no
        // separator.
        textObject.text = intro + "http://share.example/portal/app.html";
        msg.textObject = textObject;

        // Without a thumbnail bitmap the post is sent as text only.
        if (thumb != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(thumb);
            msg.imageObject = imageObject;
        }

        SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.multiMessage = msg;

        AuthInfo authInfo = new AuthInfo(mActivity, "YOUR_WEIBO_APP_KEY", "http://203.0.113.12/vp22", "");
        // Reuses a previously saved token. When none is stored, an empty token string is passed to
        // the request.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(MyApplication.instance);
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }

        // Takes resources from the application so the callbacks don't depend on this fragment
        // still being attached.
        final Resources res = MyApplication.instance.getResources();

        weiboAPI.sendRequest(mActivity, req, authInfo, token, new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException e) {
                mActivity.makeToast(res.getString(R.string.error_text_1126));
            }

            @Override
            public void onComplete(Bundle bundle) {
                mActivity.makeToast(res.getString(R.string.error_text_1125));

                // Parses the token from the completed authorization and stores it for the next
                // share.
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);

                AccessTokenKeeper.writeAccessToken(MyApplication.instance, newToken);
            }

            @Override
            public void onCancel() {
                mActivity.makeToast(res.getString(R.string.error_text_1126));
            }
        });
    }

    private void sendWeixin(int type) {
        WXWebpageObject obj = new WXWebpageObject();
        obj.webpageUrl = "http://share.example/portal/app.html";

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = obj;
        msg.title = name;
        msg.description = intro;

        // The thumbnail is built from the cover; a null result sends the message without one.
        Bitmap thumb = ShareModel.getThumbBitmap(cover);
        if (thumb != null) {
            msg.setThumbImage(thumb);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A random UUID makes each transaction identifier unique.
        req.transaction = ShareModel.buildTransaction(UUID.randomUUID().toString());
        req.message = msg;

        if (type == WEIXIN_TYPE_FRIEND) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            // For the timeline, the intro replaces the name as the message title.
            msg.title = intro;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        iwxapi.sendReq(req);
    }
}

/*
 * Carries out QQ login. It fetches the QQ profile through the Tencent SDK, downloads the avatar,
 * and submits both to the app server. The server's answer becomes one of four local broadcasts:
 * success, failure, kick another session, or bind a phone number. Work moves between threads:
 * parseQQLogin goes to the thread pool, the SDK calls back with the profile, and handleQQInfo
 * returns to the pool for the blocking avatar download. The HTTP handler then delivers the server
 * reply. On success the member is stored in the database and in MyApplication.member before the
 * success broadcast goes out.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.fragment.dialog.ThirdPartyLoginFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录处理类
 */
public class WorkerThirdPartyLogin {

    public static void sendThirdLoginSuccess() {
        Intent i = new Intent("awthirdlogins");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendThirdLoginFail() {
        Intent i = new Intent("awthirdloginf");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendThirdLoginKickMember(Member qqMember) {
        Intent i = new Intent("awthirdloginkickmember");
        i.putExtra("kwd", qqMember);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Sent when the server returns a member without a mobile number; the member goes along so the
     * binding step can use it.
     */
    private static void sendThirdLoginBindPn(Member qqMember) {
        Intent i = new Intent("awthirdloginbindpn");
        i.putExtra("kwd", qqMember);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Only moves the profile fetch onto the thread pool instead of the caller's thread.
     */
    public static void parseQQLogin(Object o, final Tencent mTencent, final VVPBaseActivity mActivity, final ThirdPartyLoginFragment.QQListener qqListener) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                getQQInfo(mTencent, mActivity, qqListener);
            }
        });
    }


    public static void getQQInfo(final Tencent mTencent, final VVPBaseActivity mActivity, final ThirdPartyLoginFragment.QQListener qqListener) {
        // The profile request uses the token this Tencent instance holds from the earlier SDK
        // login.
        UserInfo mInfo = new UserInfo(MyApplication.instance, mTencent.getQQToken());
        mInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                handleQQInfo(response, mTencent, mActivity, qqListener);
            }

            // An SDK error and a user cancel both end the flow with the same failure broadcast.
            @Override
            public void onError(UiError uiError) {
                sendThirdLoginFail();
            }

            @Override
            public void onCancel() {
                sendThirdLoginFail();
            }
        });
    }

    private static void handleQQInfo(final Object response, final Tencent mTencent, final VVPBaseActivity mActivity, final ThirdPartyLoginFragment.QQListener qqListener) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // optString returns empty strings for missing fields, so a profile without an
                    // avatar URL skips the download below. A response that is not a JSONObject
                    // throws on the cast and is caught as a failure.
                    final String openId = mTencent.getOpenId();
                    JSONObject json = (JSONObject) response;
                    String nickName = json.optString("nickname");
                    final String userLogo = json.optString("figureurl_qq_2");
                    String province = json.optString("province");
                    String gender = json.optString("gender");
                    gender = setGender(gender);
                    Bitmap bitmap = null;
                    // The download blocks, which is why this runs on a pool thread. A failed
                    // download leaves bitmap null, and the login request is still made with it.
                    if (!TextUtils.isEmpty(userLogo)) {
                        bitmap = getBitmap(userLogo);
                    }

                    // The server reply goes to parseQQLoginFromVVP, while an HTTP failure ends in
                    // the failure broadcast.
                    boolean isSuccess = RequestModel.qqLogin(openId, province, gender, nickName, bitmap, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            parseQQLoginFromVVP(responseBody, userLogo, openId);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            sendThirdLoginFail();
                        }
                    });
                    //请求未发出时，发送登录失败广播
                    if (!isSuccess)
                        sendThirdLoginFail();
                } catch (Exception e) {
                    // Any exception in building or sending the request, including the profile
                    // cast, ends the flow with a failure broadcast.
                    e.printStackTrace();
                    sendThirdLoginFail();
                }
            }
        });
    }

    @NonNull
    private static String setGender(String gender) {
        // Compares the profile gender with the app's own male string resource. A match gives "1";
        // anything else, including an empty value, gives "2".
        return gender.equals(MyApplication.instance.getResources().getString(R.string.gender_male)) ? String.valueOf(1) : String.valueOf(2);
    }

    private static void parseQQLoginFromVVP(byte[] responseBody, final String userLogo, final String openId) {
        try {
            // The parser returns the member at index 0 and an Integer status code at index 1. The
            // status is checked first, so code 1216 takes precedence over the member checks below.
            Object[] objects = ResponseModel.parseQQLogin(responseBody);
            Member member = (Member) objects[0];
            //登录踢人
            if ((Integer) objects[1] == 1216) {
                sendThirdLoginKickMember(member);
            } else {
                if (member != null) {
                    // A stored mobile number means the account is already bound and can log in.
                    // Without one, the user is sent to phone binding; a null member is a failure.
                    if (!TextUtils.isEmpty(member.mobile)) {
                        LogTool.logFlow("第三方登录，绑定过");
                        thirdLoginSuccess(member);
                    } else {
                        LogTool.logFlow("第三方登录，没绑定过");
                        sendThirdLoginBindPn(member);
                    }
                } else {
                    sendThirdLoginFail();
                }
            }
        } catch (JSONException e) {
            LogTool.logE(e);
            sendThirdLoginFail();
        }
    }

    private static void thirdLoginSuccess(Member member) {
        // The member is saved and made current before the success broadcast, so receivers that
        // read MyApplication.member already see the new login.
        handleLogin(member);
        sendThirdLoginSuccess();
    }

    public static void handleLogin(Member member) {
        WorkerDatabase.putMember(member);
        MyApplication.member = member;
    }

    /**
     * Returns null when the URL is malformed, the connection or read fails, decoding runs out of
     * memory, or the stream cannot be decoded. The error is only printed, never rethrown.
     */
    public static Bitmap getBitmap(String imageUri) {
        Bitmap bitmap = null;
        try {
            URL myFileUrl = new URL(imageUri);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Variant of parseQQLoginFromVVP that first checks for a missing logo. An account without a
     * logo gets its avatar resubmitted before any bound or unbound decision.
     */
    private static void parseQQLoginFromVVPPreview(byte[] responseBody, final String userLogo, final String openId) {
        try {
            Object[] objects = ResponseModel.parseQQLogin(responseBody);
            Member member = (Member) objects[0];
            //登录踢人
            if ((Integer) objects[1] == 1216) {
                sendThirdLoginKickMember(member);
            } else {
                if (member != null) {
                    //member没有logo时，重新提交头像
                    if (TextUtils.isEmpty(member.logo)) {
                        handleLogoEmpty(member, userLogo, openId);
                    } else {
                        if (!TextUtils.isEmpty(member.mobile)) {
                            LogTool.logFlow("第三方登录，绑定过");
                            thirdLoginSuccess(member);
                        } else {
                            LogTool.logFlow("第三方登录，没绑定过");
                            sendThirdLoginBindPn(member);
                        }
                    }
                } else {
                    sendThirdLoginFail();
                }
            }
        } catch (JSONException e) {
            LogTool.logE(e);
            sendThirdLoginFail();
        }
    }

    private static void handleLogoEmpty(final Member qqMember, final String userLogo, final String openId) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(userLogo)) {
            bitmap = getBitmap(userLogo);
        }
        // Resubmits using the province, gender and nickname held by the server's member. The reply
        // goes to parseQQLoginFromVVP, which does not check the logo again, so this path resubmits
        // at most once per login.
        RequestModel.qqLogin(openId, qqMember.province, String.valueOf(qqMember.gender), qqMember.nickname, bitmap, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseQQLoginFromVVP(responseBody, userLogo, openId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                sendThirdLoginFail();
            }
        });
    }
}

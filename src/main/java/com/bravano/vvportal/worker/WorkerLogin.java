package com.bravano.vvportal.worker;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;

/**
 * Sends login and logout broadcasts and parses login responses.
 */
public class WorkerLogin {
    /**
     * stop all downloads and send logout broadcast
     */
    public static void sendLogoutBroadcast() {
        // Downloads are stopped before receivers learn of the logout.
        ViewerModel.getInstance().stopDownloadAll();

        Intent i = new Intent("alogoutsuc");

        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendLoginBroadcast() {
        Intent i;
        LogTool.logLoginFlag("登录广播发送：" + MyApplication.viewerLoginClickFlag);

        // A login started from the viewer goes only to the viewer and leaves downloads running.
        // Either branch resets the click flag so the next login is routed afresh.
        if (MyApplication.viewerLoginClickFlag) {

            i = new Intent("aviewerloginsuc");

            MyApplication.viewerLoginSuccess = true;
            MyApplication.viewerLoginClickFlag = false;

            LogTool.logLoginFlag("发送给viewer");
        } else {
            // Any other login stops all downloads before the bookshelf is told.
            ViewerModel.getInstance().stopDownloadAll();

            i = new Intent("aloginsuc");

            MyApplication.viewerLoginSuccess = false;
            MyApplication.viewerLoginClickFlag = false;

            LogTool.logLoginFlag("发送给bs");
        }

        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * parse login result string
     *
     * @param str  string receive
     * @param acco login name
     * @param pass login password
     */
    public static void parseLogin(final String str, final String acco, final String pass) {
        MyApplication.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    int success = ResponseModel.parseLogin(str);

                    onSuccess(success, acco, pass);
                } catch (Exception e) {
                    LogTool.logE(e);

                    //post fail
                    onFail(0);
                }
            }
        });
    }

    /**
     * login success,send a broadcast
     *
     * @param success login result code
     * @param acco    account
     * @param pass    password
     */
    private static void onSuccess(int success, String acco, String pass) {
        Intent i = new Intent();

        // An empty password is treated as a third-party login: it gets its own action plus kwd4 =
        // true.
        if (!TextUtils.isEmpty(pass)) {
            i.setAction("awlogins");
        } else {
            i.setAction("awthirdlogins");
            i.putExtra("kwd4", true);
        }

        //login result code
        i.putExtra("kwd", success);

        //account
        i.putExtra("kwd2", acco);

        //password
        i.putExtra("kwd3", pass);

        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * when login fail,send a broadcast
     *
     * @param fErrCode error code
     */
    public static void onFail(final int fErrCode) {
        Intent i = new Intent();

        i.setAction("awloginf");

        i.putExtra("kwec", fErrCode);

        BroadcastTool.sendLocalBroadcast(i);
    }
}

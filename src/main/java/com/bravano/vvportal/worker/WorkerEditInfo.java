package com.bravano.vvportal.worker;

import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.Serializable;
import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Parses logout and user-info save results and broadcasts them. TYPE_INFO_* values identify which
 * profile field a save concerns.
 */
public class WorkerEditInfo {
    public static final int TYPE_INFO_DATE = 0;
    public static final int TYPE_INFO_PROV = 1;
    public static final int TYPE_INFO_GEND = 2;
    public static final int TYPE_INFO_NICK = 3;
    public static final int TYPE_INFO_HEAD = 4;

    /**
     * parse logout result string
     *
     * @param flag mark which string to deal with
     * @param str  string receive
     */
    public static void parseLogout(final int flag, final String str) {
        MyApplication.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    int success = ResponseModel.parseLogout(str);

                    //post success
                    onSuccess(success, flag, -1);
                } catch (JSONException | SQLException e) {
                    LogTool.logE(e);

                    //post fail
                    onFail(0, flag, -1);
                }
            }
        });
    }

    /**
     * save user info to server
     *
     * @param type user info type
     * @param data user info
     */
    public static void saveUserInfo(final int type, Object data) {
        RequestModel.saveInfo(type, data, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Flag 50 marks a profile save. Only that flag attaches the field type as kwd2.
                parseSaveInfo(50, response, type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                //post fail
                onFail(0, 50, type);
            }
        });
    }

    /**
     * parse save user info result string
     *
     * @param flag mark which string to deal with
     * @param str  string receive
     */
    private static void parseSaveInfo(final int flag, final byte[] str, final int type) {
        // The response bytes are parsed on the pool, off the HTTP callback thread.
        MyApplication.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    int success = ResponseModel.parseSaveInfo(str);

                    //post success
                    onSuccess(success, flag, type);
                } catch (JSONException e) {
                    LogTool.logE(e);

                    //post fail
                    onFail(0, flag, type);
                }
            }
        });
    }

    /**
     * post edit info fail broadcast
     *
     * @param fErrCode errorcode
     * @param flag     worker flag
     * @param type     edit info type 0 date 1 provice 2 gender
     */
    public static void onFail(final int fErrCode, final int flag, final int type) {
        Intent i = new Intent();

        i.setAction("aweditinfof");

        i.putExtra("kwec", fErrCode);
        i.putExtra("kwf", flag);
        // Logout (any other flag) carries no type extra; receivers must not read kwd2 for it.
        if (flag == 50) {
            i.putExtra("kwd2", type);
        }
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * post edit info success broadcast
     *
     * @param obj  return data
     * @param flag worker flag
     * @param type edit info type 0 date 1 provice 2 gender
     */
    public static void onSuccess(final Object obj, final int flag, int type) {
        Intent i = new Intent();

        i.setAction("aweditinfos");

        i.putExtra("kwd", (Serializable) obj);
        i.putExtra("kwf", flag);
        if (flag == 50) {
            i.putExtra("kwd2", type);
        }
        BroadcastTool.sendLocalBroadcast(i);
    }
}

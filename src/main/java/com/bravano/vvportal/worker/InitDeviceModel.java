/*
 * Establishes the device's identity token and the current member. initDeviceToken looks for a
 * token in the database, then in the token file, and only when both are empty generates a new one,
 * stores it in both places and registers it with the server. initUser reuses the last logged-in
 * member from the database or, if none, registers a guest over the network. The outcome of
 * initUser is reported as a local broadcast carrying the caller's actType.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.worker.dbworker.DAO;

import java.sql.SQLException;

import org.json.JSONException;

public class InitDeviceModel {

    public static String initDeviceToken(String volleyTag) {
        // If the first database read throws, the method returns this empty string.
        String strToken = "";

        try {
            //查数据库
            //数据库若有则不用解析内容

            strToken = DAO.getInstance().getDeviceToken();

            if (TextUtils.isEmpty(strToken)) {
                //查文件
                //文件若有则要存数据库，并且不用调用接口了
                strToken = FileModel.readToken();
                if (TextUtils.isEmpty(strToken)) {
                    //都没有的话先生成token存文件并且插数据库然后post提交到服务端
                    String deviceId = Build.SERIAL;

                    String androidDeviceId = Settings.Secure.getString(MyApplication.instance.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    // Hashing the hardware serial, ANDROID_ID and the current time together makes
                    // the token differ per device and per generation.
                    strToken = MD5.md5(deviceId + androidDeviceId + System.currentTimeMillis());

                    String time_stamp = String.valueOf(System.currentTimeMillis());
                    //存文件
                    FileModel.writeToken(strToken + "_" + time_stamp);

                    //存数据库
                    DAO.getInstance().putDeviceToken(strToken, time_stamp);

                    LogTool.logFlow("文件中没有token，设备未注册，发送设备信息setToken");

                    //发送setToken请求
                    if (RequestModel.networkIsAvailable()) {
                        // Offline, the server call is skipped but the token is still kept locally,
                        // so later runs find it in the database and this method does not send
                        // setToken for it again.
                        RequestModel.setToken(strToken, volleyTag, null);
                    }
                } else {

                    LogTool.logFlow("文件中有token，插入数据库");

                    //有token，解析deviceToken和timestamp并插入数据库
                    String[] splits = strToken.split("_");
                    // The file stores token_timestamp, e.g. abc_123 splits into abc and 123; this
                    // holds as long as the token contains no underscore.
                    strToken = splits[0];
                    String time_stamp = splits[1];

                    DAO.getInstance().putDeviceToken(strToken, time_stamp);

                }
            } else {
                LogTool.logFlow("设备注册过");
            }


        } catch (SQLException e) {
            LogTool.logE(e);
        }

        LogTool.logFlow("initDeviceToken_" + strToken);

        return strToken;
    }

    public static void initUser(String strToken, final int actType) {
        Member member = null;
        //查询数据库中是否有用户信息
        try {
            member = DAO.getInstance().getLastLoginMember();
        } catch (SQLException e) {
            LogTool.logE(e);
        }

        // A null member covers both an empty table and a failed query, and both lead to guest
        // registration.
        if (member == null) {
            //没有用户信息，需要调用getUserId接口
            registerGuest(strToken, actType);

        } else {
            //用户信息存进静态变量（一直保持在内存中）
            MyApplication.member = member;

            //成功发出广播
            sendInitUserSuccess(actType);
        }
    }

    private static void registerGuest(String strToken, final int actType) {
        if (RequestModel.networkIsAvailable()) {
            // The response arrives later on the listener, so initUser returns before the member is
            // set in this branch.
            RequestModel.getUserId(strToken, null, new VVPRequestListener() {

                @Override
                public void onResponse(String strResponse) {
                    try {
                        MyApplication.member = ResponseModel.parseGetUser(strResponse);

                        LogTool.logFlow("游客注册响应" + strResponse);

                        // A null parse result is reported as a failure, kept apart from the
                        // network-error broadcast.
                        if (MyApplication.member == null)
                            sendInitUserFail(actType);
                        else
                            //表明注册用户成功
                            sendInitUserSuccess(actType);
                    } catch (JSONException e) {
                        LogTool.logE(e);
                        sendInitUserFail(actType);
                    }
                }

                @Override
                public void onError() {
                    sendInitUserNetErr(actType);
                }

            });
        } else {
            sendInitUserNetErr(actType);
        }
    }

    /**
     * The three senders each broadcast a distinct action with actType under the same extra key, so
     * receivers can match a result to the request that caused it.
     */
    public static void sendInitUserSuccess(int actType) {
        Intent intent = new Intent("ainitus");

        intent.putExtra("kwd", actType);

        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void sendInitUserFail(int actType) {
        Intent intent = new Intent("ainituf");

        intent.putExtra("kwd", actType);

        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void sendInitUserNetErr(int actType) {
        Intent intent = new Intent("ainitnf");

        intent.putExtra("kwd", actType);

        BroadcastTool.sendLocalBroadcast(intent);
    }

}

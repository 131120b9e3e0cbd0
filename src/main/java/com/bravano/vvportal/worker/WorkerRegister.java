/*
 * Turns raw server responses for verification codes, code checks, phone binding after third-party
 * login, registration and password change into local broadcasts. Each public method hands parsing
 * to the shared application thread pool, so the caller returns at once. The parsed int result, or
 * a failure, goes to onSuccess or onFail. Those pick a broadcast action from the request flag and
 * attach that flag, so receivers can tell which request finished.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.Serializable;

/**
 * 处理注册、修改密码时的网络请求回调的工具类
 */
public class WorkerRegister {

    /**
     * 获取验证码
     */
    public static void parseGetCode(final int flag, final String response) {
        // Parsing runs off the caller's thread, and the broadcast is also sent from the pool
        // thread.
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from parsing, including a malformed response, lands in the
                    // catch below and becomes a failure broadcast with error code 0.
                    int vid = ResponseModel.parseGetCode(response);
                    onSuccess(vid, flag);
                } catch (Exception e) {
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * 验证验证码
     */
    public static void parseVerify(final int flag, final String response) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int vid = ResponseModel.parseVerify(response);
                    onSuccess(vid, flag);
                } catch (Exception e) {
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * 第三方登陆 绑定手机号
     */
    public static void parseBindPN(final int flag, final Member qqMember, final String response) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The member from the third-party login is passed to the parser together with
                    // the response.
                    int vid = ResponseModel.parseBindPN(qqMember, response);
                    onSuccess(vid, flag);
                } catch (Exception e) {
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * 正式注册
     */
    public static void parseRegist(final int flag, final String response) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int vid = ResponseModel.parseRegist(response);
                    onSuccess(vid, flag);

                } catch (Exception e) {
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * 提交修改后的密码
     */
    public static void parseChange(final int flag, final String response) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int vid = ResponseModel.parseChange(response);
                    onSuccess(vid, flag);

                } catch (Exception e) {
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * 请求结果错误处理
     *
     * @param flag  原请求的状态
     */
    private static void onFail(int ec, int flag) {
        Intent i = new Intent();
        // Flags 40, 41 and 45 share the first-step action, 42 and 43 the second-step action, and
        // 44 the password action. Failure actions end in "f", so flag 43 gives "awregisttwof". A
        // flag outside these leaves the intent without an action.
        if(flag == 40 || flag == 41 || flag == 45){
            i.setAction("awregistonef");
        }else if(flag == 42 || flag == 43){
            i.setAction("awregisttwof");
        }else if(flag == 44){
            i.setAction("awmodifypasf");
        }
        // Every caller in this class passes 0 as the error code, so receivers can only use the
        // flag to tell failures apart.
        i.putExtra("kwec", ec);
        i.putExtra("kwf", flag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * 请求结果成功处理，向页面发送广播，告知业务请求结果
     */
    private static void onSuccess(Object obj, int flag) {
        Intent i = new Intent();
        if(flag == 40 || flag == 41 || flag == 45){
            i.setAction("awregistones");
        }else if(flag == 42 || flag == 43){
            i.setAction("awregisttwos");
        }else if(flag == 44){
            i.setAction("awmodifypass");
        }
        // The int from the parsers arrives boxed as an Integer, which is Serializable, so the cast
        // holds. Success actions end in "s", so flag 40 gives "awregistones".
        i.putExtra("kwd", (Serializable) obj);
        i.putExtra("kwf", flag);
        BroadcastTool.sendLocalBroadcast(i);
    }
}

/*
 * Parses personal-page server responses on the shared thread pool and reports each outcome as a
 * local broadcast whose action is chosen by an integer FLAG. Purchase lists are filtered in place
 * before broadcasting. Parsed user info is copied into MyApplication.member rather than sent.
 * Message counts and message lists share one parser entry point. getMessage may skip the request
 * based on network state and needSendRequest(4), and it hands the raw response to a
 * FragPersonalListener instead of parsing it.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.MyMessage;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * fragment_personal中使用
 * 消息和用户信息的请求回调处理
 */
public class WorkerPersonal {

    /**
     * 删除购买项目中不需要显示的多书项目
     */
    public static ArrayList<Purchase> deletePurchaseItemInSingleBook(ArrayList<Purchase> purchaseArrayList) {
        // The list is filtered only when APP_TYPE is 1; otherwise the same list comes back
        // untouched.
        if (MyApplication.APP_TYPE == 1) {
            // Looping over a copy lets items be removed from the original list without a
            // ConcurrentModificationException.
            ArrayList<Purchase> temList = new ArrayList<>();
            temList.addAll(purchaseArrayList);
            for (Purchase purchase : temList) {
                // Every purchase whose id differs from 673 is removed, so ids [673, 12] become
                // [673]. The caller's list is changed in place and the same reference is returned.
                if (purchase.id != 673) {
                    purchaseArrayList.remove(purchase);
                }
            }
        }
        return purchaseArrayList;
    }

    public static void parseBuyListInPersonal(final int FLAG, final String response) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Purchase> result = ResponseModel.parseBuyListInPersonal(response);
                    // The return value can be ignored because the filtering has already changed
                    // result itself.
                    deletePurchaseItemInSingleBook(result);
                    onSuccess(FLAG, result);
                } catch (JSONException e) {
                    LogTool.logE(e);
                    onFail(0, FLAG);
                }
            }
        });
    }

    public static void parseUserInfo(final int FLAG, final String response) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Member result = ResponseModel.parseUserInfo(response);
                    // The parsed member is merged into the shared member, so the success broadcast
                    // carries only 0 as its data.
                    updateMemberInfo(result);
                    onSuccess(FLAG, 0);
                } catch (JSONException e) {
                    LogTool.logE(e);
                    onFail(0, FLAG);
                }
            }
        });
    }

    /**
     * 更新用户信息
     */
    private static void updateMemberInfo(Member tem) {
        // A null parse result leaves the shared member unchanged. Only these seven fields are
        // copied, so fields such as id keep their current values.
        if (tem != null) {
            MyApplication.member.nickname = tem.nickname;
            MyApplication.member.mobile = tem.mobile;
            MyApplication.member.email = tem.email;
            MyApplication.member.logo = tem.logo;
            MyApplication.member.province = tem.province;
            MyApplication.member.birthday = tem.birthday;
            MyApplication.member.gender = tem.gender;
        }
    }

    /**
     * 检查是否需要请求并进行请求
     */
    public static void getMessage(final boolean wetherCheck, final String tag, final FragPersonalListener listener) {

        // With no network nothing is requested, and the listener is never called back.
        if (!RequestModel.networkIsAvailable()) {
            return;
        }

        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With wetherCheck false (pull-to-refresh) the request is always sent; with
                    // true it is sent only when needSendRequest(4) allows it.
                    if (!wetherCheck || RequestModel.needSendRequest(4)) {
                        // The stored message time is looked up by the current member's id and
                        // passed along with the request.
                        long time = PrefsModel.getUserMsgTime(MyApplication.member.id);
                        //开始请求
                        RequestModel.getMessage(tag, time, new VVPRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                listener.onResponse(response);
                            }

                            @Override
                            public void onError() {
                                listener.onError();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure while checking or sending is only logged; no failure broadcast is
                    // sent and the listener is not told.
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * 处理返回结果
     */
    public static void parseGetMessage(final String response, final int FLAG, final boolean checkKick) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // FLAG 83 yields an int count and 81 yields a message list. Any other flag
                    // parses nothing and broadcasts nothing.
                    if (FLAG == 83) {
                        int count = ResponseModel.parseMessageCount(response, checkKick);
                        onSuccess(FLAG, count);
                    } else if (FLAG == 81) {
                        ArrayList<MyMessage> result = ResponseModel.parseMessage(response, checkKick);
                        onSuccess(FLAG, result);
                    }
                } catch (Exception e) {
                    // Any exception is caught here, not only JSONException, and it turns into a
                    // failure broadcast for this FLAG.
                    LogTool.logE(e);
                    onFail(0, FLAG);
                }
            }
        });
    }

    public static void onFail(int errCode, int FLAG) {
        Intent i = new Intent();
        // For a flag outside 80–83 the intent has no action but is still sent with the code and
        // the flag.
        if (FLAG == 80) {
            i.setAction("awperuserif");
        } else if (FLAG == 81) {
            i.setAction("awpermesmsgf");
        } else if (FLAG == 83) {
            i.setAction("awpermesperf");
        } else if (FLAG == 82) {
            i.setAction("awperbuyf");
        }
        i.putExtra("kwec", errCode);
        i.putExtra("kwf", FLAG);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void onSuccess(int FLAG, Object result) {
        Intent i = new Intent();
        if (FLAG == 80) {
            i.setAction("awperuseris");
        } else if (FLAG == 81) {
            i.setAction("awpermesmsgs");
        } else if (FLAG == 83) {
            i.setAction("awpermespers");
        } else if (FLAG == 82) {
            i.setAction("awperbuys");
        }
        i.putExtra("kwf", FLAG);
        // The cast succeeds for an Integer count or an ArrayList; any other non-Serializable
        // result would throw ClassCastException.
        i.putExtra("kwd", (Serializable) result);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * 请求接口的数据返回监听接口
     */
    public interface FragPersonalListener {
        /**
         * Receives the raw response body, unparsed.
         */
        void onResponse(String response);
        void onError();
    }
}

/*
 * Fetches the discover screen's index (category) data and its rank list on the shared thread pool,
 * parses each response in a second pool task, and reports the outcome by local broadcast.
 * getIndexData and getRankListData queue work only when the network is available, and they return
 * whether they did. When wetherCheck is true, RequestModel.needSendRequest(1) or
 * needSendRequest(2) decides whether the request is sent at all. Parsed results carry flag 30 for
 * the index and 31 for the rank list, and onSuccess and onFail use that flag to choose the
 * broadcast action.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;

public class WorkerDiscover {

    /**
     * data receive success,send a broadcast
     */
    private static void onSuccess(final int flag, final Object obj) {
        Intent i = new Intent();

        // Flag 31 (rank list) maps to "awdisrans". Any other flag, including 30 from parseIndex,
        // maps to "awdisinds".
        i.setAction(flag == 31 ? "awdisrans" : "awdisinds");

        i.putExtra("kwf", flag);
        // The cast throws ClassCastException unless obj is Serializable. Both callers pass an
        // ArrayList.
        i.putExtra("kwd", (Serializable) obj);

        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * when request fail,send a broadcast
     */
    private static void onFail(final int fErrCode, final int flag) {
        Intent i = new Intent();

        // This uses the same flag mapping as onSuccess: 31 gives the rank-list failure action, and
        // anything else gives the index failure action.
        i.setAction(flag == 31 ? "awdisranf" : "awdisindf");

        i.putExtra("kwec", fErrCode);
        i.putExtra("kwf", flag);

        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * get index data,and deal with the result
     *
     * @return whether the network is available
     */
    public static boolean getIndexData(final String tag, final boolean wetherCheck) {
        // With no network, nothing is queued and false is returned, so the caller must handle the
        // offline case itself.
        if (RequestModel.networkIsAvailable()) {
            MyApplication.threadPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        //check request time
                        if (!wetherCheck || RequestModel.needSendRequest(1)) {
                            //send request
                            RequestModel.getIndex(tag, new VVPRequestListener() {
                                @Override
                                public void onResponse(String returnString) {
                                    // Parsing is handed to another pool task instead of running
                                    // inside the listener callback.
                                    parseIndex(returnString);
                                }

                                @Override
                                public void onError() {
                                    // A request error only shows a toast. No failure broadcast is
                                    // sent, so receivers listening for "awdisindf" hear nothing in
                                    // this case.
                                    Toast.makeText(MyApplication.instance, MyApplication.instance.getResources().getString(R.string.error_text_net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // An exception while checking or sending is only logged. The method has
                        // already returned true by then.
                        LogTool.logE(e);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * parse string and update the local category information,and send broadcast
     *
     * @param respon receive string
     */
    private static void parseIndex(final String respon) {
        //execute
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Flag 30 marks index results in both the success broadcast and the failure
                // broadcast.
                final int flag = 30;

                try {
                    //parse category
                    ArrayList<Category> categoryArray = ResponseModel.parseIndex(respon);

                    // check whether category detail data is available
                    ResponseModel.checkCategory(categoryArray);

                    //post success
                    onSuccess(flag, categoryArray);
                } catch (JSONException e) {
                    // Only a JSONException produces the failure broadcast here. Other exceptions
                    // from parseIndex or checkCategory are not caught by this block.
                    LogTool.logE(e);

                    //post fail
                    onFail(0, flag);
                }
            }
        });

    }

    public static boolean getRankListData(final String tag, final boolean wetherCheck) {
        if (RequestModel.networkIsAvailable()) {
            MyApplication.threadPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        //check request time
                        if (!wetherCheck || RequestModel.needSendRequest(2)) {
                            //send request
                            RequestModel.getRankList(tag, new VVPRequestListener() {
                                @Override
                                public void onResponse(String returnString) {
                                    parseRankList(returnString);
                                }

                                @Override
                                public void onError() {
                                    Toast.makeText(MyApplication.instance, MyApplication.instance.getResources().getString(R.string.error_text_net_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogTool.logE(e);
                    }
                }
            });
            return true;
        }
        return false;
    }

    private static void parseRankList(final String respon) {
        //execute
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Flag 31 selects the rank-list broadcast actions in onSuccess and onFail.
                final int flag = 31;

                try {
                    //parse rank list
                    ArrayList<MyChannel> d = ResponseModel.parseRankList(respon);

                    // checkChannels runs before the success broadcast, so receivers get the list
                    // only after that check.
                    ResponseModel.checkChannels(d);

                    //post success
                    onSuccess(flag, d);
                } catch (Exception e) {
                    // Unlike parseIndex, this catches every Exception, so any parse or check
                    // failure sends the failure broadcast with error code 0.
                    LogTool.logE(e);

                    //post fail
                    onFail(0, flag);
                }
            }
        });

    }
}

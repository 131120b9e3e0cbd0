/*
 * Static helpers for the bookshelf screen: long-click state handling, a rule for whether reading
 * progress may change, and background tasks that delete collections or fetch and parse purchase
 * and series data. Results are not returned to callers. Each background task ends in onSuccess or
 * onFail, which publish a local broadcast carrying an integer flag naming the operation: 71 for
 * the buy list, 73 for series book ids, or the caller's flag for deletions. Network errors go
 * instead to the optional OnResponseErrorListener. Requests are started and responses parsed on
 * MyApplication.threadPool.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;

public class WorkerBookshelf {

    /**
     * Returns true only when a long-click was active and has just been cleared: hidden, then reset
     * to false with -1. The caller can then treat the current tap as dismissing it rather than as
     * a normal click.
     */
    public static boolean checkLongClick(OnBSLongClickListener listener){
        boolean result = false;
        if(listener.getLongClickFlag()){
            listener.hideLongClickFlag();
            listener.setLongClickFlag(false, -1);
            result = true;
        }
        return result;
    }

    /**
     * Progress may change unless the item counts as a demo. With charge 3 it is a demo until payed
     * is 2; otherwise it is a demo only when charge is 2 and the member type is not 1. For
     * example, charge 2 with member type 1 gives true, and charge 3 with payed 1 gives false.
     */
    public static boolean whetherChangeProgress(final ShelfItem item){
        boolean isDemo = false;
        if(item.itemContent.charge == 3) {
            if (item.payed != 2)
                isDemo = true;
        }else{
            isDemo = item.itemContent.charge == 2 && MyApplication.member.type != 1;
        }

        return !isDemo;
    }

    /**
     * Same rule as the ShelfItem overload, applied to the book's own charge and payed fields; the
     * two overloads must be changed together.
     */
    public static boolean whetherChangeProgress(final MyBookWithPayed myBook){
        boolean isDemo = false;
        if(myBook.charge == 3) {
            if (myBook.payed != 2)
                isDemo = true;
        }else{
            isDemo = myBook.charge == 2 && MyApplication.member.type != 1;
        }

        return !isDemo;
    }

    /**
     * Called when a request fails or is not sent, in place of a failure broadcast.
     */
    public interface OnResponseErrorListener {
        void onError();
    }

    /**
     * Any argument equal to -1 counts as missing and is reported through onFail with code 0 before
     * the database is touched. A delColl result of -1 is also a failure. Otherwise the result is
     * sent as the broadcast data, together with itemId and type.
     */
    public static void handleDelColl(final int flag, final int position, final int itemId, final int type, final int memberId){
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(memberId != -1 && itemId != -1 && type != -1){
                        int result = WorkerDatabase.delColl(memberId, itemId, type);
                        if(result != -1) onSuccess(flag, result, itemId, type);
                        else onFail(0, flag);
                    }else onFail(0, flag);
                } catch (Exception e) {
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * Broadcasts success with -1 for data, id and type, because nothing from the parse is put into
     * the broadcast. Only JSONException is caught here, whereas parseGetBookId catches any
     * Exception.
     */
    public static void parseBuyList(final int flag, final String response){
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseModel.parseBuyList(response);
                    onSuccess(flag, -1, -1, -1);
                } catch (JSONException e) {
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    private static void parseGetBookId(final int flag, final String response, final HashMap<Integer, String> seriesBookList){
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseModel.parseGetBookId(response, seriesBookList);
                    onSuccess(flag, -1, -1, -1);
                } catch (Exception e) {
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    // 请求失败之后统一返回该方法
    private static void onFail(final int errorCode, final int flag){
        // The error code and flag let receivers tell which operation failed; every call here
        // passes 0 as the code.
        Intent intent = new Intent("awbsfa");
        intent.putExtra("kwec", errorCode);
        intent.putExtra("kwf", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    // 请求成功之后统一返回该方法
    private static void onSuccess(final int flag, final Object data, final int id, final int type){
        Intent intent = new Intent("awbssu");
        intent.putExtra("kwf", flag);
        // data must be Serializable; the ints passed to this method are boxed to Integer, so even
        // -1 arrives as an Integer object.
        intent.putExtra("kwd", (Serializable)data);
        intent.putExtra("kbsitemi", id);
        intent.putExtra("kbstype", type);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public static void getBookIdBySeries(final String VOLLEY_TAG, final OnResponseErrorListener listener, final String series, final HashMap<Integer, String> seriesBookList){
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Requests only when needSendRequest(7) allows it; otherwise the listener is
                    // told of an error at once without any network call.
                    if(RequestModel.needSendRequest(7))
                        RequestModel.getBookIdBySeries(VOLLEY_TAG, new VVPRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                // Flag 73 tags the success or failure broadcast for series book
                                // ids; parsing is posted back to the pool.
                                parseGetBookId(73, response, seriesBookList);
                            }

                            @Override
                            public void onError() {
                                responseError(listener);
                            }
                        }, series);

                    else responseError(listener);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void getBuyList(final String VOLLEY_TAG, final OnResponseErrorListener listener){
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestModel.getBuyList(VOLLEY_TAG, new VVPRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            // Flag 71 tags the success or failure broadcast for the purchase list.
                            parseBuyList(71, response);
                        }

                        @Override
                        public void onError() {
                            responseError(listener);
                        }
                    });

                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * A null listener is allowed, in which case the error is dropped without any broadcast.
     */
    private static void responseError(OnResponseErrorListener listener) {
        if (listener != null) {
            listener.onError();
        }
    }
}

/*
 * Drives a purchase through the Alipay SDK and keeps the local alipay table in step with the
 * server. payStart shows a progress dialog and requests order data; parseAlipay records it on the
 * thread pool and broadcasts the parsed AlipayParam; the AlipayReceiver registered with the same
 * action suffix calls pay; pay signs the order, runs PayTask, records the outcome and broadcasts
 * it back. Database work sits between DBTool openDatabase and a closeDatabase in a finally block.
 * The remaining methods reconcile local records with the server's buy list and with the pay state
 * shown on detail screens.
 */
package com.bravano.vvportal.worker.alipay;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.dialog.CustomAlertDialog;
import com.bravano.vvportal.controller.fragment.dialog.CustomProgressDialog;
import com.bravano.vvportal.entity.AlipayParam;
import com.bravano.vvportal.entity.AlipaySuccess;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.dbtool.DBTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.ResponseModel;
import com.bravano.vvportal.worker.dbworker.DAO;
import com.bravano.vvportal.worker.dbworker.DAOBookshelf;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.io.Serializable;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no state here; they rely on MyApplication.member, threadPool and
 * instance being set.
 */
public class AlipayWorker {
    //---Start pay
    public static void payStart(final Activity act, String volleyTag, final int itemId, final int itemType, final FragmentManager manager, final String tagProgress, final String action) {
        // The dialog is shown before the request so that both the error path here and the
        // receiver's handlers find it under tagProgress.
        showProgressDialog(manager, tagProgress);
        getAlipay(volleyTag, String.valueOf(itemId), itemType, new VVPRequestListener() {
            @Override
            public void onResponse(String response) {
                // Success does not hide the dialog here; the broadcast from parseAlipay reaches
                // the receiver, which hides it.
                parseAlipay(response, 60, action);
            }

            @Override
            public void onError() {
                hideProgressDialog(manager, tagProgress);
                alipayFailToast();
            }
        });
    }
    //---Dialog
    public static void showProgressDialog(FragmentManager manager, String tag) {
        CustomProgressDialog fragPro = CustomProgressDialog.newInstance();
        fragPro.show(manager, tag);
    }

    /**
     * A missing dialog is ignored, so a second call does nothing; commitAllowingStateLoss lets the
     * removal run even after the host has saved its state.
     */
    public static void hideProgressDialog(FragmentManager manager, String tag) {
        CustomProgressDialog frag = (CustomProgressDialog) manager.findFragmentByTag(tag);
        if (frag != null) {
            manager.beginTransaction().remove(frag).commitAllowingStateLoss();
        }
    }
    //---Request
    private static void getAlipay(String tag, String itemId, int itemType, final VVPRequestListener listener) {
        // Reads the member id from MyApplication.member, which must be non-null before payStart.
        RequestModel.alipay(tag, String.valueOf(MyApplication.member.id), itemId, String.valueOf(itemType), listener);
    }
    //---parse response
    public static void parseAlipay(final String response, final int flag, final String action) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                DBTool.getInstance().openDatabase();
                try {
                    // Only flag 60 is handled; any other value does no work and sends no
                    // broadcast, so the progress dialog would stay up.
                    if (flag == 60) {
                        AlipayParam alipayParam = ResponseModel.parseAlipay(response);
                        if (alipayParam != null) {
                            // A payed value other than 2 inserts a new local record. For payed 2
                            // the record is marked duplicate, addColl runs, and a success
                            // broadcast without toast is sent; onSuccess still follows, so the
                            // receiver also runs its duplicate path.
                            if (alipayParam.payed != 2) {
                                LogTool.logFlow("alipay接口获取支付宝信息，进行支付时，没有购买过，进行插入判断");
                                WorkerDatabase.insertAlipay(alipayParam);
                            } else {
                                WorkerDatabase.alipayDuplicate(alipayParam);
                                WorkerDatabase.addColl(alipayParam.memberId, alipayParam.id, alipayParam.type);
                                sendSuccessBroad(action, alipayParam, false);
                            }
                            onSuccess(flag, action, alipayParam);
                        } else {
                            onFail(0, action, flag);
                        }
                    }
                } catch (JSONException | SQLException e) {
                    LogTool.logE(e);
                    onFail(0, action, flag);
                } finally {
                    DBTool.getInstance().closeDatabase();
                }
            }
        });
    }
    //---response error callback
    private static void onFail(int errorCode, String action, int flag) {//errorCode==0 内部处理错误
        // The action stays unset for flags other than 60, so that broadcast matches no receiver
        // filter.
        Intent i = new Intent();
        if (flag == 60) {
            i.setAction("aalialifai" + action);
        }
        i.putExtra("kwec", errorCode);
        BroadcastTool.sendLocalBroadcast(i);
    }
    //---response success callback
    private static void onSuccess(final int flag, final String action, final Serializable obj) {
        Intent i = new Intent();
        if (flag == 60) {
            i.setAction("aalialisuc" + action);
        }
        // The param travels as a Serializable extra under keyaliparam, the key the receiver reads.
        i.putExtra("keyaliparam", obj);
        BroadcastTool.sendLocalBroadcast(i);
    }


    //---pay
    public static void pay(final AlipayParam param, final Activity act, final String action) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                DBTool.getInstance().openDatabase();
                try {
                    // The order string is signed with the param's pkcs8 key, the signature is
                    // URL-encoded as UTF-8, and sign and sign_type are appended in the same
                    // key="value" form getOrderInfo uses.
                    String orderInfo = getOrderInfo(param);
                    String sign = URLEncoder.encode(SignUtils.sign(orderInfo, param.pkcs8), "UTF-8");
                    final String payInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"" + "RSA" + "\"";

                    PayTask task = new PayTask(act);
                    // pay returns its result string synchronously, which is why the whole method
                    // runs as a thread-pool task.
                    String result = task.pay(payInfo);
                    PayResult payResult = new PayResult(result);
                    String resultStatus = payResult.getResultStatus();
                    // 9000 records success, calls addColl and sends a success broadcast with
                    // toast; 8000 records a confirm state and triggers the confirm dialog; any
                    // other status, including null, records a failure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        WorkerDatabase.alipaySuccess(param);
                        WorkerDatabase.addColl(param.memberId, param.id, param.type);
                        sendSuccessBroad(action, param, true);
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        WorkerDatabase.alipayConfirm(param);
                        sendConfirmBroad(action);
                    } else {
                        WorkerDatabase.alipayFail(param);
                        sendFailBroad(action);
                    }
                } catch (Exception e) {
                    LogTool.logE(e);
                    try {
                        WorkerDatabase.alipayFail(param);
                    } catch (Exception e1) {
                        LogTool.logE(e1);
                    }
                    sendFailBroad(action);
                } finally {
                    DBTool.getInstance().closeDatabase();
                }
            }
        });
    }
    //---broadcast in thread
    private static void sendConfirmBroad(String action) {
        Intent i = new Intent();
        i.setAction("aalipaycon" + action);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void sendSuccessBroad(String action, AlipayParam p, boolean showToast) {
        Intent i = new Intent();
        i.setAction("aalipaysuc" + action);
        i.putExtra("keyaliparam", p);
        i.putExtra("kwd", showToast);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void sendFailBroad(String action) {
        Intent i = new Intent();
        i.setAction("aalipayfai" + action);
        BroadcastTool.sendLocalBroadcast(i);
    }



    //    ---confirm dialog
    public static void showConfirmDialog(FragmentManager manager, String tag) {
        // Uses application resources, so no Activity is needed to build the dialog.
        Resources res = MyApplication.instance.getResources();
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(tag, res.getString(R.string.alert_dialog_ok), null, res.getString(R.string.error_text_pay_error), null, true);
        dialog.show(manager, tag);
    }


    //    ---utils
    public static String getOrderInfo(AlipayParam param) {
        // Builds the unsigned order as key="value" pairs joined by &. Each append opens a quote
        // and the next key's append closes it, so the final quote is added after it_b_pay, giving
        // an ending of &it_b_pay="30m".
        StringBuilder sb = new StringBuilder();
        sb.append("partner=").append("\"").append(param.partner).append("\"");
        sb.append("&service=").append("\"").append("mobile.securitypay.pay");
        sb.append("\"&_input_charset=").append("\"").append("utf-8");
        sb.append("\"&notify_url=").append("\"").append(param.notifyUrl);
        sb.append("\"&app_id=").append("\"").append(param.appId);
        sb.append("\"&out_trade_no=").append("\"").append(param.outTradeNo);
        sb.append("\"&subject=").append("\"").append(param.subject);
        sb.append("\"&payment_type=").append("\"").append("1");
        sb.append("\"&seller_id=").append("\"").append(param.sellerId);
        sb.append("\"&total_fee=").append("\"").append(param.totalFee);

        String body = param.body;

        sb.append("\"&body=").append("\"");
        // Bodies longer than 10 characters are cut to their first 9: a 12-character body keeps 9,
        // one of exactly 10 is kept whole. A null body throws, which pay's catch turns into a
        // failure.
        if (body.length() > 10) {
            body = body.substring(0, 9);
            sb.append(body);
        } else {
            sb.append(param.body);
        }


        sb.append("\"&it_b_pay=").append("\"").append("30m");
        sb.append("\"");
        return sb.toString();
    }

    /**
     * request:
     * id, type, memberId, orderNo
     */
    public static void sendSuccess(String tag, int memberId, int id, int type, String outTradeNo) {
        LogTool.logFlow("发送success时候out_" + outTradeNo);
        // A null or empty outTradeNo skips the server request; only the log line runs.
        if (!TextUtils.isEmpty(outTradeNo))
            RequestModel.success(String.valueOf(id), String.valueOf(type), String.valueOf(memberId), outTradeNo, tag);
    }

    /**
     * hasSend holds orders the server already reports; removing them, matched by equals and one
     * entry per item, from the local success list leaves only successes the server lacks, and
     * those are sent one by one.
     */
    public static void sendSuccessList(final ArrayList<AlipaySuccess> hasSend) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<AlipaySuccess> alipaySuccessList = DAO.getInstance().getAlipaySuccessList();
                    int i;
                    //去除发送之后的
                    for (i = 0; i < hasSend.size(); i++) {
                        alipaySuccessList.remove(hasSend.get(i));
                    }
                    //发送
                    for (i = 0; i < alipaySuccessList.size(); i++) {
                        LogTool.logFlow("alipay发送本地是成功的，服务器没有的记录");
                        AlipaySuccess success = alipaySuccessList.get(i);
                        // The member id comes from MyApplication.member rather than from the list
                        // entry.
                        sendSuccess(null, MyApplication.member.id, success.id, success.type, success.orderNo);
                    }
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }



    // success edit database
    //detail使用
    public static int checkPayStatusInDetail(int type, int id, int payed, String name, String cover, String index, String author) {
        // Merges local and server pay state for a detail screen and returns the value to show.
        // With a local row (info[0] not -1) and server payed 1, the local status decides: 2 gives
        // 2, 0 gives 3, 3 gives 4, anything else keeps 1. With server payed 2, the local row is
        // set to success unless it already is. With no local row, server payed 2 inserts a success
        // record only when APP_TYPE is 1. Example: payed 1 with local status 0 returns 3.
        try {
            String[] info = WorkerDatabase.getPayInfo(type, id, MyApplication.member.id);
            int payStatus = Integer.parseInt(info[0]);
            if(payStatus != -1) {
                if(payed == 1) {
                    if (payStatus == 2) {//表内成功
                        payed = 2;
                    } else if (payStatus == 0) {//表内失败
                        payed = 3;
                    } else if (payStatus == 3) {//表内确认
                        payed = 4;
                    }
                } else if (payed == 2) {//本地有记录，服务器成功
                    if (payStatus != 2) {//表内没有成功
                        WorkerDatabase.alipayUpdateToSuccess(type, id, MyApplication.member.id);
                    }
                }
            } else {
                //本地没有，服务器是付过款的，插入一条成功记录
                if(payed == 2) {
                    if(MyApplication.APP_TYPE == 1) {//单行本
                        LogTool.logFlow("单行本!服务器获取detail数据，解析时，购买过但本地没有，进行插入判断");
                        DAO.getInstance().checkInsertAlipay(new AlipayParam(0, 0, "", "", "", "", "", 0.0, id, type, "", "", "", MyApplication.member.id, name, cover, index, author, 2));
                    }
                }
            }
        } catch (SQLException e) {
            LogTool.logE(e);
        }
        // After a SQLException, payed is returned as far as it had been mapped.
        return payed;
    }

    //get list success
    public static ArrayList<Purchase> dealWithBuyList(JSONArray records) {
        // All writes for the list share one transaction; it commits only if every record parses
        // and updates, otherwise endTransaction rolls back while the purchases parsed so far are
        // still returned.
        SQLiteDatabase db = DBTool.getInstance().openDatabase();
        db.beginTransaction();
        ArrayList<Purchase> purchases = new ArrayList<>();
        try {
            ArrayList<AlipaySuccess> hasSend = new ArrayList<>();
            // One ContentValues is reused for every record; checkWhetherUpdateTableAlipay clears
            // it first.
            ContentValues values = new ContentValues();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                Purchase purchase = parsePurchaseJson(db, record);
                purchases.add(purchase);
                // A missing orderNo becomes an empty string, which is then used as the order
                // number in the lookups and writes.
                String orderNo = record.optString("orderNo");
                checkWhetherUpdateTableAlipay(db, values, purchase, orderNo);
                hasSend.add(new AlipaySuccess(purchase.id, purchase.type, MyApplication.member.id, orderNo));
            }
            DAO.getInstance().updateItemByPurchaseList(db, purchases);
            BroadcastTool.sendHasGotPurchase();
            sendSuccessList(hasSend);
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            LogTool.logE(ignored);
        } finally {
            db.endTransaction();
            DBTool.getInstance().closeDatabase();
        }
        return purchases;
    }

    public static Purchase parsePurchaseJson(SQLiteDatabase db, JSONObject record) throws SQLException {
        Purchase purchase;
        // Missing fields fall back to 0 or an empty string through the opt getters. The last page
        // number is looked up only for type 1; other types keep 0.
        int type = record.optInt("buy_item");
        int id = record.optInt("buy_item_id");
        String name = record.optString("item_name");
        String cover = record.optString("item_cover");
        String author = record.optString("item_author");
        String index = record.optString("item_index");
        long buyTime = record.optLong("buy_time");
        int coll = DAO.getInstance().checkColl(db, id, type);
        int pageNo = 0;
        if(type == 1) pageNo = DAOBookshelf.getInstance().getLastPageNoWithDB(db, id);
        purchase = new Purchase(id, type, 0, name, author, cover, index, coll, buyTime, pageNo);
        return purchase;
    }

    /**
     * Reduces the member's rows for an item to those carrying the server's order number. Example:
     * local rows A and B, server order B: B is updated to pay_status 2, then A is deleted. If no
     * row has B, a B row is inserted and every other order number is deleted. With no row for the
     * item at all, a new row is inserted and nothing is deleted.
     */
    private static void checkWhetherUpdateTableAlipay(SQLiteDatabase db, ContentValues values, Purchase purchase, String orderNo) {
        values.clear();
        values.put("pay_status", 2);
        values.put("name", purchase.name);
        values.put("cover", purchase.cover);
        values.put("bookindex", purchase.index);
        values.put("author", purchase.author);

        boolean exist = DAO.getInstance().checkAlipayIsExistWithoutOrderNo(purchase.id, purchase.type, MyApplication.member.id, db);
        if (exist) {
            boolean exist1 = DAO.getInstance().checkAlipayIsExist(purchase.id, purchase.type, MyApplication.member.id, orderNo, db);
            if (exist1) {
                LogTool.logFlow("alipay_dealBuyList中，有这个订单号的订单，需要更新购买记录");
                String whereClause = "id = " + purchase.id + " and type = " + purchase.type + " and member_id = " + MyApplication.member.id + " and order_no = ?";
                db.update("alipay", values, whereClause, new String[]{orderNo});
            } else {
                LogTool.logFlow("alipay_dealBuyList中，没这个订单号的订单，需要插入购买记录");
                insertAlipayWithDb(db, values, purchase, orderNo);
            }
            String whereClause = "id = " + purchase.id + " and type = " + purchase.type + " and member_id = " + MyApplication.member.id + " and order_no <> ?";
            db.delete("alipay", whereClause, new String[]{orderNo});
        } else {
            LogTool.logFlow("alipay_dealBuyList中，需要插入购买记录");
            insertAlipayWithDb(db, values, purchase, orderNo);
        }
    }

    private static void insertAlipayWithDb(SQLiteDatabase db, ContentValues values, Purchase purchase, String orderNo) {
        // Adds the key columns to values the caller already filled, so the row also gets
        // pay_status 2 and the display fields; local_time is the device clock, while time is the
        // server's buy time.
        values.put("type", purchase.type);
        values.put("local_time", System.currentTimeMillis());
        values.put("time", purchase.buyTime);
        values.put("price", purchase.price);
        values.put("order_no", orderNo);
        values.put("member_id", MyApplication.member.id);
        values.put("id", purchase.id);
        db.insert("alipay", "id", values);
    }

    //check Buy Error
    public static void checkBuyError() {
        // A failing getErrorPay is logged and treated as 0, so no refresh happens; the buy list is
        // fetched only when it returns 1 and the network is available.
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogTool.logFlow("检查错误购买记录");
                    int errorPay = 0;
                    try {
                        errorPay = DAO.getInstance().getErrorPay();
                    } catch (SQLException e) {
                        LogTool.logE(e);
                    }
                    if (errorPay == 1) {
                        LogTool.logFlow("错误购买记录存在");
                        if (RequestModel.networkIsAvailable()) {
                            getBuyList();
                        }
                    }
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }
    /**
     * The request starts in one pool task and its response is parsed in another; onError does
     * nothing, so there is no retry here.
     */
    private static void getBuyList() {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                RequestModel.getBuyList(null, new VVPRequestListener() {
                    @Override
                    public void onResponse(final String response) {
                        MyApplication.threadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ResponseModel.parseBuyList(response);
                                } catch (Exception e) {
                                    LogTool.logE(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });
    }

    //toast
    public static void alipaySuccessToast() {
        // All three toasts use the application context and a short duration; only the string
        // resource differs.
        Toast.makeText(MyApplication.instance, MyApplication.instance.getResources().getString(R.string.alipay_success), Toast.LENGTH_SHORT).show();
    }

    public static void alipayDuplicateToast() {
        Toast.makeText(MyApplication.instance, MyApplication.instance.getResources().getString(R.string.alipay_dunplicate), Toast.LENGTH_SHORT).show();
    }

    public static void alipayFailToast() {
        Toast.makeText(MyApplication.instance, MyApplication.instance.getResources().getString(R.string.alipay_fail), Toast.LENGTH_SHORT).show();
    }
}

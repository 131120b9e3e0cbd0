/*
 * Wraps the process-local LocalBroadcastManager so callers can register receivers and send
 * broadcasts without passing a Context, since every call uses MyApplication.instance. Each send
 * method builds an Intent with a fixed action string and passes it through sendLocalBroadcast;
 * integer ids often go under the key "kditei". The payment methods branch on
 * MyApplication.viewerPayClickFlag. A payment started from the viewer gets one viewer broadcast,
 * and any other payment gets book or series broadcasts plus a purchase notice. For a series, a
 * thread-pool task later sends one book broadcast for each member book. The three MyApplication
 * payment fields are shared static state that this class both reads and resets.
 */
package com.bravano.vvportal.tools;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.linkentity.BookDownloadInfo;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.sql.SQLException;

public class BroadcastTool {

    /**
     * A receiver registered here only gets intents sent through sendLocalBroadcast in this
     * process, and it must later be passed, as the same object, to unregisterLocalReceiver.
     */
    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(MyApplication.instance).registerReceiver(
                receiver, intentFilter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApplication.instance).unregisterReceiver(
                receiver);
    }

    /**
     * Every send method below goes through here, so a receiver's IntentFilter must use exactly the
     * same action string as the sender.
     */
    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    public synchronized static void sendBeenKick() {
        // Carries no extras, so receivers can only react to the action itself.
        final Intent intent = new Intent("abeenkick");
        sendLocalBroadcast(intent);
    }

    // 发送广播给Detail更改收藏状态
    public static void sendBookAddCollToDetail(int bookId) {
        // The id goes under "kditei", the same key the series and payment intents use, so a
        // receiver tells a book from a series only by the action.
        final Intent intentAddColl = new Intent("abdetailaddcolao");
        intentAddColl.putExtra("kditei", bookId);
        sendLocalBroadcast(intentAddColl);
    }

    public static void sendBookDelCollToDetail(int bookId) {
        final Intent intentDelColl = new Intent("abdetaildelcolao");
        intentDelColl.putExtra("kditei", bookId);
        sendLocalBroadcast(intentDelColl);
    }

    public static void sendSeriesAddCollToDetail(int seriesId){
        // Same shape as the book version: only the action differs and the id still travels under
        // "kditei".
        final Intent intentAddColl = new Intent("aserdetailaddcolao");
        intentAddColl.putExtra("kditei", seriesId);
        sendLocalBroadcast(intentAddColl);
    }

    public static void sendSeriesDelCollToDetail(int seriesId){
        final Intent intentDelColl = new Intent("aserdetaildelcolao");
        intentDelColl.putExtra("kditei", seriesId);
        sendLocalBroadcast(intentDelColl);
    }

    public static void sendAddCollToBS() {
        // Sent with no extras, so receivers must reload their own data.
        Intent intent = new Intent("aaddcolltobs");
        sendLocalBroadcast(intent);
    }

    public static void sendChangeCollToPurchase(int purchaseId, int purchaseType, int isCollect) {
        Intent intentChangeCollect = new Intent();
        intentChangeCollect.setAction("adecoltopur");
        // isCollect is an int, not a boolean, so receivers must read "kpurchasecoll" with
        // getIntExtra.
        intentChangeCollect.putExtra("kpurchasecoll", isCollect);
        intentChangeCollect.putExtra("kpurchaseid", purchaseId);
        intentChangeCollect.putExtra("kpurchasetype", purchaseType);
        sendLocalBroadcast(intentChangeCollect);
    }

    // 发送购买成功的广播
    private static void sendPaySuccessToPurchase() {
        // Has no extras and is shared by the duplicate-payment path and the non-viewer success
        // path.
        Intent intentPurchase = new Intent("aasuctopur");
        sendLocalBroadcast(intentPurchase);
    }

    public static void sendPayDuplicateBroadcast() {
        Intent intentPayDuplicate = new Intent();
        intentPayDuplicate.setAction("apaydunplicate");
        sendLocalBroadcast(intentPayDuplicate);
        // A duplicate payment also sends the purchase-success broadcast, so the purchase list
        // refreshes just as it does after a new payment.
        sendPaySuccessToPurchase();
    }

    // 发送购买成功广播
    public static void sendPaySuccessBroadcast(int id, int bookType) {
        // Example: sendPaySuccessBroadcast(42, 2) with the flag false sends "aseriespaysuc" with
        // kditei 42 and kditet 2, then one "abookpaysuc" per member book from the pool, and then
        // "aasuctopur". With the flag true it instead stores 42 in viewerPayId and sends only
        // "aviewerbookpaysuc".
        LogTool.logLoginFlag("购买成功发送广播：" + MyApplication.viewerPayClickFlag);
        if (MyApplication.viewerPayClickFlag) {
            // The flag is cleared as soon as it is read, so a second success without a new viewer
            // click takes the else branch.
            MyApplication.viewerPayClickFlag = false;
            MyApplication.viewerPaySuccess = true;
            MyApplication.viewerPayId = id;
            Intent intentViewerBook = new Intent("aviewerbookpaysuc");
            sendPaySuccessIntent(id, bookType, intentViewerBook);
            LogTool.logLoginFlag("发送viewer");
        } else {
            MyApplication.viewerPaySuccess = false;
            MyApplication.viewerPayClickFlag = false;
            sendPaySuccess(id, bookType);
            sendPaySuccessToPurchase();
            LogTool.logLoginFlag("发送bs");
        }
    }

    // 类型1为书，其他为系列（系列下的书也逐本发送）
    private static void sendPaySuccess(final int bookId, int bookType) {
        final Intent intentBookPay = new Intent();
        // Type 1 means a single book and any other value is treated as a series. The member lookup
        // is queued before the series intent is sent but runs on the pool, so this code does not
        // fix the order in which the series and member-book broadcasts arrive.
        if (bookType == 1) {
            intentBookPay.setAction("abookpaysuc");
        } else {
            intentBookPay.setAction("aseriespaysuc");
            sendBookOfSeriesPaySuccess(bookId);
        }
        sendPaySuccessIntent(bookId, bookType, intentBookPay);
    }

    private static void sendPaySuccessIntent(int id, int bookType, Intent intent) {
        // "kditet" carries the type next to the id, so one receiver can handle both books and
        // series.
        intent.putExtra("kditei", id);
        intent.putExtra("kditet", bookType);
        sendLocalBroadcast(intent);
    }

    private static void sendBookOfSeriesPaySuccess(final int id) {
        // The database read runs on MyApplication.threadPool, not on the caller's thread.
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String seriesBookIds = WorkerDatabase.getSeriesBookId(id);
                    if (!TextUtils.isEmpty(seriesBookIds)) {
                        // Expects a comma-separated id list. For example, "3,,7" sends broadcasts
                        // for 3 and 7, and the empty piece is skipped.
                        String[] bookIdArr = seriesBookIds.split(",");
                        for (String bookId : bookIdArr) {
                            if (!TextUtils.isEmpty(bookId)) {
                                // Each member is sent as type 1, so the recursion goes only one
                                // level deep.
                                sendPaySuccess(Integer.parseInt(bookId), 1);
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 通知书架刷新数据
    public static void sendBSRefresh() {
        Intent intentBSRefreshData = new Intent("arecrefreeshdatatobs");
        sendLocalBroadcast(intentBSRefreshData);
    }

    public static void sendHasGotPurchase() {
        Intent intentNeedShow = new Intent("ahasgotpurchase");
        sendLocalBroadcast(intentNeedShow);
    }

    // 发送加书失败、不打开书的广播
    public static void sendAddBookError(int bookId) {
        final Intent intent = new Intent("actionStopLoadNotOpenBook");
        // This intent uses the key "bookId" rather than "kditei", so receivers must read it by
        // that name.
        intent.putExtra("bookId", bookId);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    // 发送打开阅读器的广播
    public static void sendCheckBookToOpenViewer(BookDownloadInfo bookDownloadInfo) {
        final Intent intent = new Intent("actionStopLoadOpenBook");
        // putExtra accepts the object only as a Parcelable or Serializable value, and the receiver
        // gets it back under "downloadInfo".
        intent.putExtra("downloadInfo", bookDownloadInfo);
        BroadcastTool.sendLocalBroadcast(intent);
    }
}

/*
 * Acts as a retained in-memory data hub driven by local broadcasts. onCreate registers
 * DataFragReceiver for fourteen action strings and onDestroy unregisters it; most request actions
 * load data from DAO or DAOBookshelf on MyApplication.threadPool and answer with a reply broadcast
 * carrying the payload under "kdfd", while the "awrecs", "awdisinds" and "awdisrans" actions store
 * lists pushed by other code. The channel, category and rank lists double as caches: a request is
 * answered from memory unless the list is null or empty or the request sets "kdfignoreflag".
 * Bitmaps are also held here between screens through save, get and clear method pairs.
 */
package com.bravano.vvportal.controller.fragment.datafragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MyMessage;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.ResponseModel;
import com.bravano.vvportal.worker.WorkerPersonal;
import com.bravano.vvportal.worker.dbworker.DAO;
import com.bravano.vvportal.worker.dbworker.DAOBookshelf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DataFragment extends VVPBaseFragment {
    /**
     * Blurred bitmaps keyed by a caller-chosen long tag; each entry can be taken only once,
     * because getBlurBitmap removes what it returns.
     */
    private HashMap<Long,Bitmap> mBlurBMS;
    private Bitmap mBSBitmap;
    private Bitmap mHeadBitmap;
    private DataFragReceiver mReceiver;
    /**
     * Single cover slot; saveSingleBookCover ignores null, so only clearSingleBookCover can empty
     * it.
     */
    private Bitmap singleBookBitmap;

    /**
     * Each of these three lists is filled either by a database load in its get method or by a
     * pushed broadcast, and is then served from memory until replaced.
     */
    private ArrayList<MyChannel> mChannels;
    private ArrayList<Category> categories;
    private ArrayList<MyChannel> disChannels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, the caches, bitmaps and receiver survive configuration
        // changes, and onCreate, with its registration, is not repeated when the activity is
        // recreated.
        setRetainInstance(true);
        initBroadcast();
        mBlurBMS = new HashMap<>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    private void initBroadcast() {
        IntentFilter mFilter = new IntentFilter();
        mReceiver = new DataFragReceiver();

        mFilter.addAction("arecgd");
        mFilter.addAction("awrecs");
        mFilter.addAction("adisgindd");
        mFilter.addAction("adisgrand");
        mFilter.addAction("awdisinds");
        mFilter.addAction("awdisrans");
        mFilter.addAction("absgd");
        mFilter.addAction("absseriesgd");
        mFilter.addAction("apergpur");
        mFilter.addAction("apergmsg");
        mFilter.addAction("aseargkey");
        mFilter.addAction("aseargrec");
        mFilter.addAction("action_df_clear_detail_bm");
        mFilter.addAction("action_df_get_single_book");

        // Requests arrive and replies leave through the same BroadcastTool local channel, so a
        // reply is delivered only to receivers registered through it.
        BroadcastTool.registerLocalReceiver(mReceiver,mFilter);
    }


    public void saveSingleBookCover(Bitmap bm) {
        if(bm != null) {
            singleBookBitmap = bm;
        }
    }

    public Bitmap getSingleBookCover() {
        return singleBookBitmap;
    }

    public void clearSingleBookCover() {
        singleBookBitmap = null;
    }

    public void saveBlurBitmap(Bitmap mBlurBM, long tag) {
        if(mBlurBM != null) {
            mBlurBMS.put(tag,mBlurBM);
        }
    }

    public Bitmap getBlurBitmap(long tag) {
        // Reading also removes the entry: a second call with the same tag gets null, since
        // HashMap.get returns null for a missing key.
        Bitmap bitmap = mBlurBMS.get(tag);
        mBlurBMS.remove(tag);
        LogTool.logFlow("释放mBlurBMS单个");
        return bitmap;
    }

    public void clearBitmapMap() {
        if(!mBlurBMS.isEmpty()) {
            mBlurBMS.clear();
            LogTool.logFlow("释放mBlurBM集合");
        }
    }

    public void saveBSBitmap(Bitmap mBlurBM) {
        // Unlike saveSingleBookCover, null is accepted here and simply empties the slot.
        mBSBitmap = mBlurBM;
    }

    public Bitmap getBSBitmap() {
        return mBSBitmap;
    }

    public void clearBSBitmap() {
        mBSBitmap = null;
        LogTool.logFlow("释放BSBitmap");
    }

    public void saveHeadBitmap(Bitmap bm) {
        // Null is accepted and empties the slot, the same as clearHeadBitmap apart from the log.
        mHeadBitmap = bm;
    }

    public Bitmap getHeadBitmap() {
        return mHeadBitmap;
    }

    public void clearHeadBitmap() {
        mHeadBitmap = null;
        LogTool.logFlow("释放HeaDBitmap");
    }

    private void handleGetSingleBookData(Intent intent) {
        LogTool.logFlow("数据库获取singleBook");
        // A request without the "kdfd" extra yields -1, which is still passed to getSingleBook.
        final int bookId = intent.getIntExtra("kdfd",-1);
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // As in every loader below, a failure is only logged and no reply broadcast is
                // sent, so the requester hears nothing back.
                try {
                    MyBookWithPayed singleBook = DAO.getInstance().getSingleBook(bookId);
                    sendSingleBook(singleBook);
                }catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });

    }

    private void sendSingleBook(MyBookWithPayed singleBook) {
        Intent i = new Intent("action_df_return_single_book");
        // Whatever getSingleBook returned is put under "kdfd", the key every reply in this class
        // uses for its main payload.
        i.putExtra("kdfd",singleBook);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleReceiveHomeData(Intent intent,int flag) {
        // The pushed list is stored only when "kwf" equals 10; any other value, including the -1
        // default, leaves mChannels unchanged.
        if(flag == 10) {
            LogTool.logFlow("datafrag收到homeData");
            mChannels = (ArrayList<MyChannel>) intent.getSerializableExtra("kwd");
        }
    }

    private void handleReceiveIndexData(Intent intent,int flag) {
        // Stored only for a "kwf" value of 30; otherwise the cached categories stay as they were.
        if(flag == 30) {
            LogTool.logFlow("datafrag收到index");
            categories = (ArrayList<Category>) intent.getSerializableExtra("kwd");
        }
    }

    private void handleReceiveRankData(Intent intent,int flag) {
        // Stored only for a "kwf" value of 31; otherwise disChannels stays as it was.
        if(flag == 31) {
            LogTool.logFlow("datafrag收到rank");
            disChannels = (ArrayList<MyChannel>) intent.getSerializableExtra("kwd");
        }
    }

    private void handleGetSearchRecord() {
        LogTool.logFlow("数据库获取searchRecord");
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> searchRecord = DAO.getInstance().getSearchRecord();
                    sendSearchRecord(searchRecord);
                }catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    private void sendSearchRecord(ArrayList<String> searchRecord) {
        Intent i = new Intent("asearrrec");
        i.putExtra("kdfd",searchRecord);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetKeyword() {
        LogTool.logFlow("数据库获取keyword");
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> keywordList = DAO.getInstance().getKeywordList();
                    sendKeyword(keywordList);
                }catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    private void sendKeyword(ArrayList<String> keywordList) {
        Intent i = new Intent("asearrkey");
        i.putExtra("kdfd",keywordList);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetMsg() {
        LogTool.logFlow("数据库获取message");
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<MyMessage> message = DAO.getInstance().getMessage();
                    sendMsg(message);
                }catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    private void sendMsg(ArrayList<MyMessage> message) {
        Intent i = new Intent("aperrmsg");
        i.putExtra("kdfd",message);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetPurchase() {
        LogTool.logFlow("数据库获取purchase");
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Purchase> purchase = DAO.getInstance().getPurchase();
                    // The list is passed to WorkerPersonal.deletePurchaseItemInSingleBook before
                    // replying, so the broadcast carries the list as it stands after that call.
                    WorkerPersonal.deletePurchaseItemInSingleBook(purchase);
                    sendPurchase(purchase);
                }catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    private void sendPurchase(ArrayList<Purchase> purchase) {
        Intent i = new Intent("aperrpur");
        i.putExtra("kdfd",purchase);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetBSSeriesData(Intent intent) {
        final int id = intent.getIntExtra("kbsseriei",-1);
        // A missing "kbsseriei" extra gives -1, in which case nothing is loaded and no reply is
        // sent.
        if(id != -1) {
            getShelfSeriesFragData(id);
        }
    }

    private void getShelfSeriesFragData(final int id) {
        LogTool.logFlow("数据库获取shelf_series");
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShelfItem series = DAOBookshelf.getInstance().getShelfSeriesById(id);
                    sendShelfSeriesFragData(series);
                }catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    private void sendShelfSeriesFragData(ShelfItem series) {
        Intent i = new Intent("absseriesrd");
        i.putExtra("kdfd",series);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetBSData(Intent intent) {
        // The flag plays no part in loading; it is echoed back under the same key in the "absrd"
        // reply, so the receiver gets back the value it sent.
        final boolean udpateFlag = intent.getBooleanExtra("bsdataupdateflag",false);
        getShelfData(udpateFlag);
    }

    private void getShelfData(final boolean udpateFlag) {
        LogTool.logFlow("数据库获取shelf");
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both lists come back in one map under "shelf" and "record"; either may be
                    // missing, and a missing one is sent as null.
                    HashMap<String, ArrayList> dataMap = DAOBookshelf.getInstance().getShelfData();
                    ArrayList shelfData = dataMap.get("shelf");
                    if(shelfData != null) {
                        // Sorts newest first: for items with addTime 100 and 300, compare gets
                        // lhs=100, rhs=300, Long.compare(300, 100) is positive, so the 300 item
                        // comes first.
                        Collections.sort(shelfData, new Comparator<ShelfItem>() {
                            @Override
                            public int compare(ShelfItem lhs, ShelfItem rhs) {
                                return Long.compare(rhs.addTime, lhs.addTime);
                            }
                        });
                    }
                    ArrayList readRecord = dataMap.get("record");
                    sendShelfData(udpateFlag,shelfData,readRecord);
                }catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    private void sendShelfData(boolean udpateFlag,ArrayList shelfData,ArrayList readRecord) {
        Intent i = new Intent("absrd");
        // The sorted shelf list goes under "kdfd" and the read record under "kdfd2".
        i.putExtra("kdfd",shelfData);
        i.putExtra("kdfd2",readRecord);
        i.putExtra("bsdataupdateflag",udpateFlag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetIndexData(Intent intent) {
        boolean ignoreFlag = intent.getBooleanExtra("kdfignoreflag",false);
        getIndexData(ignoreFlag);
    }

    private void getIndexData(boolean ignoreFlag) {
        // The database is read when the caller forces it or the cache is null or empty; otherwise
        // the reply is sent straight away on the receiver's thread. For example, after "awdisinds"
        // stored a non-empty list with "kwf" 30, a request without "kdfignoreflag" gets that list
        // with no database access.
        if(ignoreFlag || categories == null || categories.isEmpty()) {
            LogTool.logFlow("数据库获取category");
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The field is assigned before ResponseModel.checkCategory runs and before
                        // sending, so this reply and later cache hits all hand out the same list
                        // object.
                        categories = DAO.getInstance().getCategories();
                        ResponseModel.checkCategory(categories);
                        sendIndexData();
                    }catch (Exception e) {
                        LogTool.logE(e);
                    }
                }
            });
        }else {
            LogTool.logFlow("获取category");
            sendIndexData();
        }
    }

    private void sendIndexData() {
        Intent i = new Intent("adisrindd");
        i.putExtra("kdfd",categories);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetRandData(Intent intent) {
        boolean ignoreFlag = intent.getBooleanExtra("kdfignoreflag",false);
        getRankData(ignoreFlag);
    }

    private void getRankData(boolean ignoreFlag) {
        // Same cache rule as getIndexData, applied to disChannels, with no check step after
        // loading.
        if(ignoreFlag || disChannels == null || disChannels.isEmpty()) {
            LogTool.logFlow("数据库获取disChannel");
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        disChannels = DAO.getInstance().getDisChannels();
                        sendRankData();
                    }catch (Exception e) {
                        LogTool.logE(e);
                    }
                }
            });
        }else {
            LogTool.logFlow("获取disChannel");
            sendRankData();
        }
    }

    private void sendRankData() {
        Intent i = new Intent("adisrrand");
        i.putExtra("kdfd",disChannels);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetRecData(Intent intent) {
        boolean ignoreFlag = intent.getBooleanExtra("kdfignoreflag",false);
        getRecData(ignoreFlag);
    }

    private void getRecData(boolean ignoreFlag) {
        // Same cache rule again for mChannels, whose pushed values come from "awrecs".
        if(ignoreFlag || mChannels == null || mChannels.isEmpty()) {
            LogTool.logFlow("数据库获取homeData");
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mChannels = DAO.getInstance().getRecData();
                        sendRecData();
                    } catch (Exception e) {
                        LogTool.logE(e);
                    }
                }
            });
        }else {
            LogTool.logFlow("获取homeData");
            sendRecData();
        }
    }

    private void sendRecData() {
        Intent i = new Intent("arecrd");
        i.putExtra("kdfd",mChannels);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Routes each registered action to its handler; an action with no matching case does nothing.
     */
    class DataFragReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for every action but used only by the three push handlers; -1 when the extra is
            // absent.
            int flag = intent.getIntExtra("kwf",-1);

            switch (action){
                case "arecgd":
                    handleGetRecData(intent);
                    break;
                case "awrecs":
                    handleReceiveHomeData(intent,flag);
                    break;
                case "adisgindd":
                    handleGetIndexData(intent);
                    break;
                case "awdisinds":
                    handleReceiveIndexData(intent,flag);
                    break;
                case "adisgrand":
                    handleGetRandData(intent);
                    break;
                case "awdisrans":
                    handleReceiveRankData(intent,flag);
                    break;
                case "absgd":
                    handleGetBSData(intent);
                    break;
                case "absseriesgd":
                    handleGetBSSeriesData(intent);
                    break;
                case "apergpur":
                    handleGetPurchase();
                    break;
                case "apergmsg":
                    handleGetMsg();
                    break;
                case "aseargkey":
                    handleGetKeyword();
                    break;
                case "aseargrec":
                    handleGetSearchRecord();
                    break;
                // Empties the blur bitmap map without sending any reply.
                case "action_df_clear_detail_bm":
                    clearBitmapMap();
                    break;
                case "action_df_get_single_book":
                    handleGetSingleBookData(intent);
                    break;
            }
        }
    }
}

package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.entity.BSDownloadInfo;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.dbtool.DBTool;
import com.bravano.vvportal.worker.alipay.AlipayWorker;
import com.bravano.vvportal.worker.dbworker.DAO;
import com.bravano.vvportal.worker.dbworker.DAOBookshelf;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;

/**
 * Static helpers that run detail, collection and pay-screen work on the shared thread pool and
 * report results as local broadcasts. Success and failure actions are suffixed with the caller's
 * worker id, so only the matching receiver reacts.
 */
public class WorkerDetail {

    /**
     * Adds a favourite on a pool thread. -1 in memberId, itemId or type counts as "not set" and is
     * rejected without touching the database. position is echoed back so the caller can update the
     * right list row.
     */
    public static void handleAddColl(final String workerId, final int flag, final int memberId, final int itemId, final int type, final int position) {
        //put to thread pool to execute
        MyApplication.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    //check params valid
                    if (memberId != -1 && itemId != -1 && type != -1) {

                        //add collection
                        long count;
                        count = WorkerDatabase.addColl(memberId, itemId, type);

                        // addColl returns -1 on failure, so only a real count is broadcast and
                        // synced to the server.
                        if (count != -1) {


                            //post success
                            onSuccess(flag, workerId, count, position, false);

                            //send fav record
                            RequestModel.sendFavRecord(null, String.valueOf(itemId), String.valueOf(type));
                        } else {
                            onFail(0, workerId, flag, position, false);
                        }
                    } else {
                        onFail(0, workerId, flag, position, false);
                    }
                } catch (Exception e) {
                    LogTool.logE(e);
                    //post fail
                    onFail(0, workerId, flag, -1, false);
                }
            }
        });
    }

    /**
     * check if item exist in database before adding collection
     */
    public static void checkItemExistWhileAddColl(int id, int type) throws SQLException {
        // Runs only when the item is missing locally, so existing rows are never refetched.
        if (!DAO.getInstance().checkItemExist(type, id)) {
            //get item info by id from server
            putItemById(id, type, null);
        }
    }

    /**
     * With a non-null item, stores it directly; type 1 means book and any other value means
     * series, so item must match type or the cast throws. With a null item, fetches by id, but
     * only when the network is up; offline, nothing happens.
     */
    public static void putItemById(final int id, final int type, Serializable item) {
        try {
            if (item != null) {
                //put book or series into table bookcase
                if (type == 1) {
                    DAO.getInstance().putBook((BookDetail) item);
                } else {
                    DAO.getInstance().putSeries((SeriesDetail) item);
                }
            } else if (RequestModel.networkIsAvailable()) {
                if (type == 1) {
                    getBookInfoWhenPutItemWithNullObj(id, type);
                } else {
                    getSeriesInfoWhenPutItemWithNullObj(id, type);
                }
            }
        } catch (Exception e) {
            LogTool.logE(e);
        }
    }

    /**
     * get book info by id
     *
     * @param id   book id
     * @param type book:1 series:2
     */
    private static void getBookInfoWhenPutItemWithNullObj(final int id, final int type) {
        getBookInfo(false, id, null, new VVPRequestListener() {
            @Override
            public void onResponse(String returnString) {
                parseBookInfoWhilePutItemWithNullObj(id, type, returnString);
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * execute get book info by id from internet
     *
     * @param flag1 request flag
     * @param id    book id
     * @param tag   request tag
     */
    public static void getBookInfo(final boolean flag1, final int id, final String tag, final VVPRequestListener listener) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                RequestModel.getBookInfo(flag1, id, tag, listener);
            }
        });
    }

    /**
     * get series info by id
     *
     * @param id   series id
     * @param type book:1 series:2
     */
    private static void getSeriesInfoWhenPutItemWithNullObj(final int id, final int type) {
        // The response may arrive on the network callback thread, so parsing and the database
        // write are moved back onto the pool.
        getSeriesInfo(false, id, null, new VVPRequestListener() {
            @Override
            public void onResponse(final String str) {
                MyApplication.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SeriesDetail seriesDetail = ResponseModel.parseSeriesInfo(str);

                            DAO.getInstance().putSeries(seriesDetail);

                            //send put success broadcast
                            sendGetNotExitsItemSuccess(id, type);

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

    /**
     * parse catalog string
     */
    public static void parseSeriesInfo(String idStr, int flag, String str) {
        // Runs on the caller's thread, so this path does database work wherever it is called. Only
        // JSON errors become a failure broadcast.
        try {
            SeriesDetail seriesDetail = createSeriesDetailAndUpdateDB(str);

            //post series response success
            onSuccess(flag, idStr, seriesDetail, -1, false);

        } catch (JSONException e) {
            LogTool.logE(e);

            //post series response fail
            onFail(0, idStr, flag, -1, false);
        }
    }

    public static void parsePayFragmentSeriesInfo(final String str, final String id) {
        //new thread
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SeriesDetail sd = createSeriesDetailAndUpdateDB(str);

                    if (!id.equals(String.valueOf(sd.curPrice))) {
                        payFragGetSeriesSuccess(sd);
                    } else {
                        payFragGetInfoFail();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    payFragGetInfoFail();
                }
            }
        });
    }

    private static void payFragGetSeriesSuccess(SeriesDetail sd) {
        Intent i = new Intent("apayfraggetseriessuccess");
        i.putExtra("kwd", sd);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void payFragGetBookSuccess(BookDetail sd) {
        Intent i = new Intent("apayfraggetbooksuccess");
        i.putExtra("kwd", sd);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void payFragGetInfoFail() {
        Intent i = new Intent("apayfraggetinfofail");
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Parses a series, then resolves its pay status and favourite flag for the current member and
     * stores it. The stored copy therefore already has payed and favorite filled in. Requires
     * MyApplication.member to be set.
     */
    @NonNull
    private static SeriesDetail createSeriesDetailAndUpdateDB(String str) throws JSONException {
        SeriesDetail seriesDetail = ResponseModel.parseSeriesInfo(str);

        //check pay status
        seriesDetail.payed = AlipayWorker.checkPayStatusInDetail(2, seriesDetail.id, seriesDetail.payed, seriesDetail.name, seriesDetail.thumb, "", "");

        //check if it add collection
        boolean ifAddToColl = WorkerDatabase.checkCollCount(MyApplication.member.id, seriesDetail.id, 2);

        //set favorite flag to model
        if (!ifAddToColl) {
            seriesDetail.favorite = 0;
        } else {
            seriesDetail.favorite = 1;
        }

        //update series detail in database
        putItemById(seriesDetail.id, 2, seriesDetail);
        return seriesDetail;
    }

    /**
     * execute get catalog info by id from internet
     *
     * @param id    series id
     */
    public static void getSeriesInfo(final boolean flag1, final int id, final String tag, final VVPRequestListener listener) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestModel.getSeriesInfo(flag1, id, tag, listener);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * send get not exits item success
     */
    private static void sendGetNotExitsItemSuccess(int id, int type) {
        Intent i = new Intent("agetnotexistitemsuc");
        i.putExtra("kbsitemi", id);
        i.putExtra("kbsitemtype", type);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * check if book ids exist in table bookcase
     *
     * @param bookToBeCheck book id array
     */
    public static void checkBookExistWhileDealWithSeriesId(final ArrayList<Integer> bookToBeCheck) {
        // An empty list skips scheduling a task at all. Inside the task, one exception stops the
        // checks for the remaining ids.
        if (!bookToBeCheck.isEmpty()) {
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (Integer bookId : bookToBeCheck) {
                            //check book exist in table bookcase
                            checkItemExistWhileAddColl(bookId, 1);
                        }
                    } catch (Exception e) {
                        LogTool.logE(e);
                    }
                }
            });
        }
    }

    /**
     * parse book info while checking book exist info
     *
     * @param id     book id
     * @param type   book:1 series:2
     * @param respon return string
     */
    public static void parseBookInfoWhilePutItemWithNullObj(final int id, final int type, final String respon) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDetail book = ResponseModel.parseBookInfo(respon);

                    DAO.getInstance().putBook(book);

                    //send put success broadcast
                    sendGetNotExitsItemSuccess(id, type);

                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * parse book info
     *
     * @param str      worker id
     * @param flag     worker flag
     * @param response response string
     */
    public static void parseBookInfo(String str, int flag, String response) {
        // Copied into final locals so the anonymous Runnable can capture them.
        final String fStr = str;
        final int fFlag = flag;
        final String fResponse = response;
        //new thread
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDetail bs = createBookDetailAndUpdateDB(fResponse);

                    int lastPageNo = DAOBookshelf.getInstance().getLastPageNoWithDB(null, bs.id);

                    //post book response success
                    onSuccess(fFlag, fStr, bs, false, lastPageNo);
                } catch (JSONException e) {
                    LogTool.logE(e);

                    //post book response fail
                    onFail(0, fStr, fFlag, -1, false);
                }
            }
        });

    }

    public static void parsePayFragmentBookInfo(final String str, final String id) {
        //new thread
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDetail sd = createBookDetailAndUpdateDB(str);

                    if (!id.equals(String.valueOf(sd.curPrice))) {
                        payFragGetBookSuccess(sd);
                    } else {
                        payFragGetInfoFail();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    payFragGetInfoFail();
                }
            }
        });
    }

    public static void parseBookInfoBySingleBook(String str, final int flag, final String response, final boolean initFlag) {
        final String fStr = str;
        //new thread
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Both databases are opened before the try and closed in the finally, so every
                // open is paired with a close even when parsing fails.
                SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
                DBTool.getInstance().openDatabase();
                try {

                    BookDetail bs = createBookDetailAndUpdateDB(response);

                    // The last read page comes from the bookshelf table, not the server response.
                    int lastPageNo = DAOBookshelf.getInstance().getLastPageNoWithDB(null, bs.id);

                    BSDownloadInfo info = ViewerModel.getInstance().getDownloadInfo(db, bs.id);

                    MyBookWithPayed book = new MyBookWithPayed(bs.id, bs.name, bs.charge, bs.curPrice, bs.oriPrice, bs.valid, bs.cover, bs.openTime, Integer.parseInt(bs.page), bs.payed, lastPageNo, info.dStatus, info.dProgress, bs.author, bs.intro);

                    //post book response success
                    onSuccess(flag, fStr, book, -1, initFlag);
                } catch (JSONException e) {
                    LogTool.logE(e);

                    //post book response fail
                    onFail(0, fStr, flag, -1, initFlag);
                } finally {
                    DownloadDBTool.getInstance().closeDatabase();
                    DBTool.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Book counterpart of createSeriesDetailAndUpdateDB. It passes category and author to the pay
     * check, which the series version passes as empty strings.
     */
    public static BookDetail createBookDetailAndUpdateDB(String returnString) throws JSONException {
        BookDetail bs = ResponseModel.parseBookInfo(returnString);

        //check pay status
        bs.payed = AlipayWorker.checkPayStatusInDetail(1, bs.id, bs.payed, bs.name, bs.cover, bs.categoryName, bs.author);

        //check if it add collection
        boolean ifAddToColl = WorkerDatabase.checkCollCount(MyApplication.member.id, bs.id, 1);

        //set favorite flag to model
        if (!ifAddToColl) {
            bs.favorite = 0;
        } else {
            bs.favorite = 1;
        }

        //update book in database
        putItemById(bs.id, 1, bs);
        return bs;
    }


    /**
     * read book mark info from catalog,and set it to view
     *
     * @param series  catalog model
     * @param context activity
     * @param view    linear layout
     */
    public static void setBookMark(final BookDetail series, final Context context, final ViewGroup view, final View.OnClickListener listner) {
        // The literal text "null" is treated like an empty value, so no tags are added. Otherwise
        // each comma-separated value becomes one clickable TextView in view, in place of the old.
        view.removeAllViews();
        if (!TextUtils.isEmpty(series.bookMark) && !series.bookMark.equals("null")) {
            //split string
            String[] mVals = series.bookMark.split(",");

            LayoutInflater inflater = LayoutInflater.from(context);

            for (String mVal : mVals) {
                //book mark text view
                TextView bookMark = (TextView) inflater.inflate(R.layout.aa_lyf_layout_book_mark, view, false);

                //set click listener
                bookMark.setOnClickListener(listner);

                //set values
                TextTool.setText(bookMark, mVal);

                view.addView(bookMark);
            }
        }
    }

    /**
     * if an error occurs,send a fail broadcast
     *
     * @param fErrCode error code
     * @param idStr    id
     * @param flag     worker flag
     */
    private static void onFail(int fErrCode, String idStr, int flag, int position, boolean initFlag) {
        // Action is "awdetf" plus the worker id, for example "awdetf7" for id "7". kddatainitflag
        // is always sent; kditepos only when position is not -1.
        Intent i = new Intent("awdetf" + idStr);
        i.putExtra("kwec", fErrCode);
        i.putExtra("kwf", flag);
        i.putExtra("kddatainitflag", initFlag);
        if (position != -1) {
            i.putExtra("kditepos", position);
        }
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * if request is successful,send success broadcast
     *
     * @param flag worker flag
     * @param obj  object
     */
    private static void onSuccess(int flag, String idStr, Object obj, int position, boolean initFlag) {
        // Same suffix rule as onFail. obj must be Serializable or the cast throws
        // ClassCastException.
        Intent i = new Intent("awdets" + idStr);
        i.putExtra("kwf", flag);
        i.putExtra("kwd", (Serializable) obj);
        i.putExtra("kddatainitflag", initFlag);
        if (position != -1) {
            i.putExtra("kditepos", position);
        }
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Book variant that carries lastPageNo and never a position.
     */
    private static void onSuccess(int flag, String idStr, Serializable obj, boolean initFlag, int lastPageNo) {
        Intent i = new Intent("awdets" + idStr);
        i.putExtra("kwf", flag);
        i.putExtra("kwd", obj);
        i.putExtra("kddatalastPage", lastPageNo);
        i.putExtra("kddatainitflag", initFlag);
        BroadcastTool.sendLocalBroadcast(i);
    }
}

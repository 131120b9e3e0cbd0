/*
 * Singleton that connects bookshelf and reader actions to the download layer. It reads per-book
 * download state, removes or stops downloads for one book or a whole series, queues books for
 * reading or offline download, and opens the reader loading screen. Most work is posted to
 * MyApplication.threadPool so database and download calls leave the caller's thread, while
 * stopDownloadById, stopDownloadAll and the activity start run directly on the caller's thread.
 * Every operation is scoped to the current member through MyApplication.member.id. ShelfItem.type
 * 1 is handled as one book; any other type is cast to a series and handled book by book.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.tool.DownloadDao;
import com.bravano.vvportal.entity.BSDownloadInfo;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.MySeriesWithPayedBook;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.viewer.linkentity.BookDownloadInfo;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.sql.SQLException;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class ViewerModel {

    /**
     * volatile is required for the double-checked locking below, so other threads never see a
     * partly constructed instance.
     */
    private static volatile ViewerModel instance;

    public static ViewerModel getInstance() {
        if(instance == null) {
            synchronized (ViewerModel.class){
                if(instance == null) {
                    instance = new ViewerModel();
                }
            }
        }
        return instance;
    }

    /**
     * Lookup failures are logged and treated like a missing record, so the caller always gets a
     * non-null result.
     */
    public BSDownloadInfo getDownloadInfo(SQLiteDatabase downloadDB, int bookId){
        BookDownloadInfo bookDownloadInfo = null;
        try {
            bookDownloadInfo = DownloadDao.getInstance().getDownloadInfo(downloadDB, bookId, MyApplication.member.id);
        } catch (SQLException e) {
            LogTool.logE(e);
        }

        BSDownloadInfo bsDownloadInfo;
        if(bookDownloadInfo != null){
            bsDownloadInfo = new BSDownloadInfo(bookDownloadInfo.pdfStatus, bookDownloadInfo.pdfProgress, bookDownloadInfo.downloadTime);
        }else{
            // Fallback when nothing is stored: status 0, progress 0 and the current time as the
            // download time.
            bsDownloadInfo = new BSDownloadInfo(0, 0, System.currentTimeMillis());
        }
        return bsDownloadInfo;
    }

    // 删除书或系列
    public void clearDownloadInfoByItem(final ShelfItem item) {
        // Type 1 removes one book's data; any other type removes the data of every book in the
        // series.
        if(item.type == 1){
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run(){
                    try {
                        DownloadDao.getInstance().removeBookDataById(item.itemContent.id);
                    } catch (Exception e) {
                        LogTool.logE(e);
                    }
                }
            });
        }else{
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run(){
                    ArrayList<MyBookWithPayed> mBooks = ((MySeriesWithPayedBook)item.itemContent).mBooks;
                    for(MyBookWithPayed mBook : mBooks){
                        // Each removal has its own try, so one failing book does not stop the rest
                        // of the series from being cleared.
                        try {
                            DownloadDao.getInstance().removeBookDataById(mBook.id);
                        } catch (Exception e) {
                            LogTool.logE(e);
                        }
                    }
                }
            });
        }

    }

    public void stopDownloadByItem(final ShelfItem item) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run(){
                // Holds the DownloadManager singleton's monitor for the whole stop, so it cannot
                // interleave with other code that locks the same object.
                synchronized (DownloadManager.getInstance()){
                    try {
                        if(item.type == 1){
                            stopDownloadById(item.itemContent.id);
                        }else{
                            DownloadManager downLoadManager = DownloadManager.getInstance();
                            ArrayList<MyBookWithPayed> mBooks = ((MySeriesWithPayedBook) item.itemContent).mBooks;
                            downLoadManager.stopBookListFromSeries(mBooks, MyApplication.member.id);
                        }
                    } catch (Exception e) {
                        LogTool.logE(e);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. stopDownloadByItem uses it for the single-book case inside its
     * locked block.
     */
    public void stopDownloadById(int bookId) {
        DownloadManager downLoadManager = DownloadManager.getInstance();
        downLoadManager.stopDownloadBookById(bookId, MyApplication.member.id);
    }

    public void stopDownloadAll() {
        DownloadManager.getInstance().stopAllDownloadBook();
    }

    public void openBookLoadingAct(final int bookId, final boolean shiDu, final boolean checkCollInDetail) {
        Intent intent = new Intent(MyApplication.instance, ViewerLoadingActivity.class);
        // The activity is started from the application context rather than an Activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bookId", bookId);
        intent.putExtra("shiDu", shiDu);
        MyApplication.instance.startActivity(intent);

        // The collection check is posted to the pool after the start request, so it never delays
        // opening the book.
        if(checkCollInDetail) {
            checkCollWhileOpenBook(bookId);
        }
    }

    /**
     * Adds the book to the member's collection with type 1 only when checkCollCount reports it
     * absent; the check and the add are separate database calls.
     */
    private void checkCollWhileOpenBook(final int bookId){
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean coll = WorkerDatabase.checkCollCount(MyApplication.member.id, bookId, 1);
                    if(!coll) WorkerDatabase.addColl(MyApplication.member.id, bookId, 1);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public void openBook(final int bookId, final boolean shiDu, final int pageNo) {
        // 阅读记录
        RequestModel.sendViewRecord(bookId + "", 1 + "", 2 + "");
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                LogTool.logDown("下载——打开书");
                // Same addBook entry point as downloadBook, but with false and true where
                // downloadBook passes true and false, plus the caller's shiDu and pageNo instead
                // of true and page 1.
                DownloadManager.getInstance().addBook(bookId, MyApplication.member.id, false, true, shiDu, pageNo);
            }
        });
    }

    public void downloadItem(final ShelfItem item) {
        // Without a network nothing is queued, and a short error toast is shown instead.
        if (RequestModel.networkIsAvailable()) {
            try {
                if (item.type == 1) {
                    downloadBook(item.itemContent.id);
                } else {
                    MyApplication.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<MyBookWithPayed> mBooks = ((MySeriesWithPayedBook) item.itemContent).mBooks;
                            DownloadManager instance = DownloadManager.getInstance();
                            try {
                                instance.addBookListFromSeries(mBooks, MyApplication.member.id);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // When adding the series throws, the same book list is handed to
                                // stopBookListFromSeries for the member rather than leaving the
                                // failed add as it stood.
                                instance.stopBookListFromSeries(mBooks, MyApplication.member.id);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(MyApplication.instance, MyApplication.instance.getResources().getString(R.string.error_text_net_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void downloadBook(final int bookId) {
        LogTool.logDown("下载——离线");
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Offline download always passes page 1 and shiDu true, regardless of where the
                // reader left off.
                DownloadManager.getInstance().addBook(bookId, MyApplication.member.id, true, false, true, 1);
            }
        });
    }
}

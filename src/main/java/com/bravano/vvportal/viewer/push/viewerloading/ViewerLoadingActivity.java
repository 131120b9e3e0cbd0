/*
 * Shows a loading screen while a book is prepared, asks the viewer model to open the book named in
 * the intent, and then waits for local broadcasts. A broadcast carrying download info starts a
 * background thread that loads the book's data into the static fields of ConstantsSelf and
 * launches the viewer, after which the activity finishes. A failure broadcast for this book closes
 * the screen with an error toast. Two flags shared with the thread decide whether the viewer may
 * still start and whether the download is stopped on destroy.
 */
package com.bravano.vvportal.viewer.push.viewerloading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.download.tool.DownloadDao;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.dbtool.DBTool;
import com.bravano.vvportal.viewer.linkentity.BookDownloadInfo;
import com.bravano.vvportal.viewer.linkentity.BookInfo;
import com.bravano.vvportal.viewer.push.api.Viewer;
import com.bravano.vvportal.viewer.push.exception.Viewer_Exception;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.dbworker.DAO;

public class ViewerLoadingActivity extends Activity {
    /**
     * Bundle key under which viewerStartFlag survives recreation of the activity.
     */
    private static final String KEY_VIEWER_START = "1";
    /**
     * Book id from the intent; -1 means none was given, and the activity then finishes at once.
     */
    private int bookId;
    private LoadReceiver mReceiver;
    /**
     * Set when the activity is destroyed; the worker thread checks it so the viewer is not
     * launched for a screen that is gone.
     */
    private boolean viewerCloseFlag;
    /**
     * True once the worker has begun launching the viewer; while it is false, destroying the
     * activity also stops the book's download.
     */
    private boolean viewerStartFlag;

    @Override
    protected void onDestroy() {
        // Pairs with the openDatabase call at the start of onCreate.
        DownloadDBTool.getInstance().closeDatabase();
        viewerCloseFlag = true;
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        if (!viewerStartFlag) {
            // The download for this book is halted only when no viewer launch was begun; once the
            // worker has set viewerStartFlag, the download keeps running.
            DownloadManager.getInstance().stopDownloadWhileExitViewer(bookId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_VIEWER_START, viewerStartFlag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DownloadDBTool.getInstance().openDatabase();

        if (savedInstanceState != null) {
            // Restores the flag so a recreated instance does not stop a download whose viewer has
            // already been launched.
            viewerStartFlag = savedInstanceState.getBoolean(KEY_VIEWER_START, false);
        } else {
            viewerStartFlag = false;
        }


        getWindow().setWindowAnimations(R.style.viewer_loading_anim);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer_loading);
        Intent intent = getIntent();
        bookId = intent.getIntExtra("bookId", -1);
        // Missing extras default to a trial read starting at page 1.
        boolean shiDu = intent.getBooleanExtra("shiDu", true);
        int pageNo = intent.getIntExtra("pageNo", 1);
        if (bookId == -1) {
            // Without a book id there is nothing to load, so no receiver is registered and the
            // viewer model is not called.
            finish();
        } else {
            // The receiver is registered before the open request is made, so broadcasts answering
            // that request can reach it.
            initReceiver();
            ViewerModel.getInstance().openBook(bookId, shiDu, pageNo);
        }
    }

    private void initReceiver() {
        mReceiver = new LoadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("actionStopLoadOpenBook");
        filter.addAction("actionStopLoadNotOpenBook");
        // Only these two actions are handled; onDestroy unregisters the receiver.
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * @Description 在后台打开图书，非页面线程
     */
    class OpenBookAsyncTask extends Thread {
        private BookDownloadInfo downloadInfo;
        private boolean mediaOn;

        /**
         * @Description 构造方法中传入打开的图书信息
         */
        public OpenBookAsyncTask(BookDownloadInfo downloadInfo, boolean mediaOn) {
            this.mediaOn = mediaOn;
            this.downloadInfo = downloadInfo;
            System.gc();
        }

        /**
         * @Description 封面图片存在时启动打开图书线程，不存在时只标记openFlag
         */
        @Override
        public synchronized void start() {
            // The page 1 images for the book must already be on storage. Otherwise only openFlag
            // on the passed info is set, no thread runs, and this activity is not finished here.
            if (CommonUtils.imageExists(downloadInfo.bookId, 1)) {
                super.start();
            } else {
                downloadInfo.openFlag = true;
            }
        }

        /**
         * @Description 图书打开线程实体，在后台执行
         */
        @Override
        public void run() {
            // The worker opens its own database handles and closes them in the finally block,
            // alongside the handle opened in onCreate.
            DBTool.getInstance().openDatabase();
            DownloadDBTool.getInstance().openDatabase();
            try {
                // 被打开的图书信息
                MyBookWithPayed singleBook = DAO.getInstance().getSingleBook(bookId);

                //设置上次打开的页码,试读从1开始，否则取本书的LastPageNo
                if (downloadInfo.shidu) {
                    downloadInfo.pageNo = 1;
                } else {
                    //如果LastPageNo <= 0 则从第1页开始
                    if (singleBook.lastPageNo <= 0) {
                        downloadInfo.pageNo = 1;
                    } else {
                        downloadInfo.pageNo = singleBook.lastPageNo;
                    }
                }

                //初始化PUSH图书需要参数
                ConstantsSelf.init();

                // These static fields are written after ConstantsSelf.init() and read later by the
                // viewer; startViewer takes the cover flag and the last read page from them.
                ConstantsSelf.bookCharge = singleBook.charge;
                ConstantsSelf.bookCover = singleBook.cover;
                ConstantsSelf.bookCurrentPrice = singleBook.currentPrice;

                //图书信息
                BookInfo bi = DownloadDao.getInstance().getBookInfo(downloadInfo.bookId);

                ConstantsSelf.bookId = downloadInfo.bookId;
                ConstantsSelf.userId = downloadInfo.memberId;
                ConstantsSelf.isOffLineRead = downloadInfo.isOffline; //是否是离线阅读
                ConstantsSelf.isFreeRead = downloadInfo.shidu;
                //打开图书显示名称
                ConstantsSelf.bookName = bi.getBookName();
                //打开图书提示信息
                ConstantsSelf.bookIntr = bi.getBookIntr();
                //保存当前打开图书总页数
                ConstantsSelf.pdfTotalpages = bi.getBookPage();
                //保存当前打开图书免费阅读页数
                ConstantsSelf.bookFreePages = bi.getBookFreePage();
                //保存当前打开图书页面的宽
                ConstantsSelf.pdfWidth = bi.getBookWidth();
                //保存当前打开图书页面的高
                ConstantsSelf.pdfHeight = bi.getBookHeight();
                //本多图书是否有目录
                if (2 == bi.getBookMenuVisible()) {
                    // A menu-visible value of 2 marks a book with an outline; any other value,
                    // including 1, means none.
                    ConstantsSelf.isHavingOutLine = true;
                } else {
                    ConstantsSelf.isHavingOutLine = false;
                }

                //本多图书是否有封面
                if (1 == bi.getBookDisplay()) {
                    // Only a display value of 1 means the book has a cover page.
                    ConstantsSelf.isHavingCover = true;
                } else {
                    ConstantsSelf.isHavingCover = false;
                }
                //保存当前打开图书路径
                ConstantsSelf.pdfPathArr = DownloadDao.getInstance().getLocalPdfFilePath(downloadInfo.bookId);
                //选取联动设置相关信息
                ConstantsSelf.linkSettingList = DownloadDao.getInstance().selectLinkSetting(downloadInfo.bookId);
                //选取上次阅读位置
                ConstantsSelf.lastReadPage = downloadInfo.pageNo;

                //保存当前打开图书ID
                ConstantsSelf.bookId = downloadInfo.bookId;
                //本多图书目录
                ConstantsSelf.bookMenuArray = DownloadDao.getInstance().selectBookMenu(downloadInfo.bookId);
                //是(true)否（false）打开音视频
                ConstantsSelf.mediaOpen = mediaOn;
                // Skips launching the viewer if onDestroy ran while the data was being loaded.
                if (!viewerCloseFlag) {
                    startViewer();
                }
            } catch (Exception e) {
                // Any failure, including a viewer that fails to start, is only logged; the finally
                // block still closes the databases and the activity.
                LogTool.logE(e);
            } finally {
                DBTool.getInstance().closeDatabase();
                DownloadDBTool.getInstance().closeDatabase();
                // Called on this worker thread; the activity finishes whether the viewer launched,
                // was skipped or failed.
                finish();
            }
        }

        /**
         * Configures a Viewer on the application context with the page and cover settings gathered
         * in run, then starts it.
         */
        private void startViewer() throws Exception {
            // 实例化打开图书对象
            Viewer viewer = new Viewer(MyApplication.instance);
            viewer.setTurnStyle(1);

            // 设置Push官方图书打开业务逻辑参数
            viewer.setIsSpread(true);

            // 设置是否显示封面页面
            viewer.setIsHavingCover(ConstantsSelf.isHavingCover);

            // 设置曲线显示方向
            viewer.setIsCurlToRight(false);

            // 设置PDF路径
            viewer.setPdfPath("");

            // 设置上次阅读结束页码
            viewer.setPageNo(ConstantsSelf.lastReadPage);

            // 设置书籍密钥
            viewer.setDrmKey("");

            // 设置服务器版本
            viewer.setSeverVersion(3);

            // Marks a book as open in the shared state before the viewer starts.
            ConstantsSelf.isInBook = true;
            // 启动打开图书
            try {
                // Set before starts() so that, once the activity is finished, onDestroy leaves the
                // download running even if the start then fails.
                viewerStartFlag = true;
                viewer.starts();
            } catch (Viewer_Exception e) {
                LogTool.logE(e);
                // Rethrown as a plain Exception so that run's catch logs it and finish still
                // follows.
                throw new Exception("fail to start viewer", e);
            }
        }
    }

    /**
     * Handles the two actions registered in initReceiver.
     */
    class LoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "actionStopLoadOpenBook":
                    BookDownloadInfo downloadInfo = (BookDownloadInfo) intent.getSerializableExtra("downloadInfo");
                    if (downloadInfo != null) {
                        // Audio and video are always off when a book is opened from this screen.
                        new OpenBookAsyncTask(downloadInfo, false).start();
                    } else {
                        finish();
                    }
                    break;
                case "actionStopLoadNotOpenBook":
                    int id = intent.getIntExtra("bookId", -1);
                    // A broadcast without a book id is treated as a failure for this screen.
                    if (id == -1) {
                        finish();
                        Toast.makeText(context, getResources().getString(R.string.error_text_net_error), Toast.LENGTH_SHORT).show();
                    } else if (bookId == id) {
                        finish();
                        Toast.makeText(context, getResources().getString(R.string.error_text_net_error), Toast.LENGTH_SHORT).show();
                    }

                    break;

            }
        }
    }
}

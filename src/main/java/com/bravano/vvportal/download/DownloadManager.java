/*
 * Coordinates book downloads through one shared manager: a vector of pending BookDownloadInfo
 * entries whose last element is the one served next, and a single DownloadThread field that
 * fetches files for one book at a time. A request flows from addBook or addBookListFromSeries into
 * the queue, then through an update check and a download authorization request. The outcomes are
 * handled by updateCheckUpdate, updateCheckNoUpdate and requestFinish, which start the thread only
 * for the last queued book. Each status change is written through DownloadDao and announced with a
 * local broadcast carrying the book id and a progress value. Synchronized methods and the
 * thread-pool tasks all lock the singleton, so queue and thread changes do not interleave.
 */
package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.download.tool.DownloadDao;
import com.bravano.vvportal.download.tool.DownloadRequestManager;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.viewer.linkentity.BookDownloadInfo;
import com.bravano.vvportal.viewer.linkentity.BookFileDownloadInfo;
import com.bravano.vvportal.viewer.util.CommonUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

public class DownloadManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile DownloadManager instance;
    /**
     * The worker thread currently fetching files; replaced by startThread and restartThread and
     * set to null by stopDownloadThread, so null means nothing is downloading.
     */
    private DownloadThread downloadThread;
    /**
     * Pending books, with the most recently requested one at the end, which downloadNext and
     * isLastItem treat as next in line. Vector locking guards single calls, while compound steps
     * rely on the singleton lock.
     */
    private Vector<BookDownloadInfo> downloadQueue = new Vector<>();

    public final Object deleteLock = new Object();

    /**
     * Lazily creates the singleton; the second null check inside the lock stops two racing callers
     * from each building a manager.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {}

    /******************************************************* 下载队列方法 *******************************************************/

    private void addBookToQueue(BookDownloadInfo downloadInfo) {
        // Re-adding a book already queued moves it to the end, so it becomes the next one served;
        // matching uses BookDownloadInfo.equals, not bookId. Example: queue [A, B, C] plus B gives
        // [A, C, B].
        if (downloadQueue.contains(downloadInfo)) {
            downloadQueue.remove(downloadInfo);
            downloadQueue.add(downloadInfo);
        } else {
            downloadQueue.add(downloadInfo);
        }

        LogTool.logDown("队列_添加后:" + downloadQueue);
    }

    /**
     * Returns null when the queue is empty; the entry is left in place.
     */
    public BookDownloadInfo getLastBookFromQueue() {
        int lastIndex = downloadQueue.size() - 1;
        BookDownloadInfo item = null;
        if (lastIndex >= 0) {
            item = downloadQueue.get(lastIndex);
        }
        return item;
    }

    private boolean bookIsInQueue(BookDownloadInfo downloadInfo) {
        return downloadQueue.contains(downloadInfo);
    }

    /**
     * Unlike the contains-based checks, this compares only bookId, so another instance for the
     * same book still counts as last.
     */
    public boolean isLastItem(BookDownloadInfo downloadInfo) {
        int lastIndex = downloadQueue.size() - 1;
        boolean isLast = false;
        if (lastIndex >= 0) {
            BookDownloadInfo temp = downloadQueue.get(lastIndex);
            if (temp.bookId == downloadInfo.bookId) {
                isLast = true;
            }
        }

        return isLast;
    }

    /**
     * Linear scan returning the first entry with that id, or null.
     */
    public BookDownloadInfo getBookDownloadInfoById(int bookId) {
        BookDownloadInfo book = null;
        for (int i = 0; i < downloadQueue.size(); i++) {
            if (downloadQueue.get(i).bookId == bookId) {
                book = downloadQueue.get(i);
                break;
            }
        }
        return book;
    }

    /**
     * Removes only the first entry with that id and returns it, or null when the book was not
     * queued; callers use that null to decide whether the thread needs attention.
     */
    public BookDownloadInfo removeDownloadItemById(int bookId) {
        BookDownloadInfo remove = null;
        for (int i = 0; i < downloadQueue.size(); i++) {
            if (downloadQueue.get(i).bookId == bookId) {
                remove = downloadQueue.remove(i);
                break;
            }
        }

        LogTool.logDown("删除队列后_" + downloadQueue);

        return remove;
    }

    /**
     * Book the active thread is working on, or null when there is no thread.
     */
    private BookDownloadInfo getDownloadThreadItem() {
        BookDownloadInfo item = null;
        if (downloadThread != null) {
            item = downloadThread.getBookDownloadItem();
        }
        return item;
    }

    /**
     * Asks any running thread to stop and always drops the reference, so a later start creates a
     * fresh thread.
     */
    private void stopDownloadThread() {
        if (downloadThread != null) {
            downloadThread.stopDownload();
        }
        downloadThread = null;
    }

    /******************************************************* 状态广播方法 *******************************************************/

    private void sendBookshelfBroadcast(String action, int id, int progress){
        // Local broadcast for the bookshelf: the action names the event and the extras carry the
        // book id and a progress value, 0 for every event except progress updates.
        Intent it = new Intent(action);
        it.putExtra("keydownid", id);
        it.putExtra("keydownprog", progress);
        BroadcastTool.sendLocalBroadcast(it);
    }

    /**
     * Writes status 2 and announces it as adownstop; a database failure is only logged and the
     * broadcast is then skipped.
     */
    private void changeStatusSendBroadStop(int bookId, int memberId) {
        // 数据库操作
        try {
            DownloadDao.getInstance().changeBookDownloadStatus(bookId, memberId, 2);
            // 发广播
            sendBookshelfBroadcast("adownstop", bookId, 0);
        } catch (SQLException e) {
            LogTool.logE(e);
        }
    }

    public void SendBroadError(int bookId) {
        sendBookshelfBroadcast("adownerror", bookId, 0);
    }

    /**
     * Writes status 4 with the adownwait broadcast; on a database error nothing is broadcast.
     */
    private void changeStatusSendBroadWait(int bookId, int memberId) {
        // 数据库操作
        try {
            DownloadDao.getInstance().changeBookDownloadStatus(bookId, memberId, 4);
            // 发广播
            sendBookshelfBroadcast("adownwait", bookId, 0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the caller's open database for status 1 and lets SQLException propagate so the caller
     * decides how to recover.
     */
    public void changeStatusSendBroadStart(SQLiteDatabase database, int bookId, int memberId) throws SQLException {
        // 数据库操作
        DownloadDao.getInstance().changeBookDownloadStatusWithDb(database, bookId, memberId, 1);
        // 发广播
        sendBookshelfBroadcast("adownstart", bookId, 0);
    }

    /**
     * Status 3 goes through the supplied database while progress 100 goes through the DAO's own
     * path, then adownok is broadcast.
     */
    public void changeStatusSendBroadOK(SQLiteDatabase database, int bookId, int memberId) throws SQLException {
        // 数据库操作
        DownloadDao.getInstance().changeBookDownloadStatusWithDb(database, bookId, memberId, 3);
        DownloadDao.getInstance().changeBookDownloadProgress(bookId, memberId, 100);

        // 发广播
        sendBookshelfBroadcast("adownok", bookId, 0);
    }

    /**
     * Writes the progress and sends it with adownupprog, the only broadcast here whose progress
     * extra is not 0.
     */
    public void updateProgress(SQLiteDatabase database, int bookId, int memberId, int progress) {
        // 数据库操作
        DownloadDao.getInstance().changeBookDownloadProgressWithDB(database, bookId, memberId, progress);

        // 发广播
        sendBookshelfBroadcast("adownupprog", bookId, progress);
    }

    /******************************************************* 停止方法 *******************************************************/

    // wifi判断
    public void handleNoWifi() {
        // Delegates to stopAllDownloadBook, so every queued book is stopped, not only the active
        // one.
        stopAllDownloadBook();
    }

    /**
     * Returns at once; the pool task takes the singleton lock so no other manager call changes the
     * queue while every queued book is marked stopped, announced and cleared, and the thread is
     * dropped.
     */
    public void stopAllDownloadBook() {
        // 放队列多线程异步执行
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (instance) {
                    // 修改数据库状态
                    try {
                        DownloadDao.getInstance().changeBookDownloadStatusByList(downloadQueue, 2);
                    } catch (SQLException e) {
                        LogTool.logE(e);
                    }
                    // 发广播
                    for (BookDownloadInfo item : downloadQueue) {
                        sendBookshelfBroadcast("adownstop", item.bookId, 0);
                    }
                    // 清空队列
                    downloadQueue.clear();
                    // 如果有，删除正在下载的线程消息队列，停止线程，线程自杀
                    stopDownloadThread();
                }
            }
        });
    }

    // 退出viewer时停止该书的下载
    public void stopDownloadWhileExitViewer(final int bookId) {
        // A book id of -1 means there is nothing to stop, so no task is queued.
        if (bookId != -1) {
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (instance) {
                        BookDownloadInfo downloadInfo = getBookDownloadInfoById(bookId);
                        // Only entries not marked offline are stopped; offline entries keep
                        // downloading after the viewer closes.
                        if (downloadInfo != null && !downloadInfo.isOffline) {
                            stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
                        }
                    }
                }
            });
        }
    }

    // 批量停止一个系列中的书籍
    public synchronized void stopBookListFromSeries(final ArrayList<MyBookWithPayed> mBooks, final int memberId) {
        // Collects the ids as a comma-separated list such as 12,5, used below to test whether the
        // running book belongs to this series.
        StringBuilder sb = new StringBuilder();
        // 数据库操作
        for (MyBookWithPayed mBook : mBooks) {
            // Only books in status 1 or 4 are reset to stopped in the database, but every book in
            // the list is removed from the queue.
            if (mBook.dStatus == 1 || mBook.dStatus == 4) {
                changeStatusSendBroadStop(mBook.id, memberId);
            }
            removeDownloadItemById(mBook.id);

            sb.append(mBook.id).append(",");
        }

        // With no active thread the next queued book is started; with an active one, the thread is
        // replaced only if its book was among those just stopped.
        boolean needStart = false;
        BookDownloadInfo downloadThreadItem = getDownloadThreadItem();
        if (downloadThreadItem != null) {
            // Surrounding commas make the match exact: with ids 12,5 the text ,12,5, contains ,5,
            // but not ,15, so a running book 15 is not taken as part of the series.
            if (("," + sb).contains("," + downloadThreadItem.bookId + ",")) {
                needStart = true;
            }
        } else {
            needStart = true;
        }

        if (needStart) {
            stopThreadAndNext();
        }
    }

    /**
     * Always marks the book stopped and broadcasts, even when it is not queued; the thread is
     * touched only if the book was found in the queue.
     */
    public synchronized void stopDownloadBookById(final int bookId, final int memberId) {
        // 删除队列
        LogTool.logDown("停止一本书" + bookId + "_队列_" + downloadQueue);
        changeStatusSendBroadStop(bookId, memberId);

        // 删除消息队列中的消息
        BookDownloadInfo queueItem = removeDownloadItemById(bookId);
        if (queueItem != null) {
            // The next book starts when the stopped book was the one downloading, or when no
            // thread is running at all.
            boolean needStartNext = false;
            BookDownloadInfo downloadItem = getDownloadThreadItem();
            if (downloadItem != null) {
                if (downloadItem.bookId == bookId) {
                    needStartNext = true;
                }
            } else {
                needStartNext = true;
            }
            // 如果是正在下载的话 停止并且下一个
            if (needStartNext) {
                stopThreadAndNext();
            }
        }
    }

    /**
     * The thread must be dropped first: downloadNext and the calls it leads to check
     * getDownloadThreadItem, and a stale thread would still count as busy.
     */
    private void stopThreadAndNext() {
        // 如果有，删除正在下载的线程消息队列，停止线程，线程自杀
        stopDownloadThread();
        // 下一个下载
        downloadNext();
    }

    private void downloadNext() {
        // 检查队列中的下一本书
        BookDownloadInfo nextBook = getLastBookFromQueue();
        // An empty queue leaves the manager idle.
        if (nextBook != null) {

            try {
                LogTool.logDown("下载下一本时，队列_" + downloadQueue);
                BookDownloadInfo temp = DownloadDao.getInstance()
                        .getDownloadInfoWithDefaultCheck(nextBook.bookId,
                                nextBook.memberId,
                                nextBook.isOffline,
                                nextBook.shidu,
                                nextBook.pageNo,
                                nextBook.openFlag);
                // Copies the freshly read database state onto the queued entry itself, so later
                // contains checks on that entry still find it.
                nextBook.bookInfoStatus = temp.bookInfoStatus;
                nextBook.updateStatus = temp.updateStatus;
                nextBook.pdfStatus = temp.pdfStatus;
                nextBook.pdfProgress = temp.pdfProgress;
                nextBook.downloadTime = temp.downloadTime;

                checkWetherUpdate(nextBook);
            } catch (SQLException e) {
                e.printStackTrace();
                // A failed read stops this book; since no thread is running at this point, that
                // stop moves straight on to the following queued book.
                stopDownloadBookById(nextBook.bookId, nextBook.memberId);
            }
        }
    }

    /******************************************************* 下载方法 *******************************************************/

    // 连续下载
    public synchronized void addBookListFromSeries(ArrayList<MyBookWithPayed> mBooks, int memberId) throws SQLException {
        // Each book is looked up with isOffline and shidu true, openFlag false, and its last page
        // as the start page.
        StringBuilder sb = new StringBuilder();
        for (MyBookWithPayed mBook : mBooks) {
            BookDownloadInfo bookDownloadInfo = DownloadDao.getInstance().getDownloadInfoWithDefaultCheck(mBook.id,
                    memberId, true, true, mBook.lastPageNo, false);

            // Progress 0 is raised to 1 before queuing, the same rule applied in
            // sendDownloadRequest and stopCurrentDownload.
            if (bookDownloadInfo.pdfProgress == 0) {
                DownloadDao.getInstance().changeBookDownloadProgress(bookDownloadInfo.bookId, bookDownloadInfo.memberId, 1);
            }
            // 未下载完成的书发送等待广播并加入队列
            if (mBook.dStatus != 3) {
                changeStatusSendBroadWait(bookDownloadInfo.bookId, bookDownloadInfo.memberId);
                addBookToQueue(bookDownloadInfo);
            }

            sb.append(mBook.id).append(",");
        }

        // Starts the last queued book unless the running thread already belongs to this series.
        // Example: ids 3,4,7 with book 4 downloading leaves the thread alone; with book 9
        // downloading, the last queued book goes to the update check and startDownload later
        // pauses book 9.
        boolean needStart = true;
        BookDownloadInfo downloadingItem = getDownloadThreadItem();
        if (downloadingItem != null) {
            if (("," + sb).contains("," + downloadingItem.bookId + ",")) {
                needStart = false;
            }
        }

        if (needStart) {
            BookDownloadInfo lastBookFromQueue = getLastBookFromQueue();
            if (lastBookFromQueue != null) {
                checkWetherUpdate(lastBookFromQueue);
            }
        }

    }

    // 开始下载书籍
    public synchronized void addBook(final int bookId, final int memberId, final boolean isOffLine,
                                     final boolean openFlag, final boolean shidu, final int pageNo) {
        LogTool.logDown("------> addBook_" + bookId + "  isOffLine=" + isOffLine);

        // The DAO calls below run between this open and the close in finally, which also runs on
        // every failure.
        DownloadDBTool.getInstance().openDatabase();

        try {
            BookDownloadInfo bookDownloadInfo = DownloadDao.getInstance()
                    .getDownloadInfoWithDefaultCheck(bookId, memberId, isOffLine, shidu, pageNo, openFlag);

            BookDownloadInfo downloadingItem = getDownloadThreadItem();
            if (downloadingItem != null) {
                // When the requested book is already downloading it is not re-queued; the new open
                // request is merged into the running entry instead.
                if (downloadingItem.bookId == bookId) {
                    LogTool.logDown("addbook_" + bookId + "正在下载，打开书");
                    // 正在下载的书，合并新的打开参数
                    if (!bookDownloadInfo.shidu) {
                        downloadingItem.shidu = false;
                    }
                    if (bookDownloadInfo.isOffline) {
                        downloadingItem.isOffline = true;
                    }
                    if (bookDownloadInfo.pageNo != 1) {
                        downloadingItem.pageNo = bookDownloadInfo.pageNo;
                    }
                    if (bookDownloadInfo.openFlag) {
                        downloadingItem.openFlag = true;
                        // 下载好后打开;设置队列其它元素不打开
                        for (BookDownloadInfo downloadInfo : downloadQueue) {
                            if (downloadInfo.bookId != downloadingItem.bookId) {
                                downloadInfo.openFlag = false;
                            }
                        }
                    }
                    // 判断打开页码，进行跳转
                    startOpenBook(downloadingItem);
                } else {
                    addBookToQueueAndUpdate(bookDownloadInfo);
                }
            } else {
                addBookToQueueAndUpdate(bookDownloadInfo);
            }
        } catch (Exception e) {
            LogTool.logE(e);
            // 下载失败发广播
            BroadcastTool.sendAddBookError(bookId);
            stopDownloadBookById(bookId, memberId);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    private void addBookToQueueAndUpdate(BookDownloadInfo bookDownloadInfo) throws SQLException {
        // 如果打开标识为true，队列顺序都设置为false
        if (bookDownloadInfo.openFlag) {
            for (BookDownloadInfo downloadInfo : downloadQueue) {
                downloadInfo.openFlag = false;
            }
        }
        // 添加队列
        addBookToQueue(bookDownloadInfo);
        // 判断是否更新
        checkWetherUpdate(bookDownloadInfo);
    }

    private void checkWetherUpdate(BookDownloadInfo downloadInfo) {
        LogTool.logDown(downloadInfo.bookId + "判断更新");
        // With updateStatus 0 an update check is requested first; any other value goes straight to
        // the download authorization request.
        if (downloadInfo.updateStatus == 0) {
            // check是否需要更新
            DownloadRequestManager.getInstance().getUpdateInfo(downloadInfo);
        } else {
            // 该书有更新，申请下载授权
            sendDownloadRequest(downloadInfo);
        }
    }

    private void sendDownloadRequest(BookDownloadInfo downloadInfo) {
        LogTool.logDown(downloadInfo.bookId + "api开始");
        try {
            // Raises progress 0 to 1 and moves to wait before the request is sent; a database
            // failure reports an error and stops the book instead of requesting.
            if (downloadInfo.pdfProgress == 0) {
                DownloadDao.getInstance().changeBookDownloadProgress(downloadInfo.bookId, downloadInfo.memberId, 1);
            }
            // 发送等待广播，更新界面
            changeStatusSendBroadWait(downloadInfo.bookId, downloadInfo.memberId);
            // 申请授权
            DownloadRequestManager.getInstance().getBookViewInfo(downloadInfo);
        } catch (SQLException e) {
            LogTool.logE(e);
            BroadcastTool.sendAddBookError(downloadInfo.bookId);
            // 更新失败修复为stop状态
            stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
        }
    }

    public synchronized void updateCheckUpdate(final BookDownloadInfo downloadInfo) throws SQLException {
        LogTool.logDown(downloadInfo.bookId + "需要更新");
        // Acts only while the book is still queued, so a book stopped in the meantime is not
        // revived; otherwise it records the update status and requests authorization.
        if (bookIsInQueue(downloadInfo)) {
            DownloadDao.getInstance().changeUpdateStatus(downloadInfo.bookId, 1, 0);
            sendDownloadRequest(downloadInfo);
        }
    }

    public synchronized void updateCheckNoUpdate(final BookDownloadInfo downloadInfo) {
        LogTool.logDown(downloadInfo.bookId + "不需要更新");
        // Same queued-only rule as updateCheckUpdate.
        if (bookIsInQueue(downloadInfo)) {
            // 判断pdf是否下载完成
            if (downloadInfo.pdfStatus == 3) {
                removeDownloadItemById(downloadInfo.bookId);
                // 判断打开页码，进行跳转
                LogTool.logDown("不需要更新，书籍下载完打开书");
                startOpenBook(downloadInfo);
                if (getDownloadThreadItem() == null) {
                    downloadNext();
                }
            } else if (downloadInfo.bookInfoStatus == 0) {
                // 本地没有书籍信息，重新请求
                sendDownloadRequest(downloadInfo);
            } else {
                if (downloadInfo.pdfProgress == 0) {
                    try {
                        DownloadDao.getInstance().changeBookDownloadProgress(downloadInfo.bookId, downloadInfo.memberId, 1);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // 发送等待广播
                changeStatusSendBroadWait(downloadInfo.bookId, downloadInfo.memberId);
                // 下载
                startDownload(downloadInfo);
            }
        }
    }

    public synchronized void requestFinish(final BookDownloadInfo downloadInfo) {

        LogTool.logDown(downloadInfo.bookId + "api完成");
        // 队列有该下载信息才执行下载
        if (bookIsInQueue(downloadInfo)) {
            try {
                // 修改下载时间
                Object[] result = DownloadDao.getInstance().setBookDownloadTime(downloadInfo.bookId);
                // 删除之前的下载信息
                DownloadDao.getInstance().deleteDownLoadFile(downloadInfo.bookId);
                // 重新插入待下载pdf信息,媒体信息
                DownloadDao.getInstance().addBookDownloadFile(downloadInfo.bookId, (int) result[1], (String) result[2]);
                DownloadDao.getInstance().addMediaDownloadFile(downloadInfo.bookId, (int) result[1], (String) result[2]);

                startDownload(downloadInfo);
            } catch (SQLException e) {
                LogTool.logE(e);
                stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
            }
        }
    }

    private void startDownload(BookDownloadInfo downloadInfo) {
        // Only the book at the end of the queue may start; an earlier entry just waits and is
        // picked up later by downloadNext.
        if (isLastItem(downloadInfo)) {
            // Any running book is paused back to wait status before the new thread replaces it.
            stopCurrentDownload();
            try {
                startThread(downloadInfo);
                startOpenBook(downloadInfo);
            } catch (SQLException e) {
                LogTool.logE(e);
                // 开线程发生异常修复状态，停止下载
                stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
            }
        }
    }

    // 停止下载线程
    private void stopCurrentDownload() {
        // 如果有，删除正在下载的线程消息队列，停止线程，线程自杀
        BookDownloadInfo downloadThreadItem = getDownloadThreadItem();
        if (downloadThreadItem != null) {
            stopDownloadThread();
            // 进度为0时设为1
            if (downloadThreadItem.pdfProgress == 0) {
                try {
                    DownloadDao.getInstance().changeBookDownloadProgress(downloadThreadItem.bookId, downloadThreadItem.memberId, 1);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }

            changeStatusSendBroadWait(downloadThreadItem.bookId, downloadThreadItem.memberId);
        }
    }

    // 开启下载线程
    private void startThread(BookDownloadInfo downloadInfo) throws SQLException {
        // 开启书籍线程
        if (downloadThread != null) {
            // Stops a thread stopCurrentDownload left running, such as one whose book item is
            // null, before replacing it.
            downloadThread.stopDownload();
        }
        downloadThread = null;
        downloadThread = new DownloadThread(downloadInfo);
        downloadThread.start();
    }

    // 判断是否需要打开书籍，和跳转
    public void startOpenBook(BookDownloadInfo downloadInfo) {
        // 判断打开页码，进行跳转
        if (downloadInfo.openFlag) {
            // The flag is cleared before broadcasting so later calls for the same entry, such as
            // from startDownload, do not open the viewer again.
            downloadInfo.openFlag = false;
            // 需要打开书，发送检查开书广播
            LogTool.logDown("needOpen_打开书_" + downloadInfo.bookId);
            BroadcastTool.sendCheckBookToOpenViewer(downloadInfo);
        }
    }

    public synchronized void finishDownloadBook(SQLiteDatabase database, BookDownloadInfo downloadInfo) throws SQLException {
        // 所有文件下完
        LogTool.logDown(downloadInfo.bookId + "所有文件下完");
        // Completion is decided by the database, not the thread: complete books become status 3,
        // anything else is marked stopped; either way the book leaves the queue and the thread is
        // replaced by the next queued book.
        boolean checkBookDownloadCompleted = DownloadDao.getInstance().checkBookDownloadCompleted(database, downloadInfo.bookId, downloadInfo.memberId);
        if (checkBookDownloadCompleted) {
            // 下载完成
            LogTool.logDown(downloadInfo.bookId + "数据库判定完成");
            changeStatusSendBroadOK(database, downloadInfo.bookId, downloadInfo.memberId);
        } else {
            // 未下载完成
            LogTool.logDown(downloadInfo.bookId + "数据库判定未完成");
            // 修改数据库状态，发送广播
            changeStatusSendBroadStop(downloadInfo.bookId, downloadInfo.memberId);
        }
        // 删除队列
        removeDownloadItemById(downloadInfo.bookId);
        // 下载下一本
        stopThreadAndNext();
    }

    public void sendJumpFinish(BookFileDownloadInfo bookFileDownloadInfo, BookDownloadInfo downloadInfo, int fileType) {
        Intent i = new Intent();
        // 广播到viewer,告诉viewer下载完了
        if (fileType == 1) {
            i.setAction("com.startia.yumenhu.viwer.push.downloadpdf.over");
            i.putExtra("jumpPageNo", bookFileDownloadInfo.jumpPageNo);
        } else if (fileType == 2) {
            i.setAction("com.startia.yumenhu.viwer.push.downloadmedia.over");
            i.putExtra("jumpLinkId", bookFileDownloadInfo.linkId);
            i.putExtra("jumpEventType", bookFileDownloadInfo.linkEventType);
        }
        BroadcastTool.sendLocalBroadcast(i);
    }

    public void pdfJump(final int bookId, final int memberId, final boolean isOffLine,
                        final boolean shidu, final int pageNo) {
        // Runs asynchronously under the singleton lock, so it waits for any synchronized manager
        // call in progress.
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (instance) {
                    ArrayList<Integer> needLoadPageArr = CommonUtils.needLoadPages(bookId, pageNo);

                    // 插入跳转信息
                    if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                        try {
                            downloadThread.pdfFileJump(bookId, needLoadPageArr, pageNo);
                        } catch (SQLException e) {
                            LogTool.logE(e);
                        }
                    } else {
                        // 如果没有线程，重启线程
                        stopDownloadThread();

                        restartThread(bookId, memberId, isOffLine, shidu);
                    }
                }
            }
        });
    }

    /**
     * Reloads the book's info from page 1 with openFlag false and starts a thread directly,
     * without touching the queue or broadcasting a status.
     */
    private void restartThread(int bookId, int memberId, boolean isOffLine, boolean shidu) {
        BookDownloadInfo downloadInfo = null;
        try {
            downloadInfo = DownloadDao.getInstance()
                    .getDownloadInfoWithDefaultCheck(bookId, memberId, isOffLine, shidu, 1, false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        LogTool.logDown("重启线程");
        downloadThread = new DownloadThread(downloadInfo);
        downloadThread.start();
    }

    public void mediaJump(final int bookId, final int memberId, final boolean isOffLine,
                          final boolean shidu, final int linkId, final int eventType,
                          final int mediaId, final int mediaOrderNum) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (instance) {
                    // 插入跳转信息
                    if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                        try {
                            downloadThread.mediaFileJump(bookId, linkId, eventType, mediaId, mediaOrderNum);
                        } catch (SQLException e) {
                            LogTool.logE(e);
                        }
                    } else {
                        // 如果没有线程，重启线程
                        stopDownloadThread();
                        restartThread(bookId, memberId, isOffLine, shidu);
                    }
                }
            }
        });
    }
}

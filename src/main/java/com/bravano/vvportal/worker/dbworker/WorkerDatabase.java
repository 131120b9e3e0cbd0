/*
 * Wraps the DAO singleton so that the rest of the app can store and read local data. Most writes
 * are submitted to MyApplication.threadPool as fire-and-forget tasks: the caller returns before
 * the write runs and gets no result, and any failure is only logged. Reads and a few writes run on
 * the calling thread and return a default value (0, -1 or false) when the DAO throws. The payment
 * methods are the exception: they run synchronously and pass SQLException on to their caller.
 * constructIdWithOrSql is a plain helper that builds an "or" chain of id comparisons.
 */
package com.bravano.vvportal.worker.dbworker;

import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.tool.DownloadDao;
import com.bravano.vvportal.entity.AlipayParam;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MyMessage;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.entity.MySeriesWithPayedBook;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.dbtool.DBTool;
import com.bravano.vvportal.worker.WorkerDetail;

import java.sql.SQLException;
import java.util.ArrayList;

public class WorkerDatabase {

    /**
     * Returns 0 when the DAO throws, so a caller cannot tell a failed read from a stored value of
     * 0.
     */
    public static long getApiTime(int type) {
        long i = 0;
        try {
            i = DAO.getInstance().getApiTime(type);
        } catch (Exception e) {
            LogTool.logE(e);
        }
        return i;
    }

    /**
     * The task keeps the caller's list itself rather than a copy, so the caller should not change
     * that list until the write has run.
     */
    public static void putChannelList(final ArrayList<MyChannel> channelList, final int time) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().putChannelList(channelList, time);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void putSeriesList(final ArrayList<MySeries> seriesList) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().putSeriesList(seriesList);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * Unlike the channel and series writes, this runs on the calling thread and blocks it until
     * the DAO finishes.
     */
    public static void putBookList(final ArrayList<MyBook> bookList) {
        try {
            DAO.getInstance().putBookList(bookList);
        } catch (Exception e) {
            LogTool.logE(e);
        }
    }

    /**
     * Synchronous like putBookList; a DAO failure is logged and the caller is not told.
     */
    public static void putIndexList(final ArrayList<Category> list) {
        try {
            DAO.getInstance().putIndexList(list);
        } catch (Exception e) {
            LogTool.logE(e);
        }
    }

    /**
     * Synchronous; indexId is passed along with the children to the DAO.
     */
    public static void putIndexChildList(final ArrayList<CategoryChild> list, final int indexId) {
        try {
            DAO.getInstance().putIndexChildList(list, indexId);
        } catch (Exception e) {
            LogTool.logE(e);
        }
    }

    public static void insertGuest(final Member member) {
        // A null member returns before any task is queued.
        if (member == null)
            return;
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().insertGuest(member);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void putMember(final Member m) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().putMember(m);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void updateMember(final int id, final String province, final int gender,
                                    final String nick, final long time, final String head) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The DAO takes nick and time before gender, which is a different order from
                    // this method's parameters, so keep the mapping in step if either signature
                    // changes.
                    DAO.getInstance()
                            .updateMember(id, province, nick, time, gender, head);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void updateMemberInfo(final int id, final String province, final int gender,
                                        final String nick, final long time, final String head,
                                        final String tel, final String email, final int emailVal,
                                        final String openID) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same reordering as updateMember: nick and time come before gender in the DAO
                    // call, followed by the contact fields and openID.
                    DAO.getInstance()
                            .updateMemberInfo(id, province, nick, time, gender, head, tel, email, emailVal, openID);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void logout() {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().logout();
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * This and the other payment methods below run synchronously and let SQLException reach the
     * caller, so the payment flow can react to a failed write.
     */
    public static void insertAlipay(AlipayParam alipayParam) throws SQLException {
        DAO.getInstance().checkInsertAlipay(alipayParam);
    }

    /**
     * The second argument is the payment status written to the record: 2 here, 3 for confirm, 0
     * for fail (1 is an order not paid yet).
     */
    public static void alipaySuccess(AlipayParam alipayParam) throws SQLException {
        DAO.getInstance().updateAlipay(alipayParam, 2);
    }

    public static void alipayConfirm(AlipayParam alipayParam) throws SQLException {
        DAO.getInstance().updateAlipay(alipayParam, 3);
    }

    public static void alipayFail(AlipayParam alipayParam) throws SQLException {
        DAO.getInstance().updateAlipay(alipayParam, 0);
    }

    /**
     * Synchronous; the record is picked out by type, batch id and member id, and any SQLException
     * reaches the caller.
     */
    public static void alipayUpdateToSuccess(int type, int batchid, int memberId) throws SQLException {
        DAO.getInstance().alipayUpdateToSuccess(type, batchid, memberId);
    }

    /**
     * Returns whatever array the DAO builds for the matching record; a SQLException reaches the
     * caller.
     */
    public static String[] getPayInfo(int type, int batchId, int memberId) throws SQLException {
        return DAO.getInstance().getPayInfo(type, batchId, memberId);
    }

    /**
     * The DAO call is bracketed by DBTool open and close, and the finally block closes the
     * database even when the insert throws. It returns -1 on SQLException; other exceptions still
     * close the database and then propagate.
     */
    public static long addColl(int memberId, int id, int type) {
        long i = -1;
        DBTool.getInstance().openDatabase();
        try {
            i = DAO.getInstance().addColl(memberId, id, type);
            // Only a successful insert triggers the detail check. For example, if the DAO returns
            // 5, checkItemExistWhileAddColl runs and 5 is returned, while -1 skips it.
            if (i != -1) {
                WorkerDetail.checkItemExistWhileAddColl(id, type);
            }
        } catch (SQLException e) {
            LogTool.logE(e);
        } finally {
            DBTool.getInstance().closeDatabase();
        }
        return i;
    }

    /**
     * Returns -1 when the DAO throws SQLException; otherwise it returns the DAO's count.
     */
    public static int delColl(int memberId, int id, int type) {
        int i = -1;
        try {
            i = DAO.getInstance().delColl(memberId, id, type);
        } catch (SQLException e) {
            LogTool.logE(e);
        }
        return i;
    }

    public static boolean checkCollCount(int memberId, int id, int type) {
        int i = 0;
        try {
            i = DAO.getInstance().getCollCount(memberId, id, type);
        } catch (SQLException e) {
            LogTool.logE(e);
        }
        // Any count other than 0 counts as collected, so a count of 2 gives true, while a
        // SQLException leaves the count at 0 and gives false.
        if (i == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static void insertReadRecord(final int bookId, final int lastPageNo) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The flow log is written before the insert, so it appears even when the insert
                // then fails.
                String logString = "插入阅读记录:" + bookId + "页码:" + lastPageNo;
                LogTool.logFlow(logString);
                try {
                    DAO.getInstance().insertReadRcord(bookId, lastPageNo);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void putMessageList(final ArrayList<MyMessage> messages) {
        // An empty list returns before a task is queued; a null list throws here on the caller's
        // thread.
        if (messages.isEmpty())
            return;
        // The DB gets its own copy: the caller's list goes on to the message page, which sorts it.
        final ArrayList<MyMessage> copy = new ArrayList<>(messages);
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().putMessageList(copy);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void setMessageReadById(final int msgId) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().updateMessageReadById(msgId);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void putKeywordList(final ArrayList<String> keywordList) {
        // Null and empty lists are both skipped before anything is queued.
        if (keywordList == null || keywordList.isEmpty())
            return;
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().putKeywordList(keywordList);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void putSearchRecord(final String word) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().putSearchRecord(word);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void clearSearchRecord() {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().clearSearchRecord();
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void deleteFileByItem(final ShelfItem item) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Type 1 is a single book and deletes the file for its own id. Any other type
                    // is cast to a series and deletes the file of each of its books in turn.
                    if (item.type == 1) {
                        FileTool.deleteBookById(item.itemContent.id);
                    } else {
                        ArrayList<MyBookWithPayed> mBooks = ((MySeriesWithPayedBook) item.itemContent).mBooks;
                        for (int y = 0; y < mBooks.size(); y++) {
                            FileTool.deleteBookById(mBooks.get(y).id);
                        }
                    }
                } catch (Exception e) {
                    // A failed cast or deletion is logged and ends the loop; files already deleted
                    // before the failure stay deleted.
                    LogTool.logE(e);
                }
            }
        });
    }

    public static void removeRecordByItem(final ShelfItem item) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The ids are gathered first so that all read records go to the DAO in one
                    // call; a series with no books passes an empty list.
                    ArrayList<Integer> bookIds = new ArrayList<>();
                    if (item.type == 1) {
                        bookIds.add(item.itemContent.id);
                    } else {
                        ArrayList<MyBookWithPayed> mBooks = ((MySeriesWithPayedBook) item.itemContent).mBooks;
                        for (MyBookWithPayed mBookWithPayed : mBooks) {
                            bookIds.add(mBookWithPayed.id);
                        }
                    }
                    DAO.getInstance().deleteReadRecord(bookIds);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    //删除收藏
    public static void delCollBookFromList(final ArrayList<ShelfItem> toRemove) {
        // The whole list goes to the DAO in one background call; the task uses the caller's list
        // itself, not a copy.
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().delCollBookFromList(toRemove);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * Synchronous; saveToDB and the other values go to the DAO unchanged, and a SQLException is
     * only logged.
     */
    public static void updateBSAddCount(boolean saveToDB, String thumb, int addCount, int seriesId, String bookIds) {
        try {
            DAO.getInstance().updateBSAddCount(saveToDB, thumb, addCount, seriesId, bookIds);
        } catch (SQLException e) {
            LogTool.logE(e);
        }
    }

    public static void setAddCountDef(final int id) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DAO.getInstance().setAddCountDef(id);
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * For example, "3,7" with key book_id builds " book_id = 3 or book_id = 7 " with a trailing
     * space. Null or empty input gives an empty builder. The pieces are appended unquoted and
     * untrimmed, so they must be values that are valid in SQL as they stand, such as numeric ids.
     */
    public static StringBuilder constructIdWithOrSql(String idList, String keyName) {
        StringBuilder where = new StringBuilder();
        if (idList != null) {
            String[] split = idList.split(",");
            // The split runs before this check but its result is only used when the string is
            // non-empty, so an empty string adds nothing and the two deletes below never run on an
            // empty builder.
            if (!TextUtils.isEmpty(idList)) {
                for (String aSplit : split) {
                    where.append(" ").append(keyName).append(" = ").append(aSplit).append(" or");
                }
                // drop the trailing "or"
                where.deleteCharAt(where.length() - 1);
                where.deleteCharAt(where.length() - 1);
            }
        }
        return where;
    }

    public static boolean whetherUpdateCategory(int id, int itemType, int addCount) {
        // Only itemType 1 reaches the DAO, and it gives true only when that call completes. A
        // SQLException falls through to false. Type 2 and every other type give false.
        if (itemType == 1) {
            try {
                DAO.getInstance().whetherUpdateCategory(id, addCount);
                return true;
            } catch (SQLException e) {
                LogTool.logE(e);
            }
        } else if (itemType == 2) {
            return false;
        }
        return false;
    }

    /**
     * Synchronous; a SQLException reaches the caller.
     */
    public static String getSeriesBookId(int seriesId) throws SQLException {
        return DAO.getInstance().getSeriesBookId(seriesId);
    }

    public static void initProgress(final int itemType, final int key, final int i) {
        MyApplication.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Only itemType 1 changes anything. MyApplication.member.id is read when the
                    // task runs, not when it is queued. Only SQLException is caught here, so other
                    // exceptions are not logged by this task.
                    if (itemType == 1) {
                        DownloadDao.getInstance().changeBookDownloadProgress(key, MyApplication.member.id, i);
                    }
                } catch (SQLException e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * Synchronous; a SQLException reaches the caller.
     */
    public static void alipayDuplicate(AlipayParam alipayParam) throws SQLException {
        DAO.getInstance().alipayDuplicate(alipayParam);
    }

    public static void viewerCollBook(final int itemKey) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // This task has no try/catch. Any result other than -1 sets both static flags from
                // the pool thread. This method only ever sets the flags and never clears them, so
                // a failed call leaves them as they were.
                if (DAO.getInstance().whetherAddCollInViewerLogin(itemKey) != -1) {
                    MyApplication.viewerCollBookSucess = true;
                    MyApplication.viewerCollBookId = itemKey;
                }
            }
        });
    }
}

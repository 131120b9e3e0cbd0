/*
 * Builds the current member's bookshelf from two SQLCipher databases. The main database holds
 * shelf entries, books, series, payments and read records, and the download database holds
 * per-book download state. getShelfData opens both and collects single-book entries and then
 * series entries. It derives the recent-read list from those entries and closes both databases in
 * finally. Payment, last page and download info come from extra per-row queries on the same open
 * handles. A series expands its comma-separated book id string into book rows, reorders them to
 * that string's order, and rolls their download states into one status and progress.
 */
package com.bravano.vvportal.worker.dbworker;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.entity.BSDownloadInfo;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.MySeriesWithPayedBook;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.dbtool.DBTool;
import com.bravano.vvportal.worker.ViewerModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DAOBookshelf {

    /**
     * Created lazily; volatile so that a thread passing the unlocked null check in getInstance
     * sees a fully constructed object.
     */
    private static volatile DAOBookshelf instance;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check under the class lock stops two racing threads from each creating one.
     */
    public static DAOBookshelf getInstance() {
        if (instance == null) {
            synchronized (DAOBookshelf.class) {
                if (instance == null) {
                    instance = new DAOBookshelf();
                }
            }
        }
        return instance;
    }

    private DAOBookshelf() {

    }

    /**
     * The "shelf" list holds book entries first, then series entries, each group in add_time
     * descending order. The "record" list holds read records filtered against that shelf. Any
     * exception is rethrown as SQLException, and both databases are closed either way.
     */
    public HashMap<String, ArrayList> getShelfData() throws SQLException {
        ArrayList<ShelfItem> shelf = new ArrayList<>();

        SQLiteDatabase db = DBTool.getInstance().openDatabase();
        SQLiteDatabase downloadDb = DownloadDBTool.getInstance().openDatabase();

        try {
            ArrayList<ShelfItem> shelfBook = getShelfBookWithDB(db, downloadDb);
            ArrayList<ShelfItem> shelfSeries = getShelfSeriesWithDB(db, downloadDb);

            if (!shelfBook.isEmpty()) shelf.addAll(shelfBook);
            if (!shelfSeries.isEmpty()) shelf.addAll(shelfSeries);
            // Must run after both lists are merged, because records are kept only when their book
            // appears in a shelf book entry or inside a shelf series.
            ArrayList<ReadRecord> readRecords = getReadRecordWithDB(db, shelf);
            HashMap<String, ArrayList> readAndBSData = new HashMap<>();
            readAndBSData.put("shelf", shelf);
            readAndBSData.put("record", readRecords);
            return readAndBSData;
        } catch (Exception e) {
            throw new SQLException("fail to get shelf data", e);
        } finally {
            // Pairs with the opens at the top; the helpers receive these handles and never close
            // them.
            DBTool.getInstance().closeDatabase();
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /** 查询付过钱的系列中的书的ID**/
    private String getPayedSeriesBookIdStr(SQLiteDatabase db) {
        // The result is every non-empty series_book_id value, each prefixed by a comma and
        // concatenated. For example, rows "5,7" and "9" give ",5,7,9", and no rows give "".
        StringBuilder webIdsSb = new StringBuilder();
        // Keeps series whose alipay row for this member has type 2, an id equal to series_id and
        // pay_status 2, the same status getBSPayedWithDB returns as paid.
        String sql = " SELECT " +
                "s.series_book_id" +
                " FROM " +
                " series AS s INNER JOIN alipay AS a " +
                " ON a.member_id = " + MyApplication.member.id +
                " AND a.type = 2" +
                " AND s.series_id = a.id " +
                " WHERE " +
                " a.pay_status = 2";
        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            while(c.moveToNext()) {
                String bookId = c.getString(c.getColumnIndex("series_book_id"));
                if(!TextUtils.isEmpty(bookId)) webIdsSb.append(",").append(bookId);
            }
            c.close();
        }
        return webIdsSb.toString();
    }

    /**
     * Reads type 1 shelf rows joined to their book rows. For each row it runs separate payment,
     * last-page and download lookups while this cursor stays open.
     */
    private ArrayList<ShelfItem> getShelfBookWithDB(SQLiteDatabase db, SQLiteDatabase downloadDb) {
        ArrayList<ShelfItem> shelfData = new ArrayList<ShelfItem>();

        String sql = " SELECT " +
                "bs.type" +
                " , bs.add_time" +
                " , bs.order_no" +
                " , bs.id AS bs_id" +
                " , b.* " +
                " FROM " +
                "book_shelf AS bs INNER JOIN book AS b " +
                " ON bs.id = b.book_id" +
                " WHERE bs.member_id = " + MyApplication.member.id + " AND bs.type = 1" +
                " ORDER BY " +
                " bs.add_time DESC ";

        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndex("type"));
                long addTime = c.getLong(c.getColumnIndex("add_time"));
                int orderNo = c.getInt(c.getColumnIndex("order_no"));
                int id = c.getInt(c.getColumnIndex("bs_id"));
                int bookPayed = getBSPayedWithDB(db, id, 1);
                MyBook book = DAO.getInstance().createMyBook(c);
                // The join makes bs_id equal to book_id, so this id also works as the read_record
                // book id.
                int lastPageNo = getLastPageNoWithDB(db, id);
                // A book with valid 1 under preview 2 is deleted from book_shelf and skipped
                // before its download info is read, so later loads no longer find it either.
                if (MyApplication.member.preview == 2 && book.valid == 1) {
                    delCollBook(db, book.id, MyApplication.member.id);
                    continue;
                } else {
                    BSDownloadInfo dInfo = ViewerModel.getInstance().getDownloadInfo(downloadDb, id);
                    shelfData.add(new ShelfItem(type, addTime, orderNo, bookPayed, lastPageNo, book, dInfo.dStatus, dInfo.dProgress));
                }
            }
            c.close();
        }
        return shelfData;
    }

    private void delCollBook(SQLiteDatabase db, int bookId, int memId) {
        // Only the member's type 1 row is removed; a type 2 series row with the same id is left
        // alone.
        db.delete("book_shelf", "member_id = " + memId + " and id = " + bookId + " and type = 1", null);
    }

    /**
     * With a null db it queries through DBTool and closes it in finally. Otherwise it uses the
     * caller's handle and leaves it open. If several rows match, the last one read wins; no row or
     * an exception gives 0.
     */
    public int getLastPageNoWithDB(SQLiteDatabase db, int bookId) {
        int lastPageNo = 0;
        String selection = "book_id = " + bookId
                + " and member_id =" + MyApplication.member.id;
        try {
            Cursor c;
            if (db == null) {
                c = DBTool.getInstance().query("read_record", new String[]{"last_page_no"}, selection, null, null, null, null);
            } else {
                c = db.query("read_record", new String[]{"last_page_no"}, selection, null, null, null, null);
            }
            if (c != null) {
                while(c.moveToNext()) {
                    lastPageNo = c.getInt(c.getColumnIndex("last_page_no"));
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db == null) DBTool.getInstance().closeDatabase();
        }
        return lastPageNo;
    }

    /**
     * Returns only 2 or 1. For type 1, a book listed in any paid series counts as 2 before alipay
     * is read. Otherwise the last matching alipay pay_status decides: 2 gives 2, and any other
     * value, including no row (-1), gives 1.
     */
    public int getBSPayedWithDB(SQLiteDatabase db, int id, int type) {
        //如果是系列判断系列中的书有没有付过钱，这里通过判断查看系列的整个状态(payed or not payed)然后赋值给每本书
        if (type == 1) {
            // This series query runs on every type 1 call, so once per book looked up.
            String payedSeriesBookIdStr = getPayedSeriesBookIdStr(db);
            // Appending a trailing comma and matching ",id," keeps the match exact. For id 7 and
            // ",5,17", the test is ",5,17," against ",7,", which is false, so 17 is not taken for
            // 7.
            if (!TextUtils.isEmpty(payedSeriesBookIdStr)
                    && (payedSeriesBookIdStr + ",").contains("," + id + ",")) {
                return 2;
            }
        }
        int payedValue = -1;

        Cursor c = db.query("alipay", new String[]{"pay_status"}, " type = " + type + " and id = " + id
                + " and member_id = " + MyApplication.member.id, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                payedValue = c.getInt(c.getColumnIndex("pay_status"));
            }
            c.close();
        }
        if (payedValue == 2) {
            return 2;
        } else if (payedValue == 3) {
            return 1;
        } else if (payedValue == 0) {
            return 1;
        }
        return 1;
    }

    /**
     * Series entries read payment with type 2 and always get last page 0. Their download state
     * comes from the series' books, not from a download row of the series itself.
     */
    private ArrayList<ShelfItem> getShelfSeriesWithDB(SQLiteDatabase db, SQLiteDatabase downloadDb) {
        ArrayList<ShelfItem> data = new ArrayList<>();

        String sql = "SELECT " +
                "bs.type" +
                " , bs.add_time" +
                " , bs.order_no" +
                " , bs.item_add_book_count" +
                " , bs.id AS bs_id" +
                " , s.* " +
                " FROM " +
                "book_shelf AS bs INNER JOIN series AS s " +
                " ON bs.id = s.series_id" +
                " WHERE bs.member_id = " + MyApplication.member.id +
                " AND bs.type = 2" +
                " ORDER BY bs.add_time DESC";
        Cursor c = db.rawQuery(sql, null);

        if (c != null) {
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndex("type"));
                long addTime = c.getLong(c.getColumnIndex("add_time"));
                int orderNo = c.getInt(c.getColumnIndex("order_no"));
                int id = c.getInt(c.getColumnIndex("bs_id"));
                int seriesPayed = getBSPayedWithDB(db, id, 2);
                int addCount = c.getInt(c.getColumnIndex("item_add_book_count"));
                MySeriesWithPayedBook series = getMySeriesWithPayedBookWithDB(db, downloadDb, c, addCount, seriesPayed);
                int[] seriesDownloadStatus = calculateSeriesDownloadStatus(series);
                int dStatus = seriesDownloadStatus[0];
                int dProgress = seriesDownloadStatus[1];
                data.add(new ShelfItem(type, addTime, orderNo, seriesPayed, 0, series, dStatus, dProgress));
            }
            c.close();
        }
        return data;
    }

    /**
     * The same query narrowed to one series id. It returns null when no shelf row matches, or the
     * last row if several do. Payment is read once before the query, and download status and
     * progress are fixed at 0 here.
     */
    public ShelfItem getShelfSeriesById(int id) throws SQLException {
        SQLiteDatabase db = DBTool.getInstance().openDatabase();
        SQLiteDatabase downloadDb = DownloadDBTool.getInstance().openDatabase();
        ShelfItem shelfItem = null;
        try {
            int seriesPayed = getBSPayedWithDB(db, id, 2);
            String sql = "SELECT " +
                    "bs.type" +
                    " , bs.add_time" +
                    " , bs.order_no" +
                    " , bs.item_add_book_count" +
                    " , bs.id AS bs_id" +
                    " , s.* " +
                    " FROM " +
                    "book_shelf AS bs " +
                    " INNER JOIN series AS s " +
                    " ON bs.id = s.series_id" +
                    " and s.series_id = " + id +
                    " WHERE bs.member_id = " + MyApplication.member.id +
                    " AND bs.type = 2" +
                    " ORDER BY bs.add_time DESC";
            // Runs through DBTool rather than the local db handle, while db and downloadDb still
            // serve the per-row lookups below.
            Cursor c = DBTool.getInstance().rawQuery(sql, null);

            // Returning here still runs finally, so both databases are closed.
            if (c == null) return shelfItem;

            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndex("type"));
                long addTime = c.getLong(c.getColumnIndex("add_time"));
                int orderNo = c.getInt(c.getColumnIndex("order_no"));
                int addCount = c.getInt(c.getColumnIndex("item_add_book_count"));
                MySeriesWithPayedBook series = getMySeriesWithPayedBookWithDB(db, downloadDb, c, addCount, seriesPayed);
                shelfItem = new ShelfItem(type, addTime, orderNo, seriesPayed, 0, series, 0, 0);
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get shelf series by id", e);
        } finally {
            DBTool.getInstance().closeDatabase();
            DownloadDBTool.getInstance().closeDatabase();
        }
        return shelfItem;
    }

    /** 计算系列下载状态**/
    public int[] calculateSeriesDownloadStatus(MySeriesWithPayedBook series) {
        int seriesDStatus;int seriesDProgress;
        ArrayList<MyBookWithPayed> mBooks = series.mBooks;
        int booksTotal = mBooks.size();
        int downloadedTotal = 0; int stopTotal = 0; int waitTotal = 0; int downloadingTotal = 0; int nodownloadTotal = 0;
        for (int i = 0; i < booksTotal; i++) {
            MyBookWithPayed mBook = mBooks.get(i);
            if (mBook.dStatus == 3) {
                downloadedTotal++;
            } else if (mBook.dStatus == 2) {
                stopTotal++;
            } else if (mBook.dStatus == 4) {
                waitTotal++;
            } else if (mBook.dStatus == 0) {
                nodownloadTotal++;
            } else if (mBook.dStatus == 1) {
                downloadingTotal++;
            }
        }
        if (downloadedTotal == booksTotal) {
            seriesDStatus = 3;
            seriesDProgress = 100;
        } else if (nodownloadTotal == booksTotal) {
            seriesDStatus = 0;
            seriesDProgress = 0;
        } else {
            double downloadedProgress = (double) downloadedTotal / booksTotal;
            seriesDProgress = (int) (downloadedProgress * 100.0);
            // Lifts 0 to 1, so a mixed series never shows 0 progress. For example, 0 of 5
            // downloaded with one waiting gives 1.
            seriesDProgress = seriesDProgress == 0 ? 1 : seriesDProgress;
            if (downloadingTotal != 0) {
                seriesDStatus = 1;
            } else if (waitTotal != 0) {
                seriesDStatus = 4;
            } else {
                // Also reached when no book is stopped. For example, two downloaded and one not
                // started gives status 2 with progress 66.
                seriesDStatus = 2;
            }
        }
        return new int[] {seriesDStatus, seriesDProgress};
    }

    /**
     * Reads series columns from the cursor's current row without moving it. The caller's query
     * must select bs_id and the series_* columns, and the cursor must sit on a row.
     */
    private MySeriesWithPayedBook getMySeriesWithPayedBookWithDB(SQLiteDatabase db, SQLiteDatabase downloadDb, Cursor c, int addCount, int seriesPayed) {
        int id = c.getInt(c.getColumnIndex("bs_id"));
        String name = c.getString(c.getColumnIndex("series_name"));

        int type = c.getInt(c.getColumnIndex("series_type"));
        String intro = c.getString(c.getColumnIndex("series_intro"));
        String cover = c.getString(c.getColumnIndex("series_cover"));
        String bookId = c.getString(c.getColumnIndex("series_book_id"));
        int sellStatus = c.getInt(c.getColumnIndex("series_sell_status"));
        int charge = c.getInt(c.getColumnIndex("series_charge"));
        double currentPrice = c.getDouble(c.getColumnIndex("series_current_price"));
        double originalPrice = c.getDouble(c.getColumnIndex("series_original_price"));
        String bookMark = c.getString(c.getColumnIndex("series_bookmark"));
        String url = c.getString(c.getColumnIndex("series_url"));
        String channelCover = c.getString(c.getColumnIndex("series_channel_cover"));
        String thumb = c.getString(c.getColumnIndex("series_thumb"));
        // Key 0 holds the ordered book list and key 1 maps each book id to an index.
        SparseArray<Object> mainArray = getPayedBooksWithDB(db, downloadDb, bookId, seriesPayed);
        //noinspection unchecked
        ArrayList<MyBookWithPayed> mBooks = (ArrayList<MyBookWithPayed>) mainArray.get(0);//数据库中查询的系列中所有的书,排序过
        SparseIntArray bookIndexArr = (SparseIntArray) mainArray.get(1);

        return new MySeriesWithPayedBook(id, name, cover, charge, currentPrice, originalPrice, type,
                intro, bookId, sellStatus, bookMark, url, channelCover, mBooks, bookIndexArr, thumb, addCount);
    }

    /**
     * The WHERE clause comes from constructIdWithOrSql over the id string; if it is empty, both
     * the list and the map come back empty. Indices are assigned in cursor order, counting only
     * kept books, before sortSeriesBooks reorders the list.
     */
    private SparseArray<Object> getPayedBooksWithDB(SQLiteDatabase db, SQLiteDatabase downloadDb, String bookIds, int seriesPayed) {
        ArrayList<MyBookWithPayed> list = new ArrayList<MyBookWithPayed>();
        SparseIntArray indexArr = new SparseIntArray();
        StringBuilder sb = WorkerDatabase.constructIdWithOrSql(bookIds, "book_id");
        String s = sb.toString();
        if (!TextUtils.isEmpty(s)) {
            Cursor c = db.query("book", null, s, null, null, null, null);
            if (c != null) {
                int index = 0;
                while(c.moveToNext()) {
                    // A paid series (2) marks each of its books paid without a per-book alipay
                    // lookup.
                    MyBookWithPayed book = createMyBookWithPayedWithDB(db, downloadDb, c, seriesPayed);
                    // The same preview 2 / valid 1 filter as single books, but the book is only
                    // skipped here, not deleted.
                    if (MyApplication.member.preview == 2 && book.valid == 1) {
                        continue;
                    } else {
                        list.add(book);
                        indexArr.put(book.id, index);
                        index++;
                    }
                }
                c.close();
            }
            list = sortSeriesBooks(list, bookIds);
        }

        SparseArray<Object> mainArray = new SparseArray<Object>();
        mainArray.put(0, list);
        mainArray.put(1, indexArr);
        return mainArray;
    }

    /**
     * When there are at least two books and a non-empty id string, the list is rebuilt in the
     * string's order. For example, "9,4,7" over [4,7,9] gives [9,4,7]. Books whose id is absent
     * from the string are left out, and a repeated id matches nothing the second time. Every piece
     * must parse as an int. In any other case the input list is returned unchanged.
     */
    public ArrayList<MyBookWithPayed> sortSeriesBooks(ArrayList<MyBookWithPayed> mBooks, String bookIds) {
        ArrayList<MyBookWithPayed> sortMBooks = null;
        int size = mBooks.size();
        if (!mBooks.isEmpty() && size > 1 && !TextUtils.isEmpty(bookIds)) {
            sortMBooks = new ArrayList<>();
            String[] bookIdArr = bookIds.split(",");
            for (String bookIdStr : bookIdArr) {
                int bId = Integer.parseInt(bookIdStr);
                for (MyBookWithPayed mBook : mBooks) {
                    if (mBook.id == bId) {
                        // Removing while iterating is followed at once by break, so the for-each
                        // iterator never advances over the modified list and no
                        // ConcurrentModificationException is thrown.
                        mBooks.remove(mBook);
                        sortMBooks.add(mBook);
                        break;
                    }
                }
            }
        }
        return sortMBooks == null ? mBooks : sortMBooks;
    }

    /**
     * Reads book_* columns from the cursor's current row. Pay is 2 for a paid series, otherwise it
     * is looked up per book. The last page and download info come from the two handles passed in.
     */
    public MyBookWithPayed createMyBookWithPayedWithDB(SQLiteDatabase db, SQLiteDatabase downloadDB, Cursor c, int seriesPayed) {
        int id = c.getInt(c.getColumnIndex("book_id"));
        String name = c.getString(c.getColumnIndex("book_name"));
        int charge = c.getInt(c.getColumnIndex("book_charge"));
        double current_price = c.getDouble(c.getColumnIndex("book_current_price"));
        double original_price = c.getDouble(c.getColumnIndex("book_original_price"));
        int valid = c.getInt(c.getColumnIndex("book_valid"));
        String cover = c.getString(c.getColumnIndex("book_cover"));
        int openTime = c.getInt(c.getColumnIndex("book_open_time"));
        int page = c.getInt(c.getColumnIndex("book_page"));
        String authors = c.getString(c.getColumnIndex("book_author"));
        int pay;
        if (seriesPayed == 2) {
            pay = 2;
        } else {
            pay = getBSPayedWithDB(db, id, 1);
        }
        int lastPageNo = getLastPageNoWithDB(db, id);
        String intro = c.getString(c.getColumnIndex("book_intro"));
        BSDownloadInfo dInfo = ViewerModel.getInstance().getDownloadInfo(downloadDB, id);
        return new MyBookWithPayed(id, name, charge, current_price, original_price, valid, cover, openTime, page, pay, lastPageNo, dInfo.dStatus, dInfo.dProgress, authors, intro);
    }

    /**
     * Walks the member's read records newest first and keeps those whose book is on the shelf on
     * its own or inside a shelf series. It stops at 6 records on a pad and 4 otherwise, and an
     * empty or null shelf gives an empty list.
     */
    public ArrayList<ReadRecord> getReadRecordWithDB(SQLiteDatabase db, ArrayList<ShelfItem> bsArr) {
        ArrayList<ReadRecord> data = new ArrayList<>();
        if (bsArr == null || bsArr.isEmpty()) return data;

        boolean isPad = MyApplication.isPad;
        int maxCount = isPad ? 6 : 4;
        ArrayList<ReadRecord> recordArr = queryReadRecords(db);

        for (int j = 0; j < recordArr.size(); j++) {
            ReadRecord readRecord = recordArr.get(j);
            boolean addBook = false;
            // A type 1 shelf row presets addBook to true. The loop can turn it false only when the
            // matching book entry has valid 1 under preview 2; if no book entry matches, the
            // record is still kept.
            boolean htmlBook = checkBookShelfBookById(db, readRecord.bookId);
            if (htmlBook)
                addBook = true;
            for (int i = 0; i < bsArr.size(); i++) {
                ShelfItem item = bsArr.get(i);
                if (item.type == 2) {
                    // Series contents are searched only for books without their own type 1 shelf
                    // row.
                    if (!htmlBook) {
                        MySeriesWithPayedBook series = (MySeriesWithPayedBook) item.itemContent;
                        ArrayList<MyBookWithPayed> mBooks = series.mBooks;
                        for (MyBookWithPayed mBook : mBooks) {
                            if (mBook.id == readRecord.bookId) {
                                addBook = true;
                                break;
                            }
                        }
                        if (addBook) break;
                    }
                } else {
                    if (htmlBook && ((MyBook) item.itemContent).id == readRecord.bookId) {
                        if (MyApplication.member.preview == 2 && ((MyBook) item.itemContent).valid == 1) {
                            addBook = false;
                        } else {
                            addBook = true;
                        }
                        break;
                    }
                }
            }
            if (addBook) data.add(readRecord);
            // Checked after every record, so the list never grows past maxCount.
            if (data.size() == maxCount) break;
        }
        return data;
    }

    /**
     * True when the member has at least one type 1 book_shelf row with this id.
     */
    private boolean checkBookShelfBookById(SQLiteDatabase db, int id) {
        boolean checkFlag = false;

        Cursor htmlCur = db.query("book_shelf", new String[] {"id"}, "member_id = " + MyApplication.member.id + " and id = " + id + " and "
                + "type = 1", null, null, null, null);
        if (htmlCur != null) {
            checkFlag = htmlCur.getCount() != 0;
            htmlCur.close();
        }

        return checkFlag;
    }

    /**
     * Returns every read record of the member, newest first. The LEFT JOIN keeps records with no
     * matching book row, whose cover and name then come back null.
     */
    private ArrayList<ReadRecord> queryReadRecords(SQLiteDatabase db) {
        ReadRecord rr;
        ArrayList<ReadRecord> recordArr = new ArrayList<ReadRecord>();
        String sql = "SELECT r.book_id , r.last_page_no , r.last_read_time , b.book_cover" +
                " , b.book_charge , b.book_name" +
                " FROM read_record AS r LEFT JOIN book AS b " +
                " ON r.book_id = b.book_id" +
                " WHERE r.member_id = " + MyApplication.member.id +
                " ORDER BY last_read_time DESC ";

        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            while (c.moveToNext()) {
                int bookId = c.getInt(c.getColumnIndex("book_id"));
                int lastPageNo = c.getInt(c.getColumnIndex("last_page_no"));
                String cover = c.getString(c.getColumnIndex("book_cover"));
                int charge = c.getInt(c.getColumnIndex("book_charge"));
                // One payment lookup per record, and each one also reruns the paid-series query.
                int payed = getBSPayedWithDB(db, bookId, 1);
                String name = c.getString(c.getColumnIndex("book_name"));
                boolean isShidu = setShiduFlag(charge, payed);
                rr = new ReadRecord(bookId, lastPageNo, cover, 0, isShidu, name);
                recordArr.add(rr);
            }
            c.close();
        }
        return recordArr;
    }

    /**
     * Charge 1 gives false. Charge 2 gives false only for member type 1. Charge 3 gives false only
     * when payed is 2. Any other charge, such as 0, stays true.
     */
    private boolean setShiduFlag(int charge, int payed) {
        boolean shidu = true;
        if (charge == 3) {
            if (payed == 2) {
                shidu = false;
            }
        } else if (charge == 2) {
            if (MyApplication.member.type == 1) {
                shidu = false;
            }
        } else if (charge == 1) {
            shidu = false;
        }
        return shidu;
    }
}

/*
 * The app's one store of local data: device token, api stamps, members, books, series, channels,
 * categories, shelf, read records, messages, searches and payments, in a SQLCipher database. Most
 * methods open, work and close in a finally block, and turn any failure into
 * java.sql.SQLException. Writes of several rows run in one transaction, so a failure keeps none of
 * them. Channels point to series and series to books by comma separated id lists, resolved on
 * read. Methods about the current member read MyApplication.member, which must be set before they
 * are called.
 */
package com.bravano.vvportal.worker.dbworker;

import android.content.ContentValues;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.entity.AlipayParam;
import com.bravano.vvportal.entity.AlipaySuccess;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MyMessage;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.entity.SeriesDetailBook;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.dbtool.DBTool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads and writes the app database (schema in DBHelper). Every method that opens the database
 * through DBTool's counted open closes it again; methods given a db leave it open.
 * alipay.pay_status: 0 failed, 1 ordered and not paid, 2 paid, 3 waiting for confirmation.
 */
public class DAO {

    /**
     * volatile makes the double-checked creation in getInstance safe: no thread can see the field
     * set before the object is built.
     */
    private static volatile DAO instance;

    public static DAO getInstance() {
        if (instance == null) {
            synchronized (DAO.class) {
                if (instance == null) {
                    instance = new DAO();
                }
            }
        }
        return instance;
    }

    private DAO() {

    }

    /**
     * Each open must be matched by one close, so every caller closes in finally, even after an
     * exception.
     */
    private SQLiteDatabase open() {
        return DBTool.getInstance().openDatabase();
    }

    private void close() {
        DBTool.getInstance().closeDatabase();
    }

    /**
     * Turns each value into its text for selection args: args(5, 2) gives {"5", "2"}; null becomes
     * "null".
     */
    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            a[i] = String.valueOf(values[i]);
        }
        return a;
    }

    //---device and api times

    public String getDeviceToken() throws SQLException {
        // "" when the device table has no row.
        String token = "";
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("device", new String[]{"device_token"}, null, null, null, null, null);
            if (c.moveToNext()) {
                token = c.getString(c.getColumnIndex("device_token"));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get device token", e);
        } finally {
            close();
        }
        return token;
    }

    /**
     * Keeps one device row; sendcheck 1 until the server has the token (updateDeviceToken).
     */
    public void putDeviceToken(String token, String timeStamp) throws SQLException {
        SQLiteDatabase db = open();
        try {
            // All rows are deleted first, so the table never holds more than one device.
            db.delete("device", null, null);
            ContentValues cv = new ContentValues();
            cv.put("device_token", token);
            cv.put("device_create_time", timeStamp);
            // 1 means not yet sent; updateDeviceToken sets 2.
            cv.put("sendcheck", 1);
            db.insert("device", null, cv);
        } catch (Exception e) {
            throw new SQLException("fail to put device token", e);
        } finally {
            close();
        }
    }

    public void updateDeviceToken() throws SQLException {
        SQLiteDatabase db = open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("sendcheck", 2);
            // No selection, so every row, that is the single device row, is marked.
            db.update("device", cv, null, null);
        } catch (Exception e) {
            throw new SQLException("fail to update device token", e);
        } finally {
            close();
        }
    }

    /**
     * The local time of the last successful request of the api, 0 when never stamped.
     */
    public long getApiTime(int apiId) throws SQLException {
        long time = 0;
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("api_request", new String[]{"local_time"}, "api_id = ?", args(apiId), null, null, null);
            if (c.moveToNext()) {
                time = c.getLong(c.getColumnIndex("local_time"));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get api time", e);
        } finally {
            close();
        }
        return time;
    }

    /**
     * Failures are only logged, so a response is still parsed when the stamp cannot be written.
     */
    public void updateApiTime(int apiId) {
        // Only updates: an api with no api_request row is never stamped and getApiTime keeps
        // answering 0 for it.
        SQLiteDatabase db = open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("local_time", System.currentTimeMillis());
            db.update("api_request", cv, "api_id = ?", args(apiId));
        } catch (Exception e) {
            LogTool.logE(e);
        } finally {
            close();
        }
    }

    //---member

    private Member createMember(Cursor c) {
        // Columns are found by name, so the table's column order does not matter; the argument
        // order must match Member's constructor.
        return new Member(c.getInt(c.getColumnIndex("member_id")),
                c.getString(c.getColumnIndex("member_nickname")),
                c.getString(c.getColumnIndex("member_account")),
                c.getString(c.getColumnIndex("member_mobile")),
                c.getString(c.getColumnIndex("member_email")),
                c.getString(c.getColumnIndex("member_logo")),
                c.getDouble(c.getColumnIndex("member_yue")),
                c.getString(c.getColumnIndex("member_province")),
                c.getLong(c.getColumnIndex("member_birthday")),
                c.getInt(c.getColumnIndex("member_gender")),
                c.getInt(c.getColumnIndex("member_login_status")),
                c.getLong(c.getColumnIndex("member_login_time")),
                c.getInt(c.getColumnIndex("member_type")),
                c.getInt(c.getColumnIndex("member_preview")),
                c.getString(c.getColumnIndex("member_open_id")));
    }

    private ContentValues memberValues(Member m) {
        ContentValues cv = new ContentValues();
        cv.put("member_id", m.id);
        cv.put("member_nickname", m.nickname);
        cv.put("member_account", m.account);
        cv.put("member_preview", m.preview);
        cv.put("member_mobile", m.mobile);
        cv.put("member_email", m.email);
        cv.put("member_logo", m.logo);
        cv.put("member_yue", m.yue);
        cv.put("member_province", m.province);
        cv.put("member_birthday", m.birthday);
        cv.put("member_gender", m.gender);
        cv.put("member_login_status", m.loginStatus);
        cv.put("member_login_time", m.loginTime);
        cv.put("member_type", m.type);
        cv.put("member_open_id", m.openId);
        return cv;
    }

    /**
     * Opens its own connection and returns the first row in orderBy order, or null when none
     * matches.
     */
    private Member queryOneMember(String selection, String[] selectionArgs, String orderBy) throws SQLException {
        Member member = null;
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("member", null, selection, selectionArgs, null, null, orderBy);
            if (c.moveToNext()) {
                member = createMember(c);
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get member", e);
        } finally {
            close();
        }
        return member;
    }

    /**
     * The member logged in last (login status 1), null when there is none.
     */
    public Member getLastLoginMember() throws SQLException {
        return queryOneMember("member_login_status = 1", null, "member_login_time DESC");
    }

    public Member getGuestMember() throws SQLException {
        // Guests are member_type 2; with several, the latest login wins.
        return queryOneMember("member_type = 2", null, "member_login_time DESC");
    }

    public void insertGuest(Member member) throws SQLException {
        SQLiteDatabase db = open();
        try {
            // Deleting the id first makes the insert replace the stored row.
            db.delete("member", "member_id = ?", args(member.id));
            db.insert("member", null, memberValues(member));
        } catch (Exception e) {
            throw new SQLException("fail to insert guest", e);
        } finally {
            close();
        }
    }

    /**
     * Stores the member as logged in; every other member is set to login status 2.
     */
    public void putMember(Member member) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            ContentValues status = new ContentValues();
            status.put("member_login_status", 2);
            // All other members are logged out first; the member's own status comes from
            // member.loginStatus in memberValues.
            db.update("member", status, "member_id <> ?", args(member.id));
            ContentValues cv = memberValues(member);
            // Update first and insert only when no row changed, keeping one row per id.
            if (db.update("member", cv, "member_id = ?", args(member.id)) <= 0) {
                db.insert("member", null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put member", e);
        } finally {
            // endTransaction without setTransactionSuccessful rolls back, so after an exception
            // neither the status change nor the member row is kept.
            db.endTransaction();
            close();
        }
    }

    /**
     * Writes only the profile columns; account, type and login state stay as stored.
     */
    public void updateMember(int id, String province, String nick, long birthday, int gender, String logo) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("member_province", province);
        cv.put("member_nickname", nick);
        cv.put("member_birthday", birthday);
        cv.put("member_gender", gender);
        cv.put("member_logo", logo);
        DBTool.getInstance().update("member", cv, "member_id = ?", args(id));
    }

    /**
     * Like updateMember, plus mobile, email, preview and open id.
     */
    public void updateMemberInfo(int id, String province, String nick, long birthday, int gender, String logo, String mobile, String email, int preview, String openId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("member_province", province);
        cv.put("member_nickname", nick);
        cv.put("member_birthday", birthday);
        cv.put("member_gender", gender);
        cv.put("member_logo", logo);
        cv.put("member_mobile", mobile);
        cv.put("member_email", email);
        cv.put("member_preview", preview);
        cv.put("member_open_id", openId);
        DBTool.getInstance().update("member", cv, "member_id = ?", args(id));
    }

    /**
     * Members log out (status 2) and the guest becomes the logged-in one (status 1).
     */
    public void logout() throws SQLException {
        SQLiteDatabase db = open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("member_login_status", 2);
            // Order matters: everyone but the guest is logged out first, then cv is reused with
            // status 1 for the guest. With no guest row nobody stays logged in.
            db.update("member", cv, "member_type <> 2", null);
            cv.put("member_login_status", 1);
            db.update("member", cv, "member_type = 2", null);
        } catch (Exception e) {
            throw new SQLException("fail to logout", e);
        } finally {
            close();
        }
    }

    //---books and series

    public MyBook createMyBook(Cursor c) {
        return new MyBook(c.getInt(c.getColumnIndex("book_id")),
                c.getString(c.getColumnIndex("book_name")),
                c.getInt(c.getColumnIndex("book_charge")),
                c.getDouble(c.getColumnIndex("book_current_price")),
                c.getDouble(c.getColumnIndex("book_original_price")),
                c.getInt(c.getColumnIndex("book_valid")),
                c.getString(c.getColumnIndex("book_cover")),
                c.getLong(c.getColumnIndex("book_open_time")),
                c.getInt(c.getColumnIndex("book_page")),
                c.getString(c.getColumnIndex("book_author")),
                c.getString(c.getColumnIndex("book_intro")));
    }

    /**
     * The key is added to cv only for the insert, since an update matches on it. Note that cv is
     * changed for the caller on that path.
     */
    private void upsert(SQLiteDatabase db, String table, String key, int id, ContentValues cv) {
        if (db.update(table, cv, key + " = ?", args(id)) <= 0) {
            cv.put(key, id);
            db.insert(table, null, cv);
        }
    }

    /**
     * List books carry an empty intro, so a stored intro is kept; a new row gets the given one.
     */
    public void putBookList(ArrayList<MyBook> books) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            for (MyBook b : books) {
                ContentValues cv = new ContentValues();
                cv.put("book_name", b.name);
                cv.put("book_charge", b.charge);
                cv.put("book_current_price", b.currentPrice);
                cv.put("book_original_price", b.originalPrice);
                cv.put("book_valid", b.valid);
                cv.put("book_cover", b.cover);
                cv.put("book_open_time", b.openTime);
                cv.put("book_page", b.page);
                cv.put("book_author", b.author);
                // book_id and book_intro go in only on the insert path, so an update leaves a
                // stored intro as it is.
                if (db.update("book", cv, "book_id = ?", args(b.id)) <= 0) {
                    cv.put("book_id", b.id);
                    cv.put("book_intro", b.intro);
                    db.insert("book", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put book list", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public void putBook(BookDetail b) throws SQLException {
        SQLiteDatabase db = open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("book_name", b.name);
            cv.put("book_charge", b.charge);
            cv.put("book_intro", b.intro);
            cv.put("book_current_price", b.curPrice);
            cv.put("book_original_price", b.oriPrice);
            cv.put("book_valid", b.valid);
            cv.put("book_cover", b.cover);
            cv.put("book_open_time", b.openTime);
            // A page that is not a number throws NumberFormatException; it is wrapped like any
            // other failure and nothing is written.
            cv.put("book_page", Integer.parseInt(b.page));
            cv.put("book_author", b.author);
            upsert(db, "book", "book_id", b.id, cv);
        } catch (Exception e) {
            throw new SQLException("fail to put book", e);
        } finally {
            close();
        }
    }

    public void putSeriesList(ArrayList<MySeries> seriesList) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            for (MySeries s : seriesList) {
                ContentValues cv = new ContentValues();
                // Unlike putSeries, this also writes series_channel_cover; putSeries leaves a
                // stored channel cover as it is.
                cv.put("series_name", s.name);
                cv.put("series_type", s.type);
                cv.put("series_intro", s.intro);
                cv.put("series_cover", s.cover);
                cv.put("series_book_id", s.bookId);
                cv.put("series_sell_status", s.sellStatus);
                cv.put("series_charge", s.charge);
                cv.put("series_current_price", s.currentPrice);
                cv.put("series_original_price", s.originalPrice);
                cv.put("series_bookmark", s.bookMark);
                cv.put("series_url", s.url);
                cv.put("series_channel_cover", s.channelCover);
                cv.put("series_thumb", s.thumb);
                upsert(db, "series", "series_id", s.id, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put series list", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * Stores the series and its books (the shelf reads a series' books from the book table).
     */
    public void putSeries(SeriesDetail s) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("series_name", s.name);
            cv.put("series_type", s.type);
            cv.put("series_intro", s.intro);
            cv.put("series_cover", s.cover);
            cv.put("series_book_id", s.bookId);
            cv.put("series_sell_status", s.sellStatus);
            cv.put("series_charge", s.charge);
            cv.put("series_current_price", s.curPrice);
            cv.put("series_original_price", s.oriPrice);
            cv.put("series_bookmark", s.bookMark);
            cv.put("series_url", s.url);
            cv.put("series_thumb", s.thumb);
            upsert(db, "series", "series_id", s.id, cv);
            if (s.books != null) {
                for (SeriesDetailBook b : s.books) {
                    ContentValues bv = new ContentValues();
                    // Books from a series detail carry no open time or page count, so an update
                    // keeps the stored ones and a new row has none.
                    bv.put("book_name", b.name);
                    bv.put("book_charge", b.charge);
                    bv.put("book_intro", b.intro);
                    bv.put("book_current_price", b.curPrice);
                    bv.put("book_original_price", b.oriPrice);
                    bv.put("book_valid", b.valid);
                    bv.put("book_cover", b.cover);
                    bv.put("book_author", b.author);
                    upsert(db, "book", "book_id", b.id, bv);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put series", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * type 1 looks in book, any other type in series.
     */
    public boolean checkItemExist(int type, int id) throws SQLException {
        boolean exist = false;
        SQLiteDatabase db = open();
        try {
            Cursor c;
            // Counting rows of a query on the id; any row means it exists.
            if (type == 1) {
                c = db.query("book", new String[]{"book_id"}, "book_id = ?", args(id), null, null, null);
            } else {
                c = db.query("series", new String[]{"series_id"}, "series_id = ?", args(id), null, null, null);
            }
            exist = c.getCount() > 0;
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to check item", e);
        } finally {
            close();
        }
        return exist;
    }

    /**
     * The book with its pay status, last page and download state, or null when it is not stored.
     */
    public MyBookWithPayed getSingleBook(int bookId) throws SQLException {
        MyBookWithPayed book = null;
        SQLiteDatabase db = open();
        // Two databases are open at once, since DAOBookshelf builds the book from both; both are
        // closed in finally.
        SQLiteDatabase downloadDb = DownloadDBTool.getInstance().openDatabase();
        try {
            Cursor c = db.query("book", null, "book_id = ?", args(bookId), null, null, null);
            if (c.moveToNext()) {
                book = DAOBookshelf.getInstance().createMyBookWithPayedWithDB(db, downloadDb, c, 0);
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get single book", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
            close();
        }
        return book;
    }

    public String getSeriesBookId(int seriesId) throws SQLException {
        // "" when the series is not stored.
        String bookId = "";
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("series", new String[]{"series_book_id"}, "series_id = ?", args(seriesId), null, null, null);
            if (c.moveToNext()) {
                bookId = c.getString(c.getColumnIndex("series_book_id"));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get series book id", e);
        } finally {
            close();
        }
        return bookId;
    }

    //---channels

    /**
     * Replaces the channels of one location (1 recommend, 2 discover) with their covers.
     */
    public void putChannelList(ArrayList<MyChannel> channels, int location) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            // Covers of the location's channels go first: once the channel rows are deleted, this
            // subquery would find nothing.
            db.delete("channel_cover", "channel_id IN (SELECT channel_id FROM channel WHERE channel_location = ?)", args(location));
            db.delete("channel", "channel_location = ?", args(location));
            for (MyChannel ch : channels) {
                // A channel of this list may still sit at the other location with covers; deleting
                // them by id stops its covers from being doubled.
                db.delete("channel_cover", "channel_id = ?", args(ch.id));
                ContentValues cv = new ContentValues();
                cv.put("channel_name", ch.name);
                cv.put("channel_type", ch.type);
                cv.put("channel_order", ch.order);
                cv.put("channel_series_id", ch.seriesId);
                cv.put("channel_location", location);
                // An existing row of the same id is updated, which also moves it to this location.
                upsert(db, "channel", "channel_id", ch.id, cv);
                ArrayList<String> covers = ch.seriesChannelCovers;
                if (covers != null) {
                    for (int i = 0; i < covers.size(); i++) {
                        ContentValues cc = new ContentValues();
                        cc.put("channel_id", ch.id);
                        cc.put("series_channel_cover", covers.get(i));
                        // cover_order keeps the list order, which getChannels reads back and pairs
                        // with the series ids.
                        cc.put("cover_order", i);
                        db.insert("channel_cover", null, cc);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put channel list", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * The recommend channels (location 1), with their series, books and covers.
     */
    public ArrayList<MyChannel> getRecData() throws SQLException {
        return getChannels(1);
    }

    /**
     * The discover channels (location 2), built the same way.
     */
    public ArrayList<MyChannel> getDisChannels() throws SQLException {
        return getChannels(2);
    }

    /**
     * Series follow channel_series_id, each with its books in series_book_id order; the k-th
     * stored cover belongs to the k-th series id, so a series not stored drops its cover too.
     */
    private ArrayList<MyChannel> getChannels(int location) throws SQLException {
        ArrayList<MyChannel> channels = new ArrayList<>();
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("channel", null, "channel_location = ?", args(location), null, null, "channel_order");
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("channel_id"));
                String seriesId = c.getString(c.getColumnIndex("channel_series_id"));
                ArrayList<String> storedCovers = new ArrayList<>();
                Cursor cc = db.query("channel_cover", new String[]{"series_channel_cover"}, "channel_id = ?", args(id), null, null, "cover_order");
                while (cc.moveToNext()) {
                    storedCovers.add(cc.getString(0));
                }
                cc.close();
                ArrayList<MySeries> mSeries = new ArrayList<>();
                ArrayList<String> covers = new ArrayList<>();
                String[] ids = TextUtils.isEmpty(seriesId) ? new String[0] : seriesId.split(",");
                // Example: ids "3,7,9" with series 7 not stored and covers [a, b, c] give series
                // [3, 9] and covers [a, c]. With fewer stored covers than ids, a series falls back
                // to its own channel cover.
                for (int i = 0; i < ids.length; i++) {
                    MySeries series = getMySeries(db, ids[i].trim());
                    if (series != null) {
                        mSeries.add(series);
                        covers.add(i < storedCovers.size() ? storedCovers.get(i) : series.channelCover);
                    }
                }
                channels.add(new MyChannel(id, c.getString(c.getColumnIndex("channel_name")),
                        c.getInt(c.getColumnIndex("channel_type")), c.getInt(c.getColumnIndex("channel_order")),
                        seriesId, c.getInt(c.getColumnIndex("channel_location")), mSeries, covers));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get channels", e);
        } finally {
            close();
        }
        return channels;
    }

    /**
     * Runs on the caller's open connection and resolves the series' books before closing its
     * cursor.
     */
    private MySeries getMySeries(SQLiteDatabase db, String seriesId) {
        MySeries series = null;
        Cursor c = db.query("series", null, "series_id = ?", new String[]{seriesId}, null, null, null);
        if (c.moveToNext()) {
            String bookId = c.getString(c.getColumnIndex("series_book_id"));
            series = new MySeries(c.getInt(c.getColumnIndex("series_id")),
                    c.getString(c.getColumnIndex("series_name")),
                    c.getInt(c.getColumnIndex("series_type")),
                    c.getString(c.getColumnIndex("series_intro")),
                    c.getString(c.getColumnIndex("series_cover")),
                    bookId,
                    c.getInt(c.getColumnIndex("series_sell_status")),
                    c.getInt(c.getColumnIndex("series_charge")),
                    c.getDouble(c.getColumnIndex("series_current_price")),
                    c.getDouble(c.getColumnIndex("series_original_price")),
                    c.getString(c.getColumnIndex("series_bookmark")),
                    c.getString(c.getColumnIndex("series_url")),
                    c.getString(c.getColumnIndex("series_channel_cover")),
                    getBooks(db, bookId),
                    c.getString(c.getColumnIndex("series_thumb")));
        }
        c.close();
        return series;
    }

    /**
     * Ids are trimmed, so "4, 5" finds both books; ids with no stored book are left out and order
     * follows the list.
     */
    private ArrayList<MyBook> getBooks(SQLiteDatabase db, String bookIds) {
        ArrayList<MyBook> books = new ArrayList<>();
        if (TextUtils.isEmpty(bookIds)) return books;
        for (String bookId : bookIds.split(",")) {
            Cursor c = db.query("book", null, "book_id = ?", new String[]{bookId.trim()}, null, null, null);
            if (c.moveToNext()) {
                books.add(createMyBook(c));
            }
            c.close();
        }
        return books;
    }

    //---categories

    public void putIndexList(ArrayList<Category> list) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            // The whole table is replaced, so categories missing from the list disappear; their
            // children stay in category_child.
            db.delete("category", null, null);
            for (Category cat : list) {
                ContentValues cv = new ContentValues();
                cv.put("category_id", cat.id);
                cv.put("category_name", cat.name);
                cv.put("category_book_count", cat.count);
                cv.put("category_order", cat.order);
                cv.put("category_open_book_count", cat.openCount);
                db.insert("category", null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put index list", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public void putIndexChildList(ArrayList<CategoryChild> list, int parentId) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            // The parent's children are replaced; the extra delete by child id moves a child
            // listed under another parent here instead of storing it twice.
            db.delete("category_child", "category_parent_id = ?", args(parentId));
            for (CategoryChild child : list) {
                ContentValues cv = new ContentValues();
                cv.put("category_child_id", child.id);
                cv.put("category_open_book_count", child.openCount);
                cv.put("category_parent_id", parentId);
                cv.put("category_order", child.order);
                cv.put("category_name", child.name);
                cv.put("category_book_count", child.count);
                db.delete("category_child", "category_child_id = ?", args(child.id));
                db.insert("category_child", null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put index child list", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public ArrayList<Category> getCategories() throws SQLException {
        ArrayList<Category> categories = new ArrayList<>();
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("category", null, null, null, null, null, "category_order");
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("category_id"));
                ArrayList<CategoryChild> children = new ArrayList<>();
                // Children are read per category in their own order, with a nested cursor on the
                // same connection.
                Cursor cc = db.query("category_child", null, "category_parent_id = ?", args(id), null, null, "category_order");
                while (cc.moveToNext()) {
                    children.add(new CategoryChild(cc.getInt(cc.getColumnIndex("category_child_id")), id,
                            cc.getString(cc.getColumnIndex("category_name")),
                            cc.getInt(cc.getColumnIndex("category_book_count")),
                            cc.getInt(cc.getColumnIndex("category_order")),
                            cc.getInt(cc.getColumnIndex("category_open_book_count"))));
                }
                cc.close();
                categories.add(new Category(id, c.getString(c.getColumnIndex("category_name")),
                        c.getInt(c.getColumnIndex("category_book_count")), children,
                        c.getInt(c.getColumnIndex("category_order")),
                        c.getInt(c.getColumnIndex("category_open_book_count"))));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get categories", e);
        } finally {
            close();
        }
        return categories;
    }

    /**
     * Stores the book count the more list really found for a child category.
     */
    public void whetherUpdateCategory(int childId, int count) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("category_book_count", count);
        // The "<> ?" part leaves a row that already holds the count untouched.
        DBTool.getInstance().update("category_child", cv, "category_child_id = ? AND category_book_count <> ?", args(childId, count));
    }

    //---book shelf

    /**
     * Adds the item to the member's shelf; 0 when it is there already, -1 when the insert fails.
     */
    public long addColl(int memberId, int id, int type) throws SQLException {
        // The check and the insert each open the database on their own, so two calls at once may
        // both insert.
        if (getCollCount(memberId, id, type) > 0) return 0;
        ContentValues cv = new ContentValues();
        cv.put("member_id", memberId);
        cv.put("id", id);
        cv.put("type", type);
        cv.put("add_time", System.currentTimeMillis());
        // New shelf items get order 0 and the current time.
        cv.put("order_no", 0);
        return DBTool.getInstance().insert("book_shelf", null, cv);
    }

    public int delColl(int memberId, int id, int type) throws SQLException {
        // Returns the number of rows deleted, 0 when the item was not on the shelf.
        return DBTool.getInstance().delete("book_shelf", "member_id = ? AND id = ? AND type = ?", args(memberId, id, type));
    }

    public int getCollCount(int memberId, int id, int type) throws SQLException {
        int count = 0;
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("book_shelf", new String[]{"id"}, "member_id = ? AND id = ? AND type = ?", args(memberId, id, type), null, null, null);
            count = c.getCount();
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get coll count", e);
        } finally {
            close();
        }
        return count;
    }

    /**
     * 1 when the item is on the current member's shelf, else 0.
     */
    public int checkColl(SQLiteDatabase db, int id, int type) {
        // Uses the caller's open connection and leaves it open; MyApplication.member must be set.
        Cursor c = db.query("book_shelf", new String[]{"id"}, "member_id = ? AND id = ? AND type = ?", args(MyApplication.member.id, id, type), null, null, null);
        int coll = c.getCount() > 0 ? 1 : 0;
        c.close();
        return coll;
    }

    public void delCollBookFromList(ArrayList<ShelfItem> items) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            for (ShelfItem item : items) {
                // One delete per item in one transaction, so either all are removed or none.
                db.delete("book_shelf", "member_id = ? AND id = ? AND type = ?", args(MyApplication.member.id, item.itemContent.id, item.type));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to delete shelf items", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public void setAddCountDef(int seriesId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("item_add_book_count", 0);
        // Resets the count of added books for the series (type 2) on the current member's shelf.
        DBTool.getInstance().update("book_shelf", cv, "member_id = ? AND id = ? AND type = 2", args(MyApplication.member.id, seriesId));
    }

    /**
     * Stores a series' new book ids and thumbnail and the number of books added since the shelf
     * last showed it.
     */
    public void updateBSAddCount(boolean saveToDB, String thumb, int addCount, int seriesId, String bookIds) throws SQLException {
        // With saveToDB false nothing is written and nothing is opened.
        if (!saveToDB) return;
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("series_thumb", thumb);
            cv.put("series_book_id", bookIds);
            // The series row and the shelf count are written in one transaction, so the count
            // never disagrees with the new book list.
            db.update("series", cv, "series_id = ?", args(seriesId));
            ContentValues bs = new ContentValues();
            bs.put("item_add_book_count", addCount);
            db.update("book_shelf", bs, "member_id = ? AND id = ? AND type = 2", args(MyApplication.member.id, seriesId));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to update add count", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * After a login from the viewer, puts the open book on the new member's shelf; -1 when nothing
     * was added.
     */
    public long whetherAddCollInViewerLogin(int bookId) {
        long row = -1;
        try {
            if (getCollCount(MyApplication.member.id, bookId, 1) == 0) {
                row = addColl(MyApplication.member.id, bookId, 1);
            }
        } catch (SQLException e) {
            // A failure is only logged so the login goes on; the answer is then -1.
            LogTool.logE(e);
        }
        return row;
    }

    //---read records

    public void insertReadRcord(int bookId, int page) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            // Deleting the member's row for the book first keeps one record per member and book,
            // stamped with now.
            db.delete("read_record", "member_id = ? AND book_id = ?", args(MyApplication.member.id, bookId));
            ContentValues cv = new ContentValues();
            cv.put("member_id", MyApplication.member.id);
            cv.put("book_id", bookId);
            cv.put("last_page_no", page);
            cv.put("last_read_time", System.currentTimeMillis());
            db.insert("read_record", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to insert read record", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public void deleteReadRecord(ArrayList<Integer> bookIds) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            for (Integer bookId : bookIds) {
                // Only the current member's records of these books are removed.
                db.delete("read_record", "member_id = ? AND book_id = ?", args(MyApplication.member.id, bookId));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to delete read records", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public void deleteReadRecordByMember() throws SQLException {
        // Clears all read records of the current member.
        DBTool.getInstance().delete("read_record", "member_id = ?", args(MyApplication.member.id));
    }

    //---messages

    /**
     * Only messages not stored yet for their member are added.
     */
    public void putMessageList(ArrayList<MyMessage> messages) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            for (MyMessage m : messages) {
                // Checked by id and member, so the same message id can be stored once for each
                // member; a stored message keeps its status.
                Cursor c = db.query("message", new String[]{"message_id"}, "message_id = ? AND member_id = ?", args(m.id, m.memberId), null, null, null);
                boolean exist = c.getCount() > 0;
                c.close();
                if (exist) continue;
                ContentValues cv = new ContentValues();
                cv.put("member_id", m.memberId);
                cv.put("member_type", m.memberType);
                cv.put("message_status", m.status);
                cv.put("message_content", m.content);
                cv.put("message_title", m.title);
                cv.put("message_id", m.id);
                cv.put("message_time", m.time);
                db.insert("message", null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put messages", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public ArrayList<MyMessage> getMessage() throws SQLException {
        ArrayList<MyMessage> messages = new ArrayList<>();
        SQLiteDatabase db = open();
        try {
            // Only the current member's messages, newest first.
            Cursor c = db.query("message", null, "member_id = ?", args(MyApplication.member.id), null, null, "message_time DESC");
            while (c.moveToNext()) {
                messages.add(new MyMessage(c.getInt(c.getColumnIndex("message_status")),
                        c.getString(c.getColumnIndex("message_content")),
                        c.getString(c.getColumnIndex("message_title")),
                        c.getInt(c.getColumnIndex("message_id")),
                        c.getLong(c.getColumnIndex("message_time")),
                        c.getInt(c.getColumnIndex("member_id")),
                        c.getInt(c.getColumnIndex("member_type"))));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get messages", e);
        } finally {
            close();
        }
        return messages;
    }

    public int getNotReadMsgCount() throws SQLException {
        int count = 0;
        SQLiteDatabase db = open();
        try {
            // Counts status 1; updateMessageReadById sets 2, which takes a message out of this
            // count.
            Cursor c = db.query("message", new String[]{"message_id"}, "member_id = ? AND message_status = 1", args(MyApplication.member.id), null, null, null);
            count = c.getCount();
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to count messages", e);
        } finally {
            close();
        }
        return count;
    }

    public void updateMessageReadById(int msgId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("message_status", 2);
        DBTool.getInstance().update("message", cv, "message_id = ? AND member_id = ?", args(msgId, MyApplication.member.id));
    }

    //---search

    public void putKeywordList(ArrayList<String> keywords) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            // The keyword list is replaced as a whole.
            db.delete("search", null, null);
            for (String keyword : keywords) {
                ContentValues cv = new ContentValues();
                cv.put("search_keyword", keyword);
                db.insert("search", null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put keywords", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public ArrayList<String> getKeywordList() throws SQLException {
        return queryStrings("search", "search_keyword", null, null, null);
    }

    /**
     * A word searched again moves to the top instead of appearing twice.
     */
    public void putSearchRecord(String word) throws SQLException {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            // Deleting the word first and inserting it with now puts it at the top of
            // getSearchRecord.
            db.delete("search_record", "member_id = ? AND search_word = ?", args(MyApplication.member.id, word));
            ContentValues cv = new ContentValues();
            cv.put("member_id", MyApplication.member.id);
            cv.put("search_word", word);
            cv.put("search_time", System.currentTimeMillis());
            db.insert("search_record", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put search record", e);
        } finally {
            db.endTransaction();
            close();
        }
    }

    public ArrayList<String> getSearchRecord() throws SQLException {
        return queryStrings("search_record", "search_word", "member_id = ?", args(MyApplication.member.id), "search_time DESC");
    }

    public void clearSearchRecord() throws SQLException {
        DBTool.getInstance().delete("search_record", "member_id = ?", args(MyApplication.member.id));
    }

    /**
     * Returns the one column of each row; a null selection takes all rows, and a null orderBy
     * leaves the order to the database.
     */
    private ArrayList<String> queryStrings(String table, String column, String selection, String[] selectionArgs, String orderBy) throws SQLException {
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query(table, new String[]{column}, selection, selectionArgs, null, null, orderBy);
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to query " + table, e);
        } finally {
            close();
        }
        return list;
    }

    //---alipay

    private ContentValues alipayValues(AlipayParam p, int payStatus) {
        ContentValues cv = new ContentValues();
        cv.put("type", p.type);
        cv.put("id", p.id);
        cv.put("member_id", p.memberId);
        // The status is passed in, so the same values serve a new order and a row added as paid.
        cv.put("pay_status", payStatus);
        cv.put("price", p.totalFee);
        cv.put("order_no", p.outTradeNo);
        cv.put("time", p.time);
        // local_time is now on each write, so getPayInfo can prefer the latest row.
        cv.put("local_time", System.currentTimeMillis());
        cv.put("name", p.name);
        cv.put("cover", p.cover);
        cv.put("bookindex", p.index);
        cv.put("author", p.author);
        return cv;
    }

    /**
     * Inserts the order, or updates the row of the same item, member and order number.
     */
    public void checkInsertAlipay(AlipayParam p) throws SQLException {
        SQLiteDatabase db = open();
        try {
            // A row is one order: item, member and order number; a new order number adds a row.
            ContentValues cv = alipayValues(p, p.payed);
            if (db.update("alipay", cv, "id = ? AND type = ? AND member_id = ? AND order_no = ?", args(p.id, p.type, p.memberId, p.outTradeNo)) <= 0) {
                db.insert("alipay", null, cv);
            }
        } catch (Exception e) {
            throw new SQLException("fail to insert alipay", e);
        } finally {
            close();
        }
    }

    public void updateAlipay(AlipayParam p, int payStatus) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("pay_status", payStatus);
        // Stamps local_time, so this order becomes the latest for getPayInfo.
        cv.put("local_time", System.currentTimeMillis());
        DBTool.getInstance().update("alipay", cv, "id = ? AND type = ? AND member_id = ? AND order_no = ?", args(p.id, p.type, p.memberId, p.outTradeNo));
    }

    public void alipayUpdateToSuccess(int type, int id, int memberId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("pay_status", 2);
        // Every order of the item for the member becomes paid, whatever its order number.
        DBTool.getInstance().update("alipay", cv, "id = ? AND type = ? AND member_id = ?", args(id, type, memberId));
    }

    /**
     * The server says the item is bought already: its rows become paid, or a paid row is added.
     */
    public void alipayDuplicate(AlipayParam p) throws SQLException {
        SQLiteDatabase db = open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("pay_status", 2);
            if (db.update("alipay", cv, "id = ? AND type = ? AND member_id = ?", args(p.id, p.type, p.memberId)) <= 0) {
                // With no row at all, a paid row is built from p with status 2.
                db.insert("alipay", null, alipayValues(p, 2));
            }
        } catch (Exception e) {
            throw new SQLException("fail to mark alipay duplicate", e);
        } finally {
            close();
        }
    }

    /**
     * [0] pay status ("-1" when there is no row; a paid row wins over the others), [1] order number.
     */
    public String[] getPayInfo(int type, int id, int memberId) throws SQLException {
        String[] info = new String[]{"-1", ""};
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("alipay", new String[]{"pay_status", "order_no"}, "id = ? AND type = ? AND member_id = ?", args(id, type, memberId),
                    null, null, "pay_status = 2 DESC, local_time DESC");
            if (c.moveToNext()) {
                info[0] = String.valueOf(c.getInt(0));
                info[1] = c.getString(1);
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get pay info", e);
        } finally {
            close();
        }
        return info;
    }

    public ArrayList<AlipaySuccess> getAlipaySuccessList() throws SQLException {
        ArrayList<AlipaySuccess> list = new ArrayList<>();
        SQLiteDatabase db = open();
        try {
            // An item paid by more than one order appears once per order.
            Cursor c = db.query("alipay", new String[]{"id", "type", "member_id", "order_no"}, "pay_status = 2 AND member_id = ?", args(MyApplication.member.id), null, null, null);
            while (c.moveToNext()) {
                list.add(new AlipaySuccess(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3)));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get alipay success list", e);
        } finally {
            close();
        }
        return list;
    }

    public boolean checkAlipayIsExistWithoutOrderNo(int id, int type, int memberId, SQLiteDatabase db) {
        // Uses the caller's open connection, which stays open; any order number matches.
        Cursor c = db.query("alipay", new String[]{"id"}, "id = ? AND type = ? AND member_id = ?", args(id, type, memberId), null, null, null);
        boolean exist = c.getCount() > 0;
        c.close();
        return exist;
    }

    public boolean checkAlipayIsExist(int id, int type, int memberId, String orderNo, SQLiteDatabase db) {
        // Like the method above, but the order number must match too.
        Cursor c = db.query("alipay", new String[]{"id"}, "id = ? AND type = ? AND member_id = ? AND order_no = ?", args(id, type, memberId, orderNo), null, null, null);
        boolean exist = c.getCount() > 0;
        c.close();
        return exist;
    }

    /**
     * Runs inside the caller's transaction once the server's purchase list is stored: the current
     * member's failed or unconfirmed rows of items the server has not sold become unpaid (1).
     */
    public void updateItemByPurchaseList(SQLiteDatabase db, ArrayList<Purchase> purchases) {
        HashSet<String> bought = new HashSet<>();
        for (Purchase p : purchases) {
            // Keys are "type_id", so book 5 and series 5 stay apart.
            bought.add(p.type + "_" + p.id);
        }
        ArrayList<int[]> unsold = new ArrayList<>();
        Cursor c = db.query("alipay", new String[]{"id", "type"}, "member_id = ? AND (pay_status = 0 OR pay_status = 3)", args(MyApplication.member.id), null, null, null);
        while (c.moveToNext()) {
            int id = c.getInt(0);
            int type = c.getInt(1);
            // Ids are collected and the cursor closed before any update, so no row is changed
            // under the open cursor.
            if (!bought.contains(type + "_" + id)) unsold.add(new int[]{id, type});
        }
        c.close();
        ContentValues cv = new ContentValues();
        cv.put("pay_status", 1);
        for (int[] item : unsold) {
            // The status test is repeated, so a row that is paid (2) or unpaid (1) is not touched.
            db.update("alipay", cv, "id = ? AND type = ? AND member_id = ? AND (pay_status = 0 OR pay_status = 3)", args(item[0], item[1], MyApplication.member.id));
        }
    }

    /**
     * The current member's paid items, newest first.
     */
    public ArrayList<Purchase> getPurchase() throws SQLException {
        ArrayList<Purchase> purchases = new ArrayList<>();
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("alipay", null, "pay_status = 2 AND member_id = ?", args(MyApplication.member.id), null, null, null);
            HashSet<String> seen = new HashSet<>();
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("id"));
                int type = c.getInt(c.getColumnIndex("type"));
                // Several paid orders of one item give one purchase: the first row met is kept.
                if (!seen.add(type + "_" + id)) continue;
                // Only books (type 1) have a last read page; other types get 0.
                int lastPageNo = type == 1 ? DAOBookshelf.getInstance().getLastPageNoWithDB(db, id) : 0;
                purchases.add(new Purchase(id, type, c.getDouble(c.getColumnIndex("price")),
                        c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("author")),
                        c.getString(c.getColumnIndex("cover")), c.getString(c.getColumnIndex("bookindex")),
                        checkColl(db, id, type), c.getLong(c.getColumnIndex("time")), lastPageNo));
            }
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get purchases", e);
        } finally {
            close();
        }
        Collections.sort(purchases);
        return purchases;
    }

    /**
     * 1 when the current member has a failed (0) or unconfirmed (3) payment, else 0.
     */
    public int getErrorPay() throws SQLException {
        int error = 0;
        SQLiteDatabase db = open();
        try {
            Cursor c = db.query("alipay", new String[]{"id"}, "member_id = ? AND (pay_status = 0 OR pay_status = 3)", args(MyApplication.member.id), null, null, null);
            // Any failed or unconfirmed row is enough; how many there are is not counted.
            if (c.getCount() > 0) error = 1;
            c.close();
        } catch (Exception e) {
            throw new SQLException("fail to get error pay", e);
        } finally {
            close();
        }
        return error;
    }
}

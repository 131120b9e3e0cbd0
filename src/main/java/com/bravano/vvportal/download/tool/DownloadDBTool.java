/*
 * Process-wide gateway to the download database that shares one open SQLCipher handle among
 * callers through a reference count. openDatabase opens the handle only for the first outstanding
 * use, and closeDatabase closes it only when the last use is released, so each openDatabase must
 * be matched by exactly one closeDatabase. insert, delete and update do that pairing themselves
 * and rethrow any failure as java.sql.SQLException. query and rawQuery return a live cursor and
 * leave the release to the caller. Every public method synchronizes on the singleton, so all
 * access through it is serialized.
 */
package com.bravano.vvportal.download.tool;

import android.content.ContentValues;

import com.bravano.vvportal.MyApplication;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 *         下载数据库工具类
 */
public class DownloadDBTool {

    /**
     * Counts the outstanding uses of mDatabase. A value of 0 means the handle is closed or was
     * never opened.
     */
    private AtomicInteger mCounter = new AtomicInteger();

    private DownloadDBHelper mDBHelper;

    private SQLiteDatabase mDatabase;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile DownloadDBTool instance = null;

    public static DownloadDBTool getInstance() {
        if (instance == null) {
            synchronized (DownloadDBTool.class) {
                if (instance == null) {
                    instance = new DownloadDBTool();
                }
            }
        }
        return instance;
    }

    private DownloadDBTool() {
        // The helper is built on the application context, and no file is touched until the first
        // openDatabase.
        mDBHelper = new DownloadDBHelper(MyApplication.instance);
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Example: the count goes 0 to 1, so the file is opened. A second caller moves it from 1
        // to 2 and reuses the same mDatabase.
        if ((mCounter.incrementAndGet()) == 1) {
            try {
                mDatabase = mDBHelper.getWritableDatabase("<database-password>");
            } catch (RuntimeException e) {
                // Undoing the increment makes the next call try to open again instead of returning
                // a handle that never opened.
                mCounter.decrementAndGet();
                throw e;
            }
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // Example: the count goes 2 to 1 and returns with the handle still open. It goes 1 to 0
        // and reaches the close below.
        if ((mCounter.decrementAndGet()) > 0) {
            return;
        }
        if (mDatabase != null) {
            mDatabase.close();
        }
        // Forcing 0 also absorbs extra close calls that pushed the count below zero, so the next
        // openDatabase still reaches 1 and reopens.
        mCounter.set(0);
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which reports a failed insert as -1. A thrown
     * exception becomes SQLException after finally has released the use.
     */
    public synchronized long insert(String table, String nullColumnHack, ContentValues values) throws SQLException {
        long result = -1;
        SQLiteDatabase database = openDatabase();
        if (database != null) {
            try {
                result = database.insert(table, nullColumnHack, values);
            } catch (Exception e) {
                throw new SQLException("insert talbe " + table + " error", e);
            } finally {
                closeDatabase();
            }
        }
        return result;
    }

    public synchronized int delete(String table, String whereClause, String[] whereArgs) throws SQLException {
        int result = 0;
        SQLiteDatabase database = openDatabase();
        if (database != null) {
            try {
                result = database.delete(table, whereClause, whereArgs);
            } catch (Exception e) {
                throw new SQLException("delete talbe " + table + " error", e);
            } finally {
                closeDatabase();
            }
        }
        return result;
    }

    public synchronized int update(String table, ContentValues values, String whereClause,
                                   String[] whereArgs) throws SQLException {
        // -1 is returned only if no database handle was obtained; otherwise this is the count of
        // changed rows.
        int result = -1;
        SQLiteDatabase database = openDatabase();
        if (database != null) {
            try {
                result = database.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                throw new SQLException("update talbe " + table + " error", e);
            } finally {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * The returned cursor reads through mDatabase, so the use counted here stays open. The caller
     * must close the cursor and then call closeDatabase, or the handle is never closed.
     */
    public synchronized Cursor query(String table, String[] columns, String selection,
                                     String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor mCursor = null;
        SQLiteDatabase database = openDatabase();
        if (database != null)
            mCursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        return mCursor;
    }

    /**
     * Same ownership rule as query: one closeDatabase is owed per call.
     */
    public synchronized Cursor rawQuery(String sql, String[] selection) {
        Cursor mCursor = null;
        SQLiteDatabase database = openDatabase();
        if (database != null) {
            mCursor = database.rawQuery(sql, selection);
        }
        return mCursor;
    }
}

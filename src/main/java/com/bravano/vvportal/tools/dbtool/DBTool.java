/*
 * Shares one SQLCipher database handle across the app through a lazily built singleton and a
 * reference count. openDatabase opens the writable database on the first of nested calls, and
 * closeDatabase closes it when the count returns to zero, so each open needs a matching close.
 * insert, delete and update pair the two calls themselves and wrap driver errors in
 * java.sql.SQLException. query and rawQuery only open, so the handle stays counted as in use while
 * the returned cursor is read. Every public method synchronizes on the instance.
 */
package com.bravano.vvportal.tools.dbtool;

import android.content.ContentValues;

import com.bravano.vvportal.MyApplication;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DBTool {
    /**
     * Counts openDatabase calls that have not yet been matched by closeDatabase.
     */
    private AtomicInteger mCounter;
    private DBHelper mDBHelper;
    private SQLiteDatabase mDatabase;

    private static DBTool instance;

    private DBTool() {
        mCounter = new AtomicInteger();
        // Uses MyApplication.instance as the context, which must already be set before the first
        // getInstance call.
        mDBHelper = new DBHelper(MyApplication.instance);
    }

    public static DBTool getInstance(){
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized(DBTool.class){
                if(instance == null){
                    instance = new DBTool();
                }
            }
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the call that raises the count from 0 to 1 opens the file; later calls reuse
        // mDatabase. If opening throws, the count is stepped back so that the next call tries
        // again.
        if (mCounter.incrementAndGet() == 1) {
            try {
                mDatabase = mDBHelper.getWritableDatabase("DB_PASSPHRASE_PLACEHOLDER");
            } catch (RuntimeException e) {
                mCounter.decrementAndGet();
                throw e;
            }
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // Example: two opens followed by two closes move the count 2, 1, 0, and only the second
        // close shuts the file. The reset to 0 stops an extra close from leaving the count
        // negative, which would keep the next open from reaching 1.
        if (mCounter.decrementAndGet() <= 0) {
            if (mDatabase != null) mDatabase.close();
            mCounter.set(0);
        }
    }

    public synchronized long insert(String table, String nullColumnHack, ContentValues values) throws SQLException {
        // -1 is returned when no handle was obtained, matching the -1 that SQLiteDatabase.insert
        // uses for a failed insert.
        long row = -1;
        // This local shadows the field. The close in finally balances this open even when the
        // operation throws.
        SQLiteDatabase mDatabase = openDatabase();
        if (mDatabase != null) {
            try {
                row = mDatabase.insert(table, nullColumnHack, values);
            } catch (Exception e) {
                throw new SQLException("insert table " + table + " error", e);
            } finally {
                closeDatabase();
            }
        }
        return row;
    }

    public synchronized int delete(String table, String whereClause, String[] whereArgs) throws SQLException {
        int row = 0;
        SQLiteDatabase mDatabase = openDatabase();
        if (mDatabase != null) {
            try {
                row = mDatabase.delete(table, whereClause, whereArgs);
            } catch (Exception e) {
                throw new SQLException("delete table " + table + " error", e);
            } finally {
                closeDatabase();
            }
        }
        return row;
    }

    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) throws SQLException {
        int row = -1;
        SQLiteDatabase mDatabase = openDatabase();
        if (mDatabase != null) {
            try {
                row = mDatabase.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                throw new SQLException("update table " + table + " error", e);
            } finally {
                closeDatabase();
            }
        }
        return row;
    }

    public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        SQLiteDatabase mDatabase = openDatabase();
        if (mDatabase != null) {
            // The count is raised here and not lowered, because the cursor reads through the open
            // handle after this method returns.
            cursor = mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        return cursor;
    }

    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        SQLiteDatabase mDatabase = openDatabase();
        if (mDatabase != null) {
            cursor = mDatabase.rawQuery(sql, selectionArgs);
        }
        return cursor;
    }
}

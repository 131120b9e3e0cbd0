// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: its native library cannot load on
// a desktop JVM, so every call hands on to android.database.sqlite.SQLiteDatabase (no encryption).
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; the platform SQLite needs nothing. */
	public static void loadLibs(Context context) {
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void close() {
		db.close();
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return new Cursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return new Cursor(db.rawQuery(sql, selectionArgs));
	}
}

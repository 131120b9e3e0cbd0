/*
 * Creates the SQLCipher-encrypted database schema for the app through SQLCipher's open helper.
 * When the file named by DATABASE_NAME is first created, onCreate builds every table and index and
 * then seeds api_request with eight rows. onUpgrade has an empty body, so raising DATABASE_VERSION
 * runs no migration code and existing files keep the schema they were created with.
 */
package com.bravano.vvportal.tools.dbtool;

import android.content.ContentValues;
import android.content.Context;

import com.bravano.vvportal.MyApplication;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Changing this name makes the helper open a different file, so onCreate runs again against an
	 * empty database and earlier rows are not carried over.
	 */
	public static final String DATABASE_NAME = "vvportal_2_2.db";
	/**
	 * The helper compares this with the version stored in the file to decide whether onCreate or
	 * onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static String getDirPath() {
		return MyApplication.APP_BOOK_DIR;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables must exist before seeding, because insertTableApiRequest writes into api_request,
		// which initTables creates.
		initTables(db);
		insertTableApiRequest(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Seeds one row for each api_id from 0 to 7, each with api_interval_time 3600000. local_time
	 * is left to its column default of 0.
	 */
	private void insertTableApiRequest (SQLiteDatabase db) {
		insertApiTable(db, 0, 3600000);
		insertApiTable(db, 1, 3600000);
		insertApiTable(db, 2, 3600000);
		insertApiTable(db, 3, 3600000);
		insertApiTable(db, 4, 3600000);
		insertApiTable(db, 5, 3600000);
		insertApiTable(db, 6, 3600000);
		insertApiTable(db, 7, 3600000);
	}

	/**
	 * Because api_id is the primary key, inserting an id that already has a row fails for that id.
	 * db.insert reports such a failure by returning -1, and that result is not checked here.
	 */
	private void insertApiTable(SQLiteDatabase db, int API_ID, int REQUEST_TIME) {
		ContentValues cv = new ContentValues();
		cv.put("api_id", API_ID);
		cv.put("api_interval_time", REQUEST_TIME);
		db.insert("api_request", null, cv);
	}

	/**
	 * 初始化方法
	 * */
	private void initTables(SQLiteDatabase db) {
        // Each statement runs through its own execSQL. If one throws, onCreate stops there and the
        // statements after it never run.
        String sql;
        // local_time defaults to 0, so every seeded row starts with that value.
        sql = "CREATE TABLE api_request ( api_id INTEGER PRIMARY KEY,  api_interval_time INTEGER, local_time INTEGER DEFAULT 0)";
        db.execSQL(sql);

		sql = "CREATE TABLE book ( book_id INTEGER PRIMARY KEY, book_name TEXT,  book_charge INTEGER, book_intro TEXT DEFAULT '', book_current_price REAL, book_original_price REAL,  book_valid INTEGER, book_cover TEXT, book_open_time INTEGER, book_page INTEGER,  book_author TEXT)";
		db.execSQL(sql);

		sql = "CREATE TABLE category ( category_id INTEGER PRIMARY KEY, category_name TEXT,  category_book_count INTEGER, category_order INTEGER, category_open_book_count INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE category_child ( category_child_id INTEGER PRIMARY KEY,  category_open_book_count INTEGER,  category_parent_id INTEGER, category_order INTEGER, category_name TEXT, category_book_count INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE channel ( channel_id INTEGER PRIMARY KEY, channel_name TEXT,  channel_type INTEGER, channel_order INTEGER, channel_series_id TEXT, channel_location INTEGER)";

		db.execSQL(sql);
		sql = "CREATE TABLE channel_cover ( channel_id INTEGER , series_channel_cover TEXT, cover_order INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE device (device_token TEXT, device_create_time INTEGER, sendcheck INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE member ( member_id INTEGER PRIMARY KEY, member_nickname TEXT,  member_account TEXT, member_preview INTEGER,  member_mobile TEXT, member_email TEXT, member_logo TEXT, member_yue REAL,  member_province TEXT, member_birthday INTEGER, member_gender INTEGER,  member_login_status INTEGER, member_login_time INTEGER, member_type INTEGER, member_open_id TEXT)";
		db.execSQL(sql);
		sql = "CREATE TABLE series ( series_id INTEGER PRIMARY KEY, series_name TEXT,   series_type INTEGER, series_intro TEXT, series_cover TEXT, series_book_id TEXT,   series_sell_status INTEGER, series_charge INTEGER, series_current_price REAL,   series_original_price REAL, series_bookmark TEXT, series_url TEXT, series_channel_cover TEXT, series_thumb TEXT)";
		db.execSQL(sql);
		// This table has no primary key, so identical rows can be stored more than once.
		sql = "CREATE TABLE book_shelf (member_id INTEGER, id INTEGER, type INTEGER, item_add_book_count INTEGER DEFAULT 0 ,  add_time INTEGER, order_no INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE client_setting ( about_us TEXT, server_version TEXT, coin_name TEXT, agreement TEXT)";
		db.execSQL(sql);
		sql = "CREATE TABLE fail_collection ( book_id INTEGER, member_id INTEGER, action TEXT)";
		db.execSQL(sql);
		sql = "CREATE TABLE message ( member_id INTEGER, member_type,  message_status INTEGER, message_content TEXT, message_title TEXT,  message_id INTEGER, message_time INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE search ( search_keyword TEXT)";
		db.execSQL(sql);
		sql = "CREATE TABLE search_record ( member_id INTEGER, search_word TEXT, search_time INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE read_record ( member_id INTEGER, book_id INTEGER, last_page_no INTEGER, last_read_time INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE alipay (type INTEGER, id INTEGER, member_id INTEGER, pay_status INTEGER, price REAL, order_no TEXT, time INTEGER, local_time INTEGER, name TEXT, cover TEXT, bookindex TEXT, author TEXT) ";
		db.execSQL(sql);

		// Indexes come after all tables because CREATE INDEX needs its table to exist. Column
		// order matters: a lookup gains from the index only when it filters on the leading
		// columns, such as id, or id and member_id.
		sql = "CREATE INDEX tbl_bs_id_mem_id_type_add_time  ON book_shelf(id, member_id, type, add_time)";
		db.execSQL(sql);

		sql = "CREATE INDEX tbl_book_valid  ON book(book_valid)";
		db.execSQL(sql);
		sql = "CREATE INDEX tbl_read_rec_id_mem_id_time  ON read_record (book_id, member_id, last_read_time)";
		db.execSQL(sql);
		sql = "CREATE INDEX tbl_alipay_status_order_type_mem_id ON alipay (pay_status, order_no, type, member_id)";
		db.execSQL(sql);
		sql = "CREATE INDEX tbl_channel_location_order ON channel (channel_location, channel_order)";
		db.execSQL(sql);
		sql = "CREATE INDEX tbl_cate_child_parent_id ON category_child (category_parent_id)";
		db.execSQL(sql);
		sql = "CREATE INDEX tbl_member_type_status ON member (member_type, member_login_status)";
		db.execSQL(sql);
		sql = "CREATE INDEX tbl_channel_cover_channel_id ON channel_cover (channel_id)";
		db.execSQL(sql);
	}
}

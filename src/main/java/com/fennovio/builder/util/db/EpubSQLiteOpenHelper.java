/*
 * Creates the SQLite file with two tables on first open: one row per book and its reading
 * settings, and section rows that point back to a book through epub_id. No upgrade steps are
 * defined beyond version 1.
 */
package com.fennovio.builder.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EpubSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "epubread.db";
	public EpubSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet. After that the tables persist across
	 * app launches.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		initDataBase(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	//创建表
	private void initDataBase(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'epub_book' ("+
			          "'epub_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
			          "'epub_name' TEXT(50),"+
			          "'epub_auth' TEXT(50),"+
			          "'epub_section_num' INTEGER NOT NULL,"+
			          "'epub_bgcolor' INTEGER NOT NULL DEFAULT 0,"+
			          "'epub_fontsize' INTEGER NOT NULL DEFAULT 0,"+
			          "'epub_border_up' INTEGER NOT NULL DEFAULT 0,"+
			          "'epub_border_down' INTEGER NOT NULL,"+
			          "'epub_char_space' INTEGER NOT NULL,"+
			          "'epub_line_space' INTEGER NOT NULL,"+
			          "'epub_path' TEXT NOT NULL,"+
			          "'epub_cost' INTEGER NOT NULL DEFAULT NULL)";
		db.execSQL(sql);
		
		// Section rows hold a 1-based section number and a page number. No foreign key ties
		// epub_id to epub_book, so the DAO keeps them matched itself.
		sql ="CREATE TABLE 'epub_section' ("+
			          "'epub_section_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
			          "'epub_section_num' INTEGER NOT NULL DEFAULT 0,"+
			          "'epub_section_pageno' INTEGER NOT NULL,"+
			          "'epub_id' INTEGER NOT NULL)";
		
		db.execSQL(sql);
	}
}

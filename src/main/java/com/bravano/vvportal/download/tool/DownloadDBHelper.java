/*
 * Creates the encrypted SQLCipher database that holds downloaded books and their page resources,
 * media, video pieces, links, link settings, menus and per-page background music. SQLiteOpenHelper
 * calls onCreate only when the database file does not exist yet. onCreate then hands the new
 * handle to initDatabase, which issues one CREATE TABLE per table in a fixed sequence. The tables
 * are related only through book id columns such as file_book_id, media_book_id, piece_book_id,
 * link_book_id, menu_book_id and bgm_book_id. No foreign keys are declared, so the schema does not
 * keep those rows consistent by itself.
 */
package com.bravano.vvportal.download.tool;

import android.content.Context;

import com.bravano.vvportal.MyApplication;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 *         下载数据库Helper
 */
public class DownloadDBHelper extends SQLiteOpenHelper {

    /**
     * This file name is passed to SQLiteOpenHelper. Changing it makes the helper create and use a
     * new empty file, and rows in the old file are no longer read.
     */
    private static final String DATABASE_NAME = "startiadownload.db";

    /**
     * Raising this number makes the helper call onUpgrade for an existing file, and onUpgrade as
     * shown leaves every table unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Nothing is opened here. The file is created or opened only when DownloadDBTool calls
     * getWritableDatabase with its password, and the null factory means default cursors are used.
     */
    public DownloadDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static String getDirPath() {
        return MyApplication.APP_BOOK_DIR;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * None of these statements use IF NOT EXISTS, so running this method against a database that
     * already has any of these tables throws on that statement.
     */
    private void initDatabase(SQLiteDatabase db) {
        //书信息表
        String sql = "CREATE TABLE book_viewer_info (book_id INTEGER PRIMARY KEY NOT NULL, "
                + " book_name TEXT, book_intr TEXT, book_cover TEXT, book_cover_local_path TEXT, book_page INTEGER, "
                + " book_free_page INTEGER, book_size INTEGER, book_width INTEGER, book_height INTEGER, "
                + " book_bgm INTEGER, book_bgm_start TEXT, book_bgm_end TEXT, book_bgm_loop INTEGER, "
                + " book_page_bgm_loop INTEGER, book_display INTEGER, book_menu_visible INTEGER, "
                + " book_font_url TEXT, book_file_url TEXT, book_type INTEGER, book_update_time INTEGER)";
        // book_id is the server's id, not an autoincrement value, so a plain insert of the same
        // book twice fails on the primary key.
        db.execSQL(sql);

        //下载文件（书资源）信息表
        sql = "CREATE TABLE book_download_file (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + " file_book_id INTEGER NOT NULL, file_type INTEGER, file_pageno INTEGER, "
                + " file_media_id INTEGER DEFAULT 0, file_size INTEGER DEFAULT 0, file_url TEXT, "
                + " file_local_path TEXT, download_status INTEGER, file_order_num INTEGER DEFAULT 0)";
        // Each downloadable file of a book gets its own autoincrement row. file_book_id is
        // required, while media id, size and order default to 0 when omitted.
        db.execSQL(sql);

        //下载书表
        sql = "CREATE TABLE book_download_info (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + " book_id INTEGER NOT NULL, member_id INTEGER, media_progress INTEGER, "
                + " pdf_progress INTEGER, media_status INTEGER, pdf_status INTEGER, "
                + " book_info_status INTEGER DEFAULT 0, update_status INTEGER DEFAULT 0, "
                + " download_time INTEGER)";
        db.execSQL(sql);

        //媒体文件表
        sql = "CREATE TABLE media_list (media_id INTEGER PRIMARY KEY NOT NULL, media_type INTEGER, "
                + " media_url TEXT, media_file_size INTEGER, media_book_id INTEGER, "
                + " media_key TEXT DEFAULT '', media_local_path TEXT)";
        // media_id is also taken from the server as primary key, and media_key defaults to an
        // empty string rather than NULL.
        db.execSQL(sql);

        //视频切片表
        sql = "CREATE TABLE video_piece (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + " piece_book_id INTEGER, piece_id INTEGER, piece_media_id INTEGER, "
                + " piece_file_size INTEGER, piece_order_num INTEGER, piece_start_time REAL, "
                + " piece_end_time REAL, piece_time_length REAL, piece_file_name TEXT, piece_url TEXT, "
                + "piece_local_path TEXT, piece_load_status INTEGER DEFAULT 0, piece_m3u8_status INTEGER DEFAULT 0)";
        // A video is stored as ordered pieces. piece_order_num gives the sequence, and both status
        // columns start at 0 for new rows.
        db.execSQL(sql);

        //书链接表
        sql = "CREATE TABLE book_link (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + " link_id INTEGER NOT NULL, link_book_id INTEGER NOT NULL, link_page INTEGER NOT NULL, "
                + " link_position_x INTEGER, link_position_y INTEGER, link_position_w INTEGER, "
                + " link_position_h INTEGER, link_show_type INTEGER DEFAULT 0, "
                + " link_show_value TEXT DEFAULT '', link_event_type INTEGER DEFAULT 0, "
                + " link_event_value TEXT DEFAULT '', link_show_font_color TEXT DEFAULT '', "
                + " link_show_font_size INTEGER DEFAULT 0, link_event_font_color TEXT DEFAULT '', "
                + " link_event_font_size INTEGER DEFAULT 0, link_audio_order INTEGER DEFAULT 0)";
        db.execSQL(sql);

        //书链接设置表
        sql = "CREATE TABLE  book_link_setting  ( link_setting_id INTEGER PRIMARY KEY NOT NULL , "
                + " link_book_id INTEGER, link_type INTEGER, link_display INTEGER, "
                + " link_border_color TEXT, link_fill_color TEXT, link_border_opacity INTEGER, "
                + " link_fill_opacity INTEGER, link_blink INTEGER)";
        db.execSQL(sql);

        //书目录表
        sql = "CREATE TABLE book_menu ( menu_id INTEGER PRIMARY KEY NOT NULL , menu_book_id INTEGER, "
                + "menu_level INTEGER, menu_page INTEGER, menu_order INTEGER, menu_value TEXT)";
        db.execSQL(sql);

        //书背景音乐表
        sql = "CREATE TABLE  book_page_bgm  ( bgm_id  INTEGER PRIMARY KEY  NOT NULL , bgm_book_id INTEGER, "
                + " bgm_media_id  INTEGER, bgm_start TEXT, bgm_end TEXT, bgm_book_page  INTEGER DEFAULT (null) )";
        // bgm_book_page defaults to NULL, unlike the 0 defaults used in the other tables.
        db.execSQL(sql);
    }
}

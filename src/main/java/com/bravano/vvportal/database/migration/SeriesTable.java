/*
 * Holds the DDL for the series table. createTable writes the full layout with its two indexes, and
 * each add method is an upgrade step that appends columns the full layout already has.
 * createPageIdIndex is public so an upgrade path can build the series_page_id index on its own.
 * That only works once the series_page_id column exists.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class SeriesTable {
    /**
     * 创建 页面索引（series_page_id）
     */
    public static void createPageIdIndex(SQLiteDatabase sdb) {
        sdb.execSQL("CREATE INDEX tbl_series_pi ON series(series_page_id)");
    }

    /**
     * 建表 series
     */
    public static void createTable(SQLiteDatabase sdb) {
        sdb.execSQL(
                "CREATE TABLE series(series_id INTEGER DEFAULT 0," +
                        "series_app_id INTEGER DEFAULT 0," +
                        "series_identifier TEXT DEFAULT ''," +
                        "series_company_id INTEGER DEFAULT 0," +
                        "series_company_identifier TEXT DEFAULT ''," +
                        "series_name TEXT DEFAULT ''," +
                        "series_short_name TEXT DEFAULT ''," +
                        "series_type INTEGER DEFAULT 0," +
                        "series_cover TEXT DEFAULT ''," +
                        "series_book_id TEXT DEFAULT ''," +
                        "series_sell_status INTEGER DEFAULT 0," +
                        "series_current_price REAL DEFAULT 0," +
                        "series_original_price REAL DEFAULT 0," +
                        "series_url TEXT DEFAULT ''," +
                        "series_channel_cover TEXT DEFAULT ''," +
                        "series_thumb TEXT DEFAULT ''," +
                        "update_time INTEGER DEFAULT 0," +
                        "series_valid_period INTEGER DEFAULT 0," +
                        "series_intro TEXT DEFAULT ''," +
                        "series_page_id INTEGER DEFAULT 0," +
                        "secondary_status INTEGER DEFAULT 0," +
                        "cover_show_status INTEGER DEFAULT 0)");
        // This is a separate single-column index on series_id, distinct from the page index
        // created next.
        sdb.execSQL("CREATE INDEX tbl_series_si ON series(series_id)");

        // This call comes after CREATE TABLE because the index needs series_page_id to exist. On
        // the upgrade path the same order applies: addIntroAndPageIdColumns must run before
        // createPageIdIndex.
        createPageIdIndex(sdb);
    }

    /**
     * series_valid_period
     */
    public static void addValidPeriodColumn(SQLiteDatabase sdb) {
        sdb.execSQL("ALTER TABLE series ADD series_valid_period INTEGER DEFAULT 0");
    }

    /**
     * secondary_status
     */
    public static void addSecondaryStatusColumn(SQLiteDatabase sdb) {
        sdb.execSQL("ALTER TABLE series ADD secondary_status INTEGER DEFAULT 0");
    }

    /**
     * cover_show_status
     */
    public static void addCoverShowStatusColumn(SQLiteDatabase sdb) {
        sdb.execSQL("ALTER TABLE series ADD cover_show_status INTEGER DEFAULT 0");
    }

    /**
     * series_intro series_page_id
     */
    public static void addIntroAndPageIdColumns(SQLiteDatabase sdb) {
        // SQLite's ALTER TABLE adds one column per statement, hence two calls. If the second one
        // fails, the first column stays added unless the caller wraps both in a transaction.
        sdb.execSQL("ALTER TABLE series ADD series_intro TEXT DEFAULT ''");
        sdb.execSQL("ALTER TABLE series ADD series_page_id INTEGER DEFAULT 0");
    }

    /**
     * series_short_name
     */
    public static void addShortNameColumn(SQLiteDatabase sdb) {
        sdb.execSQL("ALTER TABLE series ADD series_short_name TEXT DEFAULT ''");
    }

    /**
     * series_app_id
     */
    public static void addAppIdColumn(SQLiteDatabase sdb) {
        // Existing rows take the fixed literal 1452243783 as series_app_id, while a table built by
        // createTable defaults that column to 0.
        sdb.execSQL("ALTER TABLE series ADD series_app_id INTEGER " + " DEFAULT " + 1452243783);
    }

}

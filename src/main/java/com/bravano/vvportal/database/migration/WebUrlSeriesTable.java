/*
 * Builds the rel_web_url_series table in one of two forms. createTable gives the current
 * seven-column form. createLegacyTable gives the older five-column form, which addAppColumns
 * extends with app_id and series_secondary_status.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class WebUrlSeriesTable {
    /**
     * 建表 rel_web_url_series
     */
    public static void createTable(SQLiteDatabase sdb) {
        sdb.execSQL("CREATE TABLE rel_web_url_series(web_url_id INTEGER DEFAULT 0," +
                "series_id INTEGER DEFAULT 0," +
                "web_order INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0," +
                "service_id INTEGER DEFAULT 0," +
                "series_secondary_status INTEGER DEFAULT 0," +
                "app_id INTEGER  DEFAULT 1452243783)");
        // web_order is not part of the index. The index leads with web_url_id, then series_id,
        // service_id and service_type.
        sdb.execSQL("CREATE INDEX tbl_rel_web_url_series_id_ty_or_st_si ON rel_web_url_series(web_url_id,series_id,service_id,service_type)");
    }

    /**
     * 旧版表结构（不含 series_secondary_status、app_id）
     */
    public static void createLegacyTable(SQLiteDatabase sdb) {
        // This uses the same table and index names as createTable, so only one of the two may run
        // on a database.
        sdb.execSQL("CREATE TABLE rel_web_url_series(web_url_id INTEGER DEFAULT 0," +
                "series_id INTEGER DEFAULT 0," +
                "web_order INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0," +
                "service_id INTEGER DEFAULT 0)");
        sdb.execSQL("CREATE INDEX tbl_rel_web_url_series_id_ty_or_st_si ON rel_web_url_series(web_url_id,series_id,service_id,service_type)");
    }

    /**
     * 添加字段
     * <p>
     * series_secondary_status，app_id
     */
    public static void addAppColumns(SQLiteDatabase sdb) {
        // Upgraded rows get app_id 0 here, while a fresh table from createTable defaults app_id to
        // 1452243783.
        sdb.execSQL("ALTER TABLE rel_web_url_series ADD app_id INTEGER DEFAULT 0");
        sdb.execSQL("ALTER TABLE rel_web_url_series ADD series_secondary_status INTEGER DEFAULT 0");
    }

}

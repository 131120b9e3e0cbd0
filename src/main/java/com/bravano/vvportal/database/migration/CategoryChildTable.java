/*
 * Holds the schema steps for the category_child_new table. createTable builds the current layout
 * in one go. createLegacyTable builds the older layout, which addCompanyAndAppColumns later widens
 * to the same set of column names. Every method runs raw DDL through execSQL on the handle it is
 * given, and the caller decides which path runs and in what order.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CategoryChildTable {
    /**
     * 建表 category_child_new
     */
    public static void createTable(SQLiteDatabase sdb) {
        // A fresh table gets all twelve columns with neutral defaults of 0 or ''. There is no IF
        // NOT EXISTS, so calling this when category_child_new already exists makes execSQL throw.
        sdb.execSQL("CREATE TABLE category_child_new" +
                "(category_child_id INTEGER DEFAULT 0," +
                "category_child_app_id INTEGER DEFAULT 0," +
                "category_child_app_identifier TEXT DEFAULT ''," +
                "category_child_company_id INTEGER DEFAULT 0," +
                "category_child_company_identifier TEXT DEFAULT ''," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_parent_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT '')");
        // The composite index leads with category_child_id, so lookups by child id can use it,
        // optionally narrowed by channel, parent and order.
        sdb.execSQL("CREATE INDEX tbl_category_child_new_id_ci_pi_or ON category_child_new(category_child_id,category_channel_id,category_parent_id,category_order)");
    }

    /**
     * 旧版表结构（不含公司和app字段）
     */
    public static void createLegacyTable(SQLiteDatabase sdb) {
        // This uses the same table name as createTable, so only one of the two may run against a
        // database. The four company and app columns are added later by addCompanyAndAppColumns.
        // They are appended after category_cover_url and default to the caller's values rather
        // than 0 and ''.
        sdb.execSQL("CREATE TABLE category_child_new" +
                "(category_child_id INTEGER DEFAULT 0," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_parent_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT '')");
        // This is the same index name and column list as the fresh path, so the table is indexed
        // the same way whichever path built it.
        sdb.execSQL("CREATE INDEX tbl_category_child_new_id_ci_pi_or ON category_child_new(category_child_id,category_channel_id,category_parent_id,category_order)");
    }

    /**
     * 添加字段 category_child_new
     * <p>
     * category_child_company_id,category_child_company_identifier,category_child_app_id,category_child_app_identifier
     */
    public static void addCompanyAndAppColumns(SQLiteDatabase sdb, int companyId, String companyCode, String appCode) {
        //公司id
        sdb.execSQL("ALTER TABLE category_child_new ADD category_child_company_id INTEGER " + " DEFAULT " + companyId);
        //公司唯一标识
        sdb.execSQL("ALTER TABLE category_child_new ADD category_child_company_identifier TEXT " + " DEFAULT " + ChannelTable.textLiteral(companyCode));
        //app主键
        sdb.execSQL("ALTER TABLE category_child_new ADD category_child_app_id INTEGER " + " DEFAULT " + 1452243783);
        //app唯一标示
        sdb.execSQL("ALTER TABLE category_child_new ADD category_child_app_identifier TEXT " + " DEFAULT " + ChannelTable.textLiteral(appCode));
    }
}

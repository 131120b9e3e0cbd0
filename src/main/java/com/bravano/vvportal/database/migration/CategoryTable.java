/*
 * Holds the DDL for category_new along two paths. createTable writes the full thirteen-column
 * layout at once. createLegacyTable writes the older seven-column layout, which addCoverColumns
 * and addCompanyAndAppColumns then extend to the same set of column names. The company and app
 * step reuses ChannelTable.textLiteral to turn its string arguments into quoted SQL defaults.
 */
package com.bravano.vvportal.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CategoryTable {
    /**
     * 建表 category_new
     */
    public static void createTable(SQLiteDatabase sdb) {
        // There is no IF NOT EXISTS, so this throws an SQLException when category_new already
        // exists. It fits only a database that has no such table yet.
        sdb.execSQL("CREATE TABLE category_new" +
                "(category_id INTEGER DEFAULT 0," +
                "category_company_id INTEGER DEFAULT 0," +
                "category_company_identifier TEXT DEFAULT ''," +
                "category_app_id INTEGER DEFAULT 0," +
                "category_app_identifier TEXT DEFAULT ''," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT ''," +
                "category_cover_pad TEXT DEFAULT ''," +
                "category_cover_phone TEXT DEFAULT '')");
        // The index leads with category_id, then channel and order, so queries that filter on an
        // id prefix can use it.
        sdb.execSQL("CREATE INDEX tbl_category_new_id_ci_or ON category_new(category_id,category_channel_id,category_order)");
    }

    /**
     * 旧版表结构（不含公司、app和封面字段）
     */
    public static void createLegacyTable(SQLiteDatabase sdb) {
        // This shares the table name with createTable. The columns added later by the two add
        // methods land after category_cover_url. Column positions therefore differ from a freshly
        // built table even though the names match.
        sdb.execSQL("CREATE TABLE category_new" +
                "(category_id INTEGER DEFAULT 0," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT '')");
        // This is the same index name and columns as the fresh path, so queries see the same index
        // whichever path built the table.
        sdb.execSQL("CREATE INDEX tbl_category_new_id_ci_or ON category_new(category_id,category_channel_id,category_order)");
    }

    /**
     * 添加字段 category_new
     * <p>
     * category_cover_pad,category_cover_phone
     */
    public static void addCoverColumns(SQLiteDatabase sdb) {
        //字段 category_cover_pad
        sdb.execSQL("ALTER TABLE category_new ADD category_cover_pad TEXT DEFAULT ''");
        //字段 category_cover_phone
        sdb.execSQL("ALTER TABLE category_new ADD category_cover_phone TEXT DEFAULT ''");
    }

    /**
     * 添加字段 category_new
     * <p>
     * category_company_id,category_company_identifier,category_app_id,category_app_identifier
     */
    public static void addCompanyAndAppColumns(SQLiteDatabase sdb, int companyId, String companyCode, String appCode) {
        //公司id
        sdb.execSQL("ALTER TABLE category_new ADD category_company_id INTEGER " + " DEFAULT " + companyId);
        //公司标识
        sdb.execSQL("ALTER TABLE category_new ADD category_company_identifier TEXT " + " DEFAULT " + ChannelTable.textLiteral(companyCode));
        //app主键
        sdb.execSQL("ALTER TABLE category_new ADD category_app_id INTEGER " + " DEFAULT " + 1452243783);
        //app标识
        sdb.execSQL("ALTER TABLE category_new ADD category_app_identifier TEXT " + " DEFAULT " + ChannelTable.textLiteral(appCode));
    }
}

/*
 * Builds and extends the channel table. The private channelTableSql and channelLocationIndexSql
 * strings hold the full schema. They are fed both to the Android SQLiteDatabase through
 * createTable and to the SQLCipher database through createTableSqlCipher. Each add method is an
 * upgrade step that appends a group of columns with ALTER TABLE. The full schema already contains
 * every column the add methods append, so they apply only to tables built by an older schema.
 * textLiteral turns string defaults into SQL literals and is shared with the category table
 * classes.
 */
package com.bravano.vvportal.database.migration;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The class holds no state, so each call issues its statements at once on the handle passed in.
 */
public class ChannelTable {
    /**
     * 建表 channel
     */
    public static void createTable(SQLiteDatabase sdb) {
        // The table must be created before the index, because the index statement names channel
        // columns and would fail on a missing table.
        sdb.execSQL(channelTableSql());

        // Like the table statement, this has no IF NOT EXISTS, so createTable is only for a
        // database that has neither the channel table nor this index.
        sdb.execSQL(channelLocationIndexSql());
    }

    /**
     * These are the same two statements as createTable, run against the SQLCipher database class.
     * That class is a separate type from the Android one, so it needs its own method.
     */
    public static void createTableSqlCipher(net.sqlcipher.database.SQLiteDatabase sdb) {
        // Reusing channelTableSql keeps the encrypted and plain schemas identical, and any edit to
        // the column list changes both.
        sdb.execSQL(channelTableSql());

        sdb.execSQL(channelLocationIndexSql());
    }

    /**
     * The index is on channel_location, channel_order and channel_id. Lookups by location can use
     * it and, within one location, walk the rows in channel_order order.
     */
    private static String channelLocationIndexSql() {
        return "CREATE INDEX tbl_channel_l_o_ci ON channel(channel_location,channel_order,channel_id)";
    }

    /**
     * The string is rebuilt on each call but its content is fixed, so both create methods send the
     * same text.
     */
    private static String channelTableSql() {
        // All 39 columns default to 0 or '', including channel_company, channel_app_id and the two
        // identifiers. On upgraded tables, addCompanyAndAppColumns gives those four columns the
        // caller's values as defaults instead.
        return "CREATE TABLE channel(channel_id INTEGER DEFAULT 0," +
                "channel_company INTEGER DEFAULT 0," +
                "channel_app_id INTEGER DEFAULT 0," +
                "channel_app_identifier TEXT DEFAULT ''," +
                "channel_company_identifier TEXT DEFAULT ''," +
                "channel_name TEXT DEFAULT ''," +
                "channel_show_type INTEGER DEFAULT 0," +
                "channel_show_in_client INTEGER DEFAULT 0," +
                "channel_type INTEGER DEFAULT 0," +
                "channel_order INTEGER DEFAULT 0," +
                "channel_series_id TEXT DEFAULT ''," +
                "channel_location INTEGER DEFAULT 0," +
                "channel_identifier TEXT DEFAULT ''," +
                "channel_page_line_count INTEGER DEFAULT 0," +
                "channel_second_name TEXT DEFAULT ''," +
                "channel_inside_split INTEGER DEFAULT 0," +
                "channel_top_split_phone INTEGER DEFAULT 0," +
                "channel_top_split_pad INTEGER DEFAULT 0," +
                "channel_top_split_pad_land INTEGER DEFAULT 0," +
                "channel_inside_split_phone INTEGER DEFAULT 0," +
                "channel_inside_split_pad INTEGER DEFAULT 0," +
                "channel_inside_split_pad_land INTEGER DEFAULT 0," +
                "view_count INTEGER DEFAULT 0," +
                "view_count_status INTEGER DEFAULT 0," +
                "channel_show_style INTEGER DEFAULT 0," +
                "in_page INTEGER DEFAULT 0," +
                "top_split INTEGER DEFAULT 0," +
                "model_pc INTEGER DEFAULT 0," +
                "model_phone INTEGER DEFAULT 0," +
                "color_phone INTEGER DEFAULT 0," +
                "picture_position INTEGER DEFAULT 0," +
                "logo_phone TEXT DEFAULT ''," +
                "channel_org_id INTEGER DEFAULT 0," +
                "channel_bg_img TEXT DEFAULT ''," +
                "channel_logo TEXT DEFAULT ''," +
                "channel_bg_color INTEGER DEFAULT 0," +
                "channel_view_style INTEGER DEFAULT 0," +
                "channel_cover_radius INTEGER DEFAULT 0," +
                "channel_slide_style INTEGER DEFAULT 0)";
    }

    /**
     * channel_page_line_count
     */
    public static void addPageLineCountColumn(SQLiteDatabase sdb) {
        // ALTER TABLE ADD gives existing rows the default, so older channels read 0 here. Running
        // it on a table that already has the column throws, which is the case for any table made
        // by createTable.
        sdb.execSQL("ALTER TABLE channel ADD channel_page_line_count INTEGER DEFAULT 0");
    }

    /**
     * in_page top_split model_pc model_phone color_phone logo_phone
     */
    public static void addPageLayoutColumns(SQLiteDatabase sdb) {
        //页内
        sdb.execSQL("ALTER TABLE channel ADD in_page INTEGER DEFAULT 0");
        //顶分割条样式
        sdb.execSQL("ALTER TABLE channel ADD top_split INTEGER DEFAULT 0");
        //PC端模板样式
        sdb.execSQL("ALTER TABLE channel ADD model_pc INTEGER DEFAULT 0");
        //模板样式
        sdb.execSQL("ALTER TABLE channel ADD model_phone INTEGER DEFAULT 0");
        //手机端颜色
        sdb.execSQL("ALTER TABLE channel ADD color_phone INTEGER DEFAULT 0");
        //手机端logo
        sdb.execSQL("ALTER TABLE channel ADD logo_phone TEXT DEFAULT ''");
    }

    /**
     * picture_position
     */
    public static void addPictureColumn(SQLiteDatabase sdb) {
        // This is a single-column upgrade step. Like the other add methods, it may run at most
        // once per database, because SQLite rejects a duplicate column name.
        sdb.execSQL("ALTER TABLE channel ADD picture_position INTEGER DEFAULT 0");
    }

    /**
     * channel_org_id channel_bg_img channel_logo
     */
    public static void addOrgAndImageColumns(SQLiteDatabase sdb) {
        //组织id
        sdb.execSQL("ALTER TABLE channel ADD channel_org_id INTEGER DEFAULT 0");
        //频道背景图
        sdb.execSQL("ALTER TABLE channel ADD channel_bg_img TEXT DEFAULT ''");
        //频道logo
        sdb.execSQL("ALTER TABLE channel ADD channel_logo TEXT DEFAULT ''");
    }


    /**
     * channel_view_style channel_bg_color channel_cover_radius channel_slide_style
     */
    public static void addStyleColumns(SQLiteDatabase sdb) {
        //视图样式
        sdb.execSQL("ALTER TABLE channel ADD channel_view_style INTEGER DEFAULT 0");
        //频道背景色
        sdb.execSQL("ALTER TABLE channel ADD channel_bg_color INTEGER DEFAULT 0");
        //圆角大小
        sdb.execSQL("ALTER TABLE channel ADD channel_cover_radius INTEGER DEFAULT 0");
        //轮播图样式
        sdb.execSQL("ALTER TABLE channel ADD channel_slide_style INTEGER DEFAULT 0");
    }

    /**
     * channel_second_name channel_inside_split channel_top_split_phone channel_top_split_pad
     * <p>
     * channel_top_split_pad_land
     */
    public static void addSplitColumns(SQLiteDatabase sdb) {
        //副标题
        sdb.execSQL("ALTER TABLE channel ADD channel_second_name TEXT DEFAULT ''");
        //内部分割条展示
        sdb.execSQL("ALTER TABLE channel ADD channel_inside_split INTEGER DEFAULT 0");
        //外分割条phone展示
        sdb.execSQL("ALTER TABLE channel ADD channel_top_split_phone INTEGER DEFAULT 0");
        //外分割条平板展示
        sdb.execSQL("ALTER TABLE channel ADD channel_top_split_pad INTEGER DEFAULT 0");
        //外分割条横屏展示
        sdb.execSQL("ALTER TABLE channel ADD channel_top_split_pad_land INTEGER DEFAULT 0");
    }

    /**
     * channel_inside_split_phone channel_inside_split_pad channel_inside_split_pad_land
     * <p>
     * view_count view_count_status channel_show_style
     */
    public static void addViewCountColumns(SQLiteDatabase sdb) {
        //内分割条，phone展示
        sdb.execSQL("ALTER TABLE channel ADD channel_inside_split_phone INTEGER DEFAULT 0");
        //内分割条平板展示
        sdb.execSQL("ALTER TABLE channel ADD channel_inside_split_pad INTEGER DEFAULT 0");
        //内分割条横屏展示
        sdb.execSQL("ALTER TABLE channel ADD channel_inside_split_pad_land INTEGER DEFAULT 0");
        //阅读量
        sdb.execSQL("ALTER TABLE channel ADD view_count INTEGER DEFAULT 0");
        //阅读量是否展示
        sdb.execSQL("ALTER TABLE channel ADD view_count_status INTEGER DEFAULT 0");
        //系列封面展示样式
        sdb.execSQL("ALTER TABLE channel ADD channel_show_style INTEGER DEFAULT 0");
    }

    /**
     * channel_org_id channel_bg_img channel_logo
     */
    public static void addOrgAndImageColumnsSqlCipher(net.sqlcipher.database.SQLiteDatabase sdb) {
        //组织id
        sdb.execSQL("ALTER TABLE channel ADD channel_org_id INTEGER DEFAULT 0");
        //频道背景图
        sdb.execSQL("ALTER TABLE channel ADD channel_bg_img TEXT DEFAULT ''");
        //频道logo
        sdb.execSQL("ALTER TABLE channel ADD channel_logo TEXT DEFAULT ''");
    }

    /**
     * channel_company,channel_company_identifier,channel_app_id,channel_app_identifier
     */
    public static void addCompanyAndAppColumns(SQLiteDatabase sdb, String appCode, String companyCode, int companyId) {
        //公司id
        sdb.execSQL("ALTER TABLE channel ADD channel_company" + " INTEGER  DEFAULT " + companyId);
        //公司唯一标识
        sdb.execSQL("ALTER TABLE channel ADD channel_company_identifier" + " TEXT  DEFAULT " + textLiteral(companyCode));
        //app主键
        sdb.execSQL("ALTER TABLE channel ADD channel_app_id" + " INTEGER  DEFAULT " + 1452243783);
        //app唯一标示
        sdb.execSQL("ALTER TABLE channel ADD channel_app_identifier" + " TEXT  DEFAULT " + textLiteral(appCode));
    }

    /** A text default as an SQL literal: quoted and escaped, or NULL for null. */
    static String textLiteral(String value) {
        // sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so ab'c
        // becomes 'ab''c' and cannot end the literal early. A null value yields the bare keyword
        // NULL, which makes the column default SQL NULL rather than the text null. The method is
        // package-private, so CategoryTable and CategoryChildTable in this package can share it.
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * channel_view_style channel_bg_color channel_cover_radius channel_slide_style
     */
    public static void addStyleColumnsSqlCipher(net.sqlcipher.database.SQLiteDatabase sdb) {
        //视图样式
        sdb.execSQL("ALTER TABLE channel ADD channel_view_style INTEGER DEFAULT 0");
        //频道背景色
        sdb.execSQL("ALTER TABLE channel ADD channel_bg_color INTEGER DEFAULT 0");
        //圆角大小
        sdb.execSQL("ALTER TABLE channel ADD channel_cover_radius INTEGER DEFAULT 0");
        //轮播图样式
        sdb.execSQL("ALTER TABLE channel ADD channel_slide_style INTEGER DEFAULT 0");
    }

}

/*
 * Creates the series_channel_name table with an index on page_id and target_app_id.
 * runDataMigration opens a handle from DatabaseManager, passes it to
 * DatabaseUtil.fillSeriesChannelName, and closes the database again afterwards.
 */
package com.bravano.vvportal.database.migration;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.core.manager.DatabaseHandle;
import com.bravano.vvportal.database.core.manager.DatabaseManager;
import com.bravano.vvportal.logs.LogUtil;
import com.bravano.vvportal.util.DatabaseUtil;

import f.a.e0.a_2;

public class SeriesChannelNameTable {
    /**
     * 建表
     */
    public static void createTable(SQLiteDatabase sdb) {
        //创建表 series_channel_name
        sdb.execSQL("CREATE TABLE series_channel_name(page_id INTEGER DEFAULT 0," +
                "target_app_id INTEGER DEFAULT 0," +
                "name_text TEXT DEFAULT '')");
        //创建索引
        sdb.execSQL("CREATE INDEX tbl_series_channel_name_pi_tai ON series_channel_name(page_id,target_app_id)");
    }

    @SuppressLint("CheckResult")
    public static void runDataMigration() {
        //在后台线程执行数据迁移
        f.a.b_2.b(emitter -> {
            // Each openDatabase here is matched by the closeDatabase in finally, so the database
            // is closed again whether the fill succeeds or throws.
            DatabaseHandle dd = DatabaseManager.getInstance().openDatabase();
            try {
                // The handle goes in together with the fixed literal 1452243783.
                DatabaseUtil.fillSeriesChannelName(dd, 1452243783);
            } catch (Exception exception) {
                // Failures are logged and not rethrown from the lambda.
                LogUtil.logError(exception);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        })
                .i(a_2.b())
                .g(() -> {
                }, LogUtil::logError);
    }
}

package com.bravano.vvportal.worker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.SeriesDetailBook;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * 处理丛书中书列表
 */
public class WorkerMore {

    /**
     * Parses on the shared thread pool, so results reach listeners only through local broadcasts
     * whose action is suffixed with the tag.
     */
    public static void parseSeriesBook(final String tag, final String response) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();

                    ArrayList<SeriesDetailBook> result = ResponseModel.parseSeriesBook(response, sb);

                    // The parser appends the page's book ids, comma-joined, to the builder; its
                    // length is sent, so an empty page gives 0.
                    int bookIdLength = sb.length();
                    WorkerMore.onSuccess(result, tag, bookIdLength);
                } catch (JSONException e) {
                    LogTool.logE(e);
                    // A JSON failure always reports code 0 on the failure action for this tag.
                    WorkerMore.onFail(0, tag);
                }
            }
        });
    }

    private static void onFail(int errCode, String tag) {
        Intent i = new Intent("awmoref" + tag);
        i.putExtra("kwec", errCode);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void onSuccess(Object result, String tag, int bookIdLength) {
        Intent i = new Intent("awmores" + tag);
        // The cast requires the list to be Serializable; the id length travels separately under
        // its own key.
        i.putExtra("kwd", (Serializable) result);
        i.putExtra("kwd2", bookIdLength);
        BroadcastTool.sendLocalBroadcast(i);
    }
}

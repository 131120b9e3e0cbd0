/*
 * Parses search results and keyword lists on the shared thread pool and reports each outcome as a
 * local broadcast. The broadcast action ends with the caller's id, so only a receiver registered
 * for that id gets it. Flag 90 marks a keyword request, and any other flag is treated as a book
 * search.
 */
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
 * 处理搜索书籍、获取搜索关键词网络请求回调
 */
public class WorkerSearch {

    public static void parseSearch(final int flag, final String response, final String id) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<SeriesDetailBook> books = ResponseModel.parseSearch(response);
                    onSuccess(flag, books, id);
                } catch (JSONException e) {
                    LogTool.logE(e);
                    onFail(0, flag, id);
                }
            }
        });
    }

    public static void parseKeywords(final int flag, final String response, final String id) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> keys = ResponseModel.parseGetKeyword(response);
                    onSuccess(flag, keys, id);
                } catch (JSONException e) {
                    LogTool.logE(e);
                    onFail(0, flag, id);
                }
            }
        });
    }

    private static void onFail(int ec, int flag, String id) {
        Intent i = new Intent();
        // For example, flag 90 with id "2" gives "awsearkeywf2", while flag 91 with the same id
        // gives "awsearsearf2".
        if(flag == 90){
            i.setAction("awsearkeywf" + id);
        }else{
            i.setAction("awsearsearf" + id);
        }
        i.putExtra("kwec", ec);
        i.putExtra("kwf", flag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void onSuccess(int flag, Object obj, String id) {
        Intent i = new Intent();
        if(flag == 90){
            i.setAction("awsearkeyws" + id);
        }else{
            i.setAction("awsearsears" + id);
        }
        i.putExtra("kwf", flag);
        // Both result types are ArrayList, which is Serializable, so either list can travel in the
        // intent under "kwd".
        i.putExtra("kwd", (Serializable) obj);
        BroadcastTool.sendLocalBroadcast(i);
    }
}

/*
 * Parses home-page JSON on the application thread pool and reports the outcome as a local
 * broadcast, so the caller never blocks; receivers get either the channel list or an error code,
 * each with a flag.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkerRecommend {

    /**
     * volatile together with the double-checked locking in getInstance makes every thread see one
     * fully built instance.
     */
    private static volatile WorkerRecommend instance;

    private WorkerRecommend() {

    }

    public static WorkerRecommend getInstance() {
        if (instance == null) {
            synchronized (WorkerRecommend.class) {
                if (instance == null) instance = new WorkerRecommend();
            }
        }
        return instance;
    }

    public void parseHomeData(final String jsonData) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The flag 10 goes into both the success and the failure broadcast, so receivers
                // can tell which request finished.
                int flag = 10;
                try {
                    ArrayList<MyChannel> myChannelList = ResponseModel.parseHomeData(jsonData);
                    ResponseModel.checkChannels(myChannelList);
                    onSuccess(flag, myChannelList);

                } catch (Exception e) {
                    // Any exception from parsing or from checkChannels is logged and reported as
                    // error code 0.
                    LogTool.logE(e);
                    onFail(0, flag);
                }
            }
        });
    }

    private void onFail(int errorCode, int flag) {
        Intent i = new Intent("awrecf");
        i.putExtra("kwec", errorCode);
        i.putExtra("kwf", flag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void onSuccess(int flag, Object data) {
        Intent i = new Intent("awrecs");
        i.putExtra("kwf", flag);
        // The list travels as a Serializable extra under the key kwd.
        i.putExtra("kwd", ((Serializable) data));
        BroadcastTool.sendLocalBroadcast(i);
    }

}

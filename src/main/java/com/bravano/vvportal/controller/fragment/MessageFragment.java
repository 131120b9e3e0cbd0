/*
 * Shows a pull-to-refresh list of messages that is filled only through local broadcasts. When the
 * view is created it broadcasts "apergmsg" and starts a network fetch through WorkerPersonal;
 * MessageReceiver then handles the results. "aperrmsg" replaces the whole list, "awpermesmsgs"
 * appends to it and ends the refresh spinner, and "awpermesmsgf" only ends the spinner. The
 * receiver and the per-instance Volley tag last from onCreate to onDestroy, which is longer than
 * the view. Tapping a message marks it read in the adapter and the database, then broadcasts a
 * count decrement.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookshelfBaseActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.MyMessage;
import com.bravano.vvportal.recyclerview.adapter.AdapterMessage;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerPersonal;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.util.ArrayList;

public class MessageFragment extends VVPBaseFragment implements RefreshLayout.OnRefreshListener, MessageHolder.OnMsgClickListener, NoPurchaseHolder.NoPurchaseHeightListener {

    /**
     * Set in onCreate by adding the current time, so each instance cancels only its own requests
     * in onDestroy.
     */
    private String VOLLEY_TAG;

    private BookshelfBaseActivity mActivity;
    private MessageReceiver mReceiver;

    private View view;

    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;

    private AdapterMessage adapter;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookshelfBaseActivity, or this cast throws ClassCastException.
        mActivity = (BookshelfBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any requests still queued under this instance's tag, so their callbacks no longer
        // reach this fragment.
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_message" + System.currentTimeMillis();
        // Registered here rather than with the view, so broadcasts can arrive while ptr is still
        // null; setPtrOver guards against that.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.aa_lyf_fragment_message, container, false);

        getViews(view);
        setViews();

        getMsgData();
        // The first load passes true as the first flag, while pull-to-refresh passes false. The
        // returned network flag is ignored here, so when offline only the broadcast-supplied list
        // appears.
        getMessage(true,true);
        return view;
    }

    /**
     * Returns whether the network was available when called, and sends a request only in that
     * case. On success nothing here touches the adapter; the list changes only in MessageReceiver.
     * On error the spinner is stopped.
     */
    private boolean getMessage(boolean wetherCheck,final boolean checkKickFlag) {
        boolean networkOK = RequestModel.networkIsAvailable();
        if (networkOK) {
            WorkerPersonal.getMessage(wetherCheck, VOLLEY_TAG, new WorkerPersonal.FragPersonalListener() {
                @Override
                public void onResponse(String response) {
                    WorkerPersonal.parseGetMessage(response, 81,checkKickFlag);
                }

                @Override
                public void onError() {
                    mActivity.netWorkNotOkToast();
                    setPtrOver();
                }
            });
        }
        return networkOK;
    }

    private void getMsgData() {
        Intent i = new Intent("apergmsg");
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.notifyDataSetChanged();
    }
    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.aa_lyf_message_ptr);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        // The adapter starts with no data. The fragment serves as both the message-click listener
        // and the height provider.
        adapter = new AdapterMessage(mActivity,null,this,this);
        rv.setAdapter(adapter);

        ptr.setOnRefreshListener(this);
    }

    private void initReceiver() {
        mReceiver = new MessageReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awpermesmsgs");
        mFilter.addAction("awpermesmsgf");
        mFilter.addAction("aperrmsg");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPullDown(float percent) {

    }

    @Override
    public void onRefresh() {
        // When offline no request is sent and no broadcast will follow, so the spinner must be
        // stopped here or it would keep spinning.
        boolean networkOK = getMessage(false,true);
        if (!networkOK) {
            setPtrOver();
            mActivity.netWorkNotOkToast();
        }
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        // ptr is null until onCreateView runs, but the receiver and error callbacks can fire
        // before that.
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    @Override
    public void onMsgClick(int position,MyMessage myMessage) {
        // Updates the row, persists the read state by id, then broadcasts "adegmsgc" so listeners
        // can lower the unread count.
        adapter.msgRead(position);
        WorkerDatabase.setMessageReadById(myMessage.id);
        degressMsgCountBroadcast();
    }

    @Override
    public int getNoPurchaseHeight() {
        // Root view height; this is 0 before the first layout pass.
        return view.getHeight();
    }

    private void sendMsgCountBroadcast() {
        Intent i = new Intent("agetmsgc");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void degressMsgCountBroadcast() {
        Intent i = new Intent("adegmsgc");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void addViewData(ArrayList<MyMessage> messages) {
        adapter.addData(messages);
    }

    private void setViewData(ArrayList<MyMessage> messages) {
        adapter.refreshData(messages);
    }

    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "awpermesmsgs":
                    // Appends the "kwd" list to the current rows. "agetmsgc" is sent only when at
                    // least one message arrived.
                    ArrayList<MyMessage> messages = (ArrayList<MyMessage>) intent.getSerializableExtra("kwd");
                    addViewData(messages);
                    setPtrOver();
                    if (!messages.isEmpty()) {
                        sendMsgCountBroadcast();
                    }
                    break;
                case "awpermesmsgf":
                    setPtrOver();
                    break;
                case "aperrmsg":
                    // Replaces every row with the "kdfd" list instead of appending.
                    ArrayList<MyMessage> errMessages = (ArrayList<MyMessage>) intent.getSerializableExtra("kdfd");
                    setViewData(errMessages);
                    break;
            }
        }
    }
}

/*
 * Shows a pull-to-refresh list of MyChannel entries fed by local broadcasts. Creating the view
 * broadcasts a rank request, and a pull refresh asks WorkerDiscover for rank list data. Results
 * with kwf 31 update the adapter and stop the spinner. A refreshFlag set by the pull refresh makes
 * the next spinner stop also call the activity's setRecData once. Login, logout and
 * onGetBookDetailData request the rank data again with the ignore flag set, and onDestroy releases
 * the receiver and the tagged requests.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterDiscoverPop;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.WorkerDiscover;

import java.util.ArrayList;

public class DiscoverFragmentPop extends VVPBaseFragment implements RefreshLayout.OnRefreshListener {

    //context
    private BookShopActivity mActivity;

    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private AdapterDiscoverPop adapter;

    /**
     * Both listeners are stored so that ones given before onCreateView reach the adapter when
     * setViews creates it.
     */
    private OnBookItemClickListener mOnBookItemClickListener;
    private OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;

    private PopReceiver mReceiver;

    private String VOLLEY_TAG;
    /**
     * Set only by onRefresh and cleared in setPtrOver, so setRecData runs once per pull refresh
     * rather than on every spinner stop.
     */
    private boolean refreshFlag;

    public static DiscoverFragmentPop newInstance() {
        return new DiscoverFragmentPop();
    }

    public void setClickListener(OnBookItemClickListener onBookItemClickListener, OnSliderBtnMoreClickListener onSliderBtnMoreClickListener) {
        this.mOnBookItemClickListener = onBookItemClickListener;
        this.mOnSliderBtnMoreClickListener = onSliderBtnMoreClickListener;
        // The adapter exists only after onCreateView; before that the two fields alone carry the
        // listeners.
        if (adapter != null) {
            adapter.setClickListener(onBookItemClickListener, onSliderBtnMoreClickListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookShopActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is registered in onCreate, so it can get broadcasts while no view exists;
        // the adapter and ptr null checks cover that window.
        BroadcastTool.unregisterLocalReceiver(mReceiver);

        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The millisecond timestamp keeps tags of instances created at different times apart, so
        // cancelAll reaches only this instance's requests.
        VOLLEY_TAG = "frag_discover_pop" + System.currentTimeMillis();

        initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // adapter is created in onCreateView, which runs before onStart.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.aa_lyf_fragment_discover_pop, container, false);

        getViews(view);
        setViews();
        setListeners();
        // Passes false on the first load; onGetBookDetailData, login and logout pass true.
        getRank(false);
        return view;
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.aa_lyf_discover_pop_ptr);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // Starts with a null list that refreshData fills when rank data arrives.
        adapter = new AdapterDiscoverPop(mActivity, null);
        adapter.setClickListener(mOnBookItemClickListener, mOnSliderBtnMoreClickListener);
        rv.setAdapter(adapter);
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
    }

    /**
     * Broadcasts the adisgrand action with ignoreFlag under kdfignoreflag instead of calling the
     * worker itself.
     */
    private void getRank(boolean ignoreFlag) {
        Intent intent = new Intent("adisgrand");
        intent.putExtra("kdfignoreflag", ignoreFlag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private void initReceiver() {
        mReceiver = new PopReceiver();
        IntentFilter mFilter = new IntentFilter();

        mFilter.addAction("awdisrans");
        mFilter.addAction("awdisranf");

        mFilter.addAction("adisrrand");

        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPullDown(float y) { }

    @Override
    public void onRefresh() {

        // Set before the worker call so that setPtrOver, reached either just below or from a kwf
        // 31 result, also calls setRecData. Example: pull, then awdisrans with kwf 31 gives
        // refreshData, spinner stop, setRecData, flag cleared, then sendBSRefresh.
        refreshFlag = true;

        boolean success = WorkerDiscover.getRankListData(VOLLEY_TAG, false);

        // On a failed start the spinner is stopped first, and because refreshFlag is already true
        // setRecData still runs before the toast.
        if (!success) {
            setPtrOver();
            mActivity.netWorkNotOkToast();
        }
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }

        // A result broadcast without an earlier pull refresh finds refreshFlag false, so only the
        // spinner is stopped.
        if (refreshFlag) {
            mActivity.setRecData();
            refreshFlag = false;
        }
    }

    /**
     * Lets the host force a rank request with ignoreFlag true.
     */
    public void onGetBookDetailData() {
        getRank(true);
    }

    private void handleLoginAndLogout() {
        LogTool.logFlow("排行收到退出登录广播");
        getRank(true);
    }

    class PopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only kwf 31 is handled by the awdisrans and awdisranf branches; a missing extra
            // reads as -1 and is ignored.
            int flag = intent.getIntExtra("kwf", -1);

            if (action.equals("awdisrans")) {

                if (flag == 31) {

                    ArrayList<MyChannel> list = (ArrayList<MyChannel>) intent.getSerializableExtra("kwd");

                    if (adapter != null) {
                        adapter.refreshData(list);
                    }

                    setPtrOver();

                    // Sent only after a kwf 31 success, following the adapter update and
                    // setPtrOver; failures and adisrrand do not send it.
                    BroadcastTool.sendBSRefresh();
                }

            } else if (action.equals("awdisranf")) {

                if (flag == 31) {
                    setPtrOver();
                }
            } else if (action.equals("adisrrand")) {

                // This action carries its list under kdfd, needs no kwf and does not stop the
                // spinner or send the refresh broadcast.
                ArrayList<MyChannel> list = (ArrayList<MyChannel>) intent.getSerializableExtra("kdfd");

                if (adapter != null) {
                    adapter.refreshData(list);
                }
            }
            //登录登出
            else if (action.equals("aloginsuc")) {
                // Login and logout share one handler that requests the rank data again with
                // ignoreFlag true.
                handleLoginAndLogout();
            } else if (action.equals("alogoutsuc")) {
                handleLoginAndLogout();
            }
        }
    }
}

/*
 * Shows a pull-to-refresh list of Category entries whose data arrives only through local
 * broadcasts. On creation the fragment registers its receiver and builds a request tag. Creating
 * the view sets up the list and broadcasts a request for index data. A pull refresh calls
 * WorkerDiscover directly, and the spinner stops either at once when that call returns false or
 * later when a success or failure broadcast with kwf 30 arrives. Login and logout broadcasts
 * request the data again with the ignore flag set, and onDestroy unregisters the receiver and
 * cancels the tagged requests.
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
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterDiscoverCategory;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.WorkerDiscover;

import java.util.ArrayList;

public class DiscoverFragmentCategory extends VVPBaseFragment implements RefreshLayout.OnRefreshListener {

    //context
    private BookShopActivity mActivity;

    /**
     * Pull-to-refresh container; rv is the RecyclerView it wraps, taken from getRefreshView.
     */
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;

    private AdapterDiscoverCategory adapter;
    private OnOpenMoreListener mOnOpenMoreListener;

    private CategoryReceiver mReceiver;

    /**
     * Assigned in onCreate and passed to every WorkerDiscover call, so onDestroy can cancel this
     * fragment's pending requests by tag.
     */
    private String VOLLEY_TAG;

    public static DiscoverFragmentCategory newInstance() {
        return new DiscoverFragmentCategory();
    }

    /**
     * A listener set before onCreateView is kept in the field and applied when setViews builds the
     * adapter; once the adapter exists it is updated directly.
     */
    public void setOnOpenMoreListener(OnOpenMoreListener onOpenMoreListener) {
        this.mOnOpenMoreListener = onOpenMoreListener;
        if (adapter != null) {
            adapter.setClickListener(mOnOpenMoreListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a BookShopActivity; mActivity is later used
        // as the adapter context and for the network toast.
        mActivity = (BookShopActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onCreate and lives until here, so broadcasts can arrive
        // while no view exists; that is why the handlers check adapter and ptr for null.
        BroadcastTool.unregisterLocalReceiver(mReceiver);

        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Appending the current time in milliseconds gives instances created at different times
        // different tags, so cancelAll reaches only requests carrying this instance's tag.
        VOLLEY_TAG = "frag_discover_cate" + System.currentTimeMillis();
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.aa_lyf_fragment_discover_category, container, false);

        getViews(view);
        setViews();
        setListeners();

        // Passes false on the first load; login and logout pass true instead.
        getIndex(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // adapter is built in onCreateView, which runs before onStart, so it is set by now.
        adapter.notifyDataSetChanged();
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.aa_lyf_discover_category_ptr);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // Starts with a null list; content arrives later through refreshData when a data broadcast
        // is received.
        adapter = new AdapterDiscoverCategory(mActivity, null);
        adapter.setClickListener(mOnOpenMoreListener);
        rv.setAdapter(adapter);
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
    }

    private void initReceiver() {
        mReceiver = new CategoryReceiver();
        IntentFilter mFilter = new IntentFilter();

        mFilter.addAction("awdisinds");
        mFilter.addAction("awdisindf");

        mFilter.addAction("adisrindd");
        mFilter.addAction("adisgindfromdb");

        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Does not fetch anything itself: it broadcasts the adisgindd action with ignoreFlag under
     * kdfignoreflag for whichever receiver handles it.
     */
    private void getIndex(boolean ignoreFlag) {
        Intent intent = new Intent("adisgindd");
        intent.putExtra("kdfignoreflag", ignoreFlag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    @Override
    public void onPullDown(float y) {

    }

    @Override
    public void onRefresh() {

        // A false result means the request was not started, so the toast is shown and the spinner
        // stopped here; on true the spinner is stopped later by the awdisinds or awdisindf
        // handler.
        boolean success = WorkerDiscover.getIndexData(VOLLEY_TAG, false);

        if (!success) {
            mActivity.netWorkNotOkToast();
            setPtrOver();
        }
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        // ptr is null until onCreateView runs, and a broadcast can arrive before that.
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    //登录登出
    private void handleLoginAndLogout() {
        LogTool.logFlow("分类收到退出登录广播");
        getIndex(true);
    }

    class CategoryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results with any kwf other than 30, including the -1 default when the extra is
            // missing, are ignored by the awdisinds and awdisindf branches.
            int flag = intent.getIntExtra("kwf", -1);

            if (action.equals("awdisinds")) {

                if (flag == 30) {

                    // The list may be null if kwd is absent; it is handed to refreshData as is.
                    ArrayList<Category> list = (ArrayList<Category>) intent.getSerializableExtra("kwd");

                    if (adapter != null) {
                        adapter.refreshData(list);
                    }

                    setPtrOver();
                }
            } else if (action.equals("awdisindf")) {

                if (flag == 30) {
                    setPtrOver();
                }
            } else if (action.equals("adisrindd")) {
                // This action carries its list under kdfd rather than kwd, needs no kwf and leaves
                // the spinner alone.
                ArrayList<Category> list = (ArrayList<Category>) intent.getSerializableExtra("kdfd");

                if (adapter != null) {
                    adapter.refreshData(list);
                }
            } else if (action.equals("adisgindfromdb")) {
                LogTool.logFlow("moreFrag发来广播，重新获取Index");
                // The return value is ignored here, so a request that fails to start shows no
                // toast and stops no spinner.
                WorkerDiscover.getIndexData(VOLLEY_TAG, false);
            }
            //登录登出
            else if (action.equals("aloginsuc")) {
                // Login and logout share one handler that requests the index again with ignoreFlag
                // true.
                handleLoginAndLogout();
            } else if (action.equals("alogoutsuc")) {
                handleLoginAndLogout();
            }
        }
    }
}

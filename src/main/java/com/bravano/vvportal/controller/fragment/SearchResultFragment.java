/*
 * Shows the books that match a search word in a list and keeps that list current. Each search
 * request is tagged with a per-instance VOLLEY_TAG. Its response is saved as a search record and
 * passed to WorkerSearch, and the results return as a local broadcast whose action name ends in
 * the same tag. The receiver turns that broadcast into adapter data and a count label. The word
 * survives recreation through saved state, login and logout broadcasts rerun the last search, and
 * onDestroy cancels tagged requests and unregisters the receiver.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.entity.SeriesDetailBook;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterSearchResult;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.ScreenTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerSearch;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.util.ArrayList;

public class SearchResultFragment extends VVPBaseFragment{

    /**
     * Set in onAttach; the cast throws ClassCastException if the host is not a BookShopActivity.
     */
    private BookShopActivity mActivity;

    private RecyclerView rv;
    private AdapterSearchResult adapter;
    private TextView tvCount;

    private SearchResultReceiver mReceiver;
    /**
     * Built once per instance in onCreate; it both cancels this fragment's queued requests and
     * suffixes its result actions, so instances with different tags ignore each other's results.
     */
    private String VOLLEY_TAG;
    private String word;

    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    /**
     * The tag becomes part of VOLLEY_TAG, e.g. 1700 gives "frag_searchResult1700", so each
     * fragment should get its own value.
     */
    public static SearchResultFragment newInstance(String data, long tag) {
        SearchResultFragment frag = new SearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putLong("tag", tag);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Call before onCreateView, because the listener reaches the adapter only when the adapter is
     * built there.
     */
    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener) {
        mOnOpenBookDetailListener = onOpenBookDetailListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookShopActivity)activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        long tag;
        if(args != null) {
            word = args.getString("data");
            tag = args.getLong("tag");
        } else {
            // Without arguments there is no word, and the current time still gives the actions a
            // per-instance suffix.
            tag = System.currentTimeMillis();
        }
        VOLLEY_TAG = "frag_searchResult" + tag;
        // Registered after VOLLEY_TAG is set, since the filter's action names include it.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_search_result, container, false);
        rv = (RecyclerView)view.findViewById(R.id.aa_lyf_rv_search_result);
        tvCount = (TextView)view.findViewById(R.id.aa_lyf_tv_search_result_count);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = ScreenTool.getMoreGridLayoutManager(mActivity);
        rv.setLayoutManager(llm);
        adapter = new AdapterSearchResult(mActivity, null, mOnOpenBookDetailListener);
        rv.setAdapter(adapter);

        // A saved word overrides the argument, so a recreated fragment repeats the latest search
        // rather than the first.
        if(savedInstanceState != null) {
            word = savedInstanceState.getString("word");
        }

        // An empty or null word leaves the list empty and sends no request.
        if(!TextUtils.isEmpty(word)) {
            getSearchResult(word);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("word", word);
    }

    public void clearData() {
        adapter.clearData();
        tvCount.setText("");
    }

    /**
     * Without network only a toast is shown and word stays as it was; otherwise word is updated
     * first, so a later login or logout reruns this search.
     */
    public void getSearchResult(final String word) {
        if(!RequestModel.networkIsAvailable()) {
            mActivity.netWorkNotOkToast();
            return;
        }
        this.word = word;
        RequestModel.getSearchResult(VOLLEY_TAG, word, new VVPRequestListener() {
            @Override
            public void onResponse(String s) {
                // The word is recorded only after a successful response.
                WorkerDatabase.putSearchRecord(word);
                WorkerSearch.parseSearch(91, s, VOLLEY_TAG);
            }

            @Override
            public void onError() {
                mActivity.netWorkNotOkToast();
            }
        });
    }

    private void initReceiver() {
        mReceiver = new SearchResultReceiver();
        IntentFilter mFilter = new IntentFilter();
        // The success and failure actions carry this instance's suffix, while the login and logout
        // actions reach every instance.
        mFilter.addAction("awsearsears" + VOLLEY_TAG);
        mFilter.addAction("awsearsearf" + VOLLEY_TAG);
        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class SearchResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();

            if(action.equals("awsearsears" + VOLLEY_TAG)) {
                ArrayList<SeriesDetailBook> SearchList = (ArrayList<SeriesDetailBook>) data.getSerializableExtra("kwd");
                // A null list leaves the current results and count as they were.
                if(SearchList != null) {
                    adapter.refreshData(SearchList);
                    Resources res = getResources();
                    // The count text is the list size between two string resources, e.g. 12
                    // results gives count1 + "12" + count2.
                    TextTool.setText(tvCount, res.getString(R.string.search_result_count1) + SearchList.size() + res.getString(R.string.search_result_count2));
                }
            } else if(action.equals("awsearsearf" + VOLLEY_TAG)) {
                mActivity.netWorkNotOkToast();
            } else if(action.equals("aloginsuc")) {
                handleLoginAndLogout();
            } else if(action.equals("alogoutsuc")) {
                handleLoginAndLogout();
            }
        }
    }

    /**
     * Handles login and logout alike, rerunning the last search only when a word exists.
     */
    private void handleLoginAndLogout() {
        LogTool.logFlow("搜索结果收到退出登录广播");
        if(!TextUtils.isEmpty(word)) getSearchResult(word);
    }
}

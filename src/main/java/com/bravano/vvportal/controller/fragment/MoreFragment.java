/*
 * Shows a paged grid of books for an id and type passed through newInstance, loading the next page
 * when the user drags past the last row. getMoreData picks one of three RequestModel calls by type
 * (0, 1 or 2) and runs it on the app thread pool. The response goes to WorkerMore.parseSeriesBook
 * together with this fragment's Volley tag. MoreReceiver listens only for result actions that end
 * in that tag, so each instance sees only its own pages. The page counter is post-incremented on
 * every request, so while a response is pending `page` already names the following page, and the
 * receiver relies on this. Login and logout broadcasts reload from page 1.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.entity.SeriesDetailBook;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterMore;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.ScreenTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerMore;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.util.ArrayList;

public class MoreFragment extends VVPBaseFragment implements View.OnClickListener {

    private String VOLLEY_TAG;
    /**
     * Taken from the arguments, or -1 when there are none. An id of -1 skips the first load, and a
     * type outside 0–2 makes getMoreData send nothing.
     */
    private int id, type;
    private String title;

    private BookShopActivity mActivity;

    /**
     * Set by the touch listener; true when the finger last moved upward. For example, curY 500 and
     * y 480 give -20 < 0, so it is true.
     */
    private boolean scrollDown;
    private boolean doNotNeedLoadMore;
    /**
     * Blocks a second load-more while one is pending. It is cleared on both success and failure.
     */
    private boolean isLoadMore;
    private float curY;
    private GridLayoutManager layoutManager;

    private BroadcastReceiver mReceiver;
    /**
     * The next page to request, not the page currently shown.
     */
    private int page;
    private Toast toast;

    //view
    private RecyclerView rv;
    private View rlCry;
    private View btnReturn;
    private TextView tvTitle;
    private ImageView btnSearch;

    private AdapterMore adapter;

    private OnOpenSearchListener mOnOpenSearchListener;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;

    public MoreFragment() {

    }

    /**
     * The tag becomes part of VOLLEY_TAG and the receiver's action names, so two instances given
     * the same tag would receive each other's results.
     */
    public static MoreFragment newInstance(int id, int type, String title, long tag) {
        MoreFragment frag = new MoreFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("type", type);
        args.putString("title", title);
        args.putLong("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookShopActivity, or this cast throws ClassCastException.
        mActivity = (BookShopActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    /**
     * Must be called before onCreateView, because setViews hands mOnOpenBookDetailListener to the
     * adapter at that moment. onClick calls the other two listeners without a null check.
     */
    public void setFragClickListeners(OnOpenSearchListener onOnOpenSearchListener,
                                      OnOpenBookDetailListener onOpenBookDetailListener,
                                      OnFragReturnClickListener onFragReturnClickListener) {
        mOnOpenSearchListener = onOnOpenSearchListener;
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        mOnFragReturnClickListener = onFragReturnClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long tag;

        Bundle args = getArguments();
        if (args != null) {
            id = args.getInt("id");
            type = args.getInt("type");
            title = args.getString("title");
            tag = args.getLong("tag");
        } else {
            id = -1;
            type = -1;
            title = "";
            tag = System.currentTimeMillis();
        }

        VOLLEY_TAG = "frag_more" + tag;
        // Runs after VOLLEY_TAG is set, because two of the filtered actions are built from it.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.aa_lyf_fragment_more, container, false);

        getViews(view);
        setViews();
        setListeners();
        return view;
    }

    private void setViews() {
        setTitleBar();
        layoutManager = ScreenTool.getMoreGridLayoutManager(mActivity);

        adapter = new AdapterMore(mActivity,null,mOnOpenBookDetailListener);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);

        doNotNeedLoadMore = false;
        page = 1;
        if (id != -1) {
            // Requests page 1 and leaves page at 2.
            getMoreData(page++);
        }
    }

    private void setListeners() {
        setRvScrollListener();
        rlCry.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);

        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable) {
        btnReturn.setClickable(clickable);
        btnSearch.setClickable(clickable);
        rlCry.setClickable(clickable);
    }

    private void setTitleBar() {
        TextTool.setText(tvTitle, title);

        if (MyApplication.isPad)
            btnSearch.setImageResource(R.mipmap.aa_lyf_btn_search);
        else
            btnSearch.setImageResource(R.mipmap.aa_lyf_btn_search_phone);
    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.aa_lyf_rv_more);
        rlCry = view.findViewById(R.id.aa_lyf_rl_cry);
        btnReturn = view.findViewById(R.id.aa_lyf_btn_return_more_title);
        tvTitle = (TextView) view.findViewById(R.id.aa_lyf_tv_titlebar_more_title);
        btnSearch = (ImageView) view.findViewById(R.id.aa_lyf_btn_search_more_title);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.notifyDataSetChanged();
    }

    private void setRvScrollListener() {
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only records the drag direction. Returning false lets the RecyclerView handle
                // the touch as usual.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        curY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float y = event.getY();
                        scrollDown = y - curY < 0;
                        curY = y;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        curY = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });


        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int last = layoutManager.findLastCompletelyVisibleItemPosition();
                int count = layoutManager.getItemCount();

                // Example: with 40 items, a fully visible last position of 39 equals count - 1. A
                // load starts only if the drag went down, the server has not reported the end and
                // no load is pending.
                if (last == count - 1 && scrollDown && !doNotNeedLoadMore) {
                    if (!isLoadMore) {
                        loadMore();
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void loadMore() {
        // Kept in a field so hideToast can cancel it when the page arrives or fails.
        toast = Toast.makeText(getActivity(), MyApplication.instance.getResources().getString(R.string.loading_more), Toast.LENGTH_SHORT);
        toast.show();
        loadMoreStart();
        getMoreData(page++);
    }

    /**
     * @param page 图书的页数
     * **/
    private void getMoreData(int page) {
        boolean networkOk = RequestModel.networkIsAvailable();
        if (networkOk) {
            // Types 0, 1 and 2 select series books, index books and parent-index books; any other
            // type sends nothing and leaves isLoadMore set.
            if (type == 0) {
                getDataBook(page);
            } else if (type == 1) {
                getDataCate(page);
            } else if (type == 2) {
                getDataParentCate(page);
            }
        } else {
            networkNotOk();
        }
    }

    private void getDataParentCate(final int page) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // An exception while issuing the request is sent to the UI thread, because
                // networkNotOk changes view visibility.
                try {
                    RequestModel.getParentIndexBook(id, page, VOLLEY_TAG, new VVPRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            // The parser gets the tag, which matches the tag-suffixed success and
                            // failure actions that MoreReceiver listens for.
                            WorkerMore.parseSeriesBook(VOLLEY_TAG,response);
                        }

                        @Override
                        public void onError() {
                            networkNotOk();
                        }
                    });
                } catch (Exception e) {
                    mActivity.runOnUiThread(MoreFragment.this::networkNotOk);
                }
            }
        });
    }

    private void getDataBook(final int page) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestModel.getSeriesBook(id, page, VOLLEY_TAG, new VVPRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            WorkerMore.parseSeriesBook(VOLLEY_TAG,response);
                        }

                        @Override
                        public void onError() {
                            networkNotOk();
                        }
                    });
                } catch (Exception e) {
                    mActivity.runOnUiThread(MoreFragment.this::networkNotOk);
                }
            }
        });
    }

    private void getDataCate(final int page) {
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestModel.getIndexBook(id, page, VOLLEY_TAG, new VVPRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            WorkerMore.parseSeriesBook(VOLLEY_TAG,response);
                        }

                        @Override
                        public void onError() {
                            networkNotOk();
                        }
                    });
                } catch (Exception e) {
                    mActivity.runOnUiThread(MoreFragment.this::networkNotOk);
                }
            }
        });
    }

    private void initReceiver() {
        mReceiver = new MoreReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awmores" + VOLLEY_TAG);
        mFilter.addAction("awmoref" + VOLLEY_TAG);
        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void networkNotOk() {
        // rlCry is the retry view. Tapping it reloads from page 1.
        rlCry.setVisibility(View.VISIBLE);
        loadMoreComplete();
    }

    @Override
    public void onClick(View v) {
        // All three buttons are disabled until the clickable_time delay has passed, which blocks
        // repeated taps.
        setBtnClickable(false);
        switch (v.getId()) {
            case R.id.aa_lyf_rl_cry:
                mActivity.makeToast(MyApplication.instance.getResources().getString(R.string.loading_more));
                rlCry.setVisibility(View.GONE);
                // Resetting to 1 makes the reply arrive with page == 2, so the receiver replaces
                // the list rather than appending to it.
                page = 1;
                getMoreData(page++);
                break;
            case R.id.aa_lyf_btn_return_more_title:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.aa_lyf_btn_search_more_title:
                mOnOpenSearchListener.onOpenSearch(null);
                break;
        }

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBtnClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    class MoreReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("awmores" + VOLLEY_TAG)) {
                ArrayList<SeriesDetailBook> books = (ArrayList<SeriesDetailBook>) intent.getSerializableExtra("kwd");
                // A count of 0 means the server has no further pages; the flag is reset only by a
                // login or logout reload, not by retry.
                int sbCount = intent.getIntExtra("kwd2", 0);

                if (sbCount == 0)
                    doNotNeedLoadMore = true;

                // page == 2 means this reply is for page 1, so the list is replaced. Otherwise
                // rows are appended and the view scrolls to (page - 2) * 20 + 2, treating each
                // page as 20 items. For example, page 3 gives row 22.
                if (page == 2) {
                    adapter.refreshData(books);
                } else {
                    adapter.addData(books);
                    rv.post(new Runnable() {
                        @Override
                        public void run() {
                            rv.scrollToPosition((page - 2) * 20 + 2);
                        }
                    });
                }

                // Only category types check the stored index count against the number of rows
                // actually loaded.
                if (doNotNeedLoadMore && (type == 1 || type == 2)) {
                    LogTool.logFlow("更多界面，服务器数据完毕，重新获取index数");
                    whetherGetIndexAgain(adapter.getItemCount());
                }
                loadMoreComplete();
                hideToast();
            } else if (action.equals("awmoref" + VOLLEY_TAG)) {
                hideToast();
                networkNotOk();
            } else if (action.equals("aloginsuc")) {
                handleLoginAndLogout();
            } else if (action.equals("alogoutsuc")) {
                handleLoginAndLogout();
            }
        }

    }

    private void handleLoginAndLogout() {
        LogTool.logFlow("更多页面收到退出登录广播");
        // Clears the end-of-data flag and reloads page 1 for the new session.
        doNotNeedLoadMore = false;
        page = 1;
        getMoreData(page++);
    }

    private void whetherGetIndexAgain(int realCount) {
        // The parameter order is realCount, id, type; doInBackground reads them by that index.
        new WhetherGetIndexAgain().executeOnExecutor(MyApplication.threadPool, realCount, id, type);
    }

    class WhetherGetIndexAgain extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            int realCount = params[0];
            int id = params[1];
            int type = params[2];

            boolean whether = false;
            // When id or type is -1 no lookup is made and false is returned, so onPostExecute
            // still sends the broadcast.
            if (id != -1 && type != -1) {
                whether = WorkerDatabase.whetherUpdateCategory(id, type, realCount);
            }
            return whether;
        }

        @Override
        protected void onPostExecute(Boolean aVoid) {
            // "adisgindfromdb" is broadcast whenever whetherUpdateCategory returned false or was
            // skipped.
            if(!aVoid){
                Intent i = new Intent("adisgindfromdb");
                BroadcastTool.sendLocalBroadcast(i);
            }
            super.onPostExecute(aVoid);
        }
    }

    private void hideToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    private void loadMoreComplete() {
        isLoadMore = false;
    }

    private void loadMoreStart() {
        isLoadMore = true;
    }

}

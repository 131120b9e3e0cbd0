/*
 * Runs the recommendation tab: a pull-to-refresh list whose channel data arrives through local
 * broadcasts handled by RecReceiver, with cached data requested by broadcast and server data
 * fetched on a thread pool. Child screens (search, book detail, more, series) are pushed into a
 * container through WorkerPopupFragment, and their returned tags are mirrored in fragStack, which
 * survives recreation through the saved state. Each push turns off the host activity's pager
 * scrolling, and it is turned back on when the last child is popped or popToRec clears them. A
 * Handler-driven GalleryRunnable advances the large banner. It is paused while a refresh runs and
 * while the fragment is paused. onAttach must set mActivity before onCreateView and the listeners
 * use it.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnBannerLargeClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterRecommend;
import com.bravano.vvportal.recyclerview.viewholder.BannerLargeHolder;
import com.bravano.vvportal.recyclerview.viewholder.BannerNormalHolder;
import com.bravano.vvportal.recyclerview.viewholder.BannerSmallHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.ScreenTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.WorkerRecommend;

import java.util.ArrayList;

/**
 * Implements every callback the adapter, banner holders and child fragments need, so each of them
 * is handed this same instance as its listener.
 */
public class RecommendFragment extends VVPBaseFragment implements BannerLargeHolder.PageListener, OnRecommendPageSelectedListener, RefreshLayout.OnRefreshListener,
        View.OnClickListener,
        OnBookItemClickListener,
        OnSliderBtnMoreClickListener, OnBannerLargeClickListener, BannerNormalHolder.OnBannerNormalClickListener,
        BannerSmallHolder.OnBannerSmallClickListener,
        OnOpenBookDetailListener,
        OnOpenSearchListener,
        OnOpenMoreListener, OnFragReturnClickListener,
        OnGetBookDetailDataListener {

    /**
     * Passed as the back stack name to every WorkerPopupFragment add call.
     */
    private final static String BACK_STACK = null;

    private static final String KEY_CUR_PAGE = "current_page";
    private static final String KEY_CUR_RTL = "current_rtl";
    private static final String KEY_FRAG_STACK = "frag_stack";

    private BookShopActivity mActivity;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private AdapterRecommend adapter;
    private ImageView btnSearch;
    private Handler mHandler;
    private RecReceiver mReceiver;
    private GalleryRunnable galleryRunnable;

    /**
     * Current page of the large banner, kept in step with the adapter's copy so a rebound banner
     * resumes on the same page.
     */
    private int largePosition;
    /**
     * Set to true in onCreate, then overwritten by the saved state or by onLargePageSelected.
     */
    private boolean pageScrollRTL;
    /**
     * Marks a refresh in progress, so that setPtrOver restarts the gallery and refreshes the
     * activity data once per refresh.
     */
    private boolean refreshFlag;

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    /**
     * Tags of the pushed child fragments in push order, with the newest last, shared with
     * WorkerPopupFragment for restoring and returning.
     */
    public ArrayList<String> fragStack;

    /**
     * The timestamp suffix makes the tag unique per instance, so onDestroy cancels only this
     * fragment's requests.
     */
    private String VOLLEY_TAG;

    private View rlTitle;

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        // A null token removes every pending callback on this handler, including any queued
        // GalleryRunnable.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookShopActivity, or this cast throws ClassCastException.
        mActivity = (BookShopActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From now on, selecting this page in the activity triggers a checked server refresh.
        mActivity.setOnRecommendPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_recommend" + System.currentTimeMillis();
        mHandler = new Handler();
        pageScrollRTL = true;
        // Restores the child tags written in onSaveInstanceState, which keeps fragStack matching
        // the fragments the FragmentManager recreates.
        if (savedInstanceState != null) {
            fragStack = savedInstanceState.getStringArrayList(KEY_FRAG_STACK);
        }else {
            fragStack = new ArrayList<>();
        }
        galleryRunnable = new GalleryRunnable();
        // The receiver is registered here and unregistered in onDestroy, so it spans the whole
        // fragment lifetime rather than the view's.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The saved banner state must be read before setViews, which passes it into the adapter.
        if (savedInstanceState != null) {
            largePosition = savedInstanceState.getInt(KEY_CUR_PAGE);
            pageScrollRTL = savedInstanceState.getBoolean(KEY_CUR_RTL);
        }

        View view = inflater.inflate(R.layout.aa_lyf_fragment_recommend, container, false);

        getViews(view);

        setViews();

        // The cached data comes back asynchronously as an "arecrd" broadcast.
        getRecDataFromDB(false);

        // Re-wires any restored child fragments to this fragment's listeners after recreation.
        WorkerPopupFragment.checkFrag(savedInstanceState, this.getChildFragmentManager(), this.fragStack, this, this,this, this, this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.notifyDataSetChanged();
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.aa_lyf_recommend_ptr);
        // The list is the inner view of the pull-to-refresh layout, not a separate view in the
        // layout.
        rv = (RecyclerView) ptr.getRefreshView();
        btnSearch = (ImageView) view.findViewById(R.id.aa_lyf_btn_rec_search);
        rlTitle = view.findViewById(R.id.rl_rec_title);
    }

    private void setViews() {
        ScreenTool.setSearchImage(btnSearch);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter starts with no data, which is filled later by refreshData from RecReceiver.
        adapter = new AdapterRecommend(mActivity, null, this, this, this, this, this, largePosition, pageScrollRTL, this);
        rv.setAdapter(adapter);

        setListeners();
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);

        btnSearch.setOnClickListener(this);

        // consume touches on the title bar so they don't reach the list below
        rlTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setBtnClickable(true);
    }

    private void setBtnClickable(boolean able) {
        btnSearch.setClickable(able);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //大课程Banner位置
        outState.putInt(KEY_CUR_PAGE, largePosition);

        //大课程Banner滚动状态
        outState.putBoolean(KEY_CUR_RTL, pageScrollRTL);

        // Saved so onCreate can rebuild fragStack to match the restored child fragments.
        outState.putStringArrayList(KEY_FRAG_STACK, this.fragStack);

    }

    @Override
    public void onRecommendPageSelected() {
        // true means a request is sent only if RequestModel.needSendRequest(0) says one is due.
        getRecDataFromServer(true);
    }

    /**
     * 连接服务器获取数据
     */
    private boolean getRecDataFromServer(final boolean wetherCheck) {
        // Returns false without queuing anything when there is no network, and onRefresh then ends
        // the pull itself.
        if (RequestModel.networkIsAvailable()) {
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With wetherCheck false, the request is always sent, as for a manual
                        // pull; with true, it depends on needSendRequest(0).
                        if (!wetherCheck || RequestModel.needSendRequest(0)) {
                            RequestModel.getHomeData(VOLLEY_TAG, new VVPRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    // The success path does not end the pull here; the pull ends
                                    // when RecReceiver gets "awrecs" or "awrecf" with what 10.
                                    WorkerRecommend.getInstance().parseHomeData(response);
                                }

                                @Override
                                public void onError() {
                                    mActivity.netWorkNotOkToast();
                                    setPtrOver();
                                }
                            });
                        }
                    } catch (Exception e) {
                        mActivity.netWorkNotOkToast();
                        // setPtrOver touches views, so it is posted to the UI thread from the pool
                        // thread.
                        mActivity.runOnUiThread(RecommendFragment.this::setPtrOver);
                        LogTool.logE(e);
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * 从数据库获取数据
     */
    public void getRecDataFromDB(boolean ignoreFlag) {
        // Asks the data layer for cached data by broadcast; ignoreFlag travels as the extra
        // "kdfignoreflag".
        Intent intent = new Intent("arecgd");
        intent.putExtra("kdfignoreflag", ignoreFlag);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    private void initReceiver() {
        mReceiver = new RecReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awrecs");
        mFilter.addAction("awrecf");
        mFilter.addAction("arecrd");
        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");
        mFilter.addAction("arecstartga");
        mFilter.addAction("arecstopga");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    public void setRefreshFlag(boolean refreshFlag) {
        this.refreshFlag = refreshFlag;
    }

    /**
     * Only the first pull-down event of a refresh stops the gallery, because refreshFlag is
     * already true for the events that follow.
     */
    @Override
    public void onPullDown(float depY) {
        if (!refreshFlag) {
            stopGallery();
        }
        refreshFlag = true;
    }

    @Override
    public void onRefresh() {
        stopGallery();

        refreshFlag = true;
        // false forces a request whether or not one is due.
        if (!getRecDataFromServer(false)) {
            mActivity.netWorkNotOkToast();
            setPtrOver();
        }
    }

    @Override
    public void onRefreshOver() {

    }

    /**
     * Ends the pull animation. The refreshFlag check makes repeated calls, such as an error
     * followed by a failure broadcast, restart the gallery and reload the activity data only once.
     */
    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }

        if (refreshFlag) {
            startGallery();
            mActivity.setDisData();
            refreshFlag = false;
        }
    }

    @Override
    public void onClick(View v) {
        // The search button stays disabled for clickable_time milliseconds, so a rapid double tap
        // cannot push two search fragments.
        setBtnClickable(false);
        switch (v.getId()) {
            case R.id.aa_lyf_btn_rec_search:
                addSearchFragment(null);
                break;
        }
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBtnClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    private void addSearchFragment(String keyword) {
        // The tag from the add call is pushed onto fragStack, and pager swiping is turned off
        // while the child is shown.
        String t = WorkerPopupFragment.addSearchFrag(getChildFragmentManager(), keyword, BACK_STACK, R.id.aa_lyf_frag_container_rec, this, this.fragStack);
        addToStack(t);

        mActivity.setPagerScroll(false);
    }

    private void addBookDetailFragment(int id) {
        String t = WorkerPopupFragment.addBookDetailFragment(getChildFragmentManager(), id, BACK_STACK, R.id.aa_lyf_frag_container_rec, this, this, this, this, this, this.fragStack);
        addToStack(t);

        mActivity.setPagerScroll(false);
    }

    private void addMoreFragment(int channelId, int moduleId, String title) {
        String t = WorkerPopupFragment.addMoreFragment(getChildFragmentManager(), channelId, moduleId, title, BACK_STACK, R.id.aa_lyf_frag_container_rec, this, this, this, this.fragStack);
        addToStack(t);

        mActivity.setPagerScroll(false);
    }

    private void addSeriesFrag(MySeries series) {
        String tx;

        // A series with exactly one book skips the series page and opens that book's detail; for
        // example, a size of 1 opens detail for mBooks.get(0).id.
        if (series.mBooks.size() == 1) {
            int bookId = series.mBooks.get(0).id;
            tx = WorkerPopupFragment.addBookDetailFragment(getChildFragmentManager(), bookId, BACK_STACK, R.id.aa_lyf_frag_container_rec, this, this, this, this, this, this.fragStack);
        }else {
            int seId = series.id;
            tx = WorkerPopupFragment.addSeriesDetailFragment(getChildFragmentManager(), seId, series.name, BACK_STACK, R.id.aa_lyf_frag_container_rec, this, this, this, this.fragStack);
        }

        addToStack(tx);

        mActivity.setPagerScroll(false);
    }

    private void addToStack(String tag) {
        this.fragStack.add(tag);
    }

    private void popStack() {
        int stackCount = this.fragStack.size();
        // Popping an empty stack does nothing.
        if (stackCount > 0) {
            this.fragStack.remove(stackCount - 1);
        }
    }

    @Override
    public void onSliderItemClick(int id) {
        // An id of -1 marks a slider item with no book, so clicks on it are ignored.
        if (id != -1) {
            addBookDetailFragment(id);
        }
    }

    @Override
    public void onSliderBtnMoreCLick(int channelId, String title) {
        // Opens the module-less listing, which uses moduleId 0.
        addMoreFragment(channelId, 0, title);
    }

    @Override
    public void onBannerLargeClick(MySeries s) {
        // Large banners with id -1 are ignored, while type 13 opens s.url externally instead of a
        // series page.
        if (s.id != -1) {
            if (s.type == 13) {
                openUrl(s.url);
            } else {
                addSeriesFrag(s);
            }
        }
    }

    @Override
    public void onBannerNormalClick(MySeries s) {
        if (s.type == 13) {
            openUrl(s.url);
        }else {
            addSeriesFrag(s);
        }
    }

    @Override
    public void onBannerSamllClick(MySeries s) {
        if (s.type == 13) {
            openUrl(s.url);
        }else {
            addSeriesFrag(s);
        }
    }

    private void openUrl(String url) {
        // Only http and https URLs are opened; anything else, including null or empty, does
        // nothing.
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    @Override
    public void onOpenBookDetail(int id) {
        // Hides the soft keyboard first, since this can be called from the search screen.
        WorkerPopupFragment.hideInput(mActivity);
        addBookDetailFragment(id);
    }

    @Override
    public void onOpenSearch(String keyword) {
        addSearchFragment(keyword);
    }

    @Override
    public void onOpernMore(int channelId, int moduleId, String title) {
        addMoreFragment(channelId, moduleId, title);
    }

    @Override
    public void onReturnClick() {
        popRecFrag();
    }

    /**
     * Returns true only when no child is on the back stack; fragStack is then cleared and the
     * caller handles back itself. With count 1, the last child is leaving, so pager swiping comes
     * back; with count 2, it stays off.
     */
    public boolean popRecFrag() {
        boolean needClearFlag = false;
        FragmentManager mng = this.getChildFragmentManager();
        int count = mng.getBackStackEntryCount();
        if (count == 0) {
            fragStack.clear();
            needClearFlag = true;
        } else {
            if (count == 1) {
               mActivity.setPagerScroll(true);
            }

            popStack();
            WorkerPopupFragment.returnFrag(mng, count, fragStack);
            needClearFlag = false;
        }
        return needClearFlag;
    }

    /**
     * Pops all child screens back to the list, empties fragStack to match, and re-enables pager
     * swiping.
     */
    public void popToRec() {
        FragmentManager mng = this.getChildFragmentManager();
        WorkerPopupFragment.popToRecDisTop(mng);
        this.fragStack.clear();
        mActivity.setPagerScroll(true);
    }

    @Override
    public void OnGetBookDetailData() {
        // Detail changes reload the cached list with the ignore flag set, then refresh the
        // activity's data.
        getRecDataFromDB(true);
        mActivity.setDisData();
    }

    private void handleLoginAndLogout(){
        LogTool.logFlow("推荐页面收到退出登录广播");
        getRecDataFromDB(true);
    }

    /**
     * Stored in both the fragment and the adapter, so saved state and rebinding both see the
     * current page and direction.
     */
    @Override
    public void onLargePageSelected(int position, boolean pageScrollRTL) {
        this.largePosition = position;
        this.pageScrollRTL = pageScrollRTL;
        this.adapter.largePosition = position;
        this.adapter.pageScrollRTL = pageScrollRTL;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first automatic advance comes 6000 ms after resuming, and later ones every 4000 ms.
        mHandler.postDelayed(galleryRunnable, 6000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears all pending callbacks, which stops the gallery while paused.
        mHandler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            // Copies the latest banner state into the adapter so the next bind starts there.
            this.adapter.largePosition = largePosition;
            this.adapter.pageScrollRTL = pageScrollRTL;
        }
    }

    public void startGallery() {
        mHandler.postDelayed(galleryRunnable, 4000);
    }

    public void stopGallery() {
        mHandler.removeCallbacks(galleryRunnable);
    }

    /**
     * Advances the large banner and reposts itself every 4000 ms while setPagerNext returns true.
     * If the banner holder is not yet bound, it keeps polling at the same interval; with no
     * adapter, it stops.
     */
    class GalleryRunnable implements Runnable {
        @Override
        public void run() {
            if (adapter != null) {
                if (adapter.largeHolder != null) {
                    if (adapter.largeHolder.setPagerNext()) {
                        mHandler.postDelayed(this, 4000);
                    }
                } else {
                    mHandler.postDelayed(this, 4000);
                }
            }
        }
    }


    class RecReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to -1, so broadcasts without "kwf" never match the what 10 checks.
            int what = intent.getIntExtra("kwf", -1);
            if (action.equals("awrecs")) {
                if (what == 10) {
                    ArrayList<MyChannel> list = (ArrayList<MyChannel>) intent.getSerializableExtra("kwd");
                    // The current banner state is passed along so the refreshed list keeps the
                    // large banner's page and direction.
                    adapter.refreshData(list, largePosition, pageScrollRTL);
                    setPtrOver();

                    // After a successful load, the bookshop is told to refresh as well.
                    BroadcastTool.sendBSRefresh();
                }
            } else if (action.equals("awrecf")) {
                if (what == 10) {
                    setPtrOver();
                }
            } else if (action.equals("arecrd")) {
                // This is the reply to getRecDataFromDB, carrying the cached channel list under
                // "kdfd".
                ArrayList<MyChannel> list = (ArrayList<MyChannel>) intent.getSerializableExtra("kdfd");
                adapter.refreshData(list, largePosition, pageScrollRTL);
            }else if(action.equals("aloginsuc")){
                // Login and logout both reload the cached list with the ignore flag set.
                handleLoginAndLogout();
            }else if(action.equals("alogoutsuc")){
                handleLoginAndLogout();
            }else if (action.equals("arecstartga")) {
                startGallery();
            }else if (action.equals("arecstopga")) {
                stopGallery();
            }
        }
    }
}

/*
 * Shows one series in a grid with a full-width header row and handles its collect, read and pay
 * buttons. onCreate fixes a per-instance VOLLEY_TAG, restoring it from saved state when present.
 * It then registers a local receiver for tagged result actions plus global login, logout,
 * collection and payment actions, and sets up an AlipayReceiver with the same tag. Detail requests
 * go through WorkerDetail, and their parsed result returns as a broadcast. The receiver stores
 * that result in seriesDetail, and setViewsData shows either the content or the retry view rlCry.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterSeriesDetail;
import com.bravano.vvportal.recyclerview.viewholder.SeriesDetailHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.volleytool.ViewTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerDetail;
import com.bravano.vvportal.worker.alipay.AlipayReceiver;

public class SeriesDetailFragment extends VVPBaseFragment implements SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener, View.OnClickListener {

    //组件
    private BookShopActivity mActivity;
    private RecyclerView rv;
    /**
     * Retry view: networkNotOk shows it, setViewsData hides it when data exists, and tapping it
     * requests the detail again.
     */
    private View rlCry;
    private TextView tvTitle;
    private ImageView btnSearch;
    private View btnReturn;

    /**
     * Holds the collect button from onAddColClick so a failed collect response can make it
     * clickable again; cleared in onDestroy.
     */
    private View btnAdd;

    //适配器
    private AdapterSeriesDetail adapter;

    private DetailReceiver mReceiver;

    /**
     * Null until a detail result arrives or is restored from saved state; setViewsData treats null
     * as a failed load.
     */
    private SeriesDetail seriesDetail;

    private String title;
    /**
     * Grid span count: 1 on phones, and on pads 3 in landscape or 2 in portrait; the header row
     * spans all of them.
     */
    private int itemCount;
    /**
     * Set to -1 when there are no arguments, which makes onCreateView skip loading.
     */
    private int seriesId;

    //volley tag
    private String VOLLEY_TAG;
    private final static String KEY_DETAIL_OBJ = "key_detail_obj";

    private OnOpenSearchListener mOnOpenSearchListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;

    private AlipayReceiver alipayReceiver;
    private static final String TAG_FRAG_CONFIRM = "series_detail_confirm";
    private static final String TAG_FRAG_PROGRESS = "series_detail_pro";

    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    /**
     * The tag becomes part of VOLLEY_TAG, e.g. 42 gives "frag_bookdetail42".
     */
    public static SeriesDetailFragment newInstance(int id, String title, long tag) {
        SeriesDetailFragment frag = new SeriesDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putLong("tag", tag);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Call before onCreateView so the book listener reaches the adapter; the search and return
     * listeners must be set before those buttons are tapped.
     */
    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener, OnOpenSearchListener onOnOpenSearchListener, OnFragReturnClickListener onFragReturnClickListener) {
        this.mOnOpenBookDetailListener = onOpenBookDetailListener;
        this.mOnOpenSearchListener = onOnOpenSearchListener;
        this.mOnFragReturnClickListener = onFragReturnClickListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookShopActivity)activity;
        // alipayReceiver is still null on the first attach because onCreate runs after onAttach;
        // on a later attach it is pointed at the current activity's fragment manager.
        if(alipayReceiver != null) alipayReceiver.setManager(mActivity.fragmentManager);
    }

    private void initAlipayReceiver() {
        // Needs VOLLEY_TAG and mActivity, so it runs from onCreate after the tag is set.
        alipayReceiver = AlipayReceiver.initAlipayReceiver(VOLLEY_TAG, mActivity, mActivity.fragmentManager, TAG_FRAG_PROGRESS, TAG_FRAG_CONFIRM);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        AlipayReceiver.unregisterAlipayReceiver(alipayReceiver);
        btnAdd = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        long tag;
        if(args != null) {
            seriesId = args.getInt("id");
            title = args.getString("title");
            tag = args.getLong("tag");
        } else {
            seriesId = -1;
            title = "";
            tag = System.currentTimeMillis();
        }
        // Reusing the saved tag keeps the broadcast filter and the AlipayReceiver on the same
        // action names after recreation.
        if(savedInstanceState == null)
            VOLLEY_TAG = "frag_bookdetail" + tag;
        else
            VOLLEY_TAG = savedInstanceState.getString("key_frag_action");
        initReceiver();
        initAlipayReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_series_detail, container, false);
        // Restores seriesDetail before the views are built, so setViewsData below can show it.
        checkSavedInstanceState(savedInstanceState);
        getViews(view);
        setViews();
        setListeners();
        if(seriesId != -1) {
            // A fresh fragment requests the detail; a recreated one shows the restored object, or
            // the retry view if none was saved.
            if(savedInstanceState == null)
                getDetailData();
            else
                setViewsData();
        }
        return view;
    }

    private void getViews(View v) {
        rv                  = (RecyclerView)v.findViewById(R.id.aa_lyf_rv_series_detail);
        rlCry               = v.findViewById(R.id.aa_lyf_rl_cry);
        tvTitle             = (TextView)v.findViewById(R.id.aa_lyf_tv_titlebar_series_detail_title);
        btnSearch           = (ImageView)v.findViewById(R.id.aa_lyf_btn_search_series_detail_title);
        btnReturn           = v.findViewById(R.id.aa_lyf_btn_return_series_detail_title);
    }

    private void setViews() {
        setTitleBar();
        itemCount = 1;
        if(MyApplication.isPad) itemCount = DeviceInfoTool.screenIsLand() ? 3 : 2;
        GridLayoutManager manager = new GridLayoutManager(mActivity, itemCount);
        // The lookup reads adapter only when the grid lays out items, which happens after adapter
        // is assigned and set below.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                // the head item (type 0) spans the whole row
                return type == 0 ? itemCount : 1;
            }
        });
        // Starts with no data; the fragment itself receives the header's button clicks.
        adapter = new AdapterSeriesDetail(mActivity, null, mOnOpenBookDetailListener, this);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
    }

    private void setListeners() {
        rlCry.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        setBtnClickable(true);
    }

    /**
     * Blocks the three buttons while a click is handled; onClick turns them back on after the
     * clickable_time delay.
     */
    private void setBtnClickable(boolean clickable) {
        btnSearch.setClickable(clickable);
        btnReturn.setClickable(clickable);
        rlCry.setClickable(clickable);
    }

    private void setTitleBar() {
        // A literal "null" title is shown as empty, the same as an empty title.
        if(TextUtils.isEmpty(title) || title.equals("null"))
            tvTitle.setText("");
        else
            tvTitle.setText(title);
        if(MyApplication.isPad)
            btnSearch.setImageResource(R.mipmap.aa_lyf_btn_search);
        else
            btnSearch.setImageResource(R.mipmap.aa_lyf_btn_search_phone);
    }

    private void setViewsData() {
        if(seriesDetail == null)
            networkNotOk();
        else {
            rlCry.setVisibility(View.GONE);
            adapter.refreshData(seriesDetail);
        }
    }

    /**
     * Without network the retry view appears at once. Otherwise the response is parsed with
     * VOLLEY_TAG and flag 21, which DetailReceiver handles as a detail result, while a request
     * error shows the retry view directly.
     */
    private void getDetailData() {
        if(!RequestModel.networkIsAvailable()) {
            networkNotOk();
            return;
        }
        LogTool.logFlow("书单详情请求数据");
        WorkerDetail.getSeriesInfo(false, seriesId, VOLLEY_TAG, new VVPRequestListener() {
            @Override
            public void onResponse(String s) {
                WorkerDetail.parseSeriesInfo(VOLLEY_TAG, 21, s);
            }

            @Override
            public void onError() {
                networkNotOk();
            }
        });
    }

    private void networkNotOk() {
        rlCry.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Disables every button before acting, so further taps are ignored until the delayed
        // runnable below re-enables them, whichever button was pressed.
        setBtnClickable(false);
        switch (v.getId()) {
            case R.id.aa_lyf_rl_cry:
                mActivity.makeToast(getResources().getString(R.string.loading_more));
                rlCry.setVisibility(View.GONE);
                getDetailData();
                break;
            case R.id.aa_lyf_btn_return_series_detail_title:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.aa_lyf_btn_search_series_detail_title:
                mOnOpenSearchListener.onOpenSearch(null);
                break;
            default:
                break;
        }
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBtnClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both the detail and the tag lets onCreate and onCreateView rebuild the same state
        // without a new request.
        outState.putSerializable(KEY_DETAIL_OBJ, seriesDetail);
        outState.putString("key_frag_action", VOLLEY_TAG);
    }

    private void checkSavedInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            seriesDetail = (SeriesDetail)savedInstanceState.getSerializable(KEY_DETAIL_OBJ);
        }
    }

    @Override
    public void onAddColClick(View v) {
        //收藏
        btnAdd = v;
        // The button stays unclickable until a failure broadcast re-enables it; a success instead
        // sets favorite to 1 and redraws.
        v.setClickable(false);
        // Flag 22 is the value DetailReceiver checks to tell collect results from detail results.
        WorkerDetail.handleAddColl(VOLLEY_TAG, 22, MyApplication.member.id, seriesId, 2, -1);
    }

    @Override
    public void onFreeClick(View v, SeriesDetail s, int freeType) {
        //阅读/付费/获取
        ViewTool.preventQuickClick(v);
        // freeType 2 starts payment; any other value goes to the activity with the stored detail's
        // id and payed values.
        if(freeType == 2) {
            alipay();
        } else {
            mActivity.freeClickInSeriesDetail(seriesDetail.id, seriesDetail.payed);
        }
    }

    /**
     *
     *  广播和广播监听器
     *
     */
    private void initReceiver() {
        mReceiver = new DetailReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awdets" + VOLLEY_TAG);
        mFilter.addAction("awdetf" + VOLLEY_TAG);
        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");
        mFilter.addAction("aserdetaildelcolao");
        mFilter.addAction("aserdetailaddcolao");
        mFilter.addAction("apayfraggetseriessuccess");
        mFilter.addAction("aseriespaysuc");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class DetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            // For the tagged actions, a missing flag gives -1, which matches neither branch, so
            // the broadcast has no effect.
            int flag = data.getIntExtra("kwf",-1);

            if(action.equals("awdets" + VOLLEY_TAG)) {
                if(flag == 21) {
                    seriesDetail = (SeriesDetail)data.getSerializableExtra("kwd");
                    setViewsData();
                } else if(flag == 22){
                    Resources res = MyApplication.instance.getResources();
                    mActivity.makeToast(res.getString(R.string.add_coll_success));
                    handleCollChange(1);
                }
            } else if(action.equals("awdetf" + VOLLEY_TAG)) {
                if(flag == 21) {
                    networkNotOk();
                } else if(flag == 22){
                    Resources res = MyApplication.instance.getResources();
                    mActivity.makeToast(res.getString(R.string.add_coll_fail));
                    if(btnAdd != null) btnAdd.setClickable(true);
                }
            } else if(action.equals("aloginsuc")) {
                handleLoginAndLogout();
            } else if(action.equals("alogoutsuc")) {
                handleLoginAndLogout();
            } else if(action.equals("aserdetaildelcolao")) {
                // With no detail loaded, or an id for another series, the broadcast is ignored.
                int id = data.getIntExtra("kditei", -1);
                if(seriesDetail != null && id == seriesDetail.id)
                    handleCollChange(0);
            } else if(action.equals("aserdetailaddcolao")) {
                int id = data.getIntExtra("kditei", -1);
                if(seriesDetail != null && id == seriesDetail.id)
                    handleCollChange(1);
            } else if(action.equals("aseriespaysuc")) {
                int id = data.getIntExtra("kditei", -1);
                if(seriesDetail != null && id == seriesDetail.id)
                    handlePaySuccess();
            } else if(action.equals("apayfraggetseriessuccess")) {
                handleLoginAndLogout();
            }
        }
    }

    /**
     * Sets payed to 2 and favorite to 1 on the local object and redraws from it without a new
     * request.
     */
    private void handlePaySuccess() {
        seriesDetail.payed = 2;
        seriesDetail.favorite = 1;
        setViewsData();
    }

    /**
     * collType 1 comes from collect events and 0 from removal events; the object is changed in
     * place and redrawn.
     */
    private void handleCollChange(int collType) {
        seriesDetail.favorite = collType;
        setViewsData();
    }

    /**
     * Shared by the login, logout and payment-fragment broadcasts; the reload shows the retry view
     * at once if the network is down.
     */
    private void handleLoginAndLogout() {
        LogTool.logFlow("书单详情收到退出登录广播");
        getDetailData();
        adapter.setBtnClicableFalse();
    }

    private void alipay() {
        // Without network only a toast is shown; otherwise the activity opens payment with this
        // series' id, name and current price as text, plus VOLLEY_TAG and the progress tag.
        if(!RequestModel.networkIsAvailable()) {
            mActivity.netWorkNotOkToast();
            return;
        }
        mActivity.showPayFragment(seriesDetail.id, 2, seriesDetail.name, String.valueOf(seriesDetail.curPrice), VOLLEY_TAG, TAG_FRAG_PROGRESS, VOLLEY_TAG);
    }
}

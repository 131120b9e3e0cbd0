/*
 * Hosts a four-page ViewPager (0 recommend, 1 discover, 2 bookshelf, 3 personal) and keeps it in
 * step with a BottomBar. Bar clicks go through onBottomBarClick and setToTargetPage, which jump
 * the pager with zero scroll duration. Every selection, by swipe or by click, ends in
 * PrimaryPagerListener.onPageSelected, which updates the bar and currentPage, decides whether
 * swiping stays enabled and notifies the registered page listeners. The back key first pops
 * fragment back stacks, then needs a second press within two seconds to quit. Downloads are
 * cancelled on destroy unless a saved instance state marks the destroy as a recreation.
 */
package com.bravano.vvportal.controller.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.DiscoverFragment;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.RecommendFragment;
import com.bravano.vvportal.controller.fragment.dialog.CustomAlertDialog;
import com.bravano.vvportal.customview.BottomBar;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.pageradapter.AdapterPrimary;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.ViewPagerTransformer;
import com.bravano.vvportal.tools.viewpagertool.ViewPagerScroller;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.alipay.AlipayWorker;
import com.bravano.vvportal.worker.dbworker.DAO;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.lang.reflect.Field;

/**
 * 书城
 */
public class BookShopActivity extends BookshelfBaseActivity implements
        BottomBar.OnBottomBarClickListener,
        CustomAlertDialog.OnAlertBtnClickListener{
    /**
     * Bundle key under which onSaveInstanceState stores the bar's selected button and
     * onRestoreInstanceState reads it back.
     */
    private static final String KEY_BOTTOM_BTN  = "bottombtn";

    /**
     * Values written into mScroller.mScrollDuration: 0 makes bottom-bar jumps instant, and 400 is
     * restored on every page selection so swipes keep their animation.
     */
    private static final int PAGER_SCROLL_DURATION_CLICK = 0;
    private static final int PAGER_SCROLL_DURATION_SLIDE = 400;

    /**
     * Installed into the pager by reflection in initViewPagerScroll, so the scroll duration can be
     * switched per move.
     */
    private ViewPagerScroller mScroller;

    /**
     * Created in onCreate on the main thread; it carries background results back to the UI, and
     * onDestroy empties its queue.
     */
    private Handler mHandler;
    private PrimaryPagerListener mPrimaryPagerListener;

    private BottomBar mBottomBar;
    private PrimaryPager mViewPager;

    private AdapterPrimary primaryPagerAdapter;

    /**
     * Set through the public setters below and called on every page selection by
     * callPageSelectedListener.
     */
    private OnRecommendPageSelectedListener mOnRecommendPageSelectedListener;
    private OnDiscoverPageSelectedListener mOnDiscoverPageSelectedListener;
    private OnBookshelfPageSelectedListener mOnBookshelfPageSelectedListener;

    /**
     * True only between onSaveInstanceState and onRestoreInstanceState, or until a deliberate quit
     * clears it; onDestroy reads it to decide whether downloads keep running.
     */
    private boolean stopDownloadFlag;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops runnables still waiting, such as the setPageToBS post from
        // freeClickInSeriesDetail, so they never touch views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (!stopDownloadFlag) {
            LogTool.logFlow("Activity销毁取消所有下载");
            ViewerModel.getInstance().stopDownloadAll();
        }
        else {
            LogTool.logFlow("Activity销毁但并不取消所有下载");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving state means this destroy may be followed by a recreation, so onDestroy will leave
        // downloads running.
        stopDownloadFlag = true;

        //保存底部栏选择状态
        outState.putInt(KEY_BOTTOM_BTN, mBottomBar.currentBtn);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stopDownloadFlag = false;

        // onCreate skipped initBtn because a saved state existed, so the selection is taken from
        // the bundle here and applied with changeBtnToSelect.
        mBottomBar.currentBtn = savedInstanceState.getInt(KEY_BOTTOM_BTN);
        mBottomBar.changeBtnToSelect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fragmentManager is set up before super.onCreate and before setViewPager builds the
        // adapter from it.
        initFragmentManager();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_lyf_activity_primary);
        getViews();
        initFields();
        // Only a fresh start resets the bar; after recreation onRestoreInstanceState restores the
        // saved button instead.
        if(savedInstanceState == null){
            mBottomBar.initBtn();
        }
        setViews();
        AlipayWorker.checkBuyError();
    }

    private void initFields() {
        mHandler = new Handler();
        stopDownloadFlag = false;
    }

    private void getViews(){
        mViewPager = findViewById(R.id.aa_lyf_pager_primary_fragment);
        mBottomBar = findViewById(R.id.aa_lyf_bottom_bar);
    }

    private void setViews(){
        // Created before setListeners registers it with the pager.
        mPrimaryPagerListener = new PrimaryPagerListener();
        initDataFrag();
        setListeners();
        setViewPager();
    }

    private void setListeners(){
        mViewPager.addOnPageChangeListener(mPrimaryPagerListener);
        mBottomBar.setOnBottomBarClickListener(this);
        setDialogFragmentListener();
    }

    private void setViewPager(){
        // With four pages a limit of 3 keeps every page alive, so instantiateItem in the
        // getXxxFragment methods hands back the existing fragments.
        mViewPager.setOffscreenPageLimit(3);
        primaryPagerAdapter = new AdapterPrimary(fragmentManager);

        initViewPagerScroll();

        mViewPager.setAdapter(primaryPagerAdapter);
        mViewPager.setPageTransformer(true, new ViewPagerTransformer());

        // ViewPager does not call onPageSelected for the first page, so the first
        // recommend-selected notice is sent from this posted runnable after setAdapter. The null
        // checks cover listeners that are not yet registered.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                if(mOnRecommendPageSelectedListener != null && currentPage == 0) {
                    mOnRecommendPageSelectedListener.onRecommendPageSelected();

                    if (mOnBookshelfPageSelectedListener != null) {
                        mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                    }
                }
            }
        });
    }

    /**
     * 修改viewpager 默认移动时间
     */
    private void initViewPagerScroll(){
        try {
            // Swaps ViewPager's private mScroller for a ViewPagerScroller whose duration can be
            // set; if either reflection step throws, the trace is printed and the pager keeps its
            // own scroller.
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            mScroller = new ViewPagerScroller(
                    mViewPager.getContext());
            mScrollerField.set(mViewPager, mScroller);

            mScroller.mScrollDuration = PAGER_SCROLL_DURATION_SLIDE;

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * A pending request to open a series on the bookshelf. It is set by freeClickInSeriesDetail,
     * used once by the next bookshelf selection and then reset by setOpenSeriesParamDef.
     */
    private boolean openSeriesFlag;
    private int openSeriesId;
    private int openSeriesPayed;

    /**
     * 详情页面免费系列点击事件
     * 添加系列收藏后，跳转至书架
     * @param seriesId 系列ID
     */
    public void freeClickInSeriesDetail(final int seriesId, final int seriesPayed){
        // Stored before the background work starts, so the values are in place when setPageToBS
        // later selects page 2.
        openSeriesFlag = true;
        openSeriesId = seriesId;
        openSeriesPayed = seriesPayed;
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The collection is added only when the count is 0, so repeated clicks never
                    // create duplicate entries.
                    int collCount = DAO.getInstance().getCollCount(MyApplication.member.id, seriesId, 2);
                    if (collCount == 0) {
                        WorkerDatabase.addColl(MyApplication.member.id, seriesId, 2);
                        // the series page left open under the recommend tab shows it on the shelf
                        BroadcastTool.sendSeriesAddCollToDetail(seriesId);
                    }

                    // The pager and bar must be changed on the main thread. The switch happens
                    // even if the series was already collected, but not when the database work
                    // throws, because the exception is only logged.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setPageToBS();
                        }
                    });
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });
    }

    /**
     * setCurrentItem(2) leads to onPageSelected(2), which passes the pending series parameters to
     * the bookshelf listener.
     */
    private void setPageToBS(){
        mBottomBar.setBookshelf();
        mViewPager.setCurrentItem(2);
    }

    @Override
    public void onBottomBarClick(View v) {
        // Clicks jump without animation; onPageSelected sets the slide duration back afterwards.
        mScroller.mScrollDuration = PAGER_SCROLL_DURATION_CLICK;
        WorkerPopupFragment.popLoginToTop(fragmentManager);
        setToTargetPage(v);
    }

    private void setToTargetPage(View v) {
        switch (v.getId()) {
            case R.id.aa_lyf_btn_recommend:
                // Tapping the tab of the page already shown does not switch pages; it calls
                // popToRec on that page's fragment. Bookshelf and personal ignore repeat taps.
                if (currentPage == 0) {
                    RecommendFragment frag = getRecommendFragment();
                    if (frag != null) {
                        frag.popToRec();
                    }
                } else {
                    mBottomBar.setRecommend();
                    mViewPager.setCurrentItem(0);
                }
                break;

            case R.id.aa_lyf_btn_discover:
                if (currentPage == 1) {
                    DiscoverFragment frag = getDiscoverFragment();
                    if (frag != null) {
                        frag.popToDis();
                    }
                } else {
                    mBottomBar.setDiscover();
                    mViewPager.setCurrentItem(1);
                }
                break;

            case R.id.aa_lyf_btn_bookshelf:
                if (currentPage != 2) {
                    mBottomBar.setBookshelf();
                    mViewPager.setCurrentItem(2);
                }
                break;

            case R.id.aa_lyf_btn_personal:
                if(currentPage != 3) {
                    mBottomBar.setPersonal();
                    mViewPager.setCurrentItem(3);
                }
                break;
            default:
                break;
        }
    }

    public void setDisData() {
        DiscoverFragment f = getDiscoverFragment();
        if(f != null) {
            f.getDisPopData();
        }
    }

    public void setRecData() {
        RecommendFragment f = getRecommendFragment();
        if(f != null) {
            f.getRecDataFromDB(true);
        }
    }

    private RecommendFragment getRecommendFragment() {
        // The casts depend on the adapter's order: 0 recommend, 1 discover, 3 personal.
        return (RecommendFragment) primaryPagerAdapter.instantiateItem(mViewPager, 0);
    }

    private DiscoverFragment getDiscoverFragment() {
        return (DiscoverFragment) primaryPagerAdapter.instantiateItem(mViewPager, 1);
    }

    private PersonalFragment getPersonalFragment() {
        return (PersonalFragment) primaryPagerAdapter.instantiateItem(mViewPager, 3);
    }

    @Override
    public void onBackPressed() {
        // Fragments on the activity's own back stack are popped before any page-level handling or
        // quit check.
        int i = fragmentManager.getBackStackEntryCount();
        if(i == 0){
            wetherCheckQuit();
        }else{
            fragmentManager.popBackStack();
        }
    }

    /**
     * The current page's fragment handles back first. A pop call that returns false means it
     * handled the press, so the quit check is skipped. The bookshelf page always goes straight to
     * the quit check.
     */
    private void wetherCheckQuit(){
        boolean check = true;
        if (currentPage == 0) {
            RecommendFragment frag = getRecommendFragment();
            if (frag != null) {
                boolean isTop = frag.popRecFrag();
                if (!isTop) {
                    check = false;
                }
            }
        } else if (currentPage == 1) {
            DiscoverFragment frag = getDiscoverFragment();
            if (frag != null) {
                boolean isTop = frag.popDisFrag();
                if (!isTop) {
                    check = false;
                }
            }
        }
        else if (currentPage == 3) {
            PersonalFragment frag = getPersonalFragment();
            if (frag != null) {
                boolean isTop = frag.popPerFrag();
                if (!isTop) {
                    check = false;
                }
            }
        }
        if (check) {
            checkQuitTime();
        }
    }

    private void checkQuitTime(){
        long currentTime = System.currentTimeMillis();
        // For example, with backKeyTouchTime at 10000, a press at 11500 gives 1500, which is at
        // most 2000, so the activity finishes. A press at 13000 gives 3000, so only the toast
        // shows and the time is reset.
        if (currentTime - backKeyTouchTime > 2000L) {
            makeToast(getResources().getString(R.string.primary_back_key));
            backKeyTouchTime = currentTime;
        }else{
            // A deliberate quit clears the flag so that onDestroy stops all downloads.
            stopDownloadFlag = false;
            finish();
        }
    }

    /**
     * Swiping is always allowed on pages 2 and 3, and also when the fragment lookup returns null.
     * On pages 0 and 1 it is allowed only while WorkerPopupFragment.isTopOfRecDis reports that
     * fragment at its top.
     */
    private void checkPagerScroll(int page){
        if(page != 3 && page != 2){
            Fragment frag = null;
            if (page == 0) {
                frag = getRecommendFragment();
            }else if (page == 1) {
                frag = getDiscoverFragment();
            }
            if(frag != null){
                if (WorkerPopupFragment.isTopOfRecDis(frag)) {
                    setPagerScroll(true);
                } else {
                    setPagerScroll(false);
                }
            }else{
                setPagerScroll(true);
            }
        }else{
            setPagerScroll(true);
        }
    }

    /**
     * 是否可以滚动页面切换viewPAger
     * @param canScroll 是否可以滚动页面
     */
    public void setPagerScroll(boolean canScroll) {
        // PrimaryPager reads this flag; it is updated on every page selection through
        // checkPagerScroll.
        mViewPager.isCanScroll = canScroll;
    }

    class PrimaryPagerListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Restores the animated duration after a click jump set it to 0, so the next swipe
            // animates again.
            mScroller.mScrollDuration = PAGER_SCROLL_DURATION_SLIDE;
            switch (position) {
                case 0:
                    mBottomBar.setRecommend();
                    currentPage = 0;
                    break;

                case 1:
                    mBottomBar.setDiscover();
                    currentPage = 1;
                    break;

                case 2:
                    mBottomBar.setBookshelf();
                    currentPage = 2;
                    break;

                case 3:
                    mBottomBar.setPersonal();
                    currentPage = 3;
                    break;

                default:
                    break;
            }

            // Runs after the bar and currentPage are updated, so swipe permission and the page
            // callbacks follow the newly selected page.
            checkPagerScroll(position);
            callPageSelectedListener(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Each selection notifies the selected page and tells the bookshelf and personal listeners
     * that they are not selected; recommend and discover never get a not-selected call. Every
     * listener used here must be registered before the first page change.
     */
    private void callPageSelectedListener(int position) {
        switch (position) {
            case 0:
                mOnRecommendPageSelectedListener.onRecommendPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                mOnPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;

            case 1:
                mOnDiscoverPageSelectedListener.onDiscoverPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                mOnPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;

            case 2:
                // For example, after freeClickInSeriesDetail(42, 0) this calls
                // onBookshelfPageSelected(true, 42, 0). The reset below means a later manual visit
                // gets (false, -1, 1).
                if(openSeriesFlag) {
                    mOnBookshelfPageSelectedListener.onBookshelfPageSelected(true, openSeriesId, openSeriesPayed);
                }
                else {
                    mOnBookshelfPageSelectedListener.onBookshelfPageSelected(false, openSeriesId, openSeriesPayed);
                }
                setOpenSeriesParamDef();
                mOnPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;

            case 3:
                mOnPersonalPageSelectedListener.onPersonalPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                break;

            default:
                break;
        }
    }

    /**
     * Default state meaning no series is waiting to be opened.
     */
    private void setOpenSeriesParamDef() {
        openSeriesFlag = false;
        openSeriesId = -1;
        openSeriesPayed = 1;
    }

    /**
     * A later call replaces the earlier listener; the posted runnable in setViewPager and
     * callPageSelectedListener use whichever listener is current.
     */
    public void setOnRecommendPageSelectedListener(OnRecommendPageSelectedListener mListener) {
        this.mOnRecommendPageSelectedListener = mListener;
    }

    public void setOnDiscoverPageSelectedListener(OnDiscoverPageSelectedListener mListener) {
        this.mOnDiscoverPageSelectedListener = mListener;
    }

    public void setOnBookshelfPageSelectedListener(OnBookshelfPageSelectedListener mListener) {
        this.mOnBookshelfPageSelectedListener = mListener;
    }

}

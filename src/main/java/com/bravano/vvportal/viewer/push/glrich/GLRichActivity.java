/*
 * Shows a paged document as GL-rendered page textures, with page bitmaps decoded from FileCache by
 * page number and held in a lock-guarded map around the current page. onCreate builds the layout
 * and the GLRichView, whose PageProvider pulls low-resolution textures through getDefaultBitmap
 * and schedules high-resolution loads whose tasks call back into updateHDBitmap. Zoomed views get
 * a separate ImageView overlay filled by UpdateDirtyViewTask through updateDirtyView.
 * showCurrentPage is the common reset: it hides the overlay, cancels HD work, refills the cache
 * around the new page and re-renders. Rotation rebuilds the whole layout while carrying over the
 * renderer's saved page state, and page turns shift the cache window on background threads.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.viewer.push.common.DisplayInfo;
import com.bravano.vvportal.viewer.push.common.ViewerConstants;
import com.bravano.vvportal.viewer.push.find.Find;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkMusicBox;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfo;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfoExternal;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfoInternal;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfoRemote;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfoVisitor;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftActivity;
import com.bravano.vvportal.viewer.push.pdfpaper.ViewerBaseActivity;
import com.bravano.vvportal.viewer.push.search.SearchTaskResult;
import com.bravano.vvportal.viewer.push.task.LoadHDBitmapTask;
import com.bravano.vvportal.viewer.push.task.UpdateDirtyViewTask;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.viewer.push.util.ViewerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fields used here but not declared here, such as mState, mCore, mMessageHandler, imgPath, mKey
 * and the menu widgets, are inherited from ViewerBaseActivity.
 */
public class GLRichActivity extends ViewerBaseActivity {

    // 应用屏幕高度
    public static int screenHeight;
    // 应用屏幕宽度
    public static int screenWidth;
    /**
     * Static flag read by updateDirtyView; while it is true, an overlay bitmap that arrives is
     * recycled instead of shown.
     */
    public static boolean SCALING = false;

    private RelativeLayout viewInfoRel;
    private Button btnViewPageMenuLeft, btnViewPageMenuCenter, btnViewPageMenuRight;
    private ViewPager mViewPager;
    private MyViewPagerAdapter mPagerAdapter;

    /**
     * One-pixel RGB_565 placeholder handed out whenever a page bitmap cannot be produced;
     * colorFilter and createMirrorBitmap also return it for unusable input, and colorFilter
     * recognises it by identity.
     */
    private Bitmap initBit = null;

    private final int initPageCount = 7;
    /**
     * Applied to mOptions in onCreate; a sample size of 1 decodes pages at full resolution.
     */
    private final int inSampleSize = 1;
    // 缓存的 bitmap
    private HashMap<Integer, Bitmap> mPagesCache;
    /**
     * Guards mPagesCache between the UI thread and LoadMemBitmapTask threads; every put, clear and
     * removal on the map is made while holding it.
     */
    private final Object mCacheLock = new Object();
    /**
     * Page image with search hits drawn on it, built by initBitmapMemCache or mirrorBitmap;
     * getDefaultBitmap returns it for the page matching the current SearchTaskResult.
     */
    private Bitmap searchBit;

    private GLRichView mCurlView;
    private Find mFind;

    // 局部高清图的视图
    private ImageView mDirtyView;
    private LoadHDBitmapTask mLoadHDTask;
    private UpdateDirtyViewTask mLoadTask;
    /**
     * Hash code of the latest UpdateDirtyViewTask; updateDirtyView recycles results from any other
     * task, and onConfigurationChanged zeroes it so results started before a rotation are dropped.
     */
    private int mUpdateDirtyTaskHashCode;
    private BroadcastReceiver mMasterResetReciever;
    private PageLinkMusicBox mPageLinkMusicBox;

    /**
     * Decode options shared by all cache fills; they are configured once in onCreate before the
     * first cache load.
     */
    private BitmapFactory.Options mOptions = new BitmapFactory.Options();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean result = false;

        super.onCreate(savedInstanceState);
        //获取屏幕高度
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        //获取屏幕宽度
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ConstantsSelf.screenWidth = screenWidth;
        ConstantsSelf.screenHeight = screenHeight;

        // Set layout
        setContentView(R.layout.gl);
        // initMyView has to follow setContentView because it looks up the tab buttons and view
        // pager in the freshly inflated layout.
        initMyView();
        // Phones are locked to portrait; on tablets the orientation stays free and rotation is
        // handled by onConfigurationChanged.
        if (!MyApplication.isPad) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.initViewerWidgets();

        // 用于进行图片缩放的参数
        mOptions.inJustDecodeBounds = false;
        mOptions.inSampleSize = inSampleSize;
        // inInputShareable and inPurgeable let the platform reclaim decoded pixel memory on older
        // Android versions, which matters with many page bitmaps cached at full size.
        mOptions.inInputShareable = true;
        mOptions.inPurgeable = true;

        super.beginCreate();

        // find渲染和控制相关
        mFind = new Find(mCore);
        // 初始化图片素材存放池
        mPagesCache = new HashMap<Integer, Bitmap>();
        // 初始页图片
        initBit = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        initBit.eraseColor(0xFFFFFF);

        // The cache map and placeholder must exist before initMainView attaches the page provider,
        // because getDefaultBitmap returns null whenever mPagesCache is null.
        initMainView();
        endCreate();

        // The orientation at creation time is published in ConstantsSelf.isLand for other viewer
        // parts.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = true;
        }

        ConstantsSelf.isLand = result;

        // mManagerInterface receives the renderer, layout and music widgets, so this call has to
        // come after initMainView has created them.
        mManagerInterface.init(this, mCurlView.getRenderer(), mMainLayout, mPageImageMusicBar, mPageLinkMusicBar, mPageBackgrundMusicBar, mPageLinkMusicBox, mState);

        // Forwards screen-off and screen-on broadcasts to mManagerInterface; the receiver is
        // registered with one filter per action and unregistered in onDestroy.
        mMasterResetReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    mManagerInterface.screenOff();
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    mManagerInterface.screenOn();
                }
            }
        };

        registerReceiver(mMasterResetReciever, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mMasterResetReciever, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The automatic search runs each time the activity becomes visible while mIsAutoSearch is
        // set.
        if (mIsAutoSearch) {
            defaultStartSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mManagerInterface.onPause();

        // When the activity is finishing, the GL view is left unpaused; otherwise it is paused
        // here and resumed in onResume.
        if (isFinishing()) {
            finish();
        } else {
            mCurlView.onPause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mManagerInterface.onResume();
        // Showing the current page again on resume rebuilds the bitmap cache around it and
        // re-renders before the GL view resumes.
        showCurrentPage(mState.getCurrentPageNo());

        overridePendingTransition(R.anim.zoom_activity_alpha_animition_enter,
                R.anim.zoom_activity_alpha_animition_exit);
        mCurlView.onResume();
    }

    /**
     * Shared by onCreate and onConfigurationChanged: creates the curl view, restores navigator and
     * menu state, reads the page size, wires the shift button and binds the music box to the new
     * renderer.
     */
    public void initMainView() {
        setWidgetsListener();
        initCurlViewData();
        setNavigatorOrMenuStatu();
        initPageSize();
        setRichListener();
        mPageLinkMusicBox = (PageLinkMusicBox) findViewById(R.id.aa_lcy_page_link_music_box);
        mPageLinkMusicBox.setRenderer(mCurlView.getRenderer());
    }

    /**
     * Each call makes a fresh DisplayInfo and GLRichView and adds the view to curl_layout; the
     * size observer then supplies the page rectangle whenever the view reports a new size.
     */
    private void initCurlViewData() {
        RelativeLayout rp = (RelativeLayout) findViewById(R.id.curl_layout);
        // The relation between display and page.
        mState.mDisplayInfo = new DisplayInfo(this);
        mCurlView = null;
        mCurlView = new GLRichView(this);
        rp.addView(mCurlView);

        mCurlView.init(this, mState, mManagerInterface, mMainLayout);

        // Just render left page on portrait
        if (mState.isPortrait()) {
            mCurlView.setRenderLeftPage(true);
        }

        mCurlView.setSizeChangedObserver(new SizeChangedObserver());
        mCurlView.setPageProvider(new PageProvider());
        mCurlView.setOnViewEventListener(new OnViewEventListener());
    }

    /**
     * Decodes only the bounds of page 1 (inJustDecodeBounds), so no pixels are allocated; mState
     * takes that page's width and height as the page size.
     */
    private void initPageSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileCache.getBitmap(String.format(imgPath, 1), 1, mKey, options, true);
        mState.setPageInfo(options.outWidth, options.outHeight);
    }

    /**
     * The shift button passes the reading position and layout flags to ShiftActivity as extras,
     * then finishes this activity, so the new screen replaces the viewer rather than stacking on
     * it.
     */
    private void setRichListener() {
        mShiftTurnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GLRichActivity.this, ShiftActivity.class);
                intent.putExtra("page_no", mState.getCurrentPageNo());
                intent.putExtra("is_have_cover", mState.mIsHavingCover);
                intent.putExtra("is_spread", mState.mIsSpread);
                intent.putExtra("is_curl_to_right", mState.mIsCurlToRight);
                intent.putExtra("keyword", "");
                intent.putExtra("server_version", mServerVersion);
                intent.putExtra("drm_key", getIntent().getStringExtra("drm_key"));
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Returns the texture for zero-based page index while cache keys and file names are one-based,
     * so index 4 reads file 5 and is stored under key 5. A matching search bitmap is used first;
     * otherwise the page is decoded with null options, mirrored in landscape spreads and cached.
     * Falls back to initBit rather than null, except once recyleResources has nulled the cache.
     */
    public Bitmap getDefaultBitmap(int index) {
        Bitmap bitmap = null;
        Bitmap bit = null;
        if (mPagesCache != null) {
            //When return to viewer from find-menu
            if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber - 1 == index) {
                bit = searchBit;
            }
            if (bit == null && mPagesCache != null) {
                bit = null;
            }
            // Decoding happens when there is no search bitmap, or when it is only the placeholder
            // or has already been recycled.
            if (bit == null || initBit == bit || bit.isRecycled()) {
                if (bit == null) {
                    bit = initBit;
                }

                bit = FileCache.getBitmap(String.format(imgPath, index + 1), index + 1, mKey, null, false);
                if (mState.isLandscape() && mState.mIsSpread) {
                    bit = mirrorBitmap(index + 1, bit);
                }
                // mPagesCache is checked again inside the lock because recyleResources nulls it
                // under the same lock.
                synchronized (mCacheLock) {
                    if (bit != null && mPagesCache != null) {
                        mPagesCache.put(index + 1, bit);
                    }
                }
            }

            if (bit == null) {
                bit = initBit;
            }
            bitmap = bit;
        }
        return bitmap;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Zeroing the hash makes updateDirtyView reject bitmaps from overlay tasks started before
        // the rotation.
        mUpdateDirtyTaskHashCode = 0;
        // While mScreenStatuChanged is true, the listener's updateDirtyView and updateHDBitmap
        // both ignore incoming work, so nothing lands on views that are being torn down.
        mState.mScreenStatuChanged = true;
        // The renderer's page state is captured before the old view is cleared and applied to the
        // new view after the rebuild.
        GLRichRenderer.ConfigChangedInfo saveInfo = mCurlView.getConfigChangedInfo();

        super.onConfigurationChanged(newConfig);

        mCurlView.destroyDrawingCache();
        mCurlView.clearRichView();

        cancelUpdateHDTask();
        setDirtyViewGone();

        // All child views are removed and the layout inflated again, so every widget reference,
        // including the tab buttons, curl view and music box, is looked up anew below.
        mMainLayout.removeAllViews();
        System.gc();

        setContentView(R.layout.gl);
        initMyView();
        super.initViewerWidgets();
        initMainView();
        endCreate();
        mState.mScreenStatuChanged = false;

        mCurlView.setConfigChangedInfo(saveInfo);
        // After turning to portrait with saved state, the parity of backRoteScreenPageNo picks the
        // page: even shows saveInfo.mPageNo - 1, odd shows saveInfo.mPageNo; for example saved
        // page 8 with backRoteScreenPageNo 6 shows page 7. Otherwise the current page is recorded
        // in backRoteScreenPageNo and shown.
        if (saveInfo.mIsChanged && mState.isPortrait()) {
            if (backRoteScreenPageNo % 2 == 0) {
                showCurrentPage(saveInfo.mPageNo - 1);
            } else {
                showCurrentPage(saveInfo.mPageNo);
            }
        } else {
            backRoteScreenPageNo = mState.getCurrentPageNo();
            showCurrentPage(backRoteScreenPageNo);
        }

        // 界面上横竖屏的变化
        mManagerInterface.onScreenChange(newConfig, mCurlView.getRenderer(), mMainLayout, mPageImageMusicBar, mPageLinkMusicBar, mPageBackgrundMusicBar, mPageLinkMusicBox);
        // The tool button icon and the background-music button are set again on the freshly
        // inflated widgets to match the current state.
        if (mState.mMenuVisible) {
            mSwitchToolButton.setImageResource(R.drawable.tabbar_close);
        } else {
            mSwitchToolButton.setImageResource(R.drawable.tabbar_open);
        }
        if (ConstantsSelf.backgroundMusicPlaying) {
            mPageBackgrundMusicBar.setBackgroundResource(R.drawable.page_link_music_pause_btn);
        }
    }

    /**
     * Feeds GLRichView with page counts and textures; the page numbers it receives for loading are
     * zero-based.
     */
    private class PageProvider implements GLRichView.PageProvider {
        /**
         * Most recent HD load runnable posted to mMessageHandler.
         */
        private Runnable mLoadHDRunnable;

        @Override
        public int getPageCount() {
            return mState.mPageCount;
        }

        private Bitmap loadBitmap(int index) {
            return getDefaultBitmap(index);
        }

        @Override
        public void updateMemCacheBits(int pageNo, int course) {
            // Each call starts a new thread; since the thread body holds mCacheLock, overlapping
            // shifts run one after another.
            new LoadMemBitmapTask(course, pageNo).start();
        }

        @Override
        public void setPageNum() {
            Message animationEndMsg = Message.obtain();
            animationEndMsg.arg1 = 2;
            mMessageHandler.sendMessage(animationEndMsg);
        }

        @Override
        public void loadSDBitmap(GLRichPage page, int pageNo, int viewType) {
            // A landscape spread takes two different pages from getSpreadLoadPageNos as texture
            // slots 1 and 2; a single page uses the page as slot 1 and a lightened copy from
            // colorFilter as slot 2.
            if (mState.isLandscape() && mState.mIsSpread) {
                int[] pageNos = mState.getSpreadLoadPageNos(pageNo, viewType);
                page.setTexture(loadBitmap(pageNos[0]), 1);
                page.setTexture(loadBitmap(pageNos[1]), 2);
            } else {
                Bitmap bm = loadBitmap(pageNo);
                Bitmap front = bm;
                Bitmap back = colorFilter(bm);
                page.setTexture(front, 1);
                page.setTexture(back, 2);
            }
        }

        @Override
        public void loadHDBitmap(GLRichPage page, int pageNo, int viewType) {
            int[] pageNoArr;
            // HD loads are made only for what is on screen: single-page layouts require pageNo to
            // equal the current page minus one, and spreads reject a left or right viewType whose
            // pageNo is not the matching spread page. The task is posted after 150 ms and checks
            // isFinishing before starting.
            if (mState.isPortrait() || (mState.isLandscape() && !mState.mIsSpread)) {
                if (pageNo != mState.getCurrentPageNo() - 1) {
                    return;
                }
                pageNoArr = new int[]{pageNo};
            } else {
                if ((viewType == ViewerConstants.SPREAD_LEFT_PAGE && pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) - 1)
                        || (viewType == ViewerConstants.SPREAD_RIGHT_PAGE && pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) - 1)) {
                    return;
                }
                pageNoArr = mState.getSpreadLoadPageNos(pageNo, viewType);
            }
            mLoadHDRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        // Page sizes are read from mCore again just before each task is built, and
                        // the task runs on the shared application thread pool.
                        mPageSize = mCore.getPageSizes(mState.mPageCount);
                        mLoadHDTask = new LoadHDBitmapTask(GLRichActivity.this, mCore, mFind, mPageSize, mState, pageNoArr, pageNo, viewType, page, mSearchPageDrawText, mServerVersion);
                        mLoadHDTask.executeOnExecutor(MyApplication.threadPool);
                    }
                }
            };
            mMessageHandler.postDelayed(mLoadHDRunnable, 150);
        }

        @Override
        public LinkInfo getHitLinkInfo(MotionEvent event, Point pageInfo, int marginLeft, int marginTop) {
            // Make x y be relative to bitmap edge
            int pageNo = mState.getCurrentPageNo();
            // orgScale turns view pixels into page units: the page's own width over the drawn
            // width pageInfo.x, applied after the margins are removed. For example page width 1200
            // drawn at 600 with a touch at x 350 and marginLeft 50 gives hitX 600. Returns the
            // first link whose rect contains the point, or null.
            float orgScale = mCore.getPageSize(pageNo - 1).x / pageInfo.x;
            float hitX = (event.getX() - marginLeft) * orgScale;
            float hitY = (event.getY() - marginTop) * orgScale;
            if (mState.isLandscape() && mState.mIsSpread) {
                int leftPageNo = mState.getSpreadLeftPageNo(pageNo);
                int rightPageNo = mState.getSpreadRightPageNo(pageNo);
                // In a spread, touches beyond the first drawn page width belong to the right page,
                // and x is measured again from that page's left edge.
                if ((event.getX() - marginLeft) <= pageInfo.x) {
                    pageNo = leftPageNo - 1;
                } else {
                    hitX = (event.getX() - marginLeft - pageInfo.x) * orgScale;
                    pageNo = rightPageNo - 1;
                }
            } else {
                pageNo = pageNo - 1;
            }
            LinkInfo[] links = mCore.getPageLinks(pageNo);
            if (links != null) {
                for (LinkInfo info : links) {
                    if (info.rect.contains(hitX, hitY)) {
                        return info;
                    }
                }
                return null;
            }
            return null;
        }

        @Override
        public boolean checkHitTrialButton(MotionEvent event, Point pageInfo, int marginLeft, int marginTop) {
            int pageNo = mState.getCurrentPageNo();
            float pageWidth = mCore.getPageSize(pageNo - 1).x;
            float pageHeight = mCore.getPageSize(pageNo - 1).y;
            float orgScale = pageWidth / pageInfo.x;
            float hitX = (event.getX() - marginLeft) * orgScale;
            float hitY = (event.getY() - marginTop) * orgScale;
            // The button rectangle is given as fractions of page width and height, chosen by
            // MyApplication.isPad and bookCharge 2 or 3; any other bookCharge leaves all four at
            // zero, an empty rectangle that no touch can hit.
            float BUTTON_X = 0;
            float BUTTON_Y = 0;
            float BUTTON_W = 0;
            float BUTTON_H = 0;
            if (MyApplication.isPad) {
                if (ConstantsSelf.bookCharge == 2) {
                    BUTTON_X = 0.355932f;
                    BUTTON_Y = 0.51494f;
                    BUTTON_W = 0.260756f;
                    BUTTON_H = 0.059761f;
                } else if (ConstantsSelf.bookCharge == 3) {
                    BUTTON_X = 0.380208f;
                    BUTTON_Y = 0.505484f;
                    BUTTON_W = 0.260427f;
                    BUTTON_H = 0.059821f;

                }
            } else {
                if (ConstantsSelf.bookCharge == 2) {
                    BUTTON_X = 0.338028f;
                    BUTTON_Y = 0.487486f;
                    BUTTON_W = 0.217628f;
                    BUTTON_H = 0.065288f;
                } else if (ConstantsSelf.bookCharge == 3) {
                    BUTTON_X = 0.344288f;
                    BUTTON_Y = 0.484222f;
                    BUTTON_W = 0.217628f;
                    BUTTON_H = 0.065288f;
                }
            }
            float x, y, w, h;
            // Fractions are scaled to page units; for example the phone, bookCharge 2 values on a
            // 1000 by 1500 page give x 338.028, y 731.229, w 217.628 and h 97.932.
            x = BUTTON_X * pageWidth;
            y = BUTTON_Y * pageHeight;
            w = BUTTON_W * pageWidth;
            h = BUTTON_H * pageHeight;
            LogTool.logDown("-----x---" + hitX + "--y" + hitY + "      x=" + x + " y=" + y + " w=" + w + " y=" + h);
            // In a landscape spread, when the current page differs from lastPageNo and equals
            // bookFreePages, one page width is subtracted so the touch is tested against the
            // second page of the spread.
            if (mState.isLandscape() && mState.mIsSpread && ConstantsSelf.lastPageNo != ConstantsSelf.nowPageNo
                    && ConstantsSelf.bookFreePages == ConstantsSelf.nowPageNo) {
                hitX = hitX - pageWidth;
            }

            boolean isClick = false;
            // Bounds are strict, so a touch exactly on an edge of the rectangle does not count as
            // a hit.
            if (x < hitX && hitX < (x + w) && y < hitY && hitY < (y + h)) {
                isClick = true;
            } else {
                isClick = false;
            }
            return isClick;
        }

        @Override
        public void hitTrialButton() {
            // Acts only in free-read mode: bookCharge 2 asks the user to log in, bookCharge 3
            // starts buying the book described in ConstantsSelf; other values do nothing.
            if (ConstantsSelf.isFreeRead && ConstantsSelf.bookCharge == 2) {
                userLogin();
            } else if (ConstantsSelf.isFreeRead && ConstantsSelf.bookCharge == 3) {
                buyBook(ConstantsSelf.bookId, ConstantsSelf.bookName, ConstantsSelf.bookCurrentPrice);
            }
            return;
        }

    }

    /**
     * Updates the page bitmap memory cache after a page turn in the given direction.
     */
    public class LoadMemBitmapTask extends Thread {
        /**
         * Read together with mState.mIsCurlToRight: 1004 without right curl or 1003 with it moves
         * the window down, the opposite pairs move it up.
         */
        private int course;
        /**
         * Page the turn landed on, used directly as the base for cache key offsets.
         */
        private int pageNo;

        public LoadMemBitmapTask(int course, int pageNo) {
            this.course = course;
            this.pageNo = pageNo;
        }

        @Override
        public void run() {
            // The whole shift holds mCacheLock, so getDefaultBitmap and initBitmapMemCache never
            // see the map half-updated, and the null check inside sees a cache already cleared by
            // recyleResources.
            synchronized (mCacheLock) {
            if (!isFinishing() && mPagesCache != null) {
                // Window radius for single pages, matching the pageNo ± 3 range of
                // initBitmapMemCache.
                int number = 3;
                // Each side of || pairs a curl direction with one course value, since && binds
                // tighter than ||.
                if (!mState.mIsCurlToRight && course == 1004 || mState.mIsCurlToRight && course == 1003) {
                    if (mState.isLandscape() && mState.mIsSpread) {
                        int leftPageNo = mState.getSpreadLeftPageNo(pageNo);
                        int rightPageNo = mState.getSpreadRightPageNo(pageNo);
                        // In spreads the entries three above each spread page are recycled and
                        // removed only when they lie within the page count, then the pages five
                        // below each, but not below page 1, are loaded.
                        if ((leftPageNo + number) <= mState.mPageCount - 1) {
                            ViewerUtil.recyle(mPagesCache.get(leftPageNo + 3));
                            mPagesCache.remove(leftPageNo + number);
                        }
                        if ((rightPageNo + number) <= mState.mPageCount) {
                            ViewerUtil.recyle(mPagesCache.get(rightPageNo + 3));
                            mPagesCache.remove(rightPageNo + number);
                        }
                        leftPageNo = Math.max(1, (leftPageNo - 5));
                        rightPageNo = Math.max(1, rightPageNo - 5);
                        Bitmap leftBit = FileCache.getBitmap(String.format(GLRichActivity.this.imgPath, leftPageNo), leftPageNo, mKey, mOptions, false);
                        Bitmap rightBit = FileCache.getBitmap(String.format(GLRichActivity.this.imgPath, rightPageNo), rightPageNo, mKey, mOptions, false);
                        // The newly loaded right page is mirrored by the same parity rules as
                        // mirrorBitmap; the left page is stored as decoded.
                        if (mState.mIsHavingCover) {
                            if (mState.mIsSpread) {
                                if (mState.mIsCurlToRight) {
                                    if ((rightPageNo % 2) != 0 && rightBit != null) {
                                        rightBit = createMirrorBitmap(rightBit);
                                    }
                                } else {
                                    if ((rightPageNo % 2) == 0 && rightBit != null) {
                                        rightBit = createMirrorBitmap(rightBit);
                                    }
                                }
                            }
                        } else {
                            if (mState.mIsSpread) {
                                if (mState.mIsCurlToRight) {
                                    if ((rightPageNo % 2) == 0 && rightBit != null) {
                                        rightBit = createMirrorBitmap(rightBit);
                                    }
                                } else {
                                    if ((rightPageNo % 2) != 0 && rightBit != null) {
                                        rightBit = createMirrorBitmap(rightBit);
                                    }
                                }
                            }
                        }
                        mPagesCache.put(leftPageNo, leftBit);
                        mPagesCache.put(rightPageNo, rightBit);
                    } else {
                        // Example: turning to page 10 loads key 7 and evicts key 13; at page 2 the
                        // load is max(1, -1), so page 1, and key 5 is evicted.
                        int loadNo = Math.max(1, (pageNo - number));
                        Bitmap b = FileCache.getBitmap(String.format(GLRichActivity.this.imgPath, loadNo), loadNo, mKey, mOptions, false);
                        ViewerUtil.recyle(mPagesCache.get(pageNo + number));
                        mPagesCache.remove(pageNo + number);
                        mPagesCache.put(loadNo, b);
                    }
                } else if (!mState.mIsCurlToRight && course == 1003 || mState.mIsCurlToRight && course == 1004) {
                    if (mState.isLandscape() && mState.mIsSpread) {
                        int leftPageNo = mState.getSpreadLeftPageNo(pageNo);
                        int rightPageNo = mState.getSpreadRightPageNo(pageNo);
                        // Left entries are evicted only from page 3 up and right entries from page
                        // 4 up, so the removed keys never go below zero.
                        if (leftPageNo >= 3) {
                            ViewerUtil.recyle(mPagesCache.get(leftPageNo - number));
                            mPagesCache.remove(leftPageNo - number);
                        }
                        if ((rightPageNo) >= 4) {
                            ViewerUtil.recyle(mPagesCache.get(rightPageNo - number));
                            mPagesCache.remove(rightPageNo - number);
                        }

                        // Pages five above each spread page are loaded, capped at the page count,
                        // then mirrored by parity like the downward branch.
                        leftPageNo = Math.min(leftPageNo + 5, mState.mPageCount);
                        rightPageNo = Math.min(rightPageNo + 5, mState.mPageCount);
                        Bitmap leftBit = FileCache.getBitmap(String.format(GLRichActivity.this.imgPath, leftPageNo), leftPageNo, mKey, mOptions, false);
                        Bitmap rightBit = FileCache.getBitmap(String.format(GLRichActivity.this.imgPath, rightPageNo), rightPageNo, mKey, mOptions, false);
                        if (mState.mIsHavingCover) {
                            if (mState.mIsSpread) {
                                if (mState.mIsCurlToRight) {
                                    if ((rightPageNo % 2) != 0 && rightBit != null) {
                                        rightBit = createMirrorBitmap(rightBit);
                                    }
                                } else {
                                    if ((rightPageNo % 2) == 0 && rightBit != null) {
                                        rightBit = createMirrorBitmap(rightBit);
                                    }
                                }
                            }
                        } else {
                            if (mState.mIsSpread) {
                                if (mState.mIsCurlToRight) {
                                    if ((rightPageNo % 2) == 0 && rightBit != null) {
                                        rightBit = createMirrorBitmap(rightBit);
                                    }
                                } else {
                                    if ((rightPageNo % 2) != 0 && rightBit != null) {
                                        rightBit = createMirrorBitmap(rightBit);
                                    }
                                }
                            }
                        }
                        mPagesCache.put(leftPageNo, leftBit);
                        mPagesCache.put(rightPageNo, rightBit);
                    } else {
                        int loadNo = Math.min(pageNo + number, mState.mPageCount);
                        Bitmap b = FileCache.getBitmap(String.format(GLRichActivity.this.imgPath, loadNo), loadNo, mKey, mOptions, false);
                        ViewerUtil.recyle(mPagesCache.get(pageNo - number));
                        mPagesCache.remove(Math.max(1, (pageNo - number)));
                        mPagesCache.put(loadNo, b);
                    }
                }
            }
            }
        }
    }

    /**
     * Fits the page into the view keeping its aspect ratio, in units where the full view height
     * runs from 1 at the top to -1 at the bottom and widths are scaled by aspect ratios.
     */
    private class SizeChangedObserver implements GLRichView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            float left, top, right, bottom, pageAspect, viewPortAspect;

            pageAspect = (mState.mPageW / mState.mPageH);
            viewPortAspect = ((float) w / (float) h);

            // Wider than tall: a spread uses view mode 2 with the double-width page starting at
            // left 0, and a single page uses mode 1 centred on 0.
            if (w > h) {
                if (mState.mIsSpread) {
                    pageAspect = (mState.mPageW * 2.0f) / mState.mPageH;
                    mCurlView.setViewMode(2);
                    // Example: a 1600 by 1000 view (aspect 1.6) with 600 by 900 pages gives a
                    // spread aspect of 1200/900 ≈ 1.33, below 1.6, so the spread fills the full
                    // height from x 0 to 1.33.
                    if (pageAspect < viewPortAspect) {
                        top = 1.0f;
                        left = 0.0f;
                        bottom = -1.0f;
                        right = pageAspect;
                    } else {
                        left = 0.0f;
                        right = viewPortAspect;
                        top = (mState.mPageH / 2.0f) * viewPortAspect / mState.mPageW;
                        bottom = -top;
                    }
                } else {
                    pageAspect = mState.mPageW / mState.mPageH;
                    mCurlView.setViewMode(1);
                    if (pageAspect < viewPortAspect) {
                        top = 1.0f;
                        left = -pageAspect;
                        bottom = -1.0f;
                        right = pageAspect;
                    } else {
                        left = -viewPortAspect;
                        right = -left;
                        top = mState.mPageH * viewPortAspect / mState.mPageW;
                        bottom = -top;
                    }
                }
            } else {
                // Taller views always use mode 1: a page relatively wider than the view fills the
                // width, otherwise the height; for example a 1000 by 1600 view (0.625) with a 600
                // by 900 page (0.667) gives left -0.625 and top 900 × 0.625 / 600 = 0.9375.
                mCurlView.setViewMode(1);
                if (pageAspect > viewPortAspect) {
                    left = -viewPortAspect;
                    top = mState.mPageH * viewPortAspect / mState.mPageW;
                    right = -left;
                    bottom = -top;
                } else {
                    left = -pageAspect;
                    right = pageAspect;
                    top = 1.0f;
                    bottom = -1.0f;
                }
            }
            mCurlView.setDrawPageRect(left, top, right, bottom);
        }
    }

    private class OnViewEventListener implements GLRichView.OnViewEventListener {
        /**
         * Pending overlay load; each updateDirtyView call removes it from the handler and replaces
         * it, so only the latest request runs.
         */
        private Runnable mLoadDirtyRunnable;

        @Override
        public void onSingleTapEvent(MotionEvent e) {
            // A tap goes to playMusicForClick first, and the navigator menu toggles only when that
            // returns false.
            if (!mManagerInterface.playMusicForClick(e)) {
                setNavigatorMenuDisplay();
            }
        }

        @Override
        public void updateDirtyView(final int pageNo, final int pageW, final int pageH,
                                    final int tranX, final int tranY, final int w, final int h) {
            // No overlay work while rotating, flinging, scaling or during a motion event;
            // otherwise the pending runnable and any earlier task are cancelled so only the latest
            // viewport gets rendered.
            if (isFinishing() || mState == null || mState.mScreenStatuChanged || mState.mIsFling
                    || mState.mIsScaling || mState.mIsMotionEvent) {
                return;
            }
            mMessageHandler.removeCallbacks(mLoadDirtyRunnable);
            if (mLoadTask != null) {
                mLoadTask.cancel(true);
            }

            mLoadDirtyRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        mDirtyView = (ImageView) findViewById(R.id.dirty_view);
                        // The task receives a zero-based page number; its hash code is recorded so
                        // that updateDirtyView(int, ...) accepts only this task's bitmap.
                        mLoadTask = new UpdateDirtyViewTask(GLRichActivity.this, mCore, mFind, mState,
                                mDirtyView, pageNo - 1, pageW, pageH, tranX, tranY, w, h, mSearchPageDrawText, mServerVersion);
                        mUpdateDirtyTaskHashCode = mLoadTask.hashCode();
                        mLoadTask.executeOnExecutor(MyApplication.threadPool);
                    }
                }
            };
            mMessageHandler.post(mLoadDirtyRunnable);
        }

        @Override
        public void destoryDirtyView() {
            // Does nothing when there is no overlay or it is already hidden; otherwise an
            // unfinished task is cancelled, hiding is posted and any pending load is removed.
            if (mDirtyView == null || mDirtyView.getVisibility() == View.GONE) {
                return;
            }
            if (mLoadTask != null
                    && (mLoadTask.getStatus() == AsyncTask.Status.RUNNING || mLoadTask.getStatus() == AsyncTask.Status.PENDING)) {
                mLoadTask.cancel(true);
            }
            recyleDirtyView();
            mMessageHandler.removeCallbacks(mLoadDirtyRunnable);
        }

        @Override
        public void hitLinkArea(LinkInfo link) {
            // Internal links show page li.pageNumber + 1, external links open a VIEW intent and
            // only log when no app can handle the URL, and remote links do nothing.
            link.acceptVisitor(new LinkInfoVisitor() {
                @Override
                public void visitInternal(LinkInfoInternal li) {
                    showCurrentPage(li.pageNumber + 1);
                }

                @Override
                public void visitExternal(LinkInfoExternal li) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(li.url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogTool.logDown("no activity for link: " + e);
                    }
                }

                @Override
                public void visitRemote(LinkInfoRemote li) {
                }
            });
        }
    }

    /**
     * Hiding is posted to mMessageHandler instead of run inline; any hide posted earlier is
     * removed first, so at most one is pending.
     */
    private void recyleDirtyView() {
        mMessageHandler.removeCallbacks(mRecycleDirtyViewRunnable);
        mRecycleDirtyViewRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    setDirtyViewGone();
                }
            }
        };
        mMessageHandler.post(mRecycleDirtyViewRunnable);
    }

    private Runnable mRecycleDirtyViewRunnable;

    /**
     * Cancels an unfinished overlay task, hides the view, recycles its bitmap and drops the
     * reference; afterwards updateDirtyView's reference check recycles late results meant for the
     * old view, and the next load looks the view up again.
     */
    private void setDirtyViewGone() {
        if (mLoadTask != null
                && (mLoadTask.getStatus() == AsyncTask.Status.RUNNING || mLoadTask.getStatus() == AsyncTask.Status.PENDING)) {
            mLoadTask.cancel(true);
        }
        if (mDirtyView != null) {
            mDirtyView.setVisibility(View.GONE);
            BitmapDrawable bit = (BitmapDrawable) mDirtyView.getDrawable();
            if (bit != null && bit.getBitmap() != null && !bit.getBitmap().isRecycled()) {
                ViewerUtil.recyle(bit.getBitmap());
            }
            mDirtyView.setImageBitmap(null);
            mDirtyView.destroyDrawingCache();
            mDirtyView = null;
        }
    }

    /**
     * Only the most recent HD task is tracked, so only that one is cancelled.
     */
    private void cancelUpdateHDTask() {
        if (mLoadHDTask != null && (mLoadHDTask.getStatus() == AsyncTask.Status.RUNNING || mLoadHDTask.getStatus() == AsyncTask.Status.PENDING)) {
            mLoadHDTask.cancel(true);
        }
    }

    /**
     * Overlay and HD work are stopped before the page changes so no high-resolution result for the
     * old page is applied; then the cache is rebuilt around the new page, the page number shown
     * and the page rendered.
     */
    @Override
    protected void showCurrentPage(int pageNo) {
        // Reset the dirtyView
        setDirtyViewGone();
        cancelUpdateHDTask();
        mState.setCurrentPageNo(pageNo);

        //Recache texture bitmap
        initBitmapMemCache();
        setNavigatorPageNum();
        mCurlView.rendererCurrentPage();
    }

    /**
     * Draws the source flipped horizontally into a new RGB_565 bitmap: scaling x by -1 then
     * shifting by the width maps x to width - x, so with width 100 a pixel at x 10 lands at x 90.
     * A null or recycled source yields initBit, and the source itself is not recycled here.
     */
    private Bitmap createMirrorBitmap(Bitmap srcBitmap) {
        Bitmap mirror;
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            mirror = Bitmap.createBitmap(srcBitmap.getWidth(),
                    srcBitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mirror);
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(-1, 1);
            matrix.postTranslate(srcBitmap.getWidth(), 0);
            canvas.drawBitmap(srcBitmap, matrix, new Paint());
        } else {
            mirror = initBit;
        }
        return mirror;
    }

    /**
     * Builds the back-face texture: the colour matrix adds 80 to red, green and blue, clamped at
     * 255, and leaves alpha unchanged, so a pixel (100, 150, 200) becomes (180, 230, 255). Null,
     * recycled or placeholder input returns initBit.
     */
    public Bitmap colorFilter(Bitmap bitmap) {
        Bitmap dstBitMap;
        if (bitmap != null && !bitmap.isRecycled() && bitmap != initBit) {
            dstBitMap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(dstBitMap);
            Paint mPaint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.set(new float[]{1, 0, 0, 0, 80f, 0, 1, 0, 0,
                    80f, 0, 0, 1, 0, 80f, 0, 0, 0, 1, 0});
            ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
            mPaint.setColorFilter(cmcf);
            canvas.drawBitmap(bitmap, 0, 0, mPaint);
        } else {
            dstBitMap = initBit;
        }
        return dstBitMap;
    }

    /**
     * Rebuilds the cache under mCacheLock around the current page: spreads keep pageNo ± 4, each
     * passed through mirrorBitmap, single pages keep pageNo ± 3, both clamped to 1..mPageCount, so
     * page 2 of 10 loads keys 1 to 5. searchBit is reset and rebuilt for a page in range that
     * matches the search, from SearchTaskResult boxes with server version 2 or from
     * mSearchPageDrawText with version 3.
     */
    private void initBitmapMemCache() {
        synchronized (mCacheLock) {
        if (!isFinishing() && mPagesCache != null) {
            mPagesCache.clear();
            searchBit = null;
            final int pageNo = mState.getCurrentPageNo();
            if (mState.isLandscape() && mState.mIsSpread) {
                int minNo = Math.max(1, (pageNo - 4));
                int maxNo = Math.min(pageNo + 4, mState.mPageCount);
                for (int i = minNo; i <= maxNo; i++) {
                    Bitmap bit = FileCache.getBitmap(String.format(GLRichActivity.this.imgPath, i), i, mKey, mOptions, false);
                    bit = mirrorBitmap(i, bit);
                    mPagesCache.put(i, bit);
                }
            } else {
                int minNo = Math.max(1, (pageNo - 3));
                int maxNo = Math.min(pageNo + 3, mState.mPageCount);
                for (int i = minNo; i <= maxNo; i++) {
                    Bitmap b = FileCache.getBitmap(String.format(GLRichActivity.this.imgPath, i), i, mKey, mOptions, false);
                    mPagesCache.put(i, b);
                    //search init result
                    if (b != null && SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber == i && mServerVersion == 2) {
                        searchBit = mFind.drawFindCoordinate(i - 1,
                                b, SearchTaskResult.get().searchBoxes);
                    } else if (mServerVersion == 3 && mSearchPageDrawText != null && mSearchPageDrawText.getPageNo() == i) {
                        searchBit = mFind.drawFindCoordinate(i - 1,
                                b, mSearchPageDrawText);
                    }
                }
            }
        }
        }
    }

    /**
     * Mirrors one-based page i by parity: with a cover, odd pages when curling to the right and
     * even pages otherwise; without a cover the parities swap, so with a cover and right curl page
     * 3 is mirrored but page 4 is not. Only the no-cover branch draws the search overlay for the
     * result page.
     */
    private Bitmap mirrorBitmap(int i, Bitmap bit) {
        if (mState.mIsHavingCover) {
            if (mState.mIsCurlToRight) {
                if ((i % 2) != 0) {
                    bit = createMirrorBitmap(bit);
                }
            } else {
                if ((i % 2) == 0) {
                    bit = createMirrorBitmap(bit);
                }
            }
        } else {
            if (mState.mIsCurlToRight) {
                if ((i % 2) == 0) {
                    bit = createMirrorBitmap(bit);
                }
            } else {
                if ((i % 2) != 0) {
                    bit = createMirrorBitmap(bit);
                }
            }
            //Draw search coordinate of initial search result
            if (bit != null) {
                if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber == i) {
                    searchBit = mFind.drawFindCoordinate(i,
                            bit, SearchTaskResult.get().searchBoxes);
                }
            }
        }
        return bit;
    }

    /**
     * Callback for finished HD loads, where bits maps texture slot to bitmap. Every bitmap is
     * recycled and the call ends if the activity is finishing, the screen is changing, an
     * animation, curl, scale or fling is running, or zero-based pageNo is no longer the page or
     * spread page on screen; otherwise each becomes a texture and a render is requested.
     */
    public void updateHDBitmap(int pageNo, int viewType, GLRichPage page, HashMap<Integer, Bitmap> bits) {
        if (isFinishing() || mState == null || mState.mScreenStatuChanged || mState.mIsAnimate
                || mState.mIsCurling || mState.mIsScaling || mState.mIsFling) {
            ViewerUtil.recyleMaps(bits);
            return;
        }
        if (mState.isLandscape() && mState.mIsSpread) {
            if (viewType == ViewerConstants.SPREAD_LEFT_PAGE && pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) - 1) {
                ViewerUtil.recyleMaps(bits);
                return;
            } else if (viewType == ViewerConstants.SPREAD_RIGHT_PAGE
                    && pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) - 1) {
                ViewerUtil.recyleMaps(bits);
                return;
            }
        } else {
            if (pageNo != mState.getCurrentPageNo() - 1) {
                ViewerUtil.recyleMaps(bits);
                return;
            }
            if (pageNo < 0) {
                ViewerUtil.recyleMaps(bits);
                return;
            }
        }
        for (Iterator<Map.Entry<Integer, Bitmap>> it = bits.entrySet()
                .iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Bitmap> entry = it.next();
            int key = entry.getKey();
            Bitmap bit = entry.getValue();
            page.setTexture(bit, key);
        }
        mCurlView.requestRender();
        mCurlView.updateCurrentView();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from onCreate and releases cached pages and overlay work before
        // the manager is destroyed.
        super.onDestroy();
        unregisterReceiver(mMasterResetReciever);
        ViewerConstants.getInstans().onDestroys();
        recyleResources();
        mManagerInterface.onDestory();
    }

    /**
     * Clearing and nulling the cache under mCacheLock makes getDefaultBitmap return null and makes
     * cache fills skip; leaving mScreenStatuChanged true makes later HD and overlay callbacks bail
     * out. It runs from both the back key and onDestroy, and its null checks let a second call
     * pass.
     */
    private void recyleResources() {
        synchronized (mCacheLock) {
            if (mPagesCache != null) {
                mPagesCache.clear();
                mPagesCache = null;
            }
        }
        if (mCurlView != null) {
            mCurlView.clearRichView();
            mCurlView.destroyDrawingCache();
        }
        setDirtyViewGone();
        cancelUpdateHDTask();
        if (mState != null) {
            mState.mScreenStatuChanged = true;
        }
    }

    /**
     * Callback from UpdateDirtyViewTask. After the basic null and finishing check, the bitmap is
     * shown only if it comes from the latest task, no scaling, motion, animation, fling or
     * minimum-scale state blocks HD, zero-based pageNo is still current and dirtyView is still the
     * live overlay; each rejection after that first check recycles it.
     */
    public void updateDirtyView(int hashCode, ImageView dirtyView, Bitmap bit, int pageNo) {
        if (isFinishing() || bit == null || dirtyView == null) {
            return;
        }
        if (hashCode != mUpdateDirtyTaskHashCode) {
            ViewerUtil.recyle(bit);
            return;
        }
        if (mState.mNotRendererHD || SCALING
                || mCurlView.isMinScale() || mState.mIsMotionEvent || mState.mIsAnimate
                || mState.mIsFling || ((GLRichActivity.this.mState.getCurrentPageNo() - 1) != pageNo)) {
            ViewerUtil.recyle(bit);
            return;
        }
        if (mDirtyView != null && mDirtyView == dirtyView) {
            if (!bit.isRecycled()) {
                dirtyView.setImageBitmap(bit);
                dirtyView.setVisibility(View.VISIBLE);
            }
        } else {
            ViewerUtil.recyle(bit);
        }
    }

    @Override
    protected void clearSearchResultPage() {
        // Showing the page again rebuilds the cache, which resets searchBit unless a search result
        // still matches a page in range.
        showCurrentPage(mState.getCurrentPageNo());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the menu hidden stops thumbnail loading and releases page resources before the
        // base class handles the key; with the menu shown the base class handles it alone.
        if (keyCode == KeyEvent.KEYCODE_BACK && !mState.mMenuVisible) {
            stopLoadThumbnail();
            recyleResources();
            System.gc();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void cleanClick() {
        mCurlView.cleanClick();
    }

    /**
     * Page recorded when a configuration change takes the plain path; its parity picks the page
     * shown on the next change to portrait with saved state.
     */
    private int backRoteScreenPageNo;

    /**
     * Each tab button resets all three backgrounds, highlights itself and moves the pager to page
     * 0, 1 or 2; onPageSelected does the same highlighting when the user swipes.
     */
    class MyTagBtnOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            initTagButton();
            switch (v.getId()) {
                case R.id.aa_lcy_viewer_tagbutton_left:
                    btnViewPageMenuLeft.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_left_bg_press);
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.aa_lcy_viewer_tagbutton_center:
                    btnViewPageMenuCenter.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_center_bg_press);
                    mViewPager.setCurrentItem(1);
                    break;
                case R.id.aa_lcy_viewer_tagbutton_right:
                    btnViewPageMenuRight.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_right_bg_press);
                    mViewPager.setCurrentItem(2);
                    break;
            }
        }
    }

    /**
     * Looks up the tab buttons and pager in the current layout, so it has to run after every
     * setContentView; the three pager pages are separate inflations of the same layout.
     */
    private void initMyView() {
        mViewPager = (ViewPager) findViewById(R.id.aa_lcy_viewer_viewpager);
        btnViewPageMenuLeft = (Button) findViewById(R.id.aa_lcy_viewer_tagbutton_left);
        btnViewPageMenuCenter = (Button) findViewById(R.id.aa_lcy_viewer_tagbutton_center);
        btnViewPageMenuRight = (Button) findViewById(R.id.aa_lcy_viewer_tagbutton_right);
        viewInfoRel = (RelativeLayout) findViewById(R.id.aa_lcy_viewer_info_rel);

        MyTagBtnOnClick mOnclick = new MyTagBtnOnClick();
        btnViewPageMenuLeft.setOnClickListener(mOnclick);
        btnViewPageMenuCenter.setOnClickListener(mOnclick);
        btnViewPageMenuRight.setOnClickListener(mOnclick);

        List<View> mViews = new ArrayList<View>();
        mViews.add(LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.aa_lcy_viewer_viewpager_tag_menu, null));
        mViews.add(LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.aa_lcy_viewer_viewpager_tag_menu, null));
        mViews.add(LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.aa_lcy_viewer_viewpager_tag_menu, null));
        mPagerAdapter = new MyViewPagerAdapter(mViews);

        // Consume touches so they don't reach the views below
        viewInfoRel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                initTagButton();
                switch (position) {
                    case 0:
                        btnViewPageMenuLeft.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_left_bg_press);
                        break;
                    case 1:
                        btnViewPageMenuCenter.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_center_bg_press);
                        break;
                    case 2:
                        btnViewPageMenuRight.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_right_bg_press);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Restores the unpressed background on all three tabs; callers then set the pressed one.
     */
    private void initTagButton() {
        btnViewPageMenuLeft.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_left_bg);
        btnViewPageMenuCenter.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_center_bg);
        btnViewPageMenuRight.setBackgroundResource(R.drawable.aa_lcy_viewer_menu_button_right_bg);
    }
}

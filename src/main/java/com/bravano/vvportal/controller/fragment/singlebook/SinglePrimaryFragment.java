/*
 * Shows one book's cover, a blurred copy of the cover as background, and a button that buys, logs
 * in or opens the book, depending on the book's charge and payment state. Each onStart asks the
 * database for the book over a local broadcast. DetailReceiver takes the reply, falls back to a
 * server fetch when it is null, and calls setViews once data arrives. Login, logout, payment and
 * purchase broadcasts re-fetch or update the book and redraw the button. VOLLEY_TAG is the shared
 * per-instance key for cancelling requests, tagging broadcast actions and opening the pay
 * fragment, and it is kept across recreation through saved state.
 */
package com.bravano.vvportal.controller.fragment.singlebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.ImageTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.tools.volleytool.RequestTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerDetail;
import com.bravano.vvportal.worker.alipay.AlipayReceiver;

public class SinglePrimaryFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Bundle key under which the loaded book is serialized, so a recreated view can redraw before
     * fresh data arrives.
     */
    private static final String KEY_BOOK_OBJ = "key_book_obj";

    /**
     * Fragment tags handed to the Alipay receiver and the pay fragment for their progress and
     * confirm dialogs.
     */
    private static final String TAG_FRAG_PROGRESS = "single_primary_pro";
    private static final String TAG_FRAG_CONFIRM = "single_primary_confirm";

    /**
     * Values of freeType; btnBuyReadClick uses them to choose between paying, logging in and
     * opening the book.
     */
    private final static int FREE_TYPE_BUY = 0;
    private final static int FREE_TYPE_LOGIN = 1;
    private final static int FREE_TYPE_READ = 2;

    private SingleBookActivity mActivity;

    private DetailReceiver mReceiver;

    private NetworkImageView ivCover;
    private ImageView btnBuyRead;
    private View rlBG;

    /**
     * Built from the creation time so each instance has its own key; it suffixes the
     * "awdets"/"awdetf" actions so only this instance reacts to its own server result.
     */
    private String VOLLEY_TAG;
    private long tag;

    private MyBookWithPayed bookWithPayed;
    /**
     * Comes either from the activity's cached cover or from BlurBitmapTask; it is handed to the
     * activity on save so a recreated fragment can skip blurring.
     */
    private Bitmap mBlurBM;
    private AlipayReceiver alipayReceiver;

    private int bookId;
    private Handler mHandler;

    /**
     * Passed to openBook; it is true while the button is in the buy or login state and false when
     * it reads.
     */
    private boolean shiduFlag;
    private int freeType;

    public static SinglePrimaryFragment newInstance() {
        return new SinglePrimaryFragment();
    }

    @Override
    public void onDestroy() {
        // Cancels requests by tag and drops pending handler posts, including a delayed exit from
        // shutDownApp and queued blur tasks, then unregisters both receivers.
        super.onDestroy();
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        mHandler.removeCallbacksAndMessages(null);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        AlipayReceiver.unregisterAlipayReceiver(alipayReceiver);
        //清除缓存
        mActivity.clearSingleCover();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (SingleBookActivity) activity;
        // onCreate runs after onAttach, so on a first attach the receiver is still null; a
        // re-attach points the existing receiver at the new activity's fragment manager.
        if (alipayReceiver != null) alipayReceiver.setManager(mActivity.fragmentManager);
    }

    private void initAlipayReceiver() {
        alipayReceiver = AlipayReceiver.initAlipayReceiver(VOLLEY_TAG, mActivity, mActivity.fragmentManager, TAG_FRAG_PROGRESS, TAG_FRAG_CONFIRM);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = System.currentTimeMillis();

        // A restored instance reuses its saved tag so its broadcast actions and pay fragment keys
        // still match.
        if (savedInstanceState == null)
            VOLLEY_TAG = "frag_single_primary" + tag;
        else {
            VOLLEY_TAG = savedInstanceState.getString("key_frag_action");
        }
        // Fixed id used for the database request and for stopping the download on logout; server
        // refreshes use bookWithPayed.id instead.
        bookId = 673;
        mHandler = new Handler();
        shiduFlag = true;
        freeType = FREE_TYPE_BUY;
        // Must run after VOLLEY_TAG is assigned, because the filter actions embed it.
        initReceiver();
        initAlipayReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_BOOK_OBJ, bookWithPayed);
        outState.putString("key_frag_action", VOLLEY_TAG);

        //save blur bitmap to activity
        if (mBlurBM != null) mActivity.saveSingleCover(mBlurBM);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_primary, container, false);
        getViews(view);
        initBookSize();
        // onTouch returns true, so touches on blank areas are consumed here instead of reaching
        // views underneath.
        view.setOnTouchListener(this);
        checkBookDetail(savedInstanceState);
        return view;
    }

    /**
     * Sizes the cover from the window width with a height-to-width ratio of 1.33. On a phone with
     * a window width of 1080 and a margin of 40, the width is 1000 and the height is 1330. On a
     * landscape pad the height comes first and the width is height / 1.33. On a portrait pad,
     * twice the button size plus its two margins is taken off the width.
     */
    private void initBookSize() {
        ViewGroup.LayoutParams lp = ivCover.getLayoutParams();

        Resources res = getResources();

        int height;
        int width;

        if (MyApplication.isPad) {
            if (DeviceInfoTool.screenIsLand()) {
                float shadow = res.getDimension(R.dimen.single_card_shadow_width);
                float marginT = res.getDimension(R.dimen.single_primary_book_cover_margin);
                height = (int) (MyApplication.mWindowWidthPixels - (marginT + shadow) * 2);
                width = (int) (height / 1.33);
            } else {
                float buyMargin = res.getDimension(R.dimen.single_primary_btn_buy_margin);
                float buySize = res.getDimension(R.dimen.single_primary_btn_buy_read_size);
                width = (int) (MyApplication.mWindowWidthPixels - (buyMargin * 2 + buySize) * 2);
                height = (int) (width * 1.33);
            }
        } else {
            float marginH = res.getDimension(R.dimen.single_primary_book_cover_phone_margin_h);
            width = (int) (MyApplication.mWindowWidthPixels - marginH * 2);
            height = (int) (width * 1.33);
        }
        lp.height = height;
        lp.width = width;
        ivCover.setLayoutParams(lp);
    }


    private void checkBookDetail(final Bundle savedInstanceState) {
        // Clicks stay disabled even after restoring, because only setViews re-enables them once
        // database or server data arrives.
        setBtnClickable(false);
        if (savedInstanceState != null) {
            bookWithPayed = (MyBookWithPayed) savedInstanceState.getSerializable(KEY_BOOK_OBJ);
            if (bookWithPayed != null) {
                setBookCover();
                setBlurBG();
                setBtnBuyAndRead();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the screen refreshes after returning from the reader or the pay
        // screen.
        getSingleDataFromDB();
    }

    private void getSingleDataFromDB() {
        LogTool.logFlow("DB获取数据");
        // DetailReceiver receives the answer as "action_df_return_single_book" with the book under
        // the same "kdfd" key.
        Intent i = new Intent("action_df_get_single_book");
        i.putExtra("kdfd", bookId);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    private void getViews(View view) {
        rlBG = view.findViewById(R.id.rl_single_primary_bg);
        ivCover = (NetworkImageView) view.findViewById(R.id.iv_single_book_cover);
        btnBuyRead = (ImageView) view.findViewById(R.id.btn_single_book_buy_read);
    }

    /**
     * When initFlag is true this is the first load and there is nothing to show, so a failure
     * shuts the app down. When it is false this is a refresh, and a failure falls back to the
     * database copy.
     */
    private void getSingleDataFromServer(final int bookId, final boolean initFlag) {
        LogTool.logFlow("服务器获取数据");
        if (RequestModel.networkIsAvailable()) {
            WorkerDetail.getBookInfo(true, bookId, VOLLEY_TAG, new VVPRequestListener() {
                @Override
                public void onResponse(String response) {
                    // The tag and 20 passed here are what DetailReceiver matches on the
                    // "awdets"/"awdetf" actions and the "kwf" flag.
                    WorkerDetail.parseBookInfoBySingleBook(VOLLEY_TAG, 20, response, initFlag);
                }

                @Override
                public void onError() {
                    mActivity.netWorkNotOkToast();
                    if (initFlag) {
                        shutDownApp();
                    } else {
                        getSingleDataFromDB();
                    }
                }
            });
        } else {
            mActivity.netWorkNotOkToast();
            if (initFlag) {
                shutDownApp();
            } else {
                getSingleDataFromDB();
            }
        }
    }

    private void shutDownApp() {
        mActivity.appErrorToast();
        // Exits after 4000 ms so the error toast can be seen; onDestroy removes this post if the
        // fragment goes first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 4000);
    }

    /**
     * Listeners are set before clicks are enabled. The cover is set before the blur, because
     * BlurBitmapTask reads the cover bitmap from the memory cache.
     */
    private void setViews() {

        setListeners();

        setBookCover();

        setBlurBG();

        setBtnBuyAndRead();

        checkDownload();

        setBtnClickable(true);
    }

    /**
     * 是否需要接着下载
     */
    private void checkDownload() {
        LogTool.logFlow("single，检查是否需要下载");

        // A download starts only when dStatus is not 3 (the value "adownok" sets) and payed is 2
        // (the value handlePaySuccess sets).
        if (bookWithPayed.dStatus != 3) {
            LogTool.logFlow("single,未下载完");
            if (bookWithPayed.payed == 2) {
                LogTool.logFlow("single进行下载");
                downloadBook();
            }
        }
    }

    private void setListeners() {
        ivCover.setOnClickListener(this);
        btnBuyRead.setOnClickListener(this);
    }

    private void setBtnClickable(boolean b) {
        btnBuyRead.setClickable(b);
        ivCover.setClickable(b);
    }

    /**
     * charge 3 reads when payed is 2 and otherwise buys; charge 2 reads for member type 1 and
     * otherwise asks to log in; charge 1 always reads. Any other charge leaves the button image
     * and both flags unchanged.
     */
    private void setBtnBuyAndRead() {
        if (bookWithPayed.charge == 3) {
            if (bookWithPayed.payed == 2) {
                btnBuyRead.setImageResource(R.mipmap.btn_single_read);
                shiduFlag = false;
                freeType = FREE_TYPE_READ;
            } else {
                btnBuyRead.setImageResource(R.mipmap.btn_single_buy);
                shiduFlag = true;
                freeType = FREE_TYPE_BUY;
            }
        } else if (bookWithPayed.charge == 2) {
            if (MyApplication.member.type == 1) {
                btnBuyRead.setImageResource(R.mipmap.btn_single_read);
                shiduFlag = false;
                freeType = FREE_TYPE_READ;
            } else {
                btnBuyRead.setImageResource(R.mipmap.btn_single_login);
                shiduFlag = true;
                freeType = FREE_TYPE_LOGIN;
            }
        } else if (bookWithPayed.charge == 1) {
            btnBuyRead.setImageResource(R.mipmap.btn_single_read);
            shiduFlag = false;
            freeType = FREE_TYPE_READ;
        }
    }

    private void setBookCover() {
        String url = "http://images.example/files/image/" + bookWithPayed.cover;
        // The cache key is the MD5 of the full image URL. A cached bitmap is shown at once, and
        // both branches still set the network URL.
        Bitmap bm = MyApplication.mMemoryCache.getBitmapFromCahce(MD5.md5(url));
        if (bm == null) {
            RequestTool.setBookImageUrl(ivCover, bookWithPayed.cover, true);
        } else {
            ivCover.setImageBitmap(bm);
            RequestTool.setBookImageUrl(ivCover, bookWithPayed.cover, true);
        }
    }

    private void setBlurBG() {
        Bitmap detailBitmap = mActivity.getSingleCover();
        if (detailBitmap == null) {
            // Posted so the blur runs on the thread pool after the current message; the task
            // retries through onPostExecute until the cover is cached.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new BlurBitmapTask().executeOnExecutor(MyApplication.threadPool, bookWithPayed.cover);
                }
            });
        } else {
            rlBG.setBackground(new BitmapDrawable(MyApplication.instance.getResources(), detailBitmap));
            mBlurBM = detailBitmap;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        //防止重复点击
        setBtnClickable(false);
        switch (v.getId()) {
            case R.id.iv_single_book_cover:
                openBook();
                break;
            case R.id.btn_single_book_buy_read:
                btnBuyReadClick();
                break;
        }

        //延迟恢复点击
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBtnClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    private void btnBuyReadClick() {
        switch (freeType) {
            case FREE_TYPE_BUY:
                alipay();
                break;
            case FREE_TYPE_LOGIN:
                login();
                break;
            case FREE_TYPE_READ:
                openBook();
                break;
        }
    }

    private void login() {
        mActivity.thirdLogin();
    }

    private void openBook() {
        //打开书
        ViewerModel.getInstance().openBookLoadingAct(bookWithPayed.id, shiduFlag, false);
    }

    private void downloadBook() {
        ViewerModel.getInstance().downloadBook(bookWithPayed.id);
    }

    class BlurBitmapTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(params[0])) {
                String url = "http://images.example/files/image/" + params[0];
                Bitmap bookBM = MyApplication.mMemoryCache.getBitmapFromCahce(MD5.md5(url));
                //将封面做成背景模糊
                if (bookBM != null) {
                    // Written on the worker thread, so onSaveInstanceState may see it only after
                    // the task finishes.
                    mBlurBM = ImageTool.doBlur(bookBM);
                    bitmap = mBlurBM;
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            //设置背景模糊
            if (result != null) {
                rlBG.setBackground(new BitmapDrawable(MyApplication.instance.getResources(), result));
            } else {
                // With no cached cover yet, this schedules another blur attempt instead of leaving
                // the background empty.
                setBlurBG();
            }
        }
    }

    class DetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int flag = intent.getIntExtra("kwf", -1);

            if (action.equals("awdets" + VOLLEY_TAG)) {
                // Only results parsed with flag 20, the value getSingleDataFromServer passes, are
                // taken.
                if (flag == 20) {
                    bookWithPayed = (MyBookWithPayed) intent.getSerializableExtra("kwd");
                    setViews();
                    LogTool.logFlow("singlePrimary_服务器返回" + String.valueOf(bookWithPayed));
                }
            } else if (action.equals("awdetf" + VOLLEY_TAG)) {
                if (flag == 20) {
                    boolean initFlag = intent.getBooleanExtra("kddatainitflag", false);
                    // A failed initial load ends the app, while a failed refresh keeps the current
                    // data.
                    if (initFlag) {
                        shutDownApp();
                    }
                }
            } else if (action.equals("aloginsuc")) {
                handleLoginAndLogout();
            } else if (action.equals("alogoutsuc")) {
                handleLoginAndLogout();
                // After logout, a download of this book is stopped as well as the data being
                // refreshed.
                mActivity.stopDownload(bookId);
            } else if (action.equals("abookpaysuc")) {
                int id = intent.getIntExtra("kditei", -1);
                // Payments for other books are ignored.
                if (id == bookWithPayed.id) {
                    handlePaySuccess();
                }
            } else if (action.equals("adownok")) {
                // Prevents a later checkDownload from starting the download again.
                bookWithPayed.dStatus = 3;
            } else if (action.equals("ahasgotpurchase")) {
                handleHasGotPurchase();
            } else if (action.equals("action_df_return_single_book")) {
                bookWithPayed = (MyBookWithPayed) intent.getSerializableExtra("kdfd");
                if (bookWithPayed == null) {
                    // Nothing is stored locally yet, so this is treated as the initial load.
                    getSingleDataFromServer(bookId, true);
                } else {
                    LogTool.logFlow("singlePrimary_数据库返回" + String.valueOf(bookWithPayed));
                    setViews();
                }
            } else if (action.equals("apayfraggetbooksuccess")) {
                handleLoginAndLogout();
            }
        }
    }

    private void handleHasGotPurchase() {
        LogTool.logFlow("singlePrimary_收到书架更新");
        // Re-reads the updated record, and clicks stay disabled until setViews runs on the reply.
        getSingleDataFromDB();
        setBtnClickable(false);
    }

    private void handlePaySuccess() {
        // Setting payed locally lets setBtnBuyAndRead switch a charge-3 book to read and lets
        // checkDownload start the download without waiting for the server.
        bookWithPayed.payed = 2;
        btnBuyRead.setClickable(true);
        setBtnBuyAndRead();
        LogTool.logFlow("singlePrimary_购买成功，进行下载");
        checkDownload();
    }

    private void handleLoginAndLogout() {
        LogTool.logFlow("singlePrimary_收到退出/登录广播");
        // initFlag is false, so a failed refresh falls back to the database instead of exiting.
        getSingleDataFromServer(bookWithPayed.id, false);
        setBtnClickable(false);
    }

    private void alipay() {
        if (RequestModel.networkIsAvailable()) {
            // VOLLEY_TAG is passed both as the request tag and as the last argument, alongside the
            // progress fragment tag.
            mActivity.showPayFragment(bookWithPayed.id, 1, bookWithPayed.name, String.valueOf(bookWithPayed.currentPrice), VOLLEY_TAG, TAG_FRAG_PROGRESS, VOLLEY_TAG);
        } else {
            mActivity.netWorkNotOkToast();
        }
    }

    private void initReceiver() {
        mReceiver = new DetailReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_df_return_single_book");
        mFilter.addAction("awdets" + VOLLEY_TAG);
        mFilter.addAction("awdetf" + VOLLEY_TAG);
        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");
        mFilter.addAction("abookpaysuc");
        mFilter.addAction("ahasgotpurchase");
        mFilter.addAction("adownok");
        mFilter.addAction("apayfraggetbooksuccess");
        // The receiver stays registered from onCreate until onDestroy, so broadcasts are handled
        // even while the fragment is stopped.
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }
}

/*
 * Base activity for the welcome, book shop and single book screens. On create it tags itself with
 * an activity type and registers its receivers. It then restores or fetches the device token and
 * member held in MyApplication's static fields, and has InitDeviceModel init the user with that
 * type. Results come back as local broadcasts to BookshelfBaseReceiver, which compares the type
 * they carry with its own, so only the requesting screen reacts. A DataFragment, found or added by
 * tag, holds bitmaps for subclasses, and one Handler runs all delayed work, which onDestroy
 * cancels.
 */
package com.bravano.vvportal.controller.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadreceiver.GlobalReceiver;
import com.bravano.vvportal.controller.fragment.datafragment.DataFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.interfaces.clicklistener.OnPersonalLoginClickListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.InitDeviceModel;
import com.bravano.vvportal.worker.WorkerLogin;
import com.bravano.vvportal.worker.WorkerPopupFragment;

public class BookshelfBaseActivity extends PhoneScreenPortActivity implements OnPersonalLoginClickListener {
    /**
     * Activity type codes. The type is handed to InitDeviceModel and compared with the "kwd" extra
     * of the "ainitus" broadcast. Since actType defaults to 0, a subclass that none of
     * setActFlag's checks matches counts as ACT_WELCOME.
     */
    protected static final int ACT_WELCOME = 0;
    protected static final int ACT_BOOK_SHOP = 1;
    protected static final int ACT_SHINGLE_BOOK = 2;

    protected static final String TAG_FRAG_DATA = "tag_frag_data";

    protected static final String KEY_CURRENT_PAGE = "key_current_page";

    protected static final long EXIT_WAIT_TIME = 2000;

    /**
     * Static, so it holds the tag set by the most recent onCreate of any instance. It is passed to
     * initDeviceToken, and onDestroy uses it to cancel queued requests.
     */
    private static String VOLLEY_TAG;

    protected static long backKeyTouchTime = 0;

    private BookshelfBaseReceiver mReceiver;
    private GlobalReceiver mGlobalReceiver;

    /**
     * Created in onCreate. Every delayed post in this class goes through it, so onDestroy can drop
     * all pending ones with removeCallbacksAndMessages(null).
     */
    private Handler mHandler;

    /**
     * Time of onCreate; handleUserSuccessInWelcome measures from it to keep the welcome screen up
     * for a minimum time.
     */
    private long initTime;

    /**
     * Read back from saved state both in onCreate, through checkCurrentPage, and in
     * onRestoreInstanceState.
     */
    public int currentPage;

    private int actType;

    protected OnPersonalPageSelectedListener mOnPersonalPageSelectedListener;
    private DataFragment mDataFrag;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the static member and token so restoreMemberAndToken can put them back when the
        // activity is recreated.
        outState.putSerializable("member", MyApplication.member);
        outState.putSerializable("token", MyApplication.deviceToken);
        outState.putInt(KEY_CURRENT_PAGE, currentPage);
        LogTool.logFlow("base_Act_保存数据_actType:" + actType);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE);
        LogTool.logFlow("base_Act_恢复数据_actType:" + actType);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the shop and single book screens forward results flagged by other screens; the
        // welcome screen skips this.
        if (this instanceof BookShopActivity || this instanceof SingleBookActivity) {
            whetherSendPayLoginBroadcast();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Turns MyApplication's one-shot flags into broadcasts. Each set success flag posts its
     * broadcast 1000 ms later, and then all login and pay flags are cleared at once, so a later
     * onResume does not send the same success again. The pay and collect ids are read inside the
     * runnables, when they run, and are set to -1 after sending. With no collect success, the
     * collect id is reset right away.
     */
    private void whetherSendPayLoginBroadcast() {
        /*如果在详情页、阅读页、店铺页启动登录成功，发送登录成功广播*/
        if (MyApplication.viewerLoginSuccess) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogTool.logLoginFlag("登录成功，发送书架登录广播" + MyApplication.viewerLoginSuccess);
                    WorkerLogin.sendLoginBroadcast();
                }
            }, 1000);
        }

        if (MyApplication.viewerPaySuccess) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogTool.logLoginFlag("购买成功，发送书架购买广播" + MyApplication.viewerPaySuccess);
                    BroadcastTool.sendPaySuccessBroadcast(MyApplication.viewerPayId, 1);
                    MyApplication.viewerPayId = -1;
                }
            }, 1000);
        }

        MyApplication.viewerPayClickFlag = false;
        MyApplication.viewerPaySuccess = false;
        MyApplication.viewerLoginClickFlag = false;
        MyApplication.viewerLoginSuccess = false;

        if (MyApplication.viewerCollBookSucess) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogTool.logLoginFlag("收藏成功，发送书架收藏广播" + MyApplication.viewerCollBookSucess);
                    BroadcastTool.sendBookAddCollToDetail(MyApplication.viewerCollBookId);
                    /*广播发出后再重置收藏id*/
                    MyApplication.viewerCollBookId = -1;
                }
            }, 1000);
        } else {
            MyApplication.viewerCollBookId = -1;
        }

        MyApplication.viewerCollBookSucess = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what onCreate set up: both receivers, any pending handler posts and queued
        // requests under the current tag. This way no delayed work or broadcast reaches this
        // activity after destruction.
        unregisterGlobalReceiver();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initFragmentManager();
        super.onCreate(savedInstanceState);

        /*设置act标记*/
        setActFlag();

        /*初始化请求的网络tag*/
        VOLLEY_TAG = "vvp_base" + System.currentTimeMillis();

        /*初始化基类handler和时间戳*/
        mHandler = new Handler();
        initTime = System.currentTimeMillis();

        /*初始化全局广播，活动act和局部广播*/
        initGlobalReceiver();
        // Both receivers are registered before checkMember starts the user init whose result is
        // tagged with actType.
        initReceiver();

        /*还原数据*/
        restoreMemberAndToken(savedInstanceState);
        // Order matters here. Saved state is restored first. checkToken then replaces the token
        // with the intent's "token" extra or a newly requested one. Last, checkMember passes that
        // token to initUser when no member is held.
        checkToken();
        checkMember();
        checkCurrentPage(savedInstanceState);
    }

    /**
     * SingleBookActivity is checked before BookShopActivity; a class matching neither keeps the
     * default 0.
     */
    private void setActFlag() {
        if (this instanceof WelcomeActivity) {
            actType = ACT_WELCOME;
        } else if (this instanceof SingleBookActivity) {
            actType = ACT_SHINGLE_BOOK;
        } else if (this instanceof BookShopActivity) {
            actType = ACT_BOOK_SHOP;
        }
    }

    private void checkCurrentPage(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE);
        }
    }

    /**
     * Registers a connectivity-change receiver only for the shop and single book screens.
     * unregisterGlobalReceiver uses the same test, so each registration is paired with one
     * unregistration.
     */
    private void initGlobalReceiver() {
        if (this instanceof BookShopActivity || this instanceof SingleBookActivity) {
            LogTool.logFlow("bsAct，注册globalReceiver_actType:" + actType);
            mGlobalReceiver = new GlobalReceiver();
            IntentFilter globalFilter = new IntentFilter();
            globalFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mGlobalReceiver, globalFilter);
        } else {
            LogTool.logFlow("bsAct，不注册globalReceiver_actType:" + actType);
        }
    }

    private void unregisterGlobalReceiver() {
        if (this instanceof BookShopActivity || this instanceof SingleBookActivity) {
            LogTool.logFlow("bsAct，注销globalReceiver_actType:" + actType);
            unregisterReceiver(mGlobalReceiver);
        } else {
            LogTool.logFlow("bsAct，不注销globalReceiver_actType:" + actType);
        }
    }

    /**
     * Looks the DataFragment up by tag first, so a recreated activity reuses the one already in
     * its fragment manager instead of adding a second. Until this runs, the bitmap accessors below
     * do nothing and return null.
     */
    protected void initDataFrag() {
        mDataFrag = (DataFragment) fragmentManager.findFragmentByTag(TAG_FRAG_DATA);
        if (mDataFrag == null) {
            mDataFrag = new DataFragment();
            fragmentManager.beginTransaction().add(mDataFrag, TAG_FRAG_DATA).commit();
        }
    }

    /**
     * With no member held, asks InitDeviceModel to init the user with the current token. Otherwise
     * it reports success directly. Both paths are tagged with actType.
     */
    protected void checkMember() {

        if (MyApplication.member == null) {
            LogTool.logFlow("user为空_actType:" + actType);
            InitDeviceModel.initUser(MyApplication.deviceToken, actType);
        } else {
            LogTool.logFlow("user不为空_actType:" + actType);
            InitDeviceModel.sendInitUserSuccess(actType);
        }
    }

    /**
     * A missing extras bundle or an empty "token" extra both lead to a new token from
     * initDeviceToken. It is passed VOLLEY_TAG, which onCreate sets before calling this.
     */
    protected void checkToken() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            LogTool.logFlow("token_intent中的extra不为null_actType:" + actType);
            MyApplication.deviceToken = extras.getString("token");
            if (TextUtils.isEmpty(MyApplication.deviceToken)) {
                LogTool.logFlow("token为空_actType:" + actType);
                MyApplication.deviceToken = InitDeviceModel.initDeviceToken(VOLLEY_TAG);
            } else {
                LogTool.logFlow("token不为空_actType:" + actType);
            }
        } else {
            LogTool.logFlow("token_intent中的extra为null_actType:" + actType);
            MyApplication.deviceToken = InitDeviceModel.initDeviceToken(VOLLEY_TAG);
        }
    }

    /**
     * A saved member only fills an empty static field and never replaces one already in memory.
     * When state was saved, the saved token is copied back even if it is null.
     */
    private void restoreMemberAndToken(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Member oldMember = (Member) savedInstanceState.getSerializable("member");
            if (oldMember != null && MyApplication.member == null) {
                MyApplication.member = oldMember;
            }
            MyApplication.deviceToken = savedInstanceState.getString("token");
            LogTool.logFlow("onCreate中恢复member和Token" + MyApplication.member + "_actType:" + actType);
        }
    }

    /*
    * 主标题大缩略图
    * */

    public void saveSingleCover(Bitmap bm) {
        if (mDataFrag != null) {
            mDataFrag.saveSingleBookCover(bm);
        }
    }

    public Bitmap getSingleCover() {
        Bitmap bm = null;
        if (mDataFrag != null) {
            bm = mDataFrag.getSingleBookCover();
        }
        return bm;
    }

    public void clearSingleCover() {
        if (mDataFrag != null) {
            mDataFrag.clearSingleBookCover();
        }
    }

    /*
    * 详情页模糊背景图
    * */

    public void saveDetailBitmap(Bitmap mBlurBM, long tag) {
        if (mDataFrag != null) {
            mDataFrag.saveBlurBitmap(mBlurBM, tag);
        }
    }

    /**
     * Returns the blur bitmap stored under the same tag, or null when no DataFragment exists.
     */
    public Bitmap getDetailBitmap(long tag) {
        Bitmap bm = null;
        if (mDataFrag != null) {
            bm = mDataFrag.getBlurBitmap(tag);
        }
        return bm;
    }

    /*
    * 书架模糊背景图
    * */
    public void saveBSBitmap(Bitmap mBlurBM) {
        if (mDataFrag != null) {
            mDataFrag.saveBSBitmap(mBlurBM);
        }
    }

    public Bitmap getBSBitmap() {
        Bitmap bm = null;
        if (mDataFrag != null) {
            bm = mDataFrag.getBSBitmap();
        }
        return bm;
    }

    public void clearBSBitmap() {
        if (mDataFrag != null) {
            mDataFrag.clearBSBitmap();
        }
    }

    /*
    * 头像
    * */
    public void saveHeadBitmap(Bitmap bm) {
        if (mDataFrag != null) {
            mDataFrag.saveHeadBitmap(bm);
        }
    }

    public Bitmap getHeadBitmap() {
        Bitmap bm = null;
        if (mDataFrag != null) {
            bm = mDataFrag.getHeadBitmap();
        }
        return bm;
    }

    public void clearHeadBitmap() {
        if (mDataFrag != null) {
            mDataFrag.clearHeadBitmap();
        }
    }

    public void setOnPersonalPageSelectedListener(OnPersonalPageSelectedListener mListener) {
        mOnPersonalPageSelectedListener = mListener;
    }

    @Override
    public void onLoginClick() {
        thirdLogin();
    }

    /**
     * Handles the four actions registered in initReceiver. Both init-failure actions show a toast
     * and then schedule shutDownApp. The "abeenkick" action shows a dialog tagged "frag_been_kick"
     * and closes the pay fragment.
     */
    class BookshelfBaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ainitnf":
                    LogTool.logFlow("InitUser网络失败失败_actType:" + actType);
                    netWorkNotOkToast();
                    shutDownApp();
                    break;
                case "ainituf":
                    LogTool.logFlow("InitUser失败_actType:" + actType);
                    appErrorToast();
                    shutDownApp();
                    break;
                case "abeenkick":
                    WorkerPopupFragment.showBeenKickedDialog(getResources(), fragmentManager, "frag_been_kick");
                    closePayFragment();
                    break;
                case "ainitus":
                    // The extra defaults to -1, which matches no type, so a broadcast without it
                    // changes nothing. Each screen reacts only to a result carrying its own type,
                    // and only the welcome screen does more than log.
                    int act = intent.getIntExtra("kwd", -1);
                    LogTool.logFlow("收到user广播_actType:" + actType + "_act:" + act);
                    if (BookshelfBaseActivity.this instanceof WelcomeActivity && act == ACT_WELCOME) {
                        LogTool.logFlow("welcome成功");
                        handleUserSuccessInWelcome();
                    } else if (BookshelfBaseActivity.this instanceof BookShopActivity && act == ACT_BOOK_SHOP) {
                        LogTool.logFlow("shop成功");

                    } else if (BookshelfBaseActivity.this instanceof SingleBookActivity && act == ACT_SHINGLE_BOOK) {
                        LogTool.logFlow("single成功");
                    }
                    break;
            }
        }
    }

    private void initReceiver() {
        mReceiver = new BookshelfBaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ainitnf");
        filter.addAction("ainituf");
        filter.addAction("abeenkick");
        filter.addAction("ainitus");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * Keeps the welcome screen up for about 3000 ms when the user is ready early. At 500 ms after
     * onCreate the delay is 3000 − 500 = 2500 ms, and at 1400 ms it is 1600 ms. From 1500 ms on,
     * the home page starts at once.
     */
    private void handleUserSuccessInWelcome() {
        long ct = System.currentTimeMillis();
        if (ct - initTime < 1500) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAppHomePage();
                }
            }, 3000 - (ct - initTime));
        } else {
            startAppHomePage();
        }
    }

    /**
     * APP_TYPE 0 opens the book shop, and any other value opens the single book screen. The token
     * travels as the "token" extra that the next screen's checkToken reads, and finish takes the
     * welcome screen off the back stack.
     */
    private void startAppHomePage() {
        Intent i = new Intent();
        i.putExtra("token", MyApplication.deviceToken);
        if (MyApplication.APP_TYPE == 0) {
            i.setClass(this, BookShopActivity.class);
        } else {
            i.setClass(this, SingleBookActivity.class);
        }
        startActivity(i);
        finish();
    }

    /**
     * Exits the process 4000 ms later, giving the toast just shown time to appear. The post is
     * dropped if onDestroy runs first.
     */
    private void shutDownApp() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 4000);
    }
}

/*
 * Shows a series' books in a three-column grid and turns item clicks into actions: opening a book,
 * starting or cancelling a download, logging in, or paying. It then keeps the grid current from
 * local broadcasts about download state and payment success, and each broadcast is handed to the
 * adapter by book id. VOLLEY_TAG is the shared key: it tags network requests, the pay fragment and
 * the Alipay receiver, and it is kept across recreation through the saved state. onAttach must
 * supply the BookShopActivity before onCreate and the view setup use it, and onDestroy undoes what
 * onCreate registered.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.adapter.AdapterBookshelfSeries;
import com.bravano.vvportal.recyclerview.viewholder.BookshelfBodyHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerBookshelf;
import com.bravano.vvportal.worker.alipay.AlipayReceiver;

import java.util.ArrayList;

public class BookShelfSeriesItemFragment extends VVPBaseFragment implements BookshelfBodyHolder.OnBSItemClickListener, View.OnTouchListener{

    private RecyclerView rv;

    private AdapterBookshelfSeries adapter;

    /**
     * Comes from the "data" argument and is passed to the adapter as it is; the adapter then
     * updates rows by book id or by position.
     */
    private ArrayList<MyBookWithPayed> mBooks;

    private BookshelfSeriesReceiver mReceiver;

    //交易用
    private int buyPosition = -1;

    /**
     * Created in onCreate and passed to the adapter; onDestroy clears every pending callback and
     * message on it so nothing posted runs after the fragment is destroyed.
     */
    private Handler mHandler;


    /**
     * Fragment tags handed to both the pay flow and the Alipay receiver, so both can find the same
     * progress and confirm dialogs.
     */
    private final static String TAG_FRAG_PROGRESS = "frag_bs_series_progress";
    private final static String TAG_FRAG_CONFIRM = "frag_bs_series_confirm";

    private AlipayReceiver alipayReceiver;

    private BookShopActivity mActivity;


    /**
     * The position argument is used only to make VOLLEY_TAG distinct between sibling fragments;
     * the book list travels as a Serializable.
     */
    public static BookShelfSeriesItemFragment newInstance(ArrayList<MyBookWithPayed> books,int position) {
        BookShelfSeriesItemFragment frag = new BookShelfSeriesItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", books);
        args.putInt("position",position);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the tag so a recreated fragment reuses it in onCreate instead of making a new
        // one.
        outState.putString("key_frag_action", VOLLEY_TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request queued under this fragment's tag, so no response arrives for a
        // destroyed fragment.
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        AlipayReceiver.unregisterAlipayReceiver(alipayReceiver);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookShopActivity, or the cast throws ClassCastException.
        mActivity = (BookShopActivity)activity;
        // On a first attach this is still null, because the receiver is only built in onCreate,
        // which runs after onAttach; the check lets a later attach of the same instance give the
        // receiver the current activity's fragment manager.
        if(alipayReceiver != null) {
            alipayReceiver.setManager(mActivity.fragmentManager);
        }
    }

    private void initAlipayReceiver() {
        alipayReceiver = AlipayReceiver.initAlipayReceiver(VOLLEY_TAG,mActivity,mActivity.fragmentManager,TAG_FRAG_PROGRESS,TAG_FRAG_CONFIRM);
    }

    /**
     * Built as prefix + current millis + position, for example millis 1000 and position 2 give
     * "frag_bookshelf_series_item10002".
     */
    private String VOLLEY_TAG;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The handler is made before the argument check, so onDestroy always has one to clear.
        mHandler = new Handler();
        if(args != null){
            mBooks = (ArrayList<MyBookWithPayed>)args.getSerializable("data");
            int position = args.getInt("position");
            if (savedInstanceState == null) {
                // A fresh fragment gets a new tag, while a restored one takes the saved tag, so
                // requests and dialogs started before recreation still match.
                VOLLEY_TAG = "frag_bookshelf_series_item" + System.currentTimeMillis() + position;
            } else {
                VOLLEY_TAG = savedInstanceState.getString("key_frag_action");
            }
            initReceiver();
            initAlipayReceiver();
        }else{
            // With no arguments only a toast is shown, and neither receiver is registered.
            mActivity.makeToast(getResources().getString(R.string.error_text_net_error));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_bookshelf_series, container, false);
        getViews(view);
        setViews();
        return view;
    }

    private void getViews(View view) {
        rv = (RecyclerView)view.findViewById(R.id.aa_lyf_rv_book_shelf_series);
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        adapter = new AdapterBookshelfSeries(mActivity, mHandler, mBooks, this);
        // Three columns per row.
        GridLayoutManager manager = new GridLayoutManager(mActivity,3);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch; it does so only when WorkerBookshelf.checkLongClick
        // reports true for the adapter.
        return adapter != null && WorkerBookshelf.checkLongClick(adapter);
    }

    @Override
    public void onBSDeleteClick(View v,int position, ShelfItem item) {
    }

    @Override
    public void onBSBookClick(View v,int position, ShelfItem item,boolean shiduFlag) {
        // Taps from this series grid always open with fromLocalSeries set to false.
        openBook(item.itemContent.id,shiduFlag,false);
    }

    private void openBook(int bookId, boolean shiduFlag,boolean fromLocalSeries) {
        //如果在下载列表活动就关闭下载列表
        Intent intent = new Intent("aclosebsser");
        BroadcastTool.sendLocalBroadcast(intent);
        ViewerModel.getInstance().openBookLoadingAct(bookId, shiduFlag, fromLocalSeries);
    }

    @Override
    public void onBSBottomClick(View v,int position, ShelfItem item,int bottomType) {
        // Bottom button types: 3 pays, 2 logs in and 4 cancels the download; any other value
        // starts a download.
        if(bottomType == 3) {
            // The position is remembered so that a later payment-success broadcast knows which row
            // to update.
            buyPosition = position;
            alipay(item);
        } else if(bottomType == 2) {
            mActivity.thirdLogin();
        } else if(bottomType == 4) {
            //取消下载
            ViewerModel.getInstance().stopDownloadByItem(item);
        } else {
            //开始下载
            ViewerModel.getInstance().downloadItem(item);
        }
    }

    private void alipay(ShelfItem item) {
        if(RequestModel.networkIsAvailable()) {
            // VOLLEY_TAG is passed in two argument slots, along with the progress-dialog tag.
            mActivity.showPayFragment(item.itemContent.id,item.type,item.itemContent.name,String.valueOf(item.itemContent.currentPrice),VOLLEY_TAG,
                    TAG_FRAG_PROGRESS,VOLLEY_TAG);
        } else {
            mActivity.netWorkNotOkToast();
        }
    }

    private void buyBookSuccess() {
        // Runs once per purchase: the position is reset to -1 after use, so repeated broadcasts
        // don't update again.
        if(buyPosition != -1) {
            adapter.buySuccess(buyPosition);
            buyPosition = -1;
        }
    }



    //********************************************动态注册用BroadCast BEGIN***********************************************************//
    /**
     * 动态注册用BroadCast
     */
    private void initReceiver(){
        mReceiver = new BookshelfSeriesReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("adownstart");
        mFilter.addAction("adownstop");
        mFilter.addAction("adownupprog");
        mFilter.addAction("adownok");
        mFilter.addAction("adownwait");
        mFilter.addAction("abookpaysuc");
        mFilter.addAction("aseriespaysuc");
        // Registered locally, so only broadcasts sent in this app through BroadcastTool reach it.
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class BookshelfSeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "adownstart":
                    handleDownloadStart(intent);
                    break;
                case "adownstop":
                    handleDownloadStop(intent);
                    break;
                case "adownupprog":
                    handleDownloadUpdateProgress(intent);
                    break;
                case "adownok":
                    handleDownloadFinish(intent);
                    break;
                case "adownwait":
                    handleDownloadWait(intent);
                    break;
                case "abookpaysuc":
                    // Any book id other than -1 counts as success; the id is not compared with the
                    // bought item, because the row comes from buyPosition.
                    int bookid = intent.getIntExtra("kditei",-1);
                    if(bookid != -1) {
                        buyBookSuccess();
                    }
                    break;
                case "aseriespaysuc":
                    // Series payment success is received but causes no change here.
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * 接收更新进度消息
     */
    private void handleDownloadUpdateProgress(Intent intent) {
        // A missing id falls back to -1 and the update is dropped; a missing progress value falls
        // back to 0.
        int downBookId = intent.getIntExtra("keydownid", -1);
        int downProgress = intent.getIntExtra("keydownprog", 0);
        LogTool.logDown("down_BSS" + "收到广播更新进度：" + downBookId + ":" +downProgress);
        if (downBookId != -1) {
            adapter.updateProgress(downBookId, downProgress);
        }
    }

    /**
     * 接收下载开始消息，如果收到广播，adapter调用downloadStart方法
     */
    private void handleDownloadStart(Intent intent) {
        int downBookId = intent.getIntExtra("keydownid", -1);
        LogTool.logDown("down_BSS" + "收到广播下载开始：" + downBookId);
        if (downBookId != -1) {
            adapter.downloadStart(downBookId);
        }
    }

    /**
     * 接收下载停止消息，如果收到广播，adapter调用downloadStop方法
     */
    private void handleDownloadStop(Intent intent) {
        int downBookId = intent.getIntExtra("keydownid", -1);
        if (downBookId != -1) {
            // Unlike the other handlers, this one logs only when a valid id is present.
            LogTool.logDown("down_BSS" + "收到广播下载停止：" + downBookId );
            adapter.downloadStop(downBookId);
        }
    }

    /**
     * 接收下载结束消息，adapter更新
     */
    private void handleDownloadFinish(Intent intent) {
        int downBookId = intent.getIntExtra("keydownid", -1);
        LogTool.logDown("down_BSS" + "收到广播下载完成：" + downBookId);
        if (downBookId != -1) {
            adapter.downloadFinish(downBookId);
        }

    }

    /**
     * 接收等待消息，如果收到，adapter更新状态
     */
    private void handleDownloadWait(Intent intent) {
        int downBookId = intent.getIntExtra("keydownid", -1);
        LogTool.logDown("down_BSS" + "收到广播下载等待：" + downBookId);
        if (downBookId != -1) {
            // The wait state is passed on only for a valid id, just like the start, stop and
            // finish handlers.
            adapter.downloadWait(downBookId);
        }
    }


    //********************************************动态注册用BroadCast END*************************************************************//

}

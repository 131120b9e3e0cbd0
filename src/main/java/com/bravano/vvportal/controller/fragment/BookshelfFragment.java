/*
 * Shows the user's bookshelf as a grid in a RecyclerView, fed almost entirely by local broadcasts.
 * Shelf data is requested by broadcasting "absgd", and BookshelfReceiver dispatches the replies
 * (data, worker results, download state, login, logout and payment events) to handle methods that
 * update AdapterBookshelf. When the hosting BookShopActivity selects this page, a chain runs:
 * series book ids, then the buy list, then a shelf refresh. Each error or no-network case falls
 * through to the next step, and worker result flags 73 and 71 continue the chain. The header
 * background is a blurred cover of the first read record, built by BlurBitmapTask after a 500 ms
 * delay and passed through the activity across recreation. onAttach must set mActivity before
 * onCreate runs, because the receivers and VOLLEY_TAG-based requests depend on it.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.entity.MySeriesWithPayedBook;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterBookshelf;
import com.bravano.vvportal.recyclerview.viewholder.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.ImageTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerBookshelf;
import com.bravano.vvportal.worker.alipay.AlipayReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's item and record click listener, the grid's touch listener and the
 * activity's page-selection listener, so all user and page events end up in this class.
 */
public class BookshelfFragment extends VVPBaseFragment implements BookshelfBodyHolder.OnBSItemClickListener, BookshelfHeadHolder.OnRecordClickListener, View.OnTouchListener, OnBookshelfPageSelectedListener {

    /**
     * Bundle key for lastReadRecord, which is the book id whose cover last drove the header; -1
     * means the default header.
     */
    private static final String KEY_LAST_RECORD = "0";
    private static final String TAG_FRAG_SERIES = "dialog_series";

    private RecyclerView rv;
    private BookshelfReceiver mReceiver;
    private AdapterBookshelf adapter;
    private AlipayReceiver alipayReceiver;
    /**
     * Posts the delayed header work; it is cleared when the page is deselected and in onDestroy,
     * which drops pending header changes.
     */
    private Handler mHandler;
    /**
     * Given to the adapter; its messages are handled by HandlerRunnable.
     */
    private Handler mProgressHandler;

    /**
     * Tags every network request from this fragment so cancelAll can stop them together; it is
     * saved and restored so it stays the same across recreation.
     */
    private String VOLLEY_TAG;
    private int lastReadRecord;

    /**
     * When true, the next changeHeaderBg blurs the first record's cover even if its book id equals
     * lastReadRecord.
     */
    private boolean checkHeaderChangeFlag;
    /**
     * Makes sure the forced header refresh in onBookshelfPageSelected happens only on the first
     * selection.
     */
    private boolean headFirstChangeFlag;

    private BookShopActivity mActivity;

    /**
     * Latest blurred header bitmap; onSaveInstanceState hands it to the activity instead of the
     * bundle.
     */
    private Bitmap mBlurBM;

    /**
     * Grid span count; the header item spans all of it.
     */
    private int itemCount;

    private static final String TAG_FRAG_PROGRESS = "frag_bs_progress";
    private static final String TAG_FRAG_CONFIRM = "frag_bs_confirm";

    public static BookshelfFragment newInstance() {
        return new BookshelfFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookShopActivity, otherwise this cast throws ClassCastException.
        mActivity = (BookShopActivity) activity;
        // On the first attach this is still null, because initAlipayReceiver runs later in
        // onCreate; on a later attach of the same instance the existing receiver gets the new
        // activity's fragment manager.
        if (alipayReceiver != null) {
            alipayReceiver.setManager(mActivity.fragmentManager);
        }
    }

    private void initAlipayReceiver() {
        alipayReceiver = AlipayReceiver.initAlipayReceiver(VOLLEY_TAG, mActivity, mActivity.fragmentManager, TAG_FRAG_PROGRESS, TAG_FRAG_CONFIRM);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity.setOnBookshelfPageSelectedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both handlers are created in onCreate, so they are non-null here; the receivers
        // registered in onCreate are undone here too.
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);

        AlipayReceiver.unregisterAlipayReceiver(alipayReceiver);

        mHandler.removeCallbacksAndMessages(null);
        mProgressHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance gets a timestamp-based tag that is unique per instance; a recreated one
        // reuses the saved tag.
        if (savedInstanceState == null) {
            VOLLEY_TAG = "frag_bookshelf" + System.currentTimeMillis();
        } else {
            VOLLEY_TAG = savedInstanceState.getString("key_frag_action");
        }
        mHandler = new Handler();
        // Messages on this handler go to HandlerRunnable.handleMessage.
        mProgressHandler = new Handler(new HandlerRunnable());

        // -1 means no record's cover is shown yet; checkSavedInstance may replace it.
        lastReadRecord = -1;

        initReceiver();
        initAlipayReceiver();
        checkSavedInstance(savedInstanceState);
    }

    private void checkSavedInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getInt returns 0 if the key is missing.
            lastReadRecord = savedInstanceState.getInt(KEY_LAST_RECORD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_bookshelf, container, false);
        getViews(view);
        setViews();
        // Only a recreated fragment tries to restore the blurred header the activity kept.
        if (savedInstanceState != null) {
            checkHeaderBg();
        }
        return view;
    }

    private void checkHeaderBg() {
        // The activity stores this in onSaveInstanceState; it is taken once and then cleared, and
        // the adapter change is posted so it runs after view creation finishes.
        Bitmap bsBitmap = mActivity.getBSBitmap();
        if (bsBitmap != null) {
            mBlurBM = bsBitmap;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.changeHeaderBg(bsBitmap);
                }
            });
            mActivity.clearBSBitmap();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forces the header to be blurred again for the data that the following request brings
        // back.
        checkHeaderChangeFlag = true;
        getShelfData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getShelfData(boolean updateFlag) {
        // The request goes out as a local broadcast; handleReturnData reads the same
        // "bsdataupdateflag" extra key to choose between updating and refreshing.
        Intent intent = new Intent("absgd");
        intent.putExtra("bsdataupdateflag", updateFlag);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    private void getViews(View view) {
        rv = view.findViewById(R.id.aa_lyf_rv_book_shelf);
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        adapter = new AdapterBookshelf(mActivity, mHandler, mProgressHandler, null, null, this, this);
        // For example, a pad in landscape gives 6 columns, a pad in portrait gives 4 and a phone
        // gives 3.
        itemCount = 3;
        if (MyApplication.isPad) {
            itemCount = DeviceInfoTool.screenIsLand() ? 6 : 4;
        }
        GridLayoutManager manager = new GridLayoutManager(mActivity, itemCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 is the header and spans the whole row
                int type = adapter.getItemViewType(position);
                return type == 0 ? itemCount : 1;
            }
        });
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
        // Every touch on the grid goes through onTouch, which can consume it while long-click mode
        // is active.
        rv.setOnTouchListener(this);
    }

    @Override
    public void onBookshelfPageSelected(boolean openSeriesFlag, int seriesId, int seriesPayed) {
        // Only the first selection forces a header re-blur; later selections rely on book id
        // changes.
        if (!headFirstChangeFlag) {
            checkHeaderChangeFlag = true;
            headFirstChangeFlag = true;
        }
        // A seriesId of -1 means there is no series dialog to open.
        if (openSeriesFlag && seriesId != -1) {
            BookshelfSeriesFragment
                    .getInstance(seriesId)
                    .show(getChildFragmentManager(), TAG_FRAG_SERIES);
        }
        // Starts the refresh chain: series book ids, then the buy list, then shelf data.
        getSeriesBookIds();
    }

    @Override
    public void onBookshelfPageNotSelected() {
        // While the page is hidden, pending requests and posted header work are dropped; selecting
        // the page again restarts them.
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBSDeleteClick(View v, int position, ShelfItem item) {
        // Flag 72 comes back in the worker's broadcast, and handleWorkerSuccess and
        // handleWorkerFail use it to treat the result as a deletion.
        WorkerBookshelf.handleDelColl(72, position, item.itemContent.id, item.type, MyApplication.member.id);
    }

    @Override
    public void onBSBookClick(View v, int position, ShelfItem item, boolean shiduFlag) {
        // Type 2 items hold a MySeriesWithPayedBook and open the series dialog; a non-zero
        // addBookCount is reset through the adapter once the series is opened.
        if (item.type == 2) {
            BookshelfSeriesFragment
                    .getInstance(item.itemContent.id)
                    .show(getChildFragmentManager(), TAG_FRAG_SERIES);
            MySeriesWithPayedBook itemContent = (MySeriesWithPayedBook) item.itemContent;
            if (itemContent.addBookCount != 0) {
                adapter.setAddCountDef(item.itemContent.id);
            }
        } else {
            // Any other type opens the book directly, passing false as the third argument.
            openBook(item.itemContent.id, shiduFlag, false);
        }
    }

    private void openBook(int id, boolean shiduFlag, boolean b) {
        ViewerModel.getInstance().openBookLoadingAct(id, shiduFlag, b);
    }

    private void closeBSSeries() {
        BookshelfSeriesFragment frag = (BookshelfSeriesFragment) getChildFragmentManager().findFragmentByTag(TAG_FRAG_SERIES);
        if (frag != null) {
            // Allows state loss because this runs from broadcasts that can arrive after the state
            // was saved, where a plain dismiss would throw.
            frag.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onBSBottomClick(View v, int position, ShelfItem item, int bottomType) {
        // Routing by bottomType: 3 pays, 2 starts third-party login, 4 stops the item's download,
        // and any other value starts it.
        if (bottomType == 3) {
            alipay(item);
        } else if (bottomType == 2) {
            mActivity.thirdLogin();
        } else if (bottomType == 4) {
            ViewerModel.getInstance().stopDownloadByItem(item);
        } else {
            ViewerModel.getInstance().downloadItem(item);
        }
    }

    @Override
    public void onRecordClick(int bookId, int lastPageNo, int dStatus, boolean shidu, String name) {
        openBook(bookId, shidu, false);
    }

    /**
     * Builds {"series":[ids]} from series items whose addBookCount is 0, plus a map from series id
     * to its bookId. For example, series 5 with count 0 and series 8 with count 2 give
     * {"series":[5]} and a map of {5: bookId of 5}.
     */
    private void getSeriesBookIds() {
        ArrayList<ShelfItem> items = adapter.getItems();
        JSONObject json = new JSONObject();
        JSONArray list = new JSONArray();
        HashMap<Integer, String> seriesBookList = new HashMap<>();

        for (ShelfItem item : items) {
            if (item.type == 2 && ((MySeriesWithPayedBook) item.itemContent).addBookCount == 0) {
                list.put(item.itemContent.id);
                seriesBookList.put(item.itemContent.id, ((MySeriesWithPayedBook) item.itemContent).bookId);
            }
        }

        // If building the JSON fails, the chain skips ahead to the buy list so the shelf still
        // refreshes.
        try {
            json.put("series", list);
        } catch (JSONException e) {
            e.printStackTrace();
            getBuyList();
            return;
        }

        // Without a network the series lookup is skipped; its error callback also continues with
        // the buy list.
        if (RequestModel.networkIsAvailable()) {
            WorkerBookshelf.getBookIdBySeries(VOLLEY_TAG, new WorkerBookshelf.OnResponseErrorListener() {
                @Override
                public void onError() {
                    getBuyList();
                }
            }, json.toString(), seriesBookList);
        } else {
            getBuyList();
        }
    }

    private void getBuyList() {
        if (RequestModel.networkIsAvailable()) {
            // On error the user gets a toast, and the shelf is still refreshed with the update
            // flag so it shows local data.
            WorkerBookshelf.getBuyList(VOLLEY_TAG, new WorkerBookshelf.OnResponseErrorListener() {
                @Override
                public void onError() {
                    mActivity.netWorkNotOkToast();
                    getShelfData(true);
                }
            });
        } else {
            // Without a network the buy list is skipped and the shelf is refreshed with the update
            // flag.
            LogTool.logFlow("书架，没网，不获取购买列表");
            getShelfData(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_LAST_RECORD, lastReadRecord);
        outState.putString("key_frag_action", VOLLEY_TAG);
        // The bitmap goes to the activity rather than the bundle; checkHeaderBg takes it back
        // after recreation.
        if (mBlurBM != null) {
            mActivity.saveBSBitmap(mBlurBM);
        }
    }

    private void alipay(ShelfItem item) {
        if (RequestModel.networkIsAvailable()) {
            // The price is passed as a string, and VOLLEY_TAG is passed twice, along with the
            // progress fragment tag.
            mActivity.showPayFragment(item.itemContent.id, item.type, item.itemContent.name, String.valueOf(item.itemContent.currentPrice), VOLLEY_TAG, TAG_FRAG_PROGRESS, VOLLEY_TAG);
        } else {
            mActivity.netWorkNotOkToast();
        }
    }

    private void buySuccess(int id, int type) {
        adapter.buySuccess(id, type);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false before the adapter exists; otherwise the touch is consumed whenever
        // checkLongClick returns true.
        return adapter != null && WorkerBookshelf.checkLongClick(adapter);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are received for the
     * fragment's whole life and not just while it is visible.
     */
    private void initReceiver() {
        mReceiver = new BookshelfReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awbssu");
        mFilter.addAction("awbsfa");
        mFilter.addAction("absrd");
        mFilter.addAction("absrrrecord");
        mFilter.addAction("adownstart");
        mFilter.addAction("adownstop");
        mFilter.addAction("adownupprog");
        mFilter.addAction("adownok");
        mFilter.addAction("adownwait");
        mFilter.addAction("adownerror");
        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");
        mFilter.addAction("aclosebsser");
        mFilter.addAction("aaddcolltobs");
        mFilter.addAction("aclearcachesuc");
        mFilter.addAction("abookpaysuc");
        mFilter.addAction("aseriespaysuc");
        mFilter.addAction("agetnotexistitemsuc");
        mFilter.addAction("arecrefreeshdatatobs");
        mFilter.addAction("ahasgotpurchase");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void handleDownloadUpdateProgress(Intent intent) {
        // A missing id gives -1 and the message is ignored; a missing progress gives 0.
        int bookId = intent.getIntExtra("keydownid", -1);
        int progress = intent.getIntExtra("keydownprog", 0);
        LogTool.logDown("书架收到广播更新进度：" + bookId + ":" + progress);
        if (bookId != -1) {
            adapter.updateProgress(bookId, progress);
        }
    }

    private void handleDownloadStart(Intent intent) {
        int bookId = intent.getIntExtra("keydownid", -1);
        LogTool.logDown("书架收到广播下载开始：" + bookId);
        if (bookId != -1) {
            adapter.downloadStart(bookId);
        }
    }

    private void handleDownloadStop(Intent intent) {
        int bookId = intent.getIntExtra("keydownid", -1);
        if (bookId != -1) {
            LogTool.logDown("书架收到广播下载停止：" + bookId);
            adapter.downloadStop(bookId);
        }
    }

    private void handleDownloadFinish(Intent intent) {
        int bookId = intent.getIntExtra("keydownid", -1);
        LogTool.logDown("书架收到广播下载完成：" + bookId);
        if (bookId != -1) {
            adapter.downloadFinish(bookId);
        }
    }

    private void handleDownloadWait(Intent intent) {
        int bookId = intent.getIntExtra("keydownid", -1);
        LogTool.logDown("书架收到广播下载等待" + bookId);
        if (bookId != -1) {
            adapter.downloadWait(bookId);
        }
    }

    /**
     * Login and logout both reset the header, empty the adapter and request shelf data without the
     * update flag.
     */
    private void handleLogin() {
        setHeaderBgDef();
        adapter.clear();
        getShelfData(false);
    }

    private void handleLogut() {
        LogTool.logFlow("书架收到退出登录广播");
        setHeaderBgDef();
        adapter.clear();
        getShelfData(false);
    }

    /**
     * The flag comes from the "kwf" extra, or -1 if absent, which matches no branch. Flag 72
     * removes the deleted item by id and type, and the header is rechecked with the records the
     * adapter returns if they are non-null.
     */
    private void handleWorkerSuccess(Intent intent, int flag) {
        if (flag == 73) {
            getBuyList();
        } else if (flag == 71) {
            getShelfData(true);
        } else if (flag == 72) {
            Resources resources = getResources();
            mActivity.makeToast(resources.getString(R.string.del_coll_success));
            int id = intent.getIntExtra("kbsitemi", -1);
            int type = intent.getIntExtra("kbstype", -1);
            if (id != -1 && type != -1) {
                ArrayList<ReadRecord> records = adapter.remove(id, type);
                if (records != null) {
                    changeHeaderBg(records);
                }
            }
        }
    }

    /**
     * For flags 73 and 71 a failure continues the chain the same way a success does, so one failed
     * step does not block the refresh; flag 72 only shows a toast.
     */
    private void handleWorkerFail(int flag) {
        if (flag == 73) {
            getBuyList();
        } else if (flag == 71) {
            getShelfData(true);
        } else if (flag == 72) {
            Resources resources = getResources();
            mActivity.makeToast(resources.getString(R.string.del_coll_fail));
        }
    }

    private void handleReturnRecord(Intent intent) {
        // The extra must be an ArrayList of ReadRecord; the unchecked cast fails at runtime
        // otherwise.
        ArrayList<ReadRecord> records = (ArrayList<ReadRecord>) intent.getSerializableExtra("kdfd2");
        adapter.refreshReadRecord(records);
        changeHeaderBg(records);
    }

    private void handleReturnData(Intent intent) {
        ArrayList<ShelfItem> shelfItems = (ArrayList<ShelfItem>) intent.getSerializableExtra("kdfd");
        ArrayList<ReadRecord> records = (ArrayList<ReadRecord>) intent.getSerializableExtra("kdfd2");
        // true goes through updateShelfData, which also calls notifyDataSetChanged and takes the
        // header records from the adapter; false passes the received records straight to the
        // header.
        boolean udpateFlag = intent.getBooleanExtra("bsdataupdateflag", false);
        LogTool.logFlow("书架刷新updateFlag：" + udpateFlag);
        if (udpateFlag) {
            updateShelfData(shelfItems, records);
        } else {
            adapter.refreshShelfData(shelfItems, records);
            changeHeaderBg(records);
        }
        // Any new data leaves long-click mode, with -1 as the position.
        adapter.setLongClickFlag(false, -1);
    }

    private void updateShelfData(ArrayList<ShelfItem> shelfItems, ArrayList<ReadRecord> records) {
        // The adapter's data is changed and the view is told together, on the main thread.
        adapter.updateShelfData(shelfItems, records);
        adapter.notifyDataSetChanged();
        // The header is chosen from the adapter's records after the update, not from the received
        // list.
        changeHeaderBg(adapter.getRecords());
    }

    private void changeHeaderBg(final ArrayList<ReadRecord> records) {
        // Runs 500 ms later on mHandler, so removeCallbacksAndMessages in
        // onBookshelfPageNotSelected and onDestroy can drop it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (records == null || records.isEmpty()) {
                    setHeaderBgDef();
                } else {
                    ReadRecord readRecord = records.get(0);
                    // Only the first record matters. For example, with lastReadRecord 12, a first
                    // bookId of 12 and the flag false, nothing happens; a first bookId of 15
                    // starts a blur and sets lastReadRecord to 15.
                    if (checkHeaderChangeFlag || lastReadRecord != readRecord.bookId) {
                        checkHeaderChangeFlag = false;
                        lastReadRecord = readRecord.bookId;
                        // Runs on the application's thread pool rather than AsyncTask's default
                        // serial executor.
                        new BlurBitmapTask().executeOnExecutor(MyApplication.threadPool, readRecord.cover);
                    }
                }
            }
        }, 500L);
    }

    private void setHeaderBgDef() {
        // After this reset, the next non-empty record list always triggers a blur.
        lastReadRecord = -1;
        checkHeaderChangeFlag = true;
        mBlurBM = null;
        adapter.changeHeaderBg(null);
    }

    /**
     * Takes a cover path, builds the image URL and looks the bitmap up in the memory cache by the
     * MD5 of that URL. It blurs only a cached bitmap and never downloads; if the path is empty or
     * nothing is cached it returns null, which clears the header just as setHeaderBgDef does.
     */
    class BlurBitmapTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(params[0])) {
                String url = "http://images.example/files/image/" + params[0];

                Bitmap bm = MyApplication.mMemoryCache.getBitmapFromCahce(MD5.md5(url));
                if (bm != null) {
                    // Stored in mBlurBM as well so onSaveInstanceState can pass it to the
                    // activity.
                    mBlurBM = ImageTool.doBlur(bm);
                    bitmap = mBlurBM;
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            adapter.changeHeaderBg(result);
        }
    }

    class BookshelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int flag = intent.getIntExtra("kwf", -1);
            // A null action is ignored, and any action without a case falls through the switch
            // with no effect.
            if (action != null) {
                switch (action) {
                    case "awbssu":
                        handleWorkerSuccess(intent, flag);
                        break;
                    case "awbsfa":
                        handleWorkerFail(flag);
                        break;
                    case "absrrrecord":
                        handleReturnRecord(intent);
                        break;
                    case "absrd":
                        handleReturnData(intent);
                        break;
                    case "adownwait":
                        handleDownloadWait(intent);
                        break;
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
                    case "adownerror":
                        // A download error only shows the network toast; the item's state is not
                        // changed here.
                        mActivity.netWorkNotOkToast();
                        break;
                    case "aloginsuc":
                        handleLogin();
                        // An open series dialog is closed after the shelf is reset for the new
                        // account.
                        closeBSSeries();
                        break;
                    case "alogoutsuc":
                        handleLogut();
                        closeBSSeries();
                        break;
                    case "aclosebsser":
                        closeBSSeries();
                        break;
                    case "ahasgotpurchase":
                        getShelfData(false);
                        break;
                    case "arecrefreeshdatatobs":
                        LogTool.logFlow("推荐页面刷新数据->刷新书架");
                        getShelfData(false);
                        break;
                    case "aclearcachesuc":
                        getShelfData(true);
                        break;
                    case "aaddcolltobs":
                        getShelfData(false);
                        break;
                    case "agetnotexistitemsuc":
                        LogTool.logFlow("收到不存在的item返回->刷新书架");
                        getShelfData(false);
                        break;
                    // Both payment actions share this branch and are ignored unless both the id
                    // and the type extras are present.
                    case "abookpaysuc":
                    case "aseriespaysuc":
                        int id = intent.getIntExtra("kditei", -1);
                        int type = intent.getIntExtra("kditet", -1);
                        if (id != -1 && type != -1) {
                            buySuccess(id, type);
                        }
                }
            }
        }
    }

    /**
     * Handles adapter messages posted to mProgressHandler. Returning false lets the Handler's own
     * handleMessage run too.
     */
    class HandlerRunnable implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (adapter != null) {
                int position;
                switch (msg.what) {
                    case 0:
                        // progress update: refresh the item at the given position
                        position = (int) msg.obj;
                        adapter.notifyItemChanged(position);
                        break;
                }
            }
            return false;
        }
    }
}

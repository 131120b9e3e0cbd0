/*
 * Shows the detail screen for one book. On a fresh start it requests the book's info by id; the
 * parsed result comes back as a local broadcast whose action carries this fragment's request tag.
 * The result fills the shared header views, then either the phone-only views or two pad child
 * fragments. bookDetail, VOLLEY_TAG, btnFreeType and shiduFlag are shared by the click handlers,
 * the receiver and the render methods. Saved instance state holds the detail so a recreated
 * fragment renders without a new request, and onDestroy cancels requests, pending runnables and
 * both receivers.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.pageradapter.AdapterBookDetail;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.ImageTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.volleytool.RequestTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerDetail;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.alipay.AlipayReceiver;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DecimalFormat;

/**
 * Implements OnTouchListener only to consume touches on its own root view, and OnClickListener for
 * the shared header buttons; phone and pad controls use the inner listener classes instead.
 */
public class BookDetailFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener{

    /**
     * Child fragment tags; initPadFragment looks the pad fragments up by these after the child
     * manager restores them.
     */
    private static final String TAG_FRAG_DETAIL_INTRO = "frag_detail_intro";
    private static final String TAG_FRAG_DETAIL_MORE = "frag_detail_more";
    /**
     * Bundle keys written in onSaveInstanceState and read back in checkSavedInstanceState and
     * onCreate.
     */
    private static final String KEY_CUR_INDEX = "current_index";
    private static final String KEY_FLAG_INTRO_READED = "key_flag_intro_readed";
    private static final String KEY_DETAIL_OBJ = "key_detail_obj";
    private static final String TAG_FRAG_CONFIRM = "book_detail_confirm";
    private static final String TAG_FRAG_PROGRESS = "book_detail_pro";
    /**
     * The two values of currentFrag, naming which pad child fragment is shown.
     */
    private static final int Intro = 0;
    private static final int More = 1;
    /**
     * True once the user expands the phone intro; while it is true, setPhoneIntroMoreBtn leaves
     * the intro unclamped.
     */
    private boolean flagIntroRead;
    /**
     * -1 when the fragment was built without arguments; onCreateView then neither fetches nor
     * renders.
     */
    private int bookId;
    /**
     * Null until the info broadcast arrives or saved state restores it; setViewsData shows the
     * retry overlay while it is null.
     */
    private BookDetail bookDetail;
    private DetailReceiver mReceiver;
    private ImageView blurBg;
    private ImageView btnReturn;
    private TextView tvAuthor;
    private TextView tvName;
    private TextView tvBuyCount;
    private TextView tvOriPrice;
    private NetworkImageView ivBook;
    private TextView tvCurPrice;
    private TextView btnAddCol;
    private TextView btnShidu;
    private View btnShare;
    private View rlCry;
    private int lastPage;
    /**
     * Request tag for the request queue and suffix for two broadcast actions; it is restored from
     * saved state so the receiver filter built in onCreate keeps the same actions.
     */
    private String VOLLEY_TAG;

    /**
     * Taken from the arguments; builds VOLLEY_TAG and keys the blurred bitmap the activity stores
     * for this fragment.
     */
    private long tag;
    private BookShopActivity mActivity;
    private OnOpenSearchListener mOnOpenSearchListener;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnOpenMoreListener mOnOpenMoreListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;
    private OnGetBookDetailDataListener mOnGetBookDetailListener;

    private DetailIntroFragment introFrag;
    private DetailMoreFragment moreFrag;
    /**
     * Holds Intro or More; only meaningful on pad.
     */
    private int currentFrag;

    private PadClickListener padClickListener;
    private RelativeLayout btnIntro;
    private RelativeLayout btnMore;
    private ImageView ivIntro;
    private ImageView ivMore;
    private TextView tvIntro;
    private TextView tvMore;
    private View rightBlIntro;
    private View rightBlMore;

    private ImageView phoneBtnMoreText;//弹出全文btn
    private PhoneClickListener phoneClickListener;
    private TextView phoneTvIntro;//简介
    private FlowLayout phoneFlowLayout;//书签
    private ViewPager phonePager;//相关 viewpager
    private CirclePageIndicator phoneIndicator;//circle indicator
    private TextView phoneTvPublish;//出版社
    private TextView phoneTvSize;//字节大小
    private TextView phoneTvPage;//页码
    private TextView phoneTvNum;//isbn
    private TextView phoneTvCate;//分类
    private View pagerTitle;//more book crystal
    private View pagerGroup;//viewpager group
    private View pagerBl;//below blurs view
    /**
     * Blurred cover, handed to the activity in onSaveInstanceState so a recreated fragment can
     * reuse it in setBlurBG.
     */
    private Bitmap mBlurBM;


    /**
     * Created in onCreate; onDestroy removes every callback still queued on it.
     */
    private Handler mHandler;
    /**
     * Values of btnFreeType, picked in setBtnFreeAndShiduAndCurPrice and dispatched in onClick to
     * openBook, login or alipay.
     */
    private static final int FREE_TYPE_READ = 0;
    private static final int FREE_TYPE_LOGIN = 1;
    private static final int FREE_TYPE_BUY = 2;
    private int btnFreeType;
    private TextView btnFree;
    /**
     * Passed to openBookLoadingAct by openBook; set true in the branches that also show btnShidu.
     */
    private boolean shiduFlag;
    private AlipayReceiver alipayReceiver;

    /**
     * Packs the id and tag into the arguments that onCreate reads; tag 42 gives VOLLEY_TAG
     * "frag_bookdetail42", so two detail fragments with different tags never share requests or
     * broadcasts.
     */
    public static BookDetailFragment newInstance(int bookId, long tag){
        BookDetailFragment frag = new BookDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id",bookId);
        bundle.putLong("tag",tag);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * The receiver and click handlers call these listeners without null checks, so set them before
     * data or clicks can arrive.
     */
    public void setFragClickListeners(OnOpenSearchListener onOnOpenSearchListener, OnOpenBookDetailListener onOpenBookDetailListener, OnOpenMoreListener onOpenMoreListener
            , OnFragReturnClickListener onFragReturnClickListener, OnGetBookDetailDataListener onGetBookDetailDataListener){
        this.mOnOpenSearchListener = onOnOpenSearchListener;
        this.mOnOpenBookDetailListener = onOpenBookDetailListener;
        this.mOnOpenMoreListener = onOpenMoreListener;
        this.mOnFragReturnClickListener = onFragReturnClickListener;
        this.mOnGetBookDetailListener = onGetBookDetailDataListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by VOLLEY_TAG stops queued requests, so no late response reaches this
        // fragment's views.
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        // A null token removes all pending runnables: the delayed pad fill, the blur task start
        // and the intro line check.
        mHandler.removeCallbacksAndMessages(null);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        AlipayReceiver.unregisterAlipayReceiver(alipayReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookShopActivity; its fragment manager, bitmap cache, toasts and pay
        // and login entry points are used throughout.
        mActivity = (BookShopActivity) activity;
        // onAttach runs before onCreate, so the receiver exists here only when this instance
        // attaches again; it then gets the new activity's fragment manager.
        if(null != alipayReceiver){
            alipayReceiver.setManager(mActivity.fragmentManager);
        }
    }

    private void initAlipayReceiver(){
        // Needs VOLLEY_TAG and mActivity, which is why onCreate calls it last.
        alipayReceiver = AlipayReceiver.initAlipayReceiver(VOLLEY_TAG, mActivity, mActivity.fragmentManager, TAG_FRAG_PROGRESS, TAG_FRAG_CONFIRM);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            bookId = bundle.getInt("id");
            tag = bundle.getLong("tag");
        }else{
            // With no arguments, the -1 id blocks fetching and the current time still gives a tag
            // for VOLLEY_TAG.
            bookId = -1;
            tag = System.currentTimeMillis();
        }
        // A new VOLLEY_TAG is built only on a first start; after recreation the saved one is
        // reused.
        if(savedInstanceState == null) {
            VOLLEY_TAG = "frag_bookdetail" + tag;
        }else{
            VOLLEY_TAG = savedInstanceState.getString("key_frag_action");
        }
        mHandler = new Handler();
        padClickListener = new PadClickListener();
        phoneClickListener = new PhoneClickListener();
        lastPage = 1;
        // Must run after VOLLEY_TAG is set, because two of the filter's actions append it.
        initReceiver();
        initAlipayReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_book_detail,container,false);
        // Both branches restore saved state right after finding their layout-specific views, so
        // bookDetail and the tab or intro flag are in place before rendering.
        if(MyApplication.isPad){
            getPadViews(view);
            checkSavedInstanceState(savedInstanceState);
        }else{
            getPhoneViews(view);
            checkSavedInstanceState(savedInstanceState);
        }
        // The shared header views are looked up in both layouts.
        getViews(view);
        setListener();
        // The root view consumes all touches.
        view.setOnTouchListener(this);
        // A fresh start fetches from the network; a restored start renders the saved bookDetail,
        // which shows the retry overlay if nothing was saved.
        if(bookId != -1){
            if(null == savedInstanceState) {
                getDetailData(bookId);
            }else{
                setViewsData();
            }
        }
        return view;
    }

    /**
     * The result does not come back here: the response is handed to WorkerDetail.parseBookInfo
     * with flag 20, and the outcome reaches DetailReceiver under an action ending in VOLLEY_TAG.
     * Being offline or a request error shows the retry overlay at once.
     */
    private void getDetailData(int bookId){
        if(RequestModel.networkIsAvailable()){
            WorkerDetail.getBookInfo(false, bookId, VOLLEY_TAG, new VVPRequestListener(){

                @Override
                public void onResponse(String response) {
                    WorkerDetail.parseBookInfo(VOLLEY_TAG, 20,response);
                }

                @Override
                public void onError() {
                    networkNotOk();
                }
            });
        }else{
            networkNotOk();
        }
    }

    /**
     * Makes the overlay visible and clickable; tapping it lands in onClick, which hides it and
     * requests again.
     */
    private void networkNotOk(){
        rlCry.setVisibility(View.VISIBLE);
        rlCry.setClickable(true);
    }

    private void getViews(View view){
        btnReturn = (ImageView)view.findViewById(R.id.aa_lyf_btn_return_book_detail);
        blurBg = (ImageView)view.findViewById(R.id.aa_lyf_blur_book_detail);
        tvName = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_book_name);
        tvAuthor = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_author);
        tvBuyCount = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_buy_count);
        tvOriPrice = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_orignal_price);
        tvCurPrice = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_current_price);
        btnFree = (TextView)view.findViewById(R.id.aa_lyf_btn_book_detail_free);
        ivBook = (NetworkImageView)view.findViewById(R.id.aa_lyf_iv_book_detail_book);
        btnAddCol = (TextView)view.findViewById(R.id.aa_lyf_btn_book_detail_add_collection);
        btnShidu = (TextView)view.findViewById(R.id.aa_lyf_btn_book_detail_shidu);
        btnShare = view.findViewById(R.id.aa_lyf_btn_share_book_detail);
        rlCry = view.findViewById(R.id.aa_lyf_rl_cry);
    }

    private void setListener(){
        // Strikes through the original price so it reads as the price before discount.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);


        btnReturn.setOnClickListener(this);
        btnAddCol.setOnClickListener(this);
        btnShidu.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnFree.setOnClickListener(this);

        rlCry.setOnClickListener(this);

        // Enables every header button at setup.
        setBtnClickable(true);
    }

    /**
     * Shared by onClick's double-tap guard and by re-rendering; phoneTvCate is found only in the
     * phone layout, so it is skipped on pad.
     */
    private void setBtnClickable(boolean clickable){
        btnReturn.setClickable(clickable);
        btnAddCol.setClickable(clickable);
        btnShidu.setClickable(clickable);
        btnShare.setClickable(clickable);
        btnFree.setClickable(clickable);
        rlCry.setClickable(clickable);
        if(!MyApplication.isPad){
            phoneTvCate.setClickable(clickable);
        }
    }

    /**
     * Called only when not on pad.
     */
    private void getPhoneViews(View view){
        phoneBtnMoreText = (ImageView)view.findViewById(R.id.aa_lyf_btn_book_detail_more_text);
        phoneTvIntro = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_intro_text);
        phoneFlowLayout = (FlowLayout)view.findViewById(R.id.aa_lyf_book_detail_flow_layout);
        phonePager = (ViewPager)view.findViewById(R.id.aa_lyf_pager_book_detail);
        phoneIndicator = (CirclePageIndicator)view.findViewById(R.id.aa_lyf_book_detail_pager_indicator);
        phoneTvPublish = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_publish_right);
        phoneTvSize = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_book_size);
        phoneTvPage = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_book_page);
        phoneTvNum = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_book_num);
        phoneTvCate = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_book_category);

        // The related-books title, pager group and divider; setPadPhoneViews shows or hides them
        // together.
        pagerTitle = view.findViewById(R.id.aa_lyf_tv_book_detail_more_book);
        pagerGroup = view.findViewById(R.id.aa_lyf_book_detal_ll1);
        pagerBl = view.findViewById(R.id.aa_lyf_book_detail_bl3);
    }

    /**
     * Click listeners for the intro expand button and the category label, both handled by
     * PhoneClickListener.
     */
    private void setPhoneListeners(){
        phoneBtnMoreText.setOnClickListener(phoneClickListener);
        phoneTvCate.setOnClickListener(phoneClickListener);
    }

    /**
     * Without a detail it shows the retry overlay. Otherwise it fills the layout-specific part
     * first; on pad the header fill waits 300 ms on mHandler, and on phone it runs at once.
     */
    private void setViewsData(){
        if(bookDetail == null){
            networkNotOk();
        }else {
            rlCry.setVisibility(View.GONE);
            final Resources res = MyApplication.instance.getResources();
            setPadPhoneViews(res);
            if(MyApplication.isPad){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setViewsDataWithoutFrag(res);

                    }
                },300);
            }else{
                setViewsDataWithoutFrag(res);
            }

        }
    }

    private void setViewsDataWithoutFrag(Resources res){
        // Re-enables buttons that handleLoginAndLogout disabled before fetching again.
        setBtnClickable(true);
        setBtnColl(res);
        setBtnFreeAndShiduAndCurPrice(res);
        TextTool.setText(tvName, bookDetail.name);
        TextTool.setText(tvAuthor, bookDetail.author);
        setBlurBG();
        setBookCover();
    }

    /**
     * The memory cache key is the MD5 of the full cover URL. A cached bitmap is shown immediately,
     * and the NetworkImageView is still given the cover so it loads through Volley either way.
     */
    private void setBookCover(){
        String url = "http://images.example/files/image/" + bookDetail.cover;
        Bitmap bm = MyApplication.mMemoryCache.getBitmapFromCahce(MD5.md5(url));
        ivBook.setVisibility(View.VISIBLE);
        if(bm == null){
            RequestTool.setBookImageUrl(ivBook, bookDetail.cover, true);
        }else{
            ivBook.setImageBitmap(bm);
            RequestTool.setBookImageUrl(ivBook, bookDetail.cover, true);
        }
    }

    private void setBlurBG(){
        // The activity keeps one blurred bitmap per tag, filled from onSaveInstanceState. On a
        // miss the blur runs on the app thread pool, started from a handler post so onDestroy can
        // drop it.
        final Bitmap detailBitmap = mActivity.getDetailBitmap(tag);
        if(null == detailBitmap){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new BlurBitmapTask().executeOnExecutor(MyApplication.threadPool, bookDetail.cover);
                }
            });
        }else{
            blurBg.setImageBitmap(detailBitmap);
            mBlurBM = detailBitmap;
        }
    }

    /**
     * Blurs the cover only if its bitmap is already in the memory cache under the same key that
     * setBookCover uses; on a miss or an empty cover it returns null, and onPostExecute falls back
     * to a plain background color.
     */
    class BlurBitmapTask extends AsyncTask<String, Void, Bitmap>{

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            if(!TextUtils.isEmpty(params[0])){
                String url = "http://images.example/files/image/" + params[0];
                Bitmap bookBM = MyApplication.mMemoryCache.getBitmapFromCahce(MD5.md5(url));
                if(bookBM != null) {
                    // mBlurBM is assigned on the worker thread so onSaveInstanceState can hand it
                    // to the activity.
                    mBlurBM = ImageTool.doBlur(bookBM);
                    bitmap = mBlurBM;
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if(result != null) {
                blurBg.setImageBitmap(result);
            }else{
                blurBg.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.lyf_bg_recommend));
            }

        }
    }

    /**
     * Used only for paid books. The original price is blank when it is 0 or not above the current
     * price: ori 30 with cur 25 shows "30" after the label, while ori 20 with cur 25 shows
     * nothing.
     */
    private void setOriPriceWithCurPrice(Resources res){
        if(bookDetail.oriPrice == 0 || bookDetail.oriPrice <= bookDetail.curPrice){
            tvOriPrice.setText("");
        }else{
            TextTool.setText(tvOriPrice, res.getString(R.string.ori_price_rmb) + bookDetail.oriPrice);
        }
    }

    /**
     * For free and member-free books no numeric current price is shown, so only a zero original
     * price blanks the label.
     */
    private void setOriPriceWithoutCurPrice(Resources res){
        if(bookDetail.oriPrice == 0){
            tvOriPrice.setText("");
        }else{
            TextTool.setText(tvOriPrice, res.getString(R.string.ori_price_rmb) + bookDetail.oriPrice);
        }

    }

    /**
     * Picks the action button, the btnShidu visibility and the price texts from charge. 1 gives
     * read. 2 gives read when payed is 2 or the member type is 1, and login otherwise. 3 gives
     * read when payed is 2, and buy otherwise. For example, charge 3, payed 0, curPrice 25 gives
     * FREE_TYPE_BUY, shiduFlag true, the buy count label and a current price of 25 after the
     * currency label. Any other charge value leaves the button's previous text and type.
     */
    private void setBtnFreeAndShiduAndCurPrice(Resources res){
        int readCount = bookDetail.visited;
        btnFree.setVisibility(View.VISIBLE);
        // charge 1 shows the free label instead of a price, and the read count.
        if(bookDetail.charge == 1){
            shiduFlag = false;
            btnShidu.setVisibility(View.GONE);
            setBtnFreeToRead(res);
            TextTool.setText(tvBuyCount, readCount + res.getString(R.string.read_count_text));
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            setOriPriceWithoutCurPrice(res);
        }else if(bookDetail.charge == 2){
            if(bookDetail.payed == 2 || MyApplication.member.type == 1){
                shiduFlag = false;
                btnShidu.setVisibility(View.GONE);
                setBtnFreeToRead(res);
            }else {

                shiduFlag = true;
                btnShidu.setVisibility(View.VISIBLE);
                setBtnFreeToLogin(res);
            }
            TextTool.setText(tvBuyCount, readCount + res.getString(R.string.read_count_text));
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            setOriPriceWithoutCurPrice(res);
        }else if(bookDetail.charge == 3){
            if(bookDetail.payed == 2){
                shiduFlag = false;
                btnShidu.setVisibility(View.GONE);
                setBtnFreeToRead(res);
                TextTool.setText(tvBuyCount, readCount + res.getString(R.string.read_count_text));
            }else{
                shiduFlag = true;
                btnShidu.setVisibility(View.VISIBLE);
                setBtnFreeToBuy(res);
                TextTool.setText(tvBuyCount, bookDetail.buyCount + res.getString(R.string.buy_count_text));
            }

            TextTool.setText(tvCurPrice, res.getString(R.string.rmb) + bookDetail.curPrice);
            setOriPriceWithCurPrice(res);
        }
    }

    /**
     * Each setter gives btnFree its text and background and records in btnFreeType what onClick
     * should do.
     */
    private void setBtnFreeToBuy(Resources res){
        TextTool.setText(btnFree, res.getString(R.string.book_detail_buy));
        btnFree.setBackground(res.getDrawable(R.drawable.aa_lyf_conner_price));
        btnFreeType = FREE_TYPE_BUY;
    }

    private void setBtnFreeToLogin(Resources res){
        setBtnFreeBgFree(res);
        TextTool.setText(btnFree, res.getString(R.string.book_detail_login));
        btnFreeType = FREE_TYPE_LOGIN;
    }

    private void setBtnFreeToRead(Resources res){
        setBtnFreeBgFree(res);
        TextTool.setText(btnFree, res.getString(R.string.read));
        btnFreeType = FREE_TYPE_READ;

    }

    private void setBtnFreeBgFree(Resources res){
        btnFree.setBackground(res.getDrawable(R.drawable.aa_lyf_conner_free_pay));
    }

    /**
     * Phone fills the intro, publisher, size, pages, category, ISBN, related books and bookmarks.
     * Size is in bytes and shown in megabytes to two decimals: "3145728" gives 3145728/1024/1024 =
     * 3.0, shown as "3.00M". Pad instead wires the left tab buttons and sets up the two child
     * fragments.
     */
    private void setPadPhoneViews(Resources res){
        if(!MyApplication.isPad){
            if(!TextUtils.isEmpty(bookDetail.size)){
                DecimalFormat format = new DecimalFormat("0.00");
                TextTool.setText(phoneTvSize, format.format(Double.parseDouble(bookDetail.size)/1024/1024) + "M");
            }else{
                phoneTvSize.setText("");
            }

            TextTool.setText(phoneTvIntro, bookDetail.intro);
            TextTool.setText(phoneTvPublish, bookDetail.copyRight);
            // Page text is left untouched when the value is empty or the literal string "null".
            if(!TextUtils.isEmpty(bookDetail.page) && !bookDetail.page.equals("null")){
                TextTool.setText(phoneTvPage, bookDetail.page + res.getString(R.string.book_detail_book_page_page));
            }

            TextTool.setText(phoneTvCate, bookDetail.categoryName);
            TextTool.setText(phoneTvNum, bookDetail.isbn);

            // With no related books, the title, pager group and divider are all hidden; otherwise
            // a child-manager adapter pages through them, and tapping one opens its detail through
            // mOnOpenBookDetailListener.
            if(bookDetail.relativeBooks.size() != 0){
                pagerTitle.setVisibility(View.VISIBLE);
                pagerGroup.setVisibility(View.VISIBLE);
                pagerBl.setVisibility(View.VISIBLE);
                AdapterBookDetail phoneAdapter = new AdapterBookDetail(getChildFragmentManager(), bookDetail.relativeBooks, mOnOpenBookDetailListener);
                phonePager.setAdapter(phoneAdapter);
                phoneIndicator.setViewPager(phonePager);
            }else{
                pagerTitle.setVisibility(View.GONE);
                pagerGroup.setVisibility(View.GONE);
                pagerBl.setVisibility(View.GONE);
            }


            // Bookmark views are added to the flow layout with phoneClickListener, whose mark case
            // searches for the tapped word.
            WorkerDetail.setBookMark(bookDetail, mActivity, phoneFlowLayout, phoneClickListener);
            setPhoneIntroMoreBtn();
            setPhoneListeners();
        }else{
            setPadViewsAndListeners();
            initPadFragment();
        }
    }


    /**
     * favorite 1 shows the added state and disables the button; any other value offers adding
     * again.
     */
    private void setBtnColl(Resources res){
        btnAddCol.setVisibility(View.VISIBLE);
        if(bookDetail.favorite == 1) {
            setAddCollColl(res);


        }else{
            setNotColl(res);

        }
    }

    /**
     * The text color differs between pad and phone layouts.
     */
    private void setNotColl(Resources res){
        TextTool.setText(btnAddCol, res.getString(R.string.book_detail_add_bookshelf));
        btnAddCol.setClickable(true);
        if(MyApplication.isPad){
            btnAddCol.setTextColor(res.getColor(R.color.white));
        }else{
            btnAddCol.setTextColor(res.getColor(R.color.lyf_book_detail_add_bookshelf_phone_text));
        }
    }

    private void setAddCollColl(Resources res){
        TextTool.setText(btnAddCol, res.getString(R.string.has_add_collection));
        btnAddCol.setClickable(false);
        if(MyApplication.isPad){
            btnAddCol.setTextColor(res.getColor(R.color.lyf_book_detail_has_add_bookshelf_pad_text));
        }else{
            btnAddCol.setTextColor(res.getColor(R.color.lyf_book_detail_has_add_bookshelf_phone_text));
        }
    }

    /**
     * The line count is known only after layout, so the check is posted. A count of 0 means not
     * laid out yet, so the runnable posts itself again. More than 3 lines clamps the intro to 3
     * and shows the expand button. Skipped once the user has expanded it.
     */
    private void setPhoneIntroMoreBtn(){
        if(!flagIntroRead){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int lines = phoneTvIntro.getLineCount();
                    if(lines > 3){
                        phoneTvIntro.setMaxLines(3);
                        phoneBtnMoreText.setVisibility(View.VISIBLE);
                    }else{
                        if(lines == 0){
                            mHandler.post(this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles the intro expand button, bookmark views and the category label on phone.
     */
    class PhoneClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.aa_lyf_btn_book_detail_more_text:
                    // Setting the flag makes the expanded state survive recreation through saved
                    // state.
                    flagIntroRead = true;
                    phoneTvIntro.setMaxLines(Integer.MAX_VALUE);
                    phoneBtnMoreText.setVisibility(View.GONE);
                    break;
                case R.id.aa_lyf_book_detail_book_mark:
                    // Searches for the bookmark's own text, only when online and the text is not
                    // empty.
                    if(RequestModel.networkIsAvailable()){
                        String word = ((TextView)v).getText().toString();
                        if(!TextUtils.isEmpty(word)){
                            mOnOpenSearchListener.onOpenSearch(word);
                        }
                    }else{
                        mActivity.netWorkNotOkToast();
                    }

                    break;
                case R.id.aa_lyf_tv_book_detail_book_category:
                    // Opens the category list for this book, passing the id, the fixed value 1 and
                    // the category name.
                    mOnOpenMoreListener.onOpernMore(bookDetail.categoryId, 1, bookDetail.categoryName);
                    break;
            }
        }
    }

    /**
     * Called only on pad; these are the left tab buttons and their icon, label and divider views.
     */
    private void getPadViews(View view){
        btnIntro = (RelativeLayout)view.findViewById(R.id.aa_lyf_rl_book_detail_intro);
        btnMore = (RelativeLayout)view.findViewById(R.id.aa_lyf_rl_book_detail_more);
        ivMore = (ImageView)view.findViewById(R.id.aa_lyf_iv_book_detail_more);
        ivIntro = (ImageView)view.findViewById(R.id.aa_lyf_iv_book_detail_intro);
        tvMore = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_more);
        tvIntro = (TextView)view.findViewById(R.id.aa_lyf_tv_book_detail_intro);
        rightBlMore = view.findViewById(R.id.aa_lyf_right_bl_book_detail_more);
        rightBlIntro = view.findViewById(R.id.aa_lyf_right_bl_book_detail_intro);
    }

    /**
     * Marks the intro tab as selected at setup to match the default currentFrag.
     */
    private void setPadViewsAndListeners(){
        btnIntro.setOnClickListener(padClickListener);
        btnMore.setOnClickListener(padClickListener);
        btnIntro.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.lyf_book_detail_intro_bg_selected));

    }

    /**
     * Pad restores the shown tab, defaulting to Intro; phone restores whether the intro was
     * expanded. Both restore bookDetail when saved state exists.
     */
    private void checkSavedInstanceState(Bundle savedInstanceState){
        if(MyApplication.isPad){
            if(savedInstanceState != null){
                currentFrag = savedInstanceState.getInt(KEY_CUR_INDEX);
            }else{
                currentFrag = Intro;
            }
        }else{
            if(savedInstanceState != null){
                flagIntroRead = savedInstanceState.getBoolean(KEY_FLAG_INTRO_READED);
            }
        }
        if(savedInstanceState != null){
            bookDetail = (BookDetail)savedInstanceState.getSerializable(KEY_DETAIL_OBJ);
        }
    }

    /**
     * Switches the pad tabs. Tapping the tab already shown does nothing. Otherwise the chosen
     * fragment is created and added if absent, or shown while the other is hidden, then
     * currentFrag is updated and changeLeftBtn restyles both tabs.
     */
    class PadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            FragmentManager manager = getChildFragmentManager();
            switch (v.getId()){
                case R.id.aa_lyf_rl_book_detail_intro:
                    if(currentFrag!=Intro){
                        if(introFrag == null){
                            introFrag = DetailIntroFragment.newInstance(bookDetail);
                            introFrag.setFragClickListeners(mOnOpenBookDetailListener, mOnOpenSearchListener);
                            manager.beginTransaction().add(R.id.aa_lyf_book_detail_fragment_container, introFrag, TAG_FRAG_DETAIL_INTRO).commit();
                        }else {
                            manager.beginTransaction().hide(moreFrag).show(introFrag).commit();
                        }
                        currentFrag = Intro;
                        changeLeftBtn();
                    }
                    break;
                case R.id.aa_lyf_rl_book_detail_more:
                    if(currentFrag!=More){
                        if(moreFrag == null){
                            moreFrag = DetailMoreFragment.newInstance(bookDetail);
                            moreFrag.setFragClickListeners(mOnOpenMoreListener);
                            manager.beginTransaction().hide(introFrag).add(R.id.aa_lyf_book_detail_fragment_container,moreFrag,TAG_FRAG_DETAIL_MORE).commit();
                        }else {
                            manager.beginTransaction().hide(introFrag).show(moreFrag).commit();
                        }
                        currentFrag = More;
                        changeLeftBtn();
                    }
                    break;
            }
        }
    }


    /**
     * Returning true marks every touch on the root view as handled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * After recreation the child manager has already restored both fragments under their tags, so
     * the one matching currentFrag is shown and the other hidden. On a fresh start both are added
     * to the same container, intro last. Listeners are set again in every case because restored
     * fragment instances are rebuilt without setter calls.
     */
    public void initPadFragment(){
        FragmentManager manager = getChildFragmentManager();
        introFrag = (DetailIntroFragment) manager.findFragmentByTag(TAG_FRAG_DETAIL_INTRO);
        moreFrag = (DetailMoreFragment) manager.findFragmentByTag(TAG_FRAG_DETAIL_MORE);

        if(introFrag != null){
            if(currentFrag == Intro){
                manager.beginTransaction().hide(moreFrag).show(introFrag).commit();
            }else{
                manager.beginTransaction().hide(introFrag).show(moreFrag).commit();
            }
            changeLeftBtn();
        }else{
            moreFrag = DetailMoreFragment.newInstance(bookDetail);
            introFrag = DetailIntroFragment.newInstance(bookDetail);
            manager.beginTransaction().add(R.id.aa_lyf_book_detail_fragment_container, moreFrag, TAG_FRAG_DETAIL_MORE).add(R.id.aa_lyf_book_detail_fragment_container, introFrag, TAG_FRAG_DETAIL_INTRO).commit();
        }
        introFrag.setFragClickListeners(mOnOpenBookDetailListener, mOnOpenSearchListener);
        moreFrag.setFragClickListeners(mOnOpenMoreListener);
    }

    /**
     * Swaps icons, text colors, backgrounds and the right-side dividers so the selected tab has no
     * divider and the other has one.
     */
    private void changeLeftBtn(){
        Resources resources = MyApplication.instance.getResources();
        if(currentFrag == Intro){
            ivIntro.setImageResource(R.mipmap.aa_lyf_btn_intro_book_detail_selected);
            ivMore.setImageResource(R.mipmap.aa_lyf_btn_more_book_detail);
            tvIntro.setTextColor(resources.getColor(R.color.lyf_book_detail_intro_text_selected));
            tvMore.setTextColor(resources.getColor(R.color.lyf_book_detail_intro_text));
            btnIntro.setBackgroundColor(resources.getColor(R.color.lyf_book_detail_intro_bg_selected));
            btnMore.setBackgroundColor(resources.getColor(R.color.lyf_book_bg_detail_left_bar));
            rightBlIntro.setVisibility(View.GONE);
            rightBlMore.setVisibility(View.VISIBLE);
        }else{
            ivIntro.setImageResource(R.mipmap.aa_lyf_btn_intro_book_detail);
            ivMore.setImageResource(R.mipmap.aa_lyf_btn_more_book_detail_selected);
            tvIntro.setTextColor(resources.getColor(R.color.lyf_book_detail_intro_text));
            tvMore.setTextColor(resources.getColor(R.color.lyf_book_detail_intro_text_selected));
            btnIntro.setBackgroundColor(resources.getColor(R.color.lyf_book_bg_detail_left_bar));
            btnMore.setBackgroundColor(resources.getColor(R.color.lyf_book_detail_intro_bg_selected));
            rightBlIntro.setVisibility(View.VISIBLE);
            rightBlMore.setVisibility(View.GONE);
        }


    }

    /**
     * The blurred bitmap does not go into the bundle; it is stored in the activity under tag,
     * where setBlurBG looks for it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_INDEX, currentFrag);
        outState.putBoolean(KEY_FLAG_INTRO_READED, flagIntroRead);
        outState.putSerializable(KEY_DETAIL_OBJ, bookDetail);
        outState.putString("key_frag_action", VOLLEY_TAG);
        if(null != mBlurBM){
            mActivity.saveDetailBitmap(mBlurBM, tag);
        }
    }

    /**
     * All buttons are disabled first to block double taps, and re-enabled after the clickable_time
     * integer resource via a post on the clicked view.
     */
    @Override
    public void onClick(View v) {
        setBtnClickable(false);
        switch (v.getId()){
            // Retry hides the overlay and requests the detail again; the toast uses the loading
            // text.
            case R.id.aa_lyf_rl_cry:
                mActivity.makeToast(getResources().getString(R.string.loading_more));
                rlCry.setVisibility(View.GONE);
                getDetailData(bookId);
                break;
            case R.id.aa_lyf_btn_return_book_detail:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.aa_lyf_btn_share_book_detail:
                // Share needs the loaded detail for cover, intro and name.
                if(null != bookDetail){
                    WorkerPopupFragment.showShareDialog(bookDetail.cover,bookDetail.intro,bookDetail.name,getChildFragmentManager());
                }else{
                    return;
                }
                break;
            case R.id.aa_lyf_btn_book_detail_shidu:
                shidu();
                break;
            case R.id.aa_lyf_btn_book_detail_free:
                // btnFreeType was set by the last render, so the same button logs in, opens the
                // book or starts payment.
                if(btnFreeType == FREE_TYPE_LOGIN){
                    login();
                }else if(btnFreeType == FREE_TYPE_READ){
                    openBook();
                }else if(btnFreeType == FREE_TYPE_BUY){
                    alipay();
                }
                break;
            case R.id.aa_lyf_btn_book_detail_add_collection:
                // Sends the add request with flag 22; DetailReceiver shows a success or failure
                // toast for that flag.
                btnAddCol.setClickable(false);
                WorkerDetail.handleAddColl(VOLLEY_TAG, 22, MyApplication.member.id, bookId, 1, -1);
                break;
        }
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBtnClickable(true);
            }
        },getResources().getInteger(R.integer.clickable_time));
    }

    private void login(){
        mActivity.thirdLogin();
    }

    /**
     * Every branch that picks the read type also clears shiduFlag.
     */
    private void openBook(){
        ViewerModel.getInstance().openBookLoadingAct(bookDetail.id, shiduFlag, true);
    }

    /**
     * Always opens with the shidu argument true, unlike openBook.
     */
    private void shidu(){
        ViewerModel.getInstance().openBookLoadingAct(bookDetail.id, true, true);
    }

    /**
     * The two actions built with VOLLEY_TAG match only this fragment's requests; the others are
     * shared app-wide for login, logout, favorites and payment.
     */
    private void initReceiver(){
        mReceiver = new DetailReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awdets" + VOLLEY_TAG);
        mFilter.addAction("awdetf" + VOLLEY_TAG);
        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");
        mFilter.addAction("abdetailaddcolao");
        mFilter.addAction("abdetaildelcolao");
        mFilter.addAction("abookpaysuc");
        mFilter.addAction("apayfraggetbooksuccess");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * The "kwf" extra selects which request a tagged broadcast is about: 20 is the info request
     * from getDetailData, 22 the add request from onClick. Favorite and pay broadcasts apply only
     * when their "kditei" id equals the loaded book's id.
     */
    class DetailReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int flag = intent.getIntExtra("kwf", -1);
            if(action.equals("awdets" + VOLLEY_TAG)){
                if(flag == 20) {
                    // Stores the parsed detail, reports that data arrived, then renders.
                    bookDetail = (BookDetail) intent.getSerializableExtra("kwd");
                    lastPage = intent.getIntExtra("kddatalastPage",1);
                    mOnGetBookDetailListener.OnGetBookDetailData();
                    setViewsData();
                }else if(flag == 22){
                    // Success on the add request turns on the added state through
                    // handleCollChange.
                    Resources resources = MyApplication.instance.getResources();
                    mActivity.makeToast(resources.getString(R.string.add_coll_success));
                    handleCollChange(resources, 1);
                }
            }else if(action.equals("awdetf" + VOLLEY_TAG)){
                if(flag == 20) {
                    networkNotOk();
                }else if(flag == 22){
                    Resources resources = MyApplication.instance.getResources();
                    mActivity.makeToast(resources.getString(R.string.add_coll_fail));
                    // On failure the add button becomes clickable again.
                    btnAddCol.setClickable(true);
                }
            }else if(action.equals("aloginsuc")){
                // Login and logout can change the member type and paid state, so both refetch.
                handleLoginAndLogout();
            }else if(action.equals("alogoutsuc")){
                handleLoginAndLogout();
            }else if(action.equals("abdetailaddcolao")){
                int id = intent.getIntExtra("kditei",-1);
                if(bookDetail != null && id == bookDetail.id){
                    handleCollChange(MyApplication.instance.getResources(), 1);
                }
            }else if(action.equals("abdetaildelcolao")){
                int id = intent.getIntExtra("kditei",-1);
                if(bookDetail != null && id == bookDetail.id){
                    handleCollChange(MyApplication.instance.getResources(), 0);
                }
            }else if(action.equals("abookpaysuc")){
                int id = intent.getIntExtra("kditei",-1);
                if(bookDetail != null && id == bookDetail.id){
                    handlePaySuccess();
                }
            }else if(action.equals("apayfraggetbooksuccess")){
                // The pay fragment's success also refetches, like login.
                handleLoginAndLogout();
            }
        }
    }

    /**
     * Updates the local copy instead of refetching: payed 2 makes every charge branch pick read,
     * and favorite 1 shows the added state.
     */
    private void handlePaySuccess(){
        bookDetail.payed = 2;
        bookDetail.favorite = 1;

        Resources resources = MyApplication.instance.getResources();
        setBtnColl(resources);
        setBtnFreeAndShiduAndCurPrice(resources);
    }

    /**
     * coll is stored as favorite, so 1 shows added and 0 offers adding again.
     */
    private void handleCollChange(Resources resources, int coll){
        bookDetail.favorite = coll;
        setBtnColl(resources);
    }

    /**
     * Login, logout or a completed purchase can change what is unlocked, so the detail is fetched
     * again; buttons stay disabled until setViewsData re-enables them, or until a failure makes
     * the retry overlay clickable.
     */
    private void handleLoginAndLogout(){
        LogTool.logFlow("book详情收到退出登录广播");
        setBtnClickable(false);
        getDetailData(bookId);
    }

    private void alipay(){
        if(RequestModel.networkIsAvailable()){
            // Opens the pay screen with id, the value 1, name and current price as a string;
            // VOLLEY_TAG is passed twice alongside the progress tag.
            mActivity.showPayFragment(bookDetail.id, 1, bookDetail.name, String.valueOf(bookDetail.curPrice), VOLLEY_TAG, TAG_FRAG_PROGRESS, VOLLEY_TAG);
        }else{
            mActivity.netWorkNotOkToast();
        }

    }
}

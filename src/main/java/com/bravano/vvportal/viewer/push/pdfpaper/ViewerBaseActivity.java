/*
 * Supplies the shared base for the book viewer screens: it reads launch extras into a ViewerState,
 * wires the top menu, footer bar, outline list, thumbnail gallery or grid and two search modes,
 * and leaves page drawing to subclasses through showCurrentPage. endCreate reads widgets found by
 * initViewerWidgets and state built by beginCreate, so those two must run before it.
 * mServerVersion picks the search path: version 2 steps hit by hit through SearchEngine with a
 * progress dialog, while version 3 fills a popup list from per-page SearchListManager results.
 * Local broadcasts drive the page-download overlay, login and purchase refresh, and background
 * music pause and play, with book-wide values kept in ConstantsSelf and per-screen values in
 * mState.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.dbtool.DBTool;
import com.bravano.vvportal.viewer.push.adapters.SearchListAdapter;
import com.bravano.vvportal.viewer.push.adapters.SmartPhoneThumbnailAdapter;
import com.bravano.vvportal.viewer.push.adapters.ThumbnailsAdapter;
import com.bravano.vvportal.viewer.push.common.DisplayInfo;
import com.bravano.vvportal.viewer.push.common.ViewerConstants;
import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.lcy.controller.BackgroundMusiReceiver;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.push.parser.TextXMLParser;
import com.bravano.vvportal.viewer.push.search.ProgressDialogX;
import com.bravano.vvportal.viewer.push.search.SearchEngine;
import com.bravano.vvportal.viewer.push.search.SearchListManager;
import com.bravano.vvportal.viewer.push.search.SearchTaskResult;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.viewer.push.task.ThreadPoolManager;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.viewer.push.util.ViewerUtil;
import com.bravano.vvportal.viewer.push.view.CustomPopupWindow;
import com.bravano.vvportal.viewer.push.view.CustomSearchView;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.alipay.AlipayReceiver;
import com.bravano.vvportal.worker.dbworker.DAOBookshelf;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;
import com.fennovio.EpubParser;

import java.io.File;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 阅读器公用activity
 */
@SuppressLint("UseSparseArrays")
public abstract class ViewerBaseActivity extends VVPBaseActivity implements
		OnClickListener {
	/**
	 * Fragment tags handed to the payment receiver and to showPayFragment, so the confirm and
	 * progress fragments can be found again by tag.
	 */
	public static final String TAG_FRAG_CONFIRM = "tag_viewer_confirm";
	public static final String TAG_FRAG_PROGRESS = "tag_viewer_progress";
	/**
	 * Obtained from ViewerConstants.getInstans in beginCreate and set to null at the end of
	 * onDestroy; page counts, outline and search all read from it.
	 */
	protected ShiftCore mCore;// 阅读器核心
	protected ViewerState mState;// 阅读器状态
	protected OutlineItem[] mOutline;// 大纲
	protected GridView mGridView;
	protected Gallery mThumbnailsGallery; // 缩略图
	protected ImageButton mShiftTurnButton;
	protected ImageButton mRichTurnButton;
	protected ImageButton mCancelButton;
	protected EditText mSearchText;// 搜索文本框
	protected Text mSearchPageDrawText;// 搜索文本命中位置
	protected ImageButton mSearchBack;// 上一个搜索按钮
	protected ImageButton mSearchFwd;// 下一个搜索按钮
	protected ImageView mSwitchToolButton;// 切换工具栏ImageView
	protected ImageButton mOutlineButton;// 大纲按钮
	protected ImageButton mSearchButton;// 搜索按钮
	protected ImageButton mOutlineBack;// 大纲退出按钮
	protected ImageButton mThumbnailButton;// 封面显示按钮
	protected ImageButton mShareButton;// 分享按钮
	protected ImageView mBackButton;// 返回书架按钮
	protected ImageView mLoginButton;
	protected ImageView mBuyButton;
	protected TextView mPageNumberView;// 页码
	protected TextView mBookNameView;
	protected RelativeLayout mPageSlider;// 底部工具栏
	protected RelativeLayout mSearchBar;// 搜索框
	protected RelativeLayout mTopMenuBar;// 工具栏
	protected ListView mOutlineList;// 大纲
	protected RelativeLayout mOutlineRelative;// 大纲容器
	protected RelativeLayout mBarRel;
	/**
	 * Created in beginCreate; only messages whose arg1 equals UPDATE_PAGE_NO do anything, and they
	 * refresh the page number label.
	 */
	protected Handler mMessageHandler;// 句柄
	/**
	 * Compared with Message.arg1 in MessageHandler, not with Message.what.
	 */
	protected static final int UPDATE_PAGE_NO = 2;// 更新页码标志
	protected RelativeLayout mMainLayout;
	/**
	 * A format pattern with a %d placeholder for the page index, built in beginCreate under the
	 * current book's directory and passed to both thumbnail adapters.
	 */
	protected String imgPath;// 保存图片的路径
	protected String mXmlsPath;
	/**
	 * Device id from ViewerUtil.getDeviceId; it stays null if that call throws
	 * NoSuchAlgorithmException, and it is passed to the thumbnail adapters.
	 */
	protected String mKey;
	protected RelativeLayout mThumbRelativeLayout;// 缩略图容器
	protected EpubParser mEpubParser;
	private DownLoadPdfReceiver downloadPdfReceiver;
	private RelativeLayout lodingBookPage;
	/**
	 * Per-instance tag: built once from the current time on a fresh launch and restored from the
	 * saved state on recreation, so fragments and the payment receiver keep the same key across
	 * rotation.
	 */
	private String VOLLEY_TAG;
	protected ImageButton mPageImageMusicBar;// 当前页文字,图片等音频播放
	protected ImageButton mPageLinkMusicBar;// 当前页视频音频播放
	protected MediaManagerInterface mManagerInterface;
	protected ImageButton mPageBackgrundMusicBar;// 页背景音乐
	/**
	 * Slides mBarRel 60dp upward over 200 ms; its end listener then makes the offset real in the
	 * layout.
	 */
	protected Animation musicBarUp;
	/**
	 * The reverse slide, from 60dp above back to the resting position, over 200 ms.
	 */
	private Animation musicBarDown;
	// select img
	private ImageView mOutlineSelected, mBookInfoSelected;
	// footerbar
	protected RelativeLayout footerbarBookinfoRel;
	protected int[][] mPageSize;

	/**
	 * Set in endCreate only when an outline was found; exitOutlineView and setNavigatorOrMenuStatu
	 * check it so the outline button and panel stay hidden for books without one.
	 */
	private boolean haveOutLine = false;// 是否存在目录
	// 搜索弹窗
	private CustomPopupWindow mPopupWindow;
	private CustomSearchView mSearchTextField;// 搜索文本框
	private View mPopupSearchView; // 搜索弹窗对应的view
	private ListView mSearchListView; // 搜索结果列表
	private TextView mSearchLabel; // 搜索Label
	private ImageButton mSearchListBack;// 关闭搜索结果弹窗按钮
	private ImageButton mSearchListClear;// 清除搜索信息按钮
	private SearchListAdapter mSearchListAdapter;// 搜索结果列表适配器
	private SearchListManager mSearchListManager;// 搜索结果管理
	/**
	 * Counts version 3 per-page results received; reset() sets it to 0 and the search counts as
	 * finished once it reaches mState.mPageCount.
	 */
	private int mSearchTaskCount;// 搜索任务数量
	/**
	 * Holds the activity itself, used where a Context is needed inside anonymous listeners.
	 */
	private Context mContext = this;
	/**
	 * Launch extra drm_key, passed to FileCache.decryptXml for each page's search XML and to
	 * SearchListManager.startSearch.
	 */
	private String mPassword;// 文件解密密钥
	// 列表项对应的索引
	private static HashMap<Integer, ArrayList<Integer>> mSearchSites = new HashMap<Integer, ArrayList<Integer>>();
	// 搜索内容
	private static ArrayList<SearchListItem> mSearchTexts = new ArrayList<SearchListItem>();
	private ProgressDialogX mProgressDialog;
	/**
	 * Launch extra server_version, default 2; the search button, defaultStartSearch and
	 * doSearchAction act only for 2 or 3, so any other value leaves search doing nothing.
	 */
	protected int mServerVersion;// 服务器端版本，版本2，新版本3
	private AlertDialog.Builder mAlertBuilder;
	/**
	 * True from the start of a version 3 search until every page has reported or reset() runs;
	 * updateSearchResult ignores results while it is false.
	 */
	private boolean mIsSearching; // 判断是否正在搜索
	// search Action
	protected SearchEngine mSearchEngine;
	/**
	 * Set in beginCreate when the launch intent carries a non-empty keyword; it lets
	 * doSearchAction run a search even when the word equals mState.mSearchWord.
	 */
	protected boolean mIsAutoSearch;
	/**
	 * Created anew each time thumbnails are shown and handed to SmartPhoneThumbnailAdapter; it
	 * stays null until then, which stopLoadThumbnail checks.
	 */
	private ThreadPoolManager mThreadPoolManager;
	private BackgroundMusiReceiver mBackgroundMusiReceiver;
	private AlipayReceiver alipayReceiver;
	private RelativeLayout mFooterLayout;

	/**
	 * Saves the instance tag so onCreate can reuse it when the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("key_frag_action", VOLLEY_TAG);
	}

	/**
	 * 在oncreate中首先做的一些初始化(getwindow,broadcast等)在super.oncreate()之前进行
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A fresh launch takes a new tag from the current time in milliseconds; a recreated one
		// takes the tag saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			this.VOLLEY_TAG = "tag_viewer_act" + System.currentTimeMillis();
		} else {
			this.VOLLEY_TAG = savedInstanceState.getString("key_frag_action");
		}
		getWindow().setWindowAnimations(R.style.viewer_loading_anim);
		
		// Handles download overlay, jump, login and purchase broadcasts; it is registered with the
		// local broadcaster here and unregistered in onDestroy.
		downloadPdfReceiver = new DownLoadPdfReceiver();
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("com.startia.yumenhu.viwer.push.downloadpdf.error");
		ifilter.addAction("com.startia.yumenhu.viwer.push.downloadpdf.over");
		ifilter.addAction("com.startia.yumenhu.viwer.push.downloadpdf.show.view");
		ifilter.addAction("com.startia.yumenhu.viwer.push.downloadpdf.hide.view");
		ifilter.addAction("aviewerbookpaysuc");
		ifilter.addAction("aviewerloginsuc");

		BroadcastTool.registerLocalReceiver(downloadPdfReceiver, ifilter);
		// Y moves from 0 to minus 60dp, that is upward, converted to pixels for this screen's
		// density.
		musicBarUp = new TranslateAnimation(0F, 0F, 0F, -MyUtil.dip2px(mContext, 60));
		musicBarUp.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the slide ends the bar's real bottom margin is set to the same 60dp and the
				// animation cleared, so the bar stays raised in the layout rather than only being
				// drawn there; setFillAfter below holds the drawn position until this runs.
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBarRel.getLayoutParams();
				params.bottomMargin = MyUtil.dip2px(getApplicationContext(), 60);
				mBarRel.setLayoutParams(params);
				mBarRel.clearAnimation();
			}
		});
		musicBarUp.setDuration(200);
		musicBarUp.setFillAfter(true);

		musicBarDown = new TranslateAnimation(0F, 0F, -MyUtil.dip2px(mContext, 60), 0F);
		musicBarDown.setDuration(200);

		// Shared media manager; onDestroy clears its data source and setNavigatorPageNum asks it
		// to prepare media on each page change.
		mManagerInterface = MediaManager.getInstance();

		if (mBackgroundMusiReceiver == null) {
			// Built with the application instance rather than this activity; initViewerWidgets
			// later gives it the background music button to update.
			mBackgroundMusiReceiver = new BackgroundMusiReceiver(MyApplication.instance);
		}
		// The pause and play actions sent by onPause and onResume reach this receiver, along with
		// the user-triggered variants of both.
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.startia.yuemenhu.viewr.push.lcy.entity.pause");
		mIntentFilter.addAction("com.startia.yuemenhu.viewr.push.lcy.entity.pause_user");
		mIntentFilter.addAction("com.startia.yuemenhu.viewr.push.lcy.entity.play");
		mIntentFilter.addAction("com.startia.yuemenhu.viewr.push.lcy.entity.play_user");
		BroadcastTool.registerLocalReceiver(mBackgroundMusiReceiver, mIntentFilter);

		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, with this instance's tag and both fragment tags; onDestroy
		// unregisters the returned receiver.
		initAlipayReceiver();
	}

	/**
	 * Keeps the receiver handle so onDestroy can pass it to unregisterAlipayReceiver.
	 */
	private void initAlipayReceiver() {
		alipayReceiver = AlipayReceiver.initAlipayReceiver(this.VOLLEY_TAG, this, this.fragmentManager,
				TAG_FRAG_PROGRESS, TAG_FRAG_CONFIRM);
	}

	/**
	 * 在findViewById等部分进行
	 */
	protected void beginCreate() {
		// Cleared first so nothing reads a state left from before while this method rebuilds it.
		mState = null;
		// If the digest algorithm is missing the trace is printed and mKey stays null; the viewer
		// still opens.
		try {
			mKey = ViewerUtil.getDeviceId(this);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		mMessageHandler = new MessageHandler();
		Intent intent = getIntent();
		// Each extra below falls back to the value ViewerState starts with, except page_no, which
		// falls back to 1.
		mState = new ViewerState(this);
		mState.mDisplayInfo = new DisplayInfo(this);
		mState.mIsCurlToRight = intent.getBooleanExtra("is_curl_to_right",
				mState.mIsCurlToRight);
		mState.mIsHavingCover = intent.getBooleanExtra("is_have_cover",
				mState.mIsHavingCover);
		mState.mIsSpread = intent.getBooleanExtra("is_spread",
				mState.mIsSpread);
		mState.mPageCount = intent.getIntExtra("page_count", mState.mPageCount);
		mState.mPageNo = intent.getIntExtra("page_no", 1);
		// A non-empty keyword marks an automatic search that defaultStartSearch later runs; null
		// or empty leaves mIsAutoSearch false.
		mState.mSearchWord = intent.getStringExtra("keyword");
		if (mState.mSearchWord != null && !mState.mSearchWord.equals("")) {
			mIsAutoSearch = true;
		}
		mPassword = intent.getStringExtra("drm_key");
		mServerVersion = intent.getIntExtra("server_version", 2);// 默认为旧版本
		mXmlsPath = intent.getStringExtra("xmls_path");
		// Both the shared ViewerConstants.imgPath and the per-page pattern depend on
		// ConstantsSelf.bookId, so that id must be set before this runs.
		ViewerConstants.imgPath = MyApplication.APP_BOOK_DIR + "/" + ConstantsSelf.bookId + "/bookinfo";
		imgPath = ViewerConstants.imgPath + "/g_%d.cdh";
		mCore = ViewerConstants.getInstans();
		try {
			// Only when the intent gave no page count does the core count pages, and the result is
			// mirrored into ConstantsSelf.allPageNo; a failure is logged and the count stays 0.
			if(mState.mPageCount == 0){
				mState.mPageCount = mCore.countPages();
				ConstantsSelf.allPageNo = mState.mPageCount;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "Pdf core initiate error.");
		}
		// Clamps the start page: page_no 30 in a 24-page book opens page 24; with a count of 0 the
		// page becomes 0.
		if (mState.mPageNo > mState.mPageCount)
			mState.mPageNo = mState.mPageCount;
		mState.setCurrentPageNo(mState.mPageNo);
		// Runs after the page count is known, because the progress dialog built here takes
		// mState.mPageCount as its maximum.
		initSearchEngine();
		mPopupWindow = new CustomPopupWindow(this, mState.mDisplayInfo);// 浮动弹窗
		// The popup view must be inflated before it is added to the popup window on the next line.
		initPopupSearchView();
		mPopupWindow.addView(mPopupSearchView);
	}
	
	

	@Override
	protected void onPause() {
        // Marks the app as in the background before the pause broadcast reaches the music
        // receiver.
        ConstantsSelf.inBackground = true;
		super.onPause();
		// Pauses background music through the receiver registered in onCreate; onResume sends the
		// matching play action.
		Intent i = new Intent(
				"com.startia.yuemenhu.viewr.push.lcy.entity.pause");
		BroadcastTool.sendLocalBroadcast(i);
		// 暂停搜索任务
		pauseSearchTask();
	}

	@Override
	protected void onResume() {
		// The play broadcast is sent only when auto-play is off; otherwise music is left to its
		// own playback flow.
		if (!ConstantsSelf.isAutoPlay) {
			Intent i = new Intent(
					"com.startia.yuemenhu.viewr.push.lcy.entity.play");
			BroadcastTool.sendLocalBroadcast(i);
		}
        ConstantsSelf.inBackground = false;
		super.onResume();
		// 恢复搜索任务
		resumeSearchTask();
	}

	/**
	 * 最后将保存的重置等操作进行,如搜索缓存的显示无需在begincreate中进行显示
	 */
	protected void endCreate() {
		// Both bars consume every touch on their background, so taps between their buttons are not
		// passed to the page behind them.
		disableTouchEvent(mFooterLayout);
		disableTouchEvent(mTopMenuBar);
		// A null mSearchWord, as when the launch intent had no keyword, counts as empty.
		if (mState.mSearchWord != null && mState.mSearchWord.length() > 0) {
			// With a restored keyword the previous and next buttons are enabled and drawn white
			// and the text box refilled; otherwise they are disabled and grey.
			mSearchBack.setEnabled(true);
			mSearchFwd.setEnabled(true);
			mSearchBack.setColorFilter(Color.argb(255, 255, 255, 255));
			mSearchFwd.setColorFilter(Color.argb(255, 255, 255, 255));
			mSearchText.setText(mState.mSearchWord);
		} else {
			mSearchBack.setEnabled(false);
			mSearchFwd.setEnabled(false);
			mSearchBack.setColorFilter(Color.argb(255, 128, 128, 128));
			mSearchFwd.setColorFilter(Color.argb(255, 128, 128, 128));
		}
		// Restores an open search bar and raises the keyboard.
		if (mState.mSearchBarVisible)
			searchModeOn(true);
		// The outline is asked of the core only once; a non-null result fills the list and shows
		// the button, null hides the button for good.
		if (mOutline == null) {
			mOutline = mCore.getOutlineByServer();
		}
		if (mOutline != null) {
			haveOutLine = true;
			addListItem(mOutline);
			mOutlineButton.setVisibility(View.VISIBLE);
		} else {
			mOutlineButton.setVisibility(View.GONE);
		}
		// Applies the saved menu, search, thumbnail and outline visibility to the widgets.
		setNavigatorOrMenuStatu();
		// 恢复搜索弹窗
		if (mState.mIsPopupWindowVisible) {
			showSearchPopupWindow(mTopMenuBar);
		}
		mBookNameView.setText(ConstantsSelf.bookName);
	}

	// 开始默认的搜索
	protected void defaultStartSearch() {
		if (mState.mSearchWord != null && !mState.mSearchWord.equals("")) {
			if (mServerVersion == 2) {
				mSearchText.setText(mState.mSearchWord);
				// setText on the line above fires the text watcher, which turns the buttons white;
				// these lines run after it, so the buttons end up grey while the first search
				// runs.
				mSearchBack.setColorFilter(Color.argb(255, 128, 128, 128));
				mSearchFwd.setColorFilter(Color.argb(255, 128, 128, 128));
				// Trace: with curl-to-right this passes -1 and doSearch flips it to 1; otherwise
				// it passes 1 and doSearch keeps 1, so this first search always runs forward.
				doSearch((mState.mIsCurlToRight) ? -1 : 1);
			} else if (mServerVersion == 3) {
				mSearchTextField.setText(mState.mSearchWord);
				// 启动后需延迟
				mMessageHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showSearchPopupWindow(mTopMenuBar);
						doSearchAction();
					}
				}, 200);
			}
		}
	}

	/**
	 * Returning true from onTouch consumes every touch event on the view, so its own touch
	 * handling and the views behind it never receive them.
	 */
	private void disableTouchEvent(View view) {
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	// 获取view
	protected void initViewerWidgets() {
		/*过度页View */
		mMainLayout = (RelativeLayout) findViewById(R.id.aa_lcy_main_rel);
		// Overlay shown while a page downloads; it consumes all touches so the page cannot be used
		// until the download ends or fails.
		lodingBookPage = (RelativeLayout) findViewById(R.id.aa_lcy_download_page_rels);
		lodingBookPage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mSwitchToolButton = (ImageView) findViewById(R.id.aa_lcy_switch_tool_button);
		mPageImageMusicBar = (ImageButton) findViewById(R.id.aa_lcy_page_image_music_bar);
		mPageLinkMusicBar = (ImageButton) findViewById(R.id.aa_lcy_page_link_music_bar);
		mPageBackgrundMusicBar = (ImageButton) findViewById(R.id.aa_lcy_page_backgrangd_music_bar);
		mBarRel = (RelativeLayout) findViewById(R.id.aa_lcy_bar_rel);
		mThumbnailButton = (ImageButton) findViewById(R.id.BookInfoButton);
		mBackButton = (ImageView) findViewById(R.id.BackButton);
		mLoginButton = (ImageView) findViewById(R.id.loginButton);
		mBuyButton = (ImageView) findViewById(R.id.buyButton);
		footerbarBookinfoRel = (RelativeLayout) findViewById(R.id.lcy_footerbar_bookinfo_rel);
		mFooterLayout = (RelativeLayout) findViewById(R.id.footerbar);
		mBookInfoSelected = (ImageView) findViewById(R.id.bookInfo_selected);
		mOutlineSelected = (ImageView) findViewById(R.id.outline_selected);
		//背景音乐投放
		mBackgroundMusiReceiver.updateImageButton(mPageBackgrundMusicBar);
		mSearchBar = (RelativeLayout) findViewById(R.id.searchBar);
		mTopMenuBar = (RelativeLayout) findViewById(R.id.topMenuBar);
		mPageSlider = (RelativeLayout) findViewById(R.id.pageSlider);
		mPageNumberView = (TextView) findViewById(R.id.pageNumber);
		mBookNameView = (TextView) findViewById(R.id.bookName);
		mRichTurnButton = (ImageButton) findViewById(R.id.RichTurnButton1);
		mShiftTurnButton = (ImageButton) findViewById(R.id.shiftTurnButton);
		mSearchBack = (ImageButton) findViewById(R.id.searchBack);
		mSearchFwd = (ImageButton) findViewById(R.id.searchForward);
		mSearchText = (EditText) findViewById(R.id.searchText);
		mSearchButton = (ImageButton) findViewById(R.id.searchButton);
		mCancelButton = (ImageButton) findViewById(R.id.cancel);
		mOutlineList = (ListView) findViewById(R.id.outline_list);
		mOutlineButton = (ImageButton) findViewById(R.id.outlineButton);
		mOutlineBack = (ImageButton) findViewById(R.id.outline_back);
		mOutlineRelative = (RelativeLayout) findViewById(R.id.outline_RelativeLayout);
		mShareButton = (ImageButton) findViewById(R.id.shareButton);
		//加载缩略图部分
		mThumbnailsGallery = (Gallery) findViewById(R.id.thumbnailsGallery);
		mGridView = (GridView) findViewById(R.id.smartThumb);
		mThumbRelativeLayout = (RelativeLayout) findViewById(R.id.thumbRelativeLayout);
		// The thumbnail and outline panels swallow touches on their background so taps do not
		// reach the page under them.
		disableTouchEvent(mThumbRelativeLayout);
		disableTouchEvent(mOutlineRelative);
	}

	/**
	 * Needs the widgets found by initViewerWidgets; the back and switch buttons are routed to this
	 * activity's onClick.
	 */
	protected void setWidgetsListener() {
		setThumbnailBtnListener();// 封面点击监听
		setShareBtnListener();// 分享按钮监听
		setPageListListener();
		setSearchListener();
		setLoginListener();
		setBuyListener();
		mBackButton.setOnClickListener(this);
		mSwitchToolButton.setOnClickListener(this);
	}

	/**
	 * 设置点击封面图片监听
	 */
	private void setThumbnailBtnListener() {
		// Opens the thumbnail panel, which closes search and the outline.
		mThumbnailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setThumbnailEnableDisplay();
			}
		});
	}

	/* 搜索 */
	// 初始化文字搜索引擎
	private void initSearchEngine() {
		// The engine searches the core's text; the listener below maps its events onto the
		// progress dialog and the displayed page.
		mSearchEngine = new SearchEngine(this, mCore);
		setSearchProgressDialog(null);// 设置Dialog界面
		mAlertBuilder = new AlertDialog.Builder(this);
		mSearchEngine.setOnSearchListener(new SearchEngine.OnSearchListener() {
			@Override
			public void onSearchStart(int total) {
				// 显示正在搜索Dialog
				if (mProgressDialog != null) {
					mProgressDialog.show();
					mProgressDialog.setProgress(total);
				}
			}

			@Override
			public void onSearching(int progress) {
				// 更新搜索位置，刷新当前页面
				if (mProgressDialog != null) {
					mProgressDialog.setProgress(progress);
				}
			}

			@Override
			public void onSearchCancel() {
				// 取消当前搜索
				if (mProgressDialog != null) {
					// Closes the dialog and stops the engine; stopping is done here as well as by
					// whoever cancelled.
					mProgressDialog.cancel();
				}
				mSearchEngine.stopSearch();
			}

			/**
			 * 搜索结束，保存结果至缓存
			 */
			@Override
			public void onSearchEnd(String searchWord, SearchTaskResult result) {
				// 关闭正在搜索Dialog，提示搜索结果
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// A hit becomes the current result and its page is shown, which lets the subclass
				// draw the match.
				if (result != null) {
					// 有搜索文字，显示至当前页面，并设置SearchTaskResult的Range
					SearchTaskResult.set(result);
					showCurrentPage(result.pageNumber);
				} else {
					// 取出搜索缓存的SearchTaskResult，当搜索当前文字失败后，使用之前的搜索结果
					SearchTaskResult r = SearchTaskResult.getPreResult();
					if (r != null) {
						if (r.txt != null && r.txt.equals(searchWord)) {
							SearchTaskResult.set(r);
						}
						SearchTaskResult.setPreResult(null);
					} else {
						// 若上一个搜索首次就未搜索到，显示当前界面
						showCurrentPage(mState.getCurrentPageNo());
					}
					alertSearchNoResultDialog();
				}
			}

			@Override
			public void onSearchPause(String searchWord, int pauseProgress, int pauseDirection) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// Keyword, progress and direction are kept in mState so resumeSearchTask can
				// restart the paused search.
				mState.mPauseSearchKeyword = searchWord;
				mState.mPauseSearchProgress = pauseProgress;
				mState.mPauseSearchDirection = pauseDirection;
			}
		});
	}

	/**
	 * 触发搜索方法
	 * @param dir 搜索方向
	 */
	protected void doSearch(int dir) {
		// Direction is reversed when pages curl to the right, so the button that points forward on
		// screen moves to the reading direction.
		dir = mState.mIsCurlToRight ? -dir : dir;
		hideKeyboard();
		String s = mSearchText.getText().toString().trim();
		// Blank input, after trimming, starts no search.
		if (s != null && !s.equals("")) {
			// 获取之前的的搜索缓存
			SearchTaskResult r = SearchTaskResult.get();
			int sp = mState.getCurrentPageNo();// 搜索起始页
			// 若为横屏双页，则设置搜索起始页为SearchTaskResult中记录的页码
			if (mState.isLandscape() && mState.mIsSpread) {
				int np = mState.getSpreadLeftPageNo(sp);
				if (r != null) {
					if (r.pageNumber == np) {
						sp = np;
					} else {
						np = mState.getSpreadRightPageNo(sp);
						if (r.pageNumber == np)
							sp = np;
					}
				}
			}
			int myStartPage = sp;
			// A last hit for the same word is saved as the previous result, so a failed search can
			// fall back to it in onSearchEnd.
			if (r != null) {
				// 记录上一个搜索的SearchTaskResult，在当次搜索失败后为保证功能可用
				if (r.txt != null && r.txt.equals(s)) {
					SearchTaskResult.setPreResult(r);
				}
				// If the last hit is on the start page the search begins one page further in the
				// chosen direction, so the same hit is not found again. Trace: sp 5 and dir 1 make
				// myStartPage 6, and the engine receives 5.
				if (r.pageNumber == sp) {
					myStartPage = sp + dir;
				}
			}
			// The current result is cleared before the new search, so onSearchEnd can tell whether
			// this search found anything.
			SearchTaskResult.set(null);
			mState.mSearchWord = s;
			mSearchEngine.startSearch(s, dir, myStartPage - 1);
		}
	}

	private void setSearchListener() {
		SearchViewOnKeyListener onKeyListener = new SearchViewOnKeyListener();
		SearchViewOnEditorActionListener onEditorActionListener = new SearchViewOnEditorActionListener();
		// 搜索按钮监听
		mSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Version 2 opens the inline bar with the keyboard; version 3 opens the popup
				// list.
				if (mServerVersion == 2) {
					searchModeOn(true);
				} else if (mServerVersion == 3) {
					showSearchPopupWindow(v);
				}
			}
		});
		// 退出搜索监听
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchModeOff();
				hideSearchBar();
			}
		});
		// 搜索输入框文本变化监听
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Both buttons are enabled and white only for non-blank text.
				String ss = s.toString().trim();
				boolean b = (ss != null && !ss.equals("") && ss.length() > 0);
				mSearchBack.setEnabled(b);
				mSearchFwd.setEnabled(b);
				if (b) {
					mSearchBack.setColorFilter(Color.argb(255, 255, 255, 255));
					mSearchFwd.setColorFilter(Color.argb(255, 255, 255, 255));
				} else {
					mSearchBack.setColorFilter(Color.argb(255, 128, 128, 128));
					mSearchFwd.setColorFilter(Color.argb(255, 128, 128, 128));
				}
				// Editing the text away from the current result's word drops the current and
				// previous results and the word, so the next search starts from the page in view.
				if (SearchTaskResult.get() != null && !ss.equals(SearchTaskResult.get().txt)) {
					SearchTaskResult.set(null);
					SearchTaskResult.setPreResult(null);
					mState.mSearchWord = "";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// 文本监听
		mSearchText.setOnEditorActionListener(onEditorActionListener);
		mSearchText.setOnKeyListener(onKeyListener);
		// 前一个后一个按钮监听
		mSearchBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(-1);
			}
		});
		mSearchFwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(1);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the switch and back buttons are routed here; any other view id does nothing.
		switch (v.getId()) {
		case R.id.aa_lcy_switch_tool_button:// 切换主界面
			setNavigatorMenuDisplay();
			break;
		case R.id.BackButton:// 返回书店或首页
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Called at the end of onDestroy: stops this book's downloads and thumbnail loading, then
	 * resets the state when one exists.
	 */
	private void stopDownloadWhileExit() {
		DownloadManager.getInstance().stopDownloadWhileExitViewer(
				ConstantsSelf.bookId);
		stopLoadThumbnail();
		if(mState != null){
			mState.reset();
		}
	}

	/**
	 * 本方法应该在退出界面或者选择新缩略图后运行
	 */
	protected void stopLoadThumbnail() {
		// Null until the thumbnail panel has been opened once.
		if(mThreadPoolManager != null)
			mThreadPoolManager.stop();
	}

	// 大纲按钮监听
	private void setPageListListener() {
		mOutlineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOutLineEnableDisplay(mContext);
			}
		});
	}

	// 退出大纲监听
	public void outlineQuit(View view) {
		exitOutlineView();
	}

	// 退出大纲
	private void exitOutlineView() {
		// The outline button comes back only when the book has an outline.
		mState.mOutlineVisible = false;
		mOutlineRelative.setVisibility(View.GONE);
		if (haveOutLine) {
			mOutlineButton.setVisibility(View.VISIBLE);
		}
		mOutlineSelected.setVisibility(View.GONE);
	}

	// 退出缩略图监听
	public void thuQuit(View view) {
		exitThumbnailView();
	}

	// 退出缩略图
	private void exitThumbnailView() {
		// Loaders are stopped before the panel is hidden and its child views are removed.
		stopLoadThumbnail();
		mState.mThumbVisible = false;
		mThumbRelativeLayout.setVisibility(View.GONE);
		mThumbnailButton.setVisibility(View.VISIBLE);
		mBookInfoSelected.setVisibility(View.GONE);
		mGridView.removeAllViewsInLayout();
		mThumbnailsGallery.removeAllViewsInLayout();
	}

	// 设置大纲显示状态,如果不存在大纲设置无大纲提示窗
	private void setOutLineEnableDisplay(Context context) {
		// The outline and thumbnail panels never show together, and search is closed first in both
		// branches.
		exitSearchView();
		if (haveOutLine) {
			mState.mOutlineVisible = true;
			mOutlineRelative.setVisibility(View.VISIBLE);
			mOutlineSelected.setVisibility(View.VISIBLE);
			mOutlineButton.setVisibility(View.GONE);
			// 退出现有图片加载
			exitThumbnailView();
		} else {
			exitThumbnailView();
			// Without an outline, a dialog reports that there is none and closes on its one
			// button.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(this.getResources().getString(R.string.no_outline));
			// 设置提示框的内容并创建确认按钮
			builder.setPositiveButton(
					this.getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	// 退出搜索
	private void exitSearchView() {
		mSearchBar.setVisibility(View.GONE);
		mState.mSearchBarVisible = false;
		mPopupWindow.dismiss();
	}

	// 获取书籍图片,获取大纲设置可见及按钮隐藏
	// 启动ThreadPoolManager以方便管理Thumbnail加载
	private void setThumbnailEnableDisplay() {
		// A fresh pool is created on each open with the arguments 0 and 2; initThumbnail hands it
		// to the phone grid adapter, so it must exist before that call.
		mThreadPoolManager = new ThreadPoolManager(0, 2);
		initThumbnail();
		exitSearchView();
		mState.mThumbVisible = true;
		mThumbRelativeLayout.setVisibility(View.VISIBLE);
		mBookInfoSelected.setVisibility(View.VISIBLE);
		mThumbnailButton.setVisibility(View.GONE);
		exitOutlineView();
	}

	// 切换所有导航按钮
	protected void setNavigatorMenuDisplay() {
		// The switch button's icon shows the action the next tap will take: close while the menu
		// is open, open while it is shut.
		if (!mState.mMenuVisible) {// 显示Gallery图片缩略图
			showNavigatorMenu();
			mSwitchToolButton.setImageResource(R.drawable.tabbar_close);
		} else {// 关闭缩略图
			hideNavigatorMenu();
			mSwitchToolButton.setImageResource(R.drawable.tabbar_open);
		}
	}

	/**
	 * 设置搜索框或普通菜单栏状态，取决于当前状态保存类
	 */
	protected void setNavigatorOrMenuStatu() {

		// Applies mState to the widgets, for instance after recreation; the search bar shows only
		// together with the menu.
		if (mState.mMenuVisible) {// 切换至搜索界面
			if (mState.mSearchBarVisible) {
				mTopMenuBar.setVisibility(View.VISIBLE);
				mSearchBar.setVisibility(View.VISIBLE);
			} else {
				mTopMenuBar.setVisibility(View.VISIBLE);
				mSearchBar.setVisibility(View.GONE);
				hideKeyboard();
			}
			mPageSlider.setVisibility(View.VISIBLE);
		} else {
			// With the menu hidden, bars still visible slide off by their own height and become
			// GONE when the slide ends.
			if (mTopMenuBar != null
					&& mTopMenuBar.getVisibility() == View.VISIBLE)
				setTranslateAnimation(mTopMenuBar, -mTopMenuBar.getHeight());
			if (mPageSlider != null
					&& mPageSlider.getVisibility() == View.VISIBLE)
				setTranslateAnimation(mPageSlider, mPageSlider.getHeight());
		}
		// An open thumbnail panel is rebuilt through setThumbnailEnableDisplay, which creates a
		// new pool and reloads the images.
		if (mState.mThumbVisible) {
			mBookInfoSelected.setVisibility(View.VISIBLE);
			mThumbnailButton.setVisibility(View.GONE);
			mThumbRelativeLayout.setVisibility(View.VISIBLE);
			setThumbnailEnableDisplay();
		} else {
			// With thumbnails closed the outline panel follows the saved flag, but only for books
			// that have an outline.
			if (haveOutLine)
				mOutlineRelative.setVisibility((mState.mOutlineVisible) ? View.VISIBLE : View.GONE);
		}
		if (mState.mOutlineVisible) {
			mOutlineSelected.setVisibility(View.VISIBLE);
			mOutlineButton.setVisibility(View.GONE);
		}
	}

	// 打开搜索框
	private void searchModeOn(boolean keyboardOn) {
		// Opening search closes the outline and thumbnail panels; keyboardOn chooses whether the
		// keyboard is raised or lowered.
		mSearchText.requestFocus();
		mState.mSearchBarVisible = true;
		showSearchBar();
		exitOutlineView();
		exitThumbnailView();
		if (keyboardOn) {
			showKeyboard(mSearchText);
		} else {
			hideKeyboard();
		}
	}

	// 退出搜索框
	private void searchModeOff() {
		// Clears the result, word and text (the text watcher fires) and redraws the current page
		// so search highlights disappear.
		hideKeyboard();
		SearchTaskResult.set(null);
		mState.mSearchBarVisible = false;
		mState.mSearchWord = "";
		mSearchText.setText("");
		mTopMenuBar.setVisibility(View.VISIBLE);
		hideSearchBar();
		showCurrentPage(mState.getCurrentPageNo());
	}

	// 显示普通菜单栏
	private void showNavigatorMenu() {
		mState.mMenuVisible = true;
		// Both bars start one height off-screen and slide to rest over 200 ms; they are made
		// visible first so the slide is seen.
		Animation anim = new TranslateAnimation(0, 0, -mTopMenuBar.getHeight(), 0f);
		mTopMenuBar.setVisibility(View.VISIBLE);
		mPageSlider.setVisibility(View.VISIBLE);
		anim.setDuration(200);
		mTopMenuBar.startAnimation(anim);
		Animation anim1 = new TranslateAnimation(0, 0, mPageSlider.getHeight(), 0f);
		anim1.setDuration(200);
		mPageSlider.startAnimation(anim1);
	}

	// 收起菜单栏
	private void hideNavigatorMenu() {
		// Closing the menu also closes every panel and the search bar, then drops the music bar
		// margin to 0, undoing the offset set by musicBarUp.
		mState.mMenuVisible = false;
		exitThumbnailView();
		exitOutlineView();
		mState.mSearchBarVisible = false;
		mSearchBar.setVisibility(View.GONE);
		setTranslateAnimation(mTopMenuBar, -mTopMenuBar.getHeight());
		setTranslateAnimation(mPageSlider, mPageSlider.getHeight());
		RelativeLayout.LayoutParams barRelParams = (RelativeLayout.LayoutParams) mBarRel.getLayoutParams();
		barRelParams.setMargins(0, 0, 0, 0);
		mBarRel.setLayoutParams(barRelParams);
		mBarRel.clearAnimation();
		hideKeyboard();
	}

	/**
	 * 退出动画
	 * 
	 * @param view
	 *            View
	 * @param height
	 *            height
	 */
	private void setTranslateAnimation(final View view, float height) {
		// Slides the view by height pixels (negative is up) over 200 ms and sets it GONE when the
		// slide ends.
		Animation anim = new TranslateAnimation(0, 0, 0, height);
		anim.setDuration(200);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(anim);
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// Uses the search text box's window token and clears its focus, whichever field raised the
		// keyboard.
		mSearchText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}

	/**
	 * 显示键盘
	 * 
	 * @param attachView
	 *            EditText
	 */
	private void showKeyboard(EditText attachView) {
		// Focuses the field first, since the keyboard is attached to the focused view.
		attachView.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(attachView, 0);
	}

	// 加载图片
	private void initThumbnail() {
		// Pads use the horizontal gallery; phones use the grid whose columns are sized below.
		if (MyApplication.isPad) {
			mThumbnailsGallery.setAdapter(new ThumbnailsAdapter(this, mState, imgPath, mKey));
			// With curl-to-right the gallery starts at its last item, matching reading from the
			// right.
			if (mState.mIsCurlToRight)
				mThumbnailsGallery.setSelection(mThumbnailsGallery.getCount() - 1);
			mThumbnailsGallery.setOnItemClickListener(new GalleryItemListener());
		} else {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mGridView.getLayoutParams();
			int numColumn;// 一行的列数
			int colWidth;// 每列的宽度
			int spacing = (int) getResources().getDimension(R.dimen.smart_thumb_grid_horizontal_spacing);
			// 横竖屏后都重新取得列宽，放之前则不会改变
			if (mState.isLandscape()) {
				numColumn = 3;
				colWidth = (mState.mDisplayInfo.getWidthPixels()
						- (lp.leftMargin + spacing) * 2) / numColumn;
			} else {
				// Portrait uses 2 columns with one spacing. Trace: width 1080, left margin 20,
				// spacing 10 gives (1080 - 40 - 10) / 2 = 515 px per column.
				numColumn = 2;
				colWidth = (mState.mDisplayInfo.getWidthPixels()
						- lp.leftMargin * 2 - spacing) / numColumn;
			}
			mGridView.setNumColumns(numColumn);
			mGridView.setAdapter(new SmartPhoneThumbnailAdapter(this, mGridView, mThreadPoolManager,
					mCore, mState, imgPath, mKey, colWidth, numColumn, new ThumbnailItemClickObserver()));
		}
	}

	/**
	 * Writes the page label and the ConstantsSelf.lastPageNo and nowPageNo pair; lastPageNo is -2
	 * when only one page is shown. Trace: single page 7 of 20 shows "7/20"; a spread of 4 and 5
	 * shows "4-5/20".
	 */
	protected void setNavigatorPageNum() {
		int no = mState.getCurrentPageNo();
		if (mState.isLandscape() && mState.mIsSpread) {
			int lPageNo = mState.getSpreadLeftPageNo(no);
			int rPageNo = mState.getSpreadRightPageNo(no);
			if (mState.mIsCurlToRight) {
				if (mState.mIsHavingCover) {
					// With curl-to-right and a cover, a right page of 0 means the left page stands
					// alone.
					if (rPageNo == 0) {
						mPageNumberView.setText(lPageNo + "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = -2;
						ConstantsSelf.nowPageNo = lPageNo;
					} else if(lPageNo > mState.mPageCount) {
						mPageNumberView.setText(rPageNo + "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = -2;
						ConstantsSelf.nowPageNo = rPageNo;
					}else {
						mPageNumberView.setText(lPageNo + "-" + rPageNo+ "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = lPageNo;
						ConstantsSelf.nowPageNo = rPageNo;
					}
				}else {
					if(lPageNo > mState.mPageCount){
						mPageNumberView.setText(rPageNo + "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = -2;
						ConstantsSelf.nowPageNo = rPageNo;
					}else {
						mPageNumberView.setText(lPageNo + "-" + rPageNo+ "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = lPageNo;
						ConstantsSelf.nowPageNo = rPageNo;
					}
				}
			} else {
				if (mState.mIsHavingCover) {
					// In left-to-right order with a cover, a left page of 0 means the right page
					// stands alone, and lastPageNo becomes 0 instead of -2.
					if (lPageNo == 0) {
						mPageNumberView.setText(rPageNo + "/"+ mState.mPageCount);
						ConstantsSelf.lastPageNo = 0;
						ConstantsSelf.nowPageNo = rPageNo;
					} else if(rPageNo > mState.mPageCount){
						mPageNumberView.setText(lPageNo + "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = lPageNo;
						ConstantsSelf.nowPageNo = lPageNo;
					} else {
						mPageNumberView.setText(lPageNo + "-" + rPageNo
								+ "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = lPageNo;
						ConstantsSelf.nowPageNo = rPageNo;
					}
				}else {
					if(rPageNo > mState.mPageCount){
						mPageNumberView.setText(lPageNo + "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = lPageNo;
						ConstantsSelf.nowPageNo = lPageNo;
					} else {
						mPageNumberView.setText(lPageNo + "-" + rPageNo+ "/" + mState.mPageCount);
						ConstantsSelf.lastPageNo = lPageNo;
						ConstantsSelf.nowPageNo = rPageNo;
					}
				}
			}
		} else {
			mPageNumberView.setText(no + "/" + mState.mPageCount);
			ConstantsSelf.lastPageNo = -2;
			ConstantsSelf.nowPageNo = no;
		}
		// Media for the new page is prepared on a new thread on every call, off the UI thread.
		new Thread() {
			public void run() {
				mManagerInterface.prepareChangePageMedia();
			}
		}.start();
	}

	/**
	 * A null outline leaves the list untouched; each entry shows its title and its page formatted
	 * with the outline_page string.
	 */
	protected void addListItem(OutlineItem[] outline) {
		if (outline != null) {
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < outline.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				OutlineItem item = outline[i];
				map.put("titleTextView", item.title);
				map.put("pageTextView", String.format(getString(R.string.outline_page), item.page));
				listItem.add(map);
			}
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
					R.layout.outline_list_items, new String[] { "titleTextView",
							"pageTextView" }, new int[] { R.id.titleTextView,
							R.id.pageTextView });
			mOutlineList.setAdapter(listItemAdapter);
			mOutlineList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
					// The click reads the field mOutline by position, not the outline argument;
					// endCreate passes that same array in.
					performItemClick(mOutline[arg2].page, true);
				}
			});
		}
	}

	/**
	 * 目录点击
	 * @param pageNo 点击的页码
	 * @param needChack 是否需要检查
	 */
	public void performItemClick(final int pageNo, boolean needChack) {
		// Page numbers outside 1 to mPageCount are ignored.
		if (pageNo <= 0 || pageNo > mState.mPageCount)
			return;
		// needChack is false for the download-error retry, which skips the check and simply shows
		// the page.
		if (needChack) {
			// 判断下载这一页是否有图片
				if (ConstantsSelf.isLand) {// 横版
					int otherPageNo;
					// Finds the other page of the spread. With a cover, page 4 pairs with 5 and
					// page 5 with 4; without one, page 4 pairs with 3 and page 5 with 6.
					if (ConstantsSelf.isHavingCover) {
						if (pageNo % 2 == 0) {
							otherPageNo = pageNo + 1;
						} else {
							otherPageNo = pageNo - 1;
						}
					} else {
						if (pageNo % 2 == 0) {
							otherPageNo = pageNo - 1;
						} else {
							otherPageNo = pageNo + 1;
						}
					}
					// When the partner page is out of range, for example page 0, only the
					// requested page is checked.
					if(otherPageNo <= 0  || otherPageNo > mState.mPageCount){
						if (!CommonUtils.imageExists(ConstantsSelf.bookId, pageNo)) {
							DownloadManager.getInstance().pdfJump(
									ConstantsSelf.bookId, ConstantsSelf.userId,
									ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, pageNo);
							ConstantsSelf.gotoPage = pageNo;
							Intent i = new Intent(
									"com.startia.yumenhu.viwer.push.downloadpdf.show.view");
							BroadcastTool.sendLocalBroadcast(i);
						}
					}else {
						int startPageNo;
						int endPageNo;
						if (pageNo > otherPageNo) {
							startPageNo = otherPageNo;
							endPageNo = pageNo;
						} else {
							startPageNo = pageNo;
							endPageNo = otherPageNo;
						}
						// Both page images are checked together first, and individually only when
						// that check fails.
						if (!CommonUtils.imageExists(ConstantsSelf.bookId, new int[] { startPageNo, endPageNo })) {
							if (!CommonUtils.imageExists(ConstantsSelf.bookId, pageNo) && !CommonUtils.imageExists(ConstantsSelf.bookId, otherPageNo)) {
								DownloadManager.getInstance().pdfJump(
										ConstantsSelf.bookId,
										ConstantsSelf.userId,
										ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, pageNo);
								ConstantsSelf.gotoPage = pageNo;
								Intent i = new Intent(
										"com.startia.yumenhu.viwer.push.downloadpdf.show.view");
								BroadcastTool.sendLocalBroadcast(i);
							} else {
								if (!CommonUtils.imageExists(ConstantsSelf.bookId, pageNo)) {
									DownloadManager.getInstance().pdfJump(
											ConstantsSelf.bookId,
											ConstantsSelf.userId,
											ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, pageNo);
									ConstantsSelf.gotoPage = pageNo;
									Intent i = new Intent(
											"com.startia.yumenhu.viwer.push.downloadpdf.show.view");
									BroadcastTool.sendLocalBroadcast(i);
								}
								if (!CommonUtils.imageExists(ConstantsSelf.bookId, otherPageNo)) {
									DownloadManager.getInstance().pdfJump(
											ConstantsSelf.bookId,
											ConstantsSelf.userId,
											ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, pageNo);
									ConstantsSelf.gotoPage = pageNo;
									Intent i = new Intent(
											"com.startia.yumenhu.viwer.push.downloadpdf.show.view");
									BroadcastTool.sendLocalBroadcast(i);
								}
							}
						}
					}
				} else {// 竖屏
					// Portrait shows one page, so only its image is checked.
					if (!CommonUtils.imageExists(ConstantsSelf.bookId, pageNo)) {
						DownloadManager.getInstance().pdfJump(
								ConstantsSelf.bookId, ConstantsSelf.userId,
								ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, pageNo);
						ConstantsSelf.gotoPage = pageNo;
						Intent i = new Intent(
								"com.startia.yumenhu.viwer.push.downloadpdf.show.view");
						BroadcastTool.sendLocalBroadcast(i);
					}
				}
		}

		mState.mScreenStatuChanged = true;
		exitThumbnailView();
		exitOutlineView();
		if (mState.isPortrait()
				|| (mState.isLandscape() && !mState.mIsSpread)) {
			showCurrentPage(pageNo);
		} else {
			// In a landscape spread, a target already on screen changes nothing. Trace: spread 4
			// and 5 shown, target 5, return at once.
			int no = mState.getCurrentPageNo();
			int lPageNo = mState.getSpreadLeftPageNo(no);
			int rPageNo = mState.getSpreadRightPageNo(no);
			// 目标页已在当前跨页中显示
			if (pageNo == lPageNo || pageNo == rPageNo) {
				return;
			}
			showCurrentPage(pageNo);
		}
		mState.mScreenStatuChanged = false;
	}

	// 控制重复点击缩略图时图片颜色变化
	private void setViewPushStyle(final ImageView view) {
		// Darkens the image briefly, for 100 ms, as tap feedback.
		view.setColorFilter(Color.argb(85, 55, 55, 55));
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setColorFilter(Color.argb(0, 0, 0, 0));
			}
		}, 100);
	}

	protected void showSearchBar() {
		mSearchBar.setVisibility(View.VISIBLE);
	}

	private void hideSearchBar() {
		mSearchBar.setVisibility(View.GONE);
	}

	/**
	 * 切换到普通自主导航菜单(整体隐藏就剩下页面本体)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the bars; Back closes open bars first and only otherwise finishes, and in
		// that case the key still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			setNavigatorMenuDisplay();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回上一界面
			if (mState.mMenuVisible) {
				setNavigatorMenuDisplay();
				return true;
			} else {
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the text before the first underscore: "12_3" gives "12", and a key without an
	 * underscore comes back whole.
	 */
	private String getImagePath(String key) {
		return key.split("_")[0];
	}

	@Override
	protected void onDestroy() {
		// The payment receiver is unregistered first; search, panels and the music receiver are
		// then torn down.
		AlipayReceiver.unregisterAlipayReceiver(alipayReceiver);

		ConstantsSelf.isInBook = false;
		mManagerInterface.clearDataSource();
		BroadcastTool.unregisterLocalReceiver(downloadPdfReceiver);
		// Deletes each entry directly under the app cache directory; File.delete does not remove a
		// directory that still has contents.
		File[] files = this.getCacheDir().listFiles();
		for (File file : files) {
			file.delete();
		}
		// 重置搜索任务
		reset();
		// 清空搜索输入
		clearSearchText();
		// 关闭目录，搜索，缩略图
		exitOutlineView();
		exitSearchView();
		exitThumbnailView();
		BroadcastTool.unregisterLocalReceiver(mBackgroundMusiReceiver);
		// The core is released only after downloads are stopped and the state reset, at the very
		// end.
		System.gc();
		super.onDestroy();
		// 切换回单机音乐播放
		MediaManager.getInstance().changeAudioPlayMode(0);
		stopDownloadWhileExit();
		mCore = null;
	}

	/**
	 * 搜索无结果提示
	 */
	private void alertSearchNoResultDialog() {
		// No current result means nothing was found at all; a current result means hits existed
		// but no more were found in that direction.
		mAlertBuilder.setTitle(SearchTaskResult.get() == null ? R.string.text_not_found
				: R.string.no_further_occurences_found);
		AlertDialog alert = mAlertBuilder.create();
		alert.setButton(AlertDialog.BUTTON_POSITIVE,
				mContext.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming the alert raises the keyboard on the search box so the word
						// can be edited.
						showKeyboard(mSearchText);
					}
				});
		alert.show();
	}

	/**
	 * Null builds the default horizontal dialog; cancelling it stops the engine and redraws the
	 * current page to drop partial highlights.
	 */
	protected void setSearchProgressDialog(ProgressDialogX progress) {
		if (progress == null) {
			mProgressDialog = new ProgressDialogX(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(mContext.getString(R.string.searching_));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mSearchEngine.stopSearch();
							showCurrentPage(mState.getCurrentPageNo());
						}
					});
			mProgressDialog.setMax(mState.mPageCount);
		} else {
			mProgressDialog = progress;
		}
	}

	/**
	 * 跳转页面或退到后台时，停止正在搜索的任务，并将状态转为Pause
	 */
	private void pauseSearchTask() {
		// Only a running search is paused; the engine then reports the pause through
		// onSearchPause.
		if (mSearchEngine != null && mSearchEngine.isSearching()) {
			mSearchEngine.pauseSearch();
		}
	}

	/**
	 * 从后台返回界面时，重启搜索任务
	 */
	private void resumeSearchTask() {
		// If the dialog is still showing, the keyboard is hidden so it does not cover the dialog.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			hideKeyboard();
		}
		// Restarts only a paused engine with a saved non-empty keyword, 500 ms later; the saved
		// values are cleared afterwards so the same search is not restarted twice.
		if (mSearchEngine != null && mSearchEngine.isPaused()
				&& mState.mPauseSearchKeyword != null
				&& !mState.mPauseSearchKeyword.equals("")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideKeyboard();
					mSearchEngine.startSearch(mState.mPauseSearchKeyword,
							mState.mPauseSearchDirection,
							mState.mPauseSearchProgress);
					mState.mPauseSearchKeyword = "";
					mState.mPauseSearchDirection = 0;
					mState.mPauseSearchProgress = 0;
				}
			}, 500);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Thumbnail loading stops before the configuration change is handled, so work sized for
		// the old orientation is not finished.
		stopLoadThumbnail();// 停止图片加载
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Version 2 runs a forward step search; version 3 runs a full-book search into the popup list.
	 */
	private void doSearchAction() {
		if (mServerVersion == 2) {
			doSearch((mState.mIsCurlToRight) ? -1 : 1);
		} else if (mServerVersion == 3) {
			hideKeyboard();
			String s = mSearchTextField.getText().toString().trim();
			// 转换键盘“將”改变的全角字符
			s = MyUtil.convertKeywordMark(s);
			// A search runs when the keyword is blank, differs from the last word, or the launch
			// asked for one; otherwise the auto flag is cleared and nothing runs. Trace: pressing
			// Enter twice on the same word without the flag starts only one search.
			if (s == null || s.equals("") || !s.equals(mState.mSearchWord)
					|| mIsAutoSearch) {
				// 重置内部状态
				reset();
				// An empty keyword stops after the reset, leaving an empty list; a non-empty one
				// starts a new manager.
				if (s == null || !s.equals("")) {
					// 重置搜索任务
					mSearchListManager = new SearchListManager(this, new OnSearchTaskOberver());
					// The flag lets updateSearchResult accept results, and the stored word lets
					// the observer drop results for older words.
					mIsSearching = true;
					mState.mSearchWord = s;
					mSearchTextField.clearFocus();
					mSearchLabel.setText(mContext.getString(R.string.searching));
					// 全文搜索
					mSearchListManager.startSearch(s, mPassword, mState.mPageCount);
				}
			} else {
				mIsAutoSearch = false;
			}
		}
	}

	/**
	 * 搜索执行后回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on resultCode, not requestCode: 1005 opens a chosen hit and 1006 clears
		// search state.
		super.onActivityResult(requestCode, resultCode, data);
		/* 返回码 */
		switch (resultCode) {
		// 选中Item后返回的结果码
		case 1005:
			// The page's search XML is decrypted with mPassword before the check below decides
			// whether it is parsed.
			int pageNo = data.getIntExtra("page_no", 0);
			String xmlSavePath = DownloadTool.getSearchXmlPath(ConstantsSelf.bookId, pageNo);
			InputStream xmlInStream = FileCache.decryptXml(xmlSavePath, mPassword);
			TextXMLParser parser = new TextXMLParser();
			ArrayList<Integer> sites = data.getIntegerArrayListExtra("search_content");
			// 若为当前页则直接加载当前页面
			if (pageNo != mState.getCurrentPageNo() || mSearchPageDrawText == null
					|| mSearchPageDrawText.getPageNo() != pageNo) {
				// 点中图书试读页，则清空要显示的搜索内容
				if (ConstantsSelf.isFreeRead && ConstantsSelf.bookFreePages == pageNo) {
					// On the free-read page no hit rectangles are drawn.
					mSearchPageDrawText = null;
				} else {
					mSearchPageDrawText = parser.getSearchTextRects(xmlInStream, sites, pageNo);
				}
				showCurrentPage(pageNo);
			}
			break;
		// 搜索条返回按钮
		case 1006:
			// Clears the drawn hits, both static search stores and the word.
			mSearchPageDrawText = null;
			mSearchSites.clear();
			mSearchTexts.clear();
			mState.mSearchWord = "";
			break;
		}
	}

	/*
	 * >>>>>>>>>>>>>>>> V3版搜索 <<<<<<<<<<<<<<<<<
	 */
	/**
	 * 初始化搜索弹出框(v3版本)
	 */
	private void initPopupSearchView() {
		// Inflated once with no parent; beginCreate then adds this view to the popup window.
		mPopupSearchView = ((LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.popup_search_layout, null);
		mSearchTextField = (CustomSearchView) mPopupSearchView
				.findViewById(R.id.search_text_field);
		mSearchListView = (ListView) mPopupSearchView
				.findViewById(R.id.search_list_view);
		mSearchListBack = (ImageButton) mPopupSearchView
				.findViewById(R.id.popup_search_back);
		mSearchListClear = (ImageButton) mPopupSearchView
				.findViewById(R.id.popup_search_clear);
		mSearchLabel = (TextView) mPopupSearchView.findViewById(R.id.count_label);
	}

	/**
	 * 显示搜索弹出框(v3版本)
	 * 
	 * @param view
	 */
	private void showSearchPopupWindow(View view) {
		// Listeners are reset on every show, and a new adapter is built over the static
		// mSearchTexts, so earlier results appear again.
		if (mIsSearching) {
			mSearchLabel.setText(mContext.getString(R.string.searching));
		}
		// 关闭正在打开目录,缩略图
		exitOutlineView();
		exitThumbnailView();
		setSearchListCloseListener();// 搜索弹窗关闭监听
		setSearchListItemClickListener();// 搜索列表Item点击事件监听
		setSearchListClearListener();
		SearchViewOnKeyListener onKeyListener = new SearchViewOnKeyListener();
		SearchViewOnEditorActionListener onEditorActionListener = new SearchViewOnEditorActionListener();
		mSearchTextField.setOnKeyListener(onKeyListener);
		mSearchTextField.setText(mState.mSearchWord);// 设置上次搜索关键字
		mSearchTextField.setFocusable(true);
		mSearchTextField.setOnEditorActionListener(onEditorActionListener);
		mSearchTextField.setSearchTextListener(new SearchListener());
		// 初始化adapter
		mSearchListAdapter = new SearchListAdapter(mContext,
				R.layout.search_list_item, mSearchTexts, mOutline,
				mState.mPageCount);
		mSearchListView.setAdapter(mSearchListAdapter);
		mPopupWindow.showPopupWindow(mTopMenuBar);
		mState.mIsPopupWindowVisible = true;
		// Dismissing the popup by any route clears the flag endCreate uses to reopen it.
		mPopupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mState.mIsPopupWindowVisible = false;
					}
				});
	}

	/**
	 * Only the end event acts; results for a word other than the current mState.mSearchWord are
	 * dropped.
	 */
	private class OnSearchTaskOberver implements SearchListManager.OnSearchTaskObserver {
		@Override
		public void onSearchStart() {
		}

		@Override
		public void onSearching() {
		}

		@Override
		public void onSearchCancel() {
		}

		@Override
		public void onSearchEnd(Text text, String searchWord) {
			// 比较搜索结果
			if (searchWord != null && searchWord.equals(mState.mSearchWord)) {
				updateSearchResult(text);
			}
		}
	}

	/**
	 * 更新列表(V3)
	 * 
	 * @param text
	 *            Text
	 */
	public void updateSearchResult(Text text) {
		// The counter rises on every call, even for null text, so pages without text still count
		// toward completion. Trace: with 10 pages, the tenth call brings it to 10 and the label
		// shows the result count or the no-result text.
		mSearchTaskCount++;
		if (text != null && mIsSearching) {
			ArrayList<SearchListItem> texts = text.getSearchResults();
			int pageNo = text.getPageNo();
			mSearchSites.put(pageNo, text.getSearchSites());
			mSearchTexts.addAll(texts);
			mSearchListView.invalidateViews();
			mSearchListAdapter.notifyDataSetChanged();
			// The counter is capped at the page count, so extra reports still meet the equality
			// test below.
			if (mSearchTaskCount > mState.mPageCount) {
				mSearchTaskCount = mState.mPageCount;
			}
			// 搜索完毕后
			if (mSearchTaskCount == mState.mPageCount) {
				if (mSearchListAdapter.getCount() == 0) {
					mSearchLabel.setText(getString(R.string.search_no_result));
				} else {
					mSearchLabel.setText(String.format(getString(R.string.search_result),
									mSearchListAdapter.getCount()));
				}
				mIsSearching = false;
			}
		}
	}

	/**
	 * 搜索列表Item点击事件监听
	 */
	private void setSearchListItemClickListener() {
		mSearchListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// The position indexes the static mSearchTexts that backs the adapter, and the hit
				// sites come from mSearchSites for that page.
				SearchListItem entry = mSearchTexts.get(position);
				int pageNo = entry.getPageNo();
				String xmlSavePath = DownloadTool.getSearchXmlPath(ConstantsSelf.bookId, pageNo);
				InputStream inputStream = FileCache.decryptXml(xmlSavePath, mPassword);
				TextXMLParser parser = new TextXMLParser();
				// 点中图书试读页，则清空要显示的搜索内容
				if (ConstantsSelf.isFreeRead && ConstantsSelf.bookFreePages == pageNo) {
					mSearchPageDrawText = null;
				} else {
					mSearchPageDrawText = parser.getSearchTextRects(inputStream,
							mSearchSites.get(pageNo), pageNo);
				}
				showCurrentPage(pageNo);
				// 手机关闭弹出框
				if (!MyApplication.isPad) {
					mPopupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * 搜索列表关闭监听
	 */
	private void setSearchListCloseListener() {
		// 返回按钮
		mSearchListBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets search, empties the field and closes the popup.
				reset();
				// 清除搜索输入框
				clearSearchText();
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * 设置列表清除
	 */
	private void setSearchListClearListener() {
		// 清除按钮图标监视器
		mSearchListClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the back button this leaves the popup open and redraws the current page
				// without highlights.
				reset();
				// 清除搜索输入框
				clearSearchText();
				showCurrentPage(mState.getCurrentPageNo());
			}
		});
	}

	/**
	 * 重置内部数据
	 */
	private void reset() {
		// Each store is null-checked because reset also runs from onDestroy, where parts may never
		// have been built; mState, however, is used without a check.
		if (mSearchListAdapter != null) {
			mSearchListAdapter.clear();
		}
		if (mSearchTexts != null) {
			mSearchTexts.clear();
		}
		if (mSearchSites != null) {
			mSearchSites.clear();
		}
		if (mSearchLabel != null) {
			mSearchLabel.setText("");
		}
		if (mSearchListManager != null) {
			mSearchListManager.stopSearchTask();
		}
		mSearchPageDrawText = null;
		mIsSearching = false;
		mState.mSearchWord = "";
		mSearchTaskCount = 0;
	}

	/**
	 * 设置分享监听按钮
	 */
	private void setShareBtnListener() {
		// APP_TYPE 1 hides sharing; any other value wires the share dialog.
		if (MyApplication.APP_TYPE == 1) {
			mShareButton.setVisibility(View.GONE);
		} else {
			mShareButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareBook();
				}
			});
		}
	}

	/**
	 * Sets the flag after starting the login flow.
	 */
	protected void userLogin() {
		// 用户登录
		thirdLogin();
		MyApplication.viewerLoginClickFlag = true;
	}

	/**
	 * Reads the paid state on the application thread pool and refreshes the view in onPostExecute.
	 */
	protected void userLoginSucess() {
		LoginBizTask task = new LoginBizTask();
		task.executeOnExecutor(MyApplication.threadPool);
	}

	protected void shareBook() {
		// 分享图书
		WorkerPopupFragment.showShareDialog(ConstantsSelf.bookCover,
				ConstantsSelf.bookIntr, ConstantsSelf.bookName,
				this.fragmentManager);
	}

	/**
	 * Without a network only a toast is shown; otherwise the pay fragment opens and both click
	 * flags are set.
	 */
	protected void buyBook(int bookid, String bookName, double price) {
		// 购买当前书籍
		if (!RequestModel.networkIsAvailable()) {
			netWorkNotOkToast();
			return;
		}
		showPayFragment(bookid, 1, bookName, String.valueOf(price),
				VOLLEY_TAG, TAG_FRAG_PROGRESS, this.VOLLEY_TAG);
		MyApplication.viewerPayClickFlag = true;
		MyApplication.viewerLoginClickFlag = true;
	}

	class LoginBizTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// payed starts at 1 and stays 1 if the query throws; the database is closed in every
			// case.
			SQLiteDatabase db = DBTool.getInstance().openDatabase();
			int payed = 1;
			try {
				DAOBookshelf dao = DAOBookshelf.getInstance();
				payed = dao.getBSPayedWithDB(db, ConstantsSelf.bookId, 1);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBTool.getInstance().closeDatabase();
			}
			return payed;

		}

		@Override
		protected void onPostExecute(Integer payed) {
			super.onPostExecute(payed);
			// Charge type 2 needs only login, so the full book opens; type 3 opens it only when
			// payed is 2 and otherwise shows the buy button. Other types refresh nothing.
			WorkerDatabase.viewerCollBook(ConstantsSelf.bookId);
			if (ConstantsSelf.bookCharge == 2) {
				refrashViewAfterLoginAndBuy();
			} else if (ConstantsSelf.bookCharge == 3) {
				if (payed == 2) {
					refrashViewAfterLoginAndBuy();
				} else {
					refrashViewToBuyStatus();
				}
			}
		}
	}

	/**
	 * Leaves free-read mode and recounts pages from the core, since the full book is now
	 * available.
	 */
	protected void refrashViewAfterLoginAndBuy() {
		ConstantsSelf.isFreeRead = false;
		mState.mPageCount = mCore.countPages();
		ConstantsSelf.allPageNo = mState.mPageCount;
		mLoginButton.setVisibility(View.INVISIBLE);
		mBuyButton.setVisibility(View.INVISIBLE);
		int refrashPageNo;
		if (mState.isLandscape()) {
			int lPageNo = mState.getSpreadLeftPageNo(mState.getCurrentPageNo());
			int rPageNo = mState.getSpreadRightPageNo(mState.getCurrentPageNo());
			// In landscape the left page is kept if it lies within pdfTotalpages, otherwise the
			// right one. Trace: spread 0 and 1 gives page 1.
			if (lPageNo > 0 && lPageNo <= ConstantsSelf.pdfTotalpages) {
				refrashPageNo = lPageNo;
			} else {
				refrashPageNo = rPageNo;
			}
		} else {
			refrashPageNo = mState.getCurrentPageNo();
		}
		showCurrentPage(refrashPageNo);
	}

	/**
	 * 登陆&&购买状态刷新
	 */
	protected void refrashViewToBuyStatus() {
		// Login is hidden and buy shown; the shown page stays within the free pages where it can.
		mLoginButton.setVisibility(View.INVISIBLE);
		mBuyButton.setVisibility(View.VISIBLE);
		int refrashPageNo;
		if (mState.isLandscape()) {
			int lPageNo = mState.getSpreadLeftPageNo(mState.getCurrentPageNo());
			int rPageNo = mState.getSpreadRightPageNo(mState.getCurrentPageNo());
			if (lPageNo > 0 && lPageNo <= ConstantsSelf.bookFreePages) {
				refrashPageNo = lPageNo;
			} else {
				refrashPageNo = rPageNo;
			}
		} else {
			refrashPageNo = mState.getCurrentPageNo();
		}
		this.showCurrentPage(refrashPageNo);
	}

	/**
	 * 登录监听器设置
	 */
	private void setLoginListener() {
		// Only a free-read book of charge type 2 gets a working login button; otherwise it is
		// hidden.
		if (ConstantsSelf.isFreeRead && ConstantsSelf.bookCharge == 2) {
			mLoginButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					userLogin();
				}
			});
		} else {
			mLoginButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 购买事件监听器
	 */
	private void setBuyListener() {
		// Only a free-read book of charge type 3 gets a working buy button; otherwise it is
		// hidden.
		if (ConstantsSelf.isFreeRead && ConstantsSelf.bookCharge == 3) {
			mBuyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buyBook(ConstantsSelf.bookId, ConstantsSelf.bookName,
							ConstantsSelf.bookCurrentPrice);
				}
			});
		} else {
			mBuyButton.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("HandlerLeak")
	public class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case UPDATE_PAGE_NO:
				setNavigatorPageNum();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each gallery item is a LinearLayout of up to two images; any child whose id equals
	 * ThumbnailsAdapter.imageID is tinted and passed to performItemClick with that value as the
	 * page.
	 */
	private class GalleryItemListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LinearLayout ll = (LinearLayout) view;
			ImageView iv1 = (ImageView) ll.getChildAt(0);
			ImageView iv2 = (ImageView) ll.getChildAt(1);
			if (iv1 != null && iv1.getId() == ThumbnailsAdapter.imageID) {
				setViewPushStyle(iv1);
				performItemClick(ThumbnailsAdapter.imageID, true);
			}
			if (iv2 != null && iv2.getId() == ThumbnailsAdapter.imageID) {
				setViewPushStyle(iv2);
				performItemClick(ThumbnailsAdapter.imageID, true);
			}
		}
	}

	// 搜索框清除监听
	private class SearchListener implements CustomSearchView.SearchClearListener {
		@Override
		public void clearText() {
			reset();
			// 清除搜索输入框
			clearSearchText();
			showCurrentPage(mState.getCurrentPageNo());
		}
	}

	/**
	 * 清空搜索输入框
	 */
	private void clearSearchText() {
		// Null-checked because onDestroy can call this before the popup view exists.
		if (mSearchTextField != null) {
			mSearchTextField.setText("");
		}
	}

	// 缩略图点击监听
	private class ThumbnailItemClickObserver implements SmartPhoneThumbnailAdapter.ItemClickObserver {
		@Override
		public void onItemClickEvent(ImageView iv, int position) {
			int id = 0;
			if (iv != null)
				id = iv.getId();
			setViewPushStyle(iv);
			performItemClick(id, true);
		}
	}

	/**
	 * Only the Done action searches; returning false leaves the default handling of the action in
	 * place.
	 */
	private class SearchViewOnEditorActionListener implements
			TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				doSearchAction();
			}
			return false;
		}
	}

	/**
	 * Only the key-down Enter searches, so one press does not search twice; false lets the key
	 * pass on.
	 */
	private class SearchViewOnKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				doSearchAction();
			}
			return false;
		}
	}

	/**
	 * Subclasses draw the given page; search hits, jumps, refreshes and download completion all
	 * end by calling it.
	 */
	protected abstract void showCurrentPage(int pageNo);

	protected abstract void clearSearchResultPage();

	/**
	 * Handles actions registered in onCreate. "over" hides the overlay and shows jumpPageNo,
	 * default 1. "error" reshows the current page without the download check and hides the
	 * overlay. "show" clears pending clicks first. Login and pay-success actions refresh the view,
	 * and pay success only for this book's id.
	 */
	class DownLoadPdfReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.startia.yumenhu.viwer.push.downloadpdf.over".equals(action)) {//获取图片
				lodingBookPage.setVisibility(View.GONE);
				int jumpPageNo = intent.getIntExtra("jumpPageNo", 1);
				showCurrentPage(jumpPageNo);
			} else if ("com.startia.yumenhu.viwer.push.downloadpdf.error"
					.equals(action)) {
				performItemClick(ConstantsSelf.nowPageNo, false);
				lodingBookPage.setVisibility(View.GONE);
			} else if ("com.startia.yumenhu.viwer.push.downloadpdf.show.view".equals(action)) {//显示PDF浏览页
				cleanClick();
				lodingBookPage.setVisibility(View.VISIBLE);
			} else if ("com.startia.yumenhu.viwer.push.downloadpdf.hide.view".equals(action)) {//隐藏PDF浏览页
				lodingBookPage.setVisibility(View.GONE);
			} else if ("aviewerloginsuc".equals(action)) {//登陆成功
				userLoginSucess();
			} else if (action.equals("aviewerbookpaysuc")) {//购买成功
				int id = intent.getIntExtra("kditei", -1);
				if (id == ConstantsSelf.bookId) {
					handlePaySuccess();
				}
			}
		}
	}

	/**
	 * A successful purchase opens the full book the same way a paid login does.
	 */
	private void handlePaySuccess() {
		refrashViewAfterLoginAndBuy();
	}

	/**
	 * 清除点击事件(接口提供)
	 */
	public abstract void cleanClick();
}

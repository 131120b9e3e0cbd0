/*
 * Displays an EPUB book full-screen as pages in a ViewPager and lets the reader change font size,
 * background colour and window brightness. onCreate finds the views, wires the listeners, loads
 * this book's stored layout settings from the database and, if the book file exists, starts
 * InitEpub. InitEpub opens the book off the UI thread and then hands the parser to the adapter.
 * ChangeFontSize later re-lays out the same parser, and the page listener extends it when the last
 * page is reached. Parser progress comes back through the EpubParserCallBack methods, tapping a
 * page toggles the bars, and a receiver keeps the battery and clock display current.
 */
package com.fennovio.builder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.touchv.hdlg.b.R;

import com.bravano.vvportal.MyApplication;
import com.fennovio.EPUBNativeClass;
import com.fennovio.EpubParser;
import com.fennovio.EpubParserCallBack;
import com.fennovio.EpubToc;
import com.fennovio.Metadata;
import com.fennovio.builder.util.EpubConst;
import com.fennovio.builder.util.SystemUiHider;
import com.fennovio.builder.util.db.EpubDataBaseDao;
import com.fennovio.builder.util.db.EpubInfo;
import com.fennovio.view.BatteryView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 一个全屏的视图
 * 
 */
@SuppressLint("NewApi")
public class FullscreenActivity extends FragmentActivity implements
		View.OnClickListener, SystemUiHider.OnVisibilityChangeListener,
		ImagePagerAdapter.OnFragClick, EpubParserCallBack {

	/**
	 * Font file handed to the parser together with the layout settings in InitEpub.
	 */
	private String fontFilePath = "droid/kt.TTF";
	private View topBar, contentView, bottomBar, setView, backBtn;
	private ViewPager vp;
	private ImagePagerAdapter adapter;
	private Button fontSizeA, fontSizeB, fontSizeC, fontSizeD, fontSizeE,
			bgWrite, bgYellow, bgBlack, bottomSeeting, bottomMue;
	private Metadata metadata;
	private ArrayList<EpubToc> linkMue;
	private TextView mAllPageNo, mPageTime;
	private BatteryView mBatteryView;
	private BatteryReceiver batteryReceiver;
	private SeekBar lightSeekBar;
	private EpubParser parser;
	private EpubDataBaseDao mEpubDataBaseDao;
	private EpubInfo ei;
	/**
	 * Index of the current background: 0 dark, 1 white, 2 yellow, matching the setBackColor calls
	 * in onClick and the colour array in toMue; reading starts on yellow.
	 */
	private int my_color = 2;
	private int bookId;
	private int fontSize;
	/**
	 * Layout values set by initData and passed unchanged to initepubs in InitEpub.
	 */
	private int borderUp, borderDown, charSpace, lineSpace;
	private String bookPath;
	private SimpleDateFormat sdf = new SimpleDateFormat("hh:mm", Locale.CHINA);
	private boolean isShowSetView = false, isShowBar, initSucsses;
	/**
	 * nowFontSize stays 0 until the first size change, so the first size button pressed always
	 * gets past the equality check in changeFontSize.
	 */
	private int nowFontSize, screenWidth, screenHeight;

	// 初始化空数据,加载epub是，当没有位置数据时
	private boolean initData(int bookId) {
		// Fills the layout fields either from EpubConst defaults or from the stored record;
		// returns true only when a record was found for this book id.
		boolean hasSettings=false;
		ei = mEpubDataBaseDao.getEpubInfo(bookId);
		if (ei == null) {
			fontSize = EpubConst.FONT_SIZE;
			borderUp = EpubConst.BODER_UP;
			borderDown = EpubConst.BODER_DOWN;
			charSpace = EpubConst.CHAR_SPACE;
			lineSpace = EpubConst.LINE_SPACE;
		}else{
			fontSize = ei.getFontSize();
			borderUp = ei.getBorderUp();
			borderDown = ei.getBorderDown();
			charSpace = ei.getCharSpace();
			lineSpace = ei.getLineSpace();
			hasSettings=true;
		}
		return hasSettings;
	}

	/**
	 * 判断书籍是否存在
	 */
	private boolean bookFileExists() {
		boolean exists=true;
		// When the file is missing, a dialog is shown and false is returned, so onCreate never
		// starts parsing.
		File file = new File(bookPath);
		if (!file.exists()) {
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("\u63d0\u793a");
			ad.setMessage("\u6b64\u7248\u672c\u4e3aDEMO\u7248\uff0c\u6ca1\u6709\u53d1\u73b0" + bookPath
					+ "\u8def\u5f84\u7684\u6587\u4ef6\uff0c\u8bf7\u5c06\u4efb\u610fEPUB\u6587\u4ef6\u66f4\u540d\u4e3a" + file.getName()
					+ ",\u5e76\u653e\u5165sd\u5361\u6839\u76ee\u5f55!\n\u6309\u8fd4\u56de\u952e\u9000\u51fa\u7a0b\u5e8f\uff01");
			// Any key pressed while the dialog is up closes the activity, since there is no book
			// to read.
			ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					finish();
					return false;
				}
			});
			ad.show();
			exists=false;
		} 
		return exists;
	}

	private void initView() {
		mBatteryView = (BatteryView) findViewById(R.id.page_battery);
		mPageTime = (TextView) findViewById(R.id.page_time);
		bottomMue = (Button) findViewById(R.id.epub_bottom_mue);
		topBar = findViewById(R.id.top_bar);
		contentView = findViewById(R.id.fullscreen_content);
		bottomBar = findViewById(R.id.bottom_bar);
		setView = findViewById(R.id.font_sets);

		fontSizeA = (Button) findViewById(R.id.font_size_a);
		fontSizeB = (Button) findViewById(R.id.font_size_b);
		fontSizeC = (Button) findViewById(R.id.font_size_c);
		fontSizeD = (Button) findViewById(R.id.font_size_d);
		fontSizeE = (Button) findViewById(R.id.font_size_e);
		bgWrite = (Button) findViewById(R.id.bg_whites);
		bgYellow = (Button) findViewById(R.id.bg_yellows);
		bgBlack = (Button) findViewById(R.id.bg_darks);

		backBtn = findViewById(R.id.View_back);

		bottomSeeting = (Button) findViewById(R.id.epub_bottom_seeting);
		lightSeekBar = (SeekBar) findViewById(R.id.lightBar);
		mAllPageNo = (TextView) findViewById(R.id.page_num);
		
		vp = (ViewPager) findViewById(R.id.viewpager);
		parser = new EpubParser(getApplicationContext());
		adapter = new ImagePagerAdapter(getSupportFragmentManager());
		adapter.setOnFragClick(this);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int num) {
				// When the last page the adapter currently holds is selected, the parser is asked
				// for section allSectionInfo.size() + 1 and the adapter is refreshed, so pages are
				// added as the reader nears the end; with 4 pages, selecting page index 3 triggers
				// it.
				int sum = vp.getAdapter().getCount();
				if (num == sum-1) {
					parser.getOneSection(parser.allSectionInfo.size() + 1);
					adapter.setParesr(parser);
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// Shows the clock at once; the receiver only updates it on the next minute tick. The "hh"
		// pattern gives 12-hour time.
		mPageTime.setText(sdf.format(new Date(System.currentTimeMillis())));

	}

	/**
	 * 初始化屏幕数据
	 */
	private void initScreenData() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels; 
		screenHeight = metric.heightPixels; 
	}

	/**
	 * 初始化各图标监听器
	 */
	private void initListener() {
		fontSizeA.setOnClickListener(this);
		fontSizeB.setOnClickListener(this);
		fontSizeC.setOnClickListener(this);
		fontSizeD.setOnClickListener(this);
		fontSizeE.setOnClickListener(this);

		bottomMue.setOnClickListener(this);
		
		bgWrite.setOnClickListener(this);
		bgYellow.setOnClickListener(this);
		bgBlack.setOnClickListener(this);

		backBtn.setOnClickListener(this);

		bottomSeeting.setOnClickListener(this);

		setLight();

		// Needs contentView, which initView finds, so initListener must run after initView.
		mSystemUiHider = SystemUiHider.getInstance(this, contentView,
				HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider
				.setOnVisibilityChangeListener(this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen);
		// Screen size must be known before InitEpub passes it to the parser.
		initScreenData();
		initBrocast();
		initView();
		initListener();
		// The DAO has to exist before initData reads from it.
		mEpubDataBaseDao = new EpubDataBaseDao(getApplicationContext());
		Intent intent = getIntent();
		bookId = intent.getIntExtra("BOOKID", -1);
		bookPath = intent.getStringExtra("BOOKPATH");
		bookId=15;
		bookPath="mnt/sdcard/1.epub";
		initSucsses=initData(bookId);
		// Parsing starts only when the file exists; otherwise the dialog from bookFileExists is
		// left to close the activity.
		if (bookFileExists()) {
			new InitEpub(this).execute();
		}
	}


	/**
	 * 改变字体大小
	 * @param mfontSize
	 */
	private void changeFontSize(int mfontSize) {
		// Pressing the current size again does nothing and avoids a full re-layout.
		if(mfontSize==nowFontSize){
			return;
		}
		// All five buttons are reset to the semi-transparent grey (alpha 0x88), then the button
		// for the chosen size gets the opaque grey.
		fontSizeA.setTextColor(Color.parseColor("#888E8E8E"));
		fontSizeB.setTextColor(Color.parseColor("#888E8E8E"));
		fontSizeC.setTextColor(Color.parseColor("#888E8E8E"));
		fontSizeD.setTextColor(Color.parseColor("#888E8E8E"));
		fontSizeE.setTextColor(Color.parseColor("#888E8E8E"));
		switch (mfontSize) {
		case 20:
			fontSizeA.setTextColor(Color.parseColor("#8E8E8E"));
			break;
		case 30:
			fontSizeB.setTextColor(Color.parseColor("#8E8E8E"));
			break;
		case 40:
			fontSizeC.setTextColor(Color.parseColor("#8E8E8E"));
			break;
		case 50:
			fontSizeD.setTextColor(Color.parseColor("#8E8E8E"));
			break;
		case 60:
			fontSizeE.setTextColor(Color.parseColor("#8E8E8E"));
			break;
		}
		nowFontSize=mfontSize;
		// The re-layout runs off the UI thread in ChangeFontSize.
		new ChangeFontSize().execute(mfontSize);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.View_back:
			exitRead();
			break;
		case R.id.epub_bottom_mue:
			toMue();
			break;
		case R.id.epub_bottom_seeting:
			// The settings button toggles the font and background panel; isShowSetView tracks its
			// state.
			if (isShowSetView) {
				setView.setVisibility(View.GONE);
				isShowSetView = false;
			} else {
				setView.setVisibility(View.VISIBLE);
				isShowSetView = true;
			}
			break;
		case R.id.font_size_a:
			changeFontSize(20);
			break;
		case R.id.font_size_b:
			changeFontSize(30);
			break;
		case R.id.font_size_c:
			changeFontSize(40);
			break;
		case R.id.font_size_d:
			changeFontSize(50);
			break;
		case R.id.font_size_e:
			changeFontSize(60);
			break;
		// Each background choice recolours the pages through setBackColor and paints both bars and
		// the settings panel with the same RGB.
		case R.id.bg_whites:
			setBackColor(1);
			topBar.setBackgroundColor(Color.rgb(245, 245, 245));
			bottomBar.setBackgroundColor(Color.rgb(245, 245, 245));
			setView.setBackgroundColor(Color.rgb(245, 245, 245));
			break;
		case R.id.bg_yellows:
			setBackColor(2);
			topBar.setBackgroundColor(Color.rgb(243, 236, 212));
			bottomBar.setBackgroundColor(Color.rgb(243, 236, 212));
			setView.setBackgroundColor(Color.rgb(243, 236, 212));
			break;
		case R.id.bg_darks:
			setBackColor(0);
			topBar.setBackgroundColor(Color.rgb(57, 57, 57));
			bottomBar.setBackgroundColor(Color.rgb(57, 57, 57));
			setView.setBackgroundColor(Color.rgb(57, 57, 57));
			break;
		}
	}

	/**
	 * 显示底部和顶部栏目
	 */
	public void show_bar() {
		topBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		isShowBar = true;
	}
	/**
	 * 消失底部和顶部栏目
	 */
	public void remove_bar() {
		topBar.setVisibility(View.GONE);
		// INVISIBLE, unlike GONE, keeps the bottom bar's layout space.
		bottomBar.setVisibility(View.INVISIBLE);
		setView.setVisibility(View.GONE);
		// Hides the system UI again right away.
		delayedHide(0);
		isShowBar = false;
	}

	/**
	 * 设置屏幕亮度
	 */
	private void setLight() {
		// Range 0..255 like the system brightness setting; the bar starts at the current system
		// value, or 255 if it cannot be read.
		lightSeekBar.setMax(255);
		int normal = Settings.System.getInt(
				getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
		lightSeekBar.setProgress(normal);
		lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Brightness is applied only when dragging ends. Progress below 50 becomes 100
				// minus it, so 30 gives 70 and nothing drops below 50; the value is then divided
				// by 255, so 70 gives about 0.27, within the 0..1 range screenBrightness uses.
				// Only this window changes.
				float tmpInt = seekBar.getProgress();
				if (tmpInt < 50)
					tmpInt = 100 - tmpInt;
				if (0 <= tmpInt && tmpInt <= 255)
					tmpInt = tmpInt / 255;
				WindowManager.LayoutParams layoutParams = getWindow()
						.getAttributes();
				layoutParams.screenBrightness = tmpInt;
				getWindow().setAttributes(layoutParams);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
	}

	/**
	 * 改变背景
	 * @param flag
	 */
	private void setBackColor(int flag) {
		// The adapter redraws only when the colour actually changes.
		if (my_color != flag) {
			my_color = flag;
			adapter.setBackColor(my_color);
			adapter.notifyDataSetChanged();
		}
	}

	private SystemUiHider mSystemUiHider;
	private static final int HIDER_FLAGS = 6;
	private long lastBackTime;

	@Override
	@TargetApi(13)
	public void onVisibilityChange(boolean visible) {
		
	}

	Handler mHideHandler = new Handler();
	/**
	 * The single runnable behind every delayed hide of the system UI.
	 */
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mSystemUiHider != null) {
				mSystemUiHider.hide();
			}
		}
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		delayedHide(0);
	}

	private void delayedHide(int delayMillis) {
		// Removing first keeps at most one hide pending, so a new call restarts the delay.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 1500 ms exit: the first stores the time and shows a toast; a
			// second press 1000 ms later calls exitRead, while one 2000 ms later only shows the
			// toast again.
			if (System.currentTimeMillis() - lastBackTime > 1500) {
				lastBackTime = System.currentTimeMillis();
				Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u9605\u8bfb",
						Toast.LENGTH_SHORT).show();
			} else {
				exitRead();
			}
			// The back key is consumed in both branches, so the default back handling never runs
			// here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 监听电池和时间的改变
	 */
	private void initBrocast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		batteryReceiver = new BatteryReceiver();
		// Registered in onCreate and released in onDestroy.
		registerReceiver(batteryReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		if (batteryReceiver != null)
			unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}

	private void exitRead() {
		// The shared page cache is cleared and the native book freed before finishing.
		MyApplication.mycache.clearCache();
		EPUBNativeClass.freeEpub();
		finish();
	}

	class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// The charge fraction is level divided by scale, e.g. 45/100 gives 0.45; scale
				// defaults to 100 when the extra is absent.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				mBatteryView.setBattery((float) level / (float) scale);
			}
			// ACTION_TIME_TICK arrives once a minute, so the clock shows the current minute.
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				mPageTime.setText(sdf.format(new Date(System
						.currentTimeMillis())));
			}
		}
	}

	@Override
	public void fragOnclick() {
		if(isShowBar){
			remove_bar();
		}else{
			show_bar();
		}
	}
	

	private void toMue() {
		Intent intent = new Intent(this, EpubMueActivity.class);
		// The array is indexed by my_color in the same order setBackColor uses: 0 dark, 1 white, 2
		// yellow.
		intent.putExtra("BGCOLOR", new int[] { Color.rgb(57, 57, 57), Color.rgb(245, 245, 245), Color.rgb(243, 236, 212) }[my_color]);
		intent.putExtra("BOOKNAME", metadata.title);
		intent.putExtra("BOOKUSER", metadata.author);
		// Each table-of-contents entry goes under its own key, EPUBTOC plus its index, with the
		// count in DATA_SIZE, so the receiver can read back entries 0 to DATA_SIZE-1.
		int datasize = linkMue.size();
		intent.putExtra("DATA_SIZE", datasize);
		Bundle mBundle = new Bundle();
		for (int i = 0; i < datasize; i++) {
			mBundle.putSerializable("EPUBTOC" + i, linkMue.get(i));
		}
		intent.putExtra("LISTDATA", mBundle);
		startActivity(intent);
	}

	class InitEpub extends AsyncTask<String, Integer, Integer> {

		/**
		 * The activity itself; the parser reports progress and failure through it.
		 */
		private EpubParserCallBack  mCallBack;

		public InitEpub(EpubParserCallBack callBack) {
			this.mCallBack = callBack;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Runs on the worker thread; the parser needs the screen size before laying out pages.
			parser.setScreenSize(screenWidth, screenHeight);
			parser.initepubs(mCallBack, bookPath, fontFilePath,
					fontSize, charSpace, lineSpace, borderUp, borderDown,
					true);
			// The table of contents and metadata are read after initepubs, and toMue reads them
			// later.
			linkMue=EPUBNativeClass.getEpubTocList();
			metadata=EPUBNativeClass.getEpubMetadata();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so the adapter is attached to the ViewPager
			// here.
			adapter.setParesr(parser);
			vp.setAdapter(adapter);
			super.onPostExecute(result);
		}
	}

	class ChangeFontSize extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			// Cached page bitmaps were drawn at the old size, so they are dropped before the
			// parser re-lays out.
			MyApplication.mycache.clearCache();
			parser.setFontSizes(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			adapter.setParesr(parser);
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	@Override
	public void initSecsses() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void initFaild() {
		// Frees the same resources as exitRead before leaving, after a failed open; called on the
		// InitEpub thread, so the toast goes to the UI thread.
		MyApplication.mycache.clearCache();
		EPUBNativeClass.freeEpub();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "\u4e66\u7c4d\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", Toast.LENGTH_SHORT)
						.show();
			}
		});
		finish();
	}

	public void setPageNoTextIndex(int numindex, int numbase) {
		// Shows current page over total, e.g. 3 and 120 give "3/120".
		mAllPageNo.setText(numindex + "/" + numbase);
	}

	@Override
	public void parserAllSectioning(int allNOPage) {
		
	}

	@Override
	public void parserAllSectionStart() {
		// The page count is hidden while all sections are paginated; parserAllSectionOk shows it
		// again with current and total pages.
		mAllPageNo.setVisibility(View.GONE);
	}

	@Override
	public void parserAllSectionOk(int oNowPage, int allNOPage) {
		mAllPageNo.setVisibility(View.VISIBLE);
		mAllPageNo.setText(oNowPage + "/" + allNOPage);
	}

}

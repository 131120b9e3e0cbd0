/*
 * Prepares process-wide state once at startup and publishes it through public static fields that
 * other classes read directly. onCreate loads the SQLCipher libraries, sets instance, resolves
 * storage directories, starts a cached thread pool and queues a reset of downloading entries to
 * paused. It then builds the image caches, the Volley queue with its ImageLoader, the screen
 * metrics and the crash handler. addRequest queues string requests with one shared retry policy.
 */
package com.bravano.vvportal;

import android.app.Application;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.download.tool.DownloadDao;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.CrashHandler;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.imagecachetool.ImageDiskCache;
import com.bravano.vvportal.tools.imagecachetool.ImageMemoryCache;
import com.bravano.vvportal.tools.imagecachetool.ImageVolleyCache;
import com.bravano.vvportal.tools.volleytool.MyRequestString;
import com.fennovio.builder.ImageCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

public class MyApplication extends Application
{
	/**
	 * Assigned in onCreate, so it is null until the Application has been created.
	 */
	public static MyApplication instance;
	
	//是pad还是handheld--------------------
	public static boolean isPad ;
	//屏幕参数-----------------------------------	
	public static int   mWindowWidthPixels;
	public static int   mWindowHeightPixels;
	public static float mXdpi;
	public static float mYdpi;
	public static int   mDensityDpi;
	public static float mDensity;
	public static float mXdp;
	public static float mYdp;
	//频道列表的规格尺寸
	public static double channelSmallWidth;
	public static double channelSmallHeight;
	public static double channelNormalWidth;
	public static double channelNormalHeight;
	//------------------------------------------
	
	public static String APP_BOOK_DIR;
	public static String APP_HEAD_IMG_DIR;
	
	public static Member member;
	public static String deviceToken;
	
	public final static int SINGLE_BOOK_ID = 673;
	public static int APP_TYPE = 1;
	
	public static ExecutorService threadPool;
	//图片的内存缓存和磁盘缓存
	public static ImageMemoryCache mMemoryCache;
	public static ImageDiskCache   mDiskCache;

	//volley的请求队列
	public static RequestQueue mRequestQueue;
	public static ImageLoader mImageLoader;
	public static ImageCache mycache;
	
	/**
	 * Read by VVPBaseActivity.loginSuccessBiz: while true, a BookShopActivity or
	 * SingleBookActivity skips its own login-success toast and popup handling.
	 */
	public static boolean viewerLoginClickFlag = false; //从viewer点到登录
	public static boolean viewerLoginSuccess = false;
	
	public static boolean viewerPayClickFlag = false;
	public static boolean viewerPaySuccess = false;
	public static int viewerPayId = -1;
	
	public static boolean viewerCollBookSucess = false;
	public static int viewerCollBookId = -1;
	
	@Override
	public void onCreate()
	{
		LogTool.logFlow("应用启动！！！");
		super.onCreate();
		
		//数据库相关
		initDB();
		//全局变量
		instance = this;
		//书存放的路径
		APP_BOOK_DIR = FileTool.getBookDir(this);
		APP_HEAD_IMG_DIR = FileTool.getHeadImgDir(this);
				
		FileTool.initImgCacheDir(this);
		
		//线程池
		threadPool = Executors.newCachedThreadPool();
		
		// Must come after the thread pool is created, because it submits its work to threadPool;
		// the download table is then updated off the main thread.
		changeAllDownloadingToPause();

		// 新建四个成员变量的对象
		mMemoryCache = new ImageMemoryCache();
		mDiskCache   = new ImageDiskCache(this);

		mRequestQueue = Volley.newRequestQueue(this);
		mImageLoader  = new ImageLoader(mRequestQueue, new ImageVolleyCache());
		
		//初始化屏幕参数
		initScreen();
		
		//图片缓存
		mycache = new ImageCache();
		
		//崩溃统计log记录
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init();
	}
		
	private void initDB()
	{
		// SQLCipher needs its native libraries loaded before any encrypted database is opened,
		// which is why onCreate does this first.
		SQLiteDatabase.loadLibs(this);
	}
	
	private void initScreen()
	{
		DeviceInfoTool.initPadCheck();
		DeviceInfoTool.initSize();
		DeviceInfoTool.initChannelSize();
	}
	
	private void changeAllDownloadingToPause()
	{
		threadPool.execute(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					// Exceptions are caught and logged, so a failure here does not propagate out
					// of the pool thread.
					DownloadDao.getInstance().changeAllDownloadingToPause();
				}catch (Exception e)
				{
					LogTool.logE(e);
				}
			}
		});
	}
	
	public static void addRequest(MyRequestString request)
	{
		// Volley DefaultRetryPolicy with a 30000 ms timeout, one retry and backoff 1.0, so the
		// retry also waits 30 s: at most two attempts. mRequestQueue exists only after onCreate.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1,1.0f));
		mRequestQueue.add(request);
	}
}

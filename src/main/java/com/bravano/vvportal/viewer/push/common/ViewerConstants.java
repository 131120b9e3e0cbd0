/*
 * Gathers Intent extra keys, integer message and type codes, and a set of mutable static fields
 * used across the viewer, plus a lazily created shared ShiftCore. The static fields are shared by
 * every caller in the process, and only isSaveFileOK is volatile. The two instance path fields
 * exist per object: one is built from an Activity's cache directory, the other from external
 * storage.
 */
package com.bravano.vvportal.viewer.push.common;

import android.app.Activity;
import android.graphics.Point;
import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.push.find.FindOnePageResult;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;

public class ViewerConstants {
	/**
	 * Viewer.starts writes several of these keys. It uses literal strings for the server version
	 * and xmls path keys, which must stay equal to these constants.
	 */
	public static final String SERVER_VERSION = "server_version";
	public static final String PDF_PATH = "book_path";
	public static final String IS_SPREAD = "is_spread";
	public static final String IS_HAVE_COVER = "is_have_cover";
	public static final String IS_CURL_TO_RIGHT = "is_curl_to_right";
	public static final String PAGE_NO = "page_no";
	public static final String SEARCH_WORD = "keyword";
	public static final String SEARCH_SITES = "search_content";
	public static final String DRM_KEY = "drm_key";
	public static final String AUTO_SEARCH = "is_auto_search";
	public static final String IS_DISPLAY_MENU = "is_display_menu";
	public static final String PAGE_COUNT = "page_count";
	public static final String OUTLINE = "outline";
	public static final String OUTLINE_BUNDLE = "outline_bundle";
	public static final String XMLS_PATH = "xmls_path";
	
	public static final String IS_RICH = "is_rich";
	
	public static final int GESTURE_NONE = 0;
	public static final int GESTURE_SCROLL = 1;
	
	public static FindOnePageResult findOnePageResult;
	
	/**
	 * ViewerState compares SPREAD_LEFT_PAGE and SPREAD_RIGHT_PAGE as view types, and
	 * SET_CURL_TO_LEFT and SET_CURL_TO_RIGHT as curl directions. All seven codes are distinct.
	 */
	public static final int SPREAD_RIGHT_PAGE = 1000;
	public static final int SPREAD_LEFT_PAGE = 1001;
	public static final int UPDATE_PAGE_NO = 1002;
	public static final int SET_CURL_TO_LEFT = 1003;
	public static final int SET_CURL_TO_RIGHT = 1004;
	public static final int SEARCH_VIEW_ITEM_CLICK = 1005;
	public static final int SEARCH_VIEW_BACK = 1006;
	private static ShiftCore mCore;
	
	public static final int SHOW_PAGE_LINK_MUSIC_BAR = 1;
	public static final int HIDE_PAGE_LINK_MUSIC_BAR = 2;
	public static final int HIDE_PAGE_LINK_MUSIC_BOX = 3;
	
	/**
	 * DisplayInfo uses this fixed pixel height as the status bar height on one device. It is not
	 * final, so it can be changed at runtime.
	 */
	public static int HONYCOMB_SYSTEMBAR_HEIGHT = 48;
	
	public static String CURRENT_LOCAL_FILE_PATHS = "";
	/**
	 * Activity的缓存目录
	 */
	public String pathBody;
	/**
	 * This is evaluated each time an instance is constructed, not once for the class.
	 */
	public String pathSD = Environment.getExternalStorageDirectory().getPath();
	public final static String imgName = ".cdh";
	public static String imgPath;
	
	public static final int canDownload = 3; // 标记可下载
	
	public static Point scaleCenter = new Point();
	public static int eraseNum = 10;
	public static int curNum;
	public static int numCanRestore = 0;
	public static float verticalScreenBookDis;
	public static float PaintPicMoveH;
	
	public static boolean isOnePage = false;
	
	public static boolean isChooseDialogShow;
	
	public static boolean isDragFromRight;
	
	public static volatile boolean isSaveFileOK;
	
	public static boolean isBookChangedEvenPage;

	public static int androidVersion = 0;
	
	/**
	 * Built on the first call from MyApplication.instance. Later calls return that same object
	 * while mCore stays non-null.
	 */
	public static ShiftCore getInstans(){
		if (mCore==null) {
			mCore = new ShiftCore(MyApplication.instance);
		}
		return mCore;
	}

	/**
	 * pathBody holds this Activity's cache directory, so it is per instance, unlike the static
	 * fields.
	 */
	public ViewerConstants(Activity mactivity) {
		this.pathBody = mactivity.getCacheDir().toString();
	}

}

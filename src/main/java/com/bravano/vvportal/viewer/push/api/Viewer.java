/*
 * Collects launch options for a reader screen and starts it. A caller builds a Viewer with a
 * Context, calls the setters, then calls starts(). starts() picks GLRichActivity or ShiftActivity
 * by turn style and copies the options into Intent extras. Building a Viewer also fills AppInfo's
 * static resources and package name, so AppInfo's name lookups work from then on.
 */
package com.bravano.vvportal.viewer.push.api;

import android.content.Context;
import android.content.Intent;

import com.bravano.vvportal.viewer.push.common.ViewerConstants;
import com.bravano.vvportal.viewer.push.exception.Viewer_Exception;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftActivity;

public class Viewer {
	//rich使用GLRichActivity，slide使用ShiftActivity
	public static final int TURN_STYLE_RICH = 1;
	public static final int TURN_STYLE_SLIDE = 2;
	
	public static final int SERVER_VERSION_2 = 2;
	//version3时同时传递xmls的路径
	public static final int SERVER_VERSION_3 = 3;
	
	private Context mContext;
	
	private boolean mIsHavingCover;
	private boolean mIsSpread;
	private boolean mIsCurlToRight;
	private int mTurnStyle;
	/**
	 * The page number defaults to 1 and the search word to empty. Both are sent as extras even if
	 * never set.
	 */
	private int mPageNo = 1;
	private String mSearchWord = "";
	private boolean mIsDisplayMenu;
	private String mDrmKey;
	private String mPdfPath;
	/**
	 * Only 2 and 3 produce a server_version extra. The default 0, or any other value, leaves it
	 * out.
	 */
	private int mSeverVersion;
	private String mXmlsPath;
	
	/**
	 * These statics are shared, so the Viewer constructed most recently decides which Resources
	 * the whole process resolves names against.
	 */
	public Viewer( Context context ) {
		mContext = context;
		AppInfo.resources = context.getResources();
		AppInfo.packageName = context.getPackageName();
		mTurnStyle = TURN_STYLE_RICH;
		mPdfPath = "";
	}
	
	/**
	 * The activity class follows mTurnStyle, which setTurnStyle restricts to the two TURN_STYLE
	 * values and which defaults to rich.
	 */
	public final void starts() throws Viewer_Exception {
		Intent intent = new Intent();
		if( mTurnStyle == TURN_STYLE_RICH ) {
			intent.setClass(mContext, GLRichActivity.class);	
		} else {
			intent.setClass(mContext, ShiftActivity.class);
		}
		
		// The literal keys "server_version" and "xmls_path" equal ViewerConstants.SERVER_VERSION
		// and XMLS_PATH.
		if(mSeverVersion == SERVER_VERSION_2)
			intent.putExtra("server_version", SERVER_VERSION_2);
		else if(mSeverVersion == SERVER_VERSION_3){
			intent.putExtra("server_version", SERVER_VERSION_3);
			// The xmls path is sent only for version 3, and is null if setXmlsPath was never
			// called.
			intent.putExtra("xmls_path", mXmlsPath);
		}
			
		
		intent.putExtra(ViewerConstants.IS_SPREAD, mIsSpread);
		intent.putExtra(ViewerConstants.IS_CURL_TO_RIGHT, mIsCurlToRight);
		intent.putExtra(ViewerConstants.IS_HAVE_COVER, mIsHavingCover);
		intent.putExtra(ViewerConstants.PAGE_NO, mPageNo);
		intent.putExtra(ViewerConstants.SEARCH_WORD, mSearchWord);
		intent.putExtra(ViewerConstants.IS_DISPLAY_MENU, mIsDisplayMenu);
		intent.putExtra(ViewerConstants.DRM_KEY, mDrmKey);
		// PDF_PATH's key is "book_path". The path is the empty string unless setPdfPath was
		// called.
		intent.putExtra(ViewerConstants.PDF_PATH, mPdfPath);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity, for
		// example an application context.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		mContext.startActivity(intent);
	}
	
	public void setIsSpread( boolean isSpread ) {
		mIsSpread = isSpread;
	}
	
	public void setIsHavingCover( boolean isHavingCover ) {
		mIsHavingCover = isHavingCover;
	}
	
	public void setIsCurlToRight( boolean isCurlToRight ) {
		mIsCurlToRight = isCurlToRight;
	}
	
	/**
	 * Only the two TURN_STYLE constants are accepted. Any other value throws
	 * IllegalArgumentException and leaves the current style unchanged.
	 */
	public void setTurnStyle( int turnStyle ) {
		if( turnStyle == TURN_STYLE_RICH || turnStyle == TURN_STYLE_SLIDE ) {
			mTurnStyle = turnStyle;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public void setPageNo( int pageNo ) {
		this.mPageNo = pageNo;
	}
	
	public void setSearchWord( String searchWord ) {
		this.mSearchWord = searchWord;
	}
	
	public void setDisplayMenuNavigator( boolean isDisplayMenu ) {
		this.mIsDisplayMenu = isDisplayMenu;
	}
	
	public void setDrmKey( String drmKey ) {
		this.mDrmKey = drmKey;
	}
	
	public void setPdfPath( String path ) {
		this.mPdfPath = path;
	}

	public int getSeverVersion() {
		return mSeverVersion;
	}

	public void setSeverVersion(int severVersion) {
		this.mSeverVersion = severVersion;
	}

	public String getXmlsPath() {
		return mXmlsPath;
	}

	public void setXmlsPath(String xmlsPath) {
		this.mXmlsPath = xmlsPath;
	}
}

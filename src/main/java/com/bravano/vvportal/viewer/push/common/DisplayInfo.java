/*
 * Takes a snapshot of the default display's metrics for an Activity at construction and exposes
 * them through getters and setters. The stored height is the screen height minus the status bar
 * height. That bar height comes from the window's visible frame, or from a fixed constant on one
 * device. getDeviceType uses the stored width, height and density to estimate the diagonal in
 * inches and classify the device as PHONE or PAD.
 */
package com.bravano.vvportal.viewer.push.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;

public class DisplayInfo {
	
	public static final float BASIS_DENSITY = 1.5f;
	public static final float HONYCOMB_DENSITY = 1.0f;
	private float mDensity;
	private float mDensityDpi;
	private float mScaledDensity;
	private int mWidthPixels;
	private int mHeightPixels;
	private float mXDpi;
	private float mYDpi;
	private float mStatusBarHeight;
	
	public final static int PHONE = 1;
	public final static int PAD = 2;
	/**
	 * A diagonal of this many inches or more counts as PAD.
	 */
	private final static float PAD_MIN_SIZE = 6.5f;
	
	public DisplayInfo( Activity activity ) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// This must run before mHeightPixels is set, because that value subtracts it.
		mStatusBarHeight = getStatusBarHeight(activity);
		
		mDensity = dm.density;
		mDensityDpi = dm.densityDpi;
		mScaledDensity = dm.scaledDensity;
		mWidthPixels = dm.widthPixels;
		// Example: heightPixels 1920 with a 75-pixel status bar stores 1845. The float result is
		// truncated to an int.
		mHeightPixels = (int) (dm.heightPixels - mStatusBarHeight);
		mXDpi = dm.xdpi;
		mYDpi = dm.ydpi;
	}
	
	public float getDensity() {
		return mDensity;
	}
	
	public float getDensityDpi() {
		return mDensityDpi;
	}
	
	public float getScaledDensity() {
		return mScaledDensity;
	}
	
	public int getWidthPixels() {
		return mWidthPixels;
	}
	
	public int getHeightPixels() {
		return mHeightPixels;
	}
	
	public float getXDpi() {
		return mXDpi;
	}
	
	public float getYDpi() {
		return mYDpi;
	}

	public void setDensity( float density ) {
		this.mDensity = density;
	}
	
	public void setDensityDpi( float densityDpi ) {
		this.mDensityDpi = densityDpi;
	}
	
	public void setScaledDensity( float scaledDensity ) {
		this.mScaledDensity = scaledDensity;
	}
	
	public void setWidthPixels( int widthPixels ) {
		this.mWidthPixels = widthPixels;
	}
	
	public void setHeightPixels( int heightPixels ) {
		this.mHeightPixels = heightPixels;
	}
	
	public void setXDpi( float XDpi ) {
		this.mXDpi = XDpi;
	}
	
	public void setYDpi( float YDpi ) {
		this.mYDpi = YDpi;
	}

	public float getmStatusBarHeight() {
		return mStatusBarHeight;
	}

	public void setmStatusBarHeight(float mStatusBarHeight) {
		this.mStatusBarHeight = mStatusBarHeight;
	}
	
	/**
	 * 求出画面的对角线长度(英寸)
	 * 如果对角线长度不小于PAD_MIN_SIZE，则视为PAD
	 */
	public int getDeviceType() {
        // Density times 160 gives pixels per inch. Example: 1080 by 1845 pixels at density 3.0
        // gives a diagonal of about 2138 pixels. Divided by 480 that is about 4.45 inches, so
        // PHONE. The height already excludes the status bar, so the estimate is slightly under the
        // full screen.
        double diagonalPixels = Math.sqrt(Math.pow(mWidthPixels, 2) + Math.pow(mHeightPixels, 2));     
        double screenSize = diagonalPixels / (160 * mDensity);
        if( screenSize >= PAD_MIN_SIZE ) {
        	return PAD;
        } else {
        	return PHONE;
        }
	}
	
	/**
	 * When Build.DEVICE equals "l06c", the fixed ViewerConstants.HONYCOMB_SYSTEMBAR_HEIGHT is
	 * used. On every other device, the top edge of the decor view's visible display frame is taken
	 * as the bar height.
	 */
	private final float getStatusBarHeight( Activity activity ) {
		final Window window = activity.getWindow();
		final boolean isHoneycomb =  Build.DEVICE.equals("l06c");
		float statusBarHeight;
		if(isHoneycomb) {
			statusBarHeight = ViewerConstants.HONYCOMB_SYSTEMBAR_HEIGHT;
		} else {
			Rect rect = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			
			statusBarHeight = rect.top;	
		}
		return statusBarHeight;
	}
}

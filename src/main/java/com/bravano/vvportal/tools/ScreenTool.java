/*
 * Makes layout choices by device class, reading MyApplication.isPad as set by
 * DeviceInfoTool.initPadCheck: the search icon, the column count for grids and the requested
 * screen orientation.
 */
package com.bravano.vvportal.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.GridLayoutManager;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public class ScreenTool {

    public static void setSearchImage(ImageView btnSearch) {
        if (MyApplication.isPad) {
            btnSearch.setImageResource(R.mipmap.aa_lyf_btn_search);
        } else {
            btnSearch.setImageResource(R.mipmap.aa_lyf_btn_search_phone);
        }
    }

    public static GridLayoutManager getMoreGridLayoutManager(Context context) {
        // Phones always get one column, while pads get 3 in landscape and 2 in portrait.
        // Orientation is read only when the manager is built, so after a rotation a new manager is
        // needed.
        int spanCount = 1;
        if (MyApplication.isPad) {
            if (DeviceInfoTool.screenIsLand())
                spanCount = 3;
            else
                spanCount = 2;
        }
        return new GridLayoutManager(context, spanCount);
    }

    public static void setScreenPort(Activity act) {
        // Locks the activity to portrait until something requests another orientation.
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void resetScreenAtPad(Activity act) {
        // On a pad, unspecified lets the system choose the orientation again, which undoes
        // setScreenPort. Phones keep what was requested, and a null activity is ignored.
        if (MyApplication.isPad && act != null)
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}

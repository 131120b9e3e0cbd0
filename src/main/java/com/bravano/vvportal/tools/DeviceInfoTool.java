/*
 * Reads display metrics and resources and stores the results in static fields on MyApplication
 * that other tools read later. initSize always stores the shorter side as the width and the longer
 * side as the height, whatever the current orientation, and derives dp sizes from them.
 * initChannelSize sizes banners from those values and from isPad, so initSize and initPadCheck
 * must run before it. The other helpers read orientation and the physical diagonal when asked.
 */
package com.bravano.vvportal.tools;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public class DeviceInfoTool {

    // 计算手机屏幕尺寸
    public static void initSize() {

        DisplayMetrics mDisplayMetrics = getDisplayMetrics();

        // Example: a landscape 1920x1080 display is stored as width 1080 and height 1920.
        if(mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels) {
            MyApplication.mWindowHeightPixels = mDisplayMetrics.widthPixels;
            MyApplication.mWindowWidthPixels = mDisplayMetrics.heightPixels;
        } else {
            MyApplication.mWindowHeightPixels = mDisplayMetrics.heightPixels;
            MyApplication.mWindowWidthPixels = mDisplayMetrics.widthPixels;
        }

        MyApplication.mDensity = mDisplayMetrics.density;
        MyApplication.mDensityDpi = mDisplayMetrics.densityDpi;
        MyApplication.mXdpi = mDisplayMetrics.xdpi;
        MyApplication.mYdpi = mDisplayMetrics.ydpi;
        // dp is pixels divided by density, so 1080 px at density 3.0 gives an mXdp of 360.
        MyApplication.mXdp = MyApplication.mWindowWidthPixels / MyApplication.mDensity;
        MyApplication.mYdp = MyApplication.mWindowHeightPixels / MyApplication.mDensity;

        LogTool.logI("width|" + MyApplication.mWindowWidthPixels);
        LogTool.logI("height|" + MyApplication.mWindowHeightPixels);
        LogTool.logI("density|" + MyApplication.mDensity);
        LogTool.logI("dpi|" + MyApplication.mDensityDpi);
        LogTool.logI("Xdpi|" + MyApplication.mXdpi);
        LogTool.logI("Ydpi|" + MyApplication.mYdpi);
        LogTool.logI("Xdp|" + MyApplication.mXdp);
        LogTool.logI("Ydp|" + MyApplication.mYdp);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }

    public static void initChannelSize() {
        // On pads the widths come straight from dimension resources, already in pixels.
        if(MyApplication.isPad) {
            Resources res = MyApplication.instance.getResources();
            MyApplication.channelNormalWidth = res.getDimension(R.dimen.aa_lyf_pad_banner_normal_width);
            MyApplication.channelSmallWidth = res.getDimension(R.dimen.aa_lyf_pad_banner_small_width);
        } else {
            // 手机：普通横幅每行1个（边距20dp），小横幅每行2个（边距40dp）
            MyApplication.channelNormalWidth = (MyApplication.mXdp - 20) * MyApplication.mDensity / 1;
            MyApplication.channelSmallWidth = (MyApplication.mXdp - 40) * MyApplication.mDensity / 2;
        }
        // Heights follow fixed aspect ratios, so the example widths give about 304.5 px and 256.7
        // px.
        MyApplication.channelNormalHeight = MyApplication.channelNormalWidth / 3.35;
        MyApplication.channelSmallHeight = MyApplication.channelSmallWidth / 1.87;
    }

    public static void initPadCheck() {
        // Read from a boolean resource, so resource qualifiers decide whether the device counts as
        // a pad.
        MyApplication.isPad = MyApplication.instance.getResources().getBoolean(R.bool.isPad);
    }

    public static boolean screenIsLand() {
        return MyApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static double getScreenSize() {
        DisplayMetrics dm = getDisplayMetrics();
        // Each side in inches is pixels divided by dpi, and the diagonal comes from Pythagoras.
        // For example, 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29+23.04), about 5.51.
        double mWidth = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double mHeight = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return Math.sqrt(mWidth + mHeight);
    }
}

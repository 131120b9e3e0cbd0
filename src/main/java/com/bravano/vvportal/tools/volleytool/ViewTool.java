/*
 * Static helper that turns off clicks on a view for a short time.
 */
package com.bravano.vvportal.tools.volleytool;

import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

/**
 * View helpers.
 */
public class ViewTool {
    /**
     * Makes the tapped view unclickable for R.integer.clickable_time ms, so a quick second tap is
     * not taken.
     */
    public static void preventQuickClick(final View v) {
        v.setClickable(false);
        // The Runnable runs on the UI thread through the view's message queue and sets the view
        // clickable after the delay, whatever its state was before the call.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, MyApplication.instance.getResources().getInteger(R.integer.clickable_time));
    }
}

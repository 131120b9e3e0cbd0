/*
 * A ViewPager that sends a local broadcast for every touch event it dispatches: one action on
 * touch-down, another on release or cancel. It then hands the event on for normal paging.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.tools.BroadcastTool;

public class GalleryPager extends ViewPager{

    public GalleryPager(Context context) {
        super(context);
    }

    public GalleryPager(Context context,AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
            // A new Intent is built for each event. For moves and all other actions no action is
            // set, but the intent is still broadcast.
            Intent i = new Intent();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                i.setAction("arecstopga");
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                i.setAction("arecstartga");
                break;
            default:
                break;
        }
        
            BroadcastTool.sendLocalBroadcast(i);
        // The super call keeps swiping working, since the broadcast never consumes the event.
        return super.dispatchTouchEvent(ev);
    }
}

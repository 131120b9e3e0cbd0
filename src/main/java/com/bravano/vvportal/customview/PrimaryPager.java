/*
 * A ViewPager whose swiping can be switched off through the public flag isCanScroll, which both
 * touch hooks read on every event.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The shop's main pager. BookShopActivity clears isCanScroll while the recommend or discover page
 * has a sub-page open; swiping between pages is then ignored.
 */
public class PrimaryPager extends ViewPager {
    public boolean isCanScroll = true;

    public PrimaryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: with the flag false the parent never sees the event, so the pages keep
        // every touch and no drag starts.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}

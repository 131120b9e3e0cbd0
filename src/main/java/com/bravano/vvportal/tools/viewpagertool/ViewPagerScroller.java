/*
 * Scroller that ignores every requested duration and uses mScrollDuration instead, for both forms
 * of startScroll.
 */
package com.bravano.vvportal.tools.viewpagertool;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Put into a ViewPager's private mScroller by reflection: every page scroll then takes
 * mScrollDuration ms, whatever duration the pager asks for.
 */
public class ViewPagerScroller extends Scroller {
    /**
     * This is read each time a scroll starts, so set it before then; the default 0 makes every
     * page change a jump.
     */
    public int mScrollDuration;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }
}

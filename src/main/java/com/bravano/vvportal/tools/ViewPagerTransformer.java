/*
 * PageTransformer driven by each page's position relative to the current one: 0 is the current
 * page, -1 one page to the left, 1 one page to the right.
 */
package com.bravano.vvportal.tools;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change effect of the shop's main pager (set with reverse drawing order): the page on the
 * left slides over, the page on the right stays in place, fading and shrinking as it is left.
 */
public class ViewPagerTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= 0 || position >= 1) {
            // The current page, the page coming in from the left, and pages off screen.
            page.setAlpha(position <= -1 || position >= 1 ? 0f : 1f);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // The page on the right: held in place against the pager's slide.
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            // The scale runs from 1 at position 0 down to MIN_SCALE at 1. For example, 0.5 gives
            // 0.75 + 0.25 * 0.5 = 0.875, with alpha 0.5.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}

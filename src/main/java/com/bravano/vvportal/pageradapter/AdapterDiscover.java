/*
 * Supplies two fixed pages: position 0 is a DiscoverFragmentCategory and position 1 is a
 * DiscoverFragmentPop. getItem stores each new fragment in a public field. instantiateItem checks
 * the type of each fragment it returns and wires the matching listeners into it: the book and
 * slider callbacks go to the pop page, and the open-more callback goes to the category page.
 */
package com.bravano.vvportal.pageradapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.controller.fragment.DiscoverFragmentCategory;
import com.bravano.vvportal.controller.fragment.DiscoverFragmentPop;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;

public class AdapterDiscover extends FragmentPagerAdapter {
    /**
     * These fields are assigned only in getItem, so they stay null until that page is first
     * created.
     */
    public DiscoverFragmentCategory cateFrag;
    public DiscoverFragmentPop popFrag;
    private final OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;
    private final OnBookItemClickListener mOnBookItemClickListener;
    private OnOpenMoreListener mOnOpenMoreListener;

    public AdapterDiscover(FragmentManager fm, OnSliderBtnMoreClickListener more, OnBookItemClickListener book, OnOpenMoreListener mOnOpenMoreListener) {
        super(fm);
        this.mOnSliderBtnMoreClickListener = more;
        this.mOnBookItemClickListener = book;
        this.mOnOpenMoreListener = mOnOpenMoreListener;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment mFragment;
        if (position == 0) {
            cateFrag = DiscoverFragmentCategory.newInstance();
            mFragment = cateFrag;
        } else {
            popFrag = DiscoverFragmentPop.newInstance();
            mFragment = popFrag;
        }
        return mFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object o = super.instantiateItem(container, position);
        // Listeners are attached here so that fragments reused from the FragmentManager, which
        // never pass through getItem, still get them.
        if (o instanceof DiscoverFragmentPop) {
            DiscoverFragmentPop frag = (DiscoverFragmentPop) o;
            frag.setClickListener(mOnBookItemClickListener, mOnSliderBtnMoreClickListener);
        } else if (o instanceof DiscoverFragmentCategory) {
            DiscoverFragmentCategory frag = (DiscoverFragmentCategory) o;
            frag.setOnOpenMoreListener(mOnOpenMoreListener);
        }
        return o;
    }

    @Override
    public int getCount() {
        // Must stay in step with getItem, which treats every position other than 0 as the pop
        // page.
        return 2;
    }
}

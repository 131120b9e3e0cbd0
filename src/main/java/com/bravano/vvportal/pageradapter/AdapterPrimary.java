/*
 * Supplies the four top-level pages in a fixed order: recommend, discover, bookshelf and personal.
 * Each page is created fresh through its fragment's newInstance when the pager asks for that
 * position.
 */
package com.bravano.vvportal.pageradapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.controller.fragment.BookshelfFragment;
import com.bravano.vvportal.controller.fragment.DiscoverFragment;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.RecommendFragment;

public class AdapterPrimary extends FragmentPagerAdapter {
    public AdapterPrimary(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position outside 0 to 3 returns null, and getCount keeps the pager within that
        // range.
        Fragment mFragment = null;
        switch (position) {
            case 0:
                mFragment = RecommendFragment.newInstance();
                break;
            case 1:
                mFragment = DiscoverFragment.newInstance();
                break;
            case 2:
                mFragment = BookshelfFragment.newInstance();
                break;
            case 3:
                mFragment = PersonalFragment.newInstance();
                break;
        }
        return mFragment;
    }

    @Override
    public int getCount() {
        return 4;
    }
}

/*
 * Builds a looping banner pager over a channel's series. It reports FAKE_SIZE pages whenever there
 * is at least one series. It maps each page back to a real index with a modulo, and finishUpdate
 * jumps from either end page to HALF_SIZE so swiping never runs out. Each page is an inflated
 * NetworkImageView tagged with its MySeries, and a click passes that tag to the listener.
 * refreshData swaps in a new channel and recomputes REAL_SIZE and HALF_SIZE before rebuilding the
 * pages.
 */
package com.bravano.vvportal.pageradapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.interfaces.clicklistener.OnBannerLargeClickListener;
import com.bravano.vvportal.recyclerview.viewholder.BannerLargeHolder;
import com.bravano.vvportal.tools.volleytool.RequestTool;

import java.util.ArrayList;

public class AdapterBannerLarge extends PagerAdapter implements View.OnClickListener {
    private final ViewPager pager;
    private OnBannerLargeClickListener mListener;
    private MyChannel myChannel;
    private final LayoutInflater mInflater;
    /**
     * REAL_SIZE is the number of series and HALF_SIZE is the page the pager is reset to; both are
     * recomputed together whenever the channel changes.
     */
    public final int FAKE_SIZE = 1000;
    public int REAL_SIZE;
    public int HALF_SIZE;
    private final BannerLargeHolder parentHolder;

    public AdapterBannerLarge(OnBannerLargeClickListener listener, MyChannel channel, ViewPager pager, BannerLargeHolder parentHolder) {
        if (channel == null) {
            // An empty placeholder channel keeps mSeries non-null, so getCount reports 0 pages
            // instead of failing.
            myChannel = new MyChannel(-1, "", -1, -1, "", -1, new ArrayList<>(), new ArrayList<>());
        } else {
            myChannel = channel;
        }

        mListener = listener;
        this.pager = pager;
        mInflater = LayoutInflater.from(MyApplication.instance);
        REAL_SIZE = myChannel.mSeries.size();
        this.parentHolder = parentHolder;
        setHalfSize();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Example: with 3 series, page 500 maps to index 2. The cover list is read at the same
        // index, so it must be at least as long as mSeries.
        int realPosition = position % REAL_SIZE;
        MySeries mSeries = myChannel.mSeries.get(realPosition);
        String coverPath = myChannel.seriesChannelCovers.get(realPosition);

        NetworkImageView iv;
        iv = (NetworkImageView) mInflater.inflate(R.layout.aa_lyf_item_banner_large_item, container, false);
        RequestTool.setBookImageUrl(iv, coverPath, false);
        iv.setTag(mSeries);
        iv.setOnClickListener(this);
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // On reaching the first or last fake page, the pager jumps back to the middle without
        // animation, so the user can keep swiping either way.
        int position = pager.getCurrentItem();
        if (position == 0)
            pager.setCurrentItem(position = HALF_SIZE, false);
        else if (position == FAKE_SIZE - 1)
            pager.setCurrentItem(position = HALF_SIZE, false);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page after refreshData.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return myChannel.mSeries.size() == 0 ? 0 : FAKE_SIZE;
    }

    public int getRealCount() {
        return myChannel.mSeries.size();
    }

    public int getRealPosition(int position) {
        return position % REAL_SIZE;
    }

    public void refreshData(MyChannel newChannel) {
        // A null channel is ignored, and the current data stays in place.
        if (newChannel == null)
            return;
        myChannel = newChannel;
        REAL_SIZE = myChannel.mSeries.size();
        setHalfSize();
        notifyDataSetChanged();
    }

    private void setHalfSize() {
        if (REAL_SIZE == 0)
            HALF_SIZE = 0;
        else
            HALF_SIZE = (FAKE_SIZE / REAL_SIZE / 2) * REAL_SIZE;
    }

    @Override
    public void onClick(View v) {
        MySeries mSeries = (MySeries) v.getTag();

        mListener.onBannerLargeClick(mSeries);
    }
}

/*
 * Drives a looping ViewPager banner inside a RecyclerView row, with one indicator dot per real
 * page. The adapter maps large looping positions to real indexes. This holder keeps the current
 * looping position, paints the matching dot, and works out the swipe direction from drag offsets,
 * so setPagerNext can auto-advance the same way. bindModel must run with a non-empty channel
 * before setPagerNext does anything, since size stays 0 until then. Each page change is reported
 * to PageListener together with that direction.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.interfaces.clicklistener.OnBannerLargeClickListener;
import com.bravano.vvportal.pageradapter.AdapterBannerLarge;
import com.bravano.vvportal.tools.viewpagertool.ViewPagerScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class BannerLargeHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {
    public ViewPager pager;
    private final PageListener mPageListener;
    private final LinearLayout indicatorContainer;
    private LayoutInflater mInflater;
    private final ArrayList<View> indicatorList;
    private AdapterBannerLarge adapter;

    /**
     * True means moving toward higher pager positions; bindModel sets it, then onPageScrolled
     * updates it from drag offsets.
     */
    public boolean scrollRTL;
    /**
     * True only while the pager is being dragged, so moves made by setPagerNext leave scrollRTL
     * unchanged.
     */
    public boolean pagerIsScrolling;
    public int size;
    public int lastOffsetPixels;

    /**
     * A looping adapter position, not a real index; setIndicator reads it as the previous page
     * before onPageSelected overwrites it.
     */
    public int currentPosition;


    public interface PageListener{
        void onLargePageSelected(int id, boolean scrollRTL);
    }

    public BannerLargeHolder(View itemView, OnBannerLargeClickListener mListener, PageListener mPageListener) {
        super(itemView);
        this.mPageListener = mPageListener;
        pager = itemView.findViewById(R.id.aa_lyf_pager_banner_large);
        indicatorContainer = itemView.findViewById(R.id.aa_lyf_banner_large_indicator);
        // Must come after pager is found, because the scroller is built from the pager's context.
        initViewPagerScroll();
        adapter = new AdapterBannerLarge(mListener, null, pager, this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);

        indicatorList = new ArrayList<>();
        // The adapter was just created with null data, so this builds dots for whatever count it
        // reports before any bind.
        initIndicator(adapter.getRealCount());
    }

    private void initIndicator(int realCount) {
        // Clearing first keeps a rebind from piling up dots; list order matches the real index,
        // which setIndicator relies on.
        indicatorContainer.removeAllViews();
        indicatorList.clear();
        mInflater = LayoutInflater.from(MyApplication.instance);
        if (realCount == 0)
            return;
        for (int i = 0; i < realCount; i++) {
            View v = mInflater.inflate(R.layout.aa_lyf_item_banner_large_indicator, indicatorContainer, false);
            indicatorContainer.addView(v);
            indicatorList.add(v);
        }
    }

    /**
     * Replaces ViewPager's private scroller by reflection so page changes use MyInterplator; if
     * the field is missing or cannot be set, the stack trace is printed and the default scroller
     * stays.
     */
    private void initViewPagerScroll() {
        try {
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            ViewPagerScroller mScroller = new ViewPagerScroller(pager.getContext(), new MyInterplator());
            mScrollerField.set(pager, mScroller);
            // Set on the same instance already installed in the pager, so it takes effect after
            // the swap.
            mScroller.mScrollDuration = 600;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and does nothing while size is 0. At either end of the looping range the
     * target jumps back near adapter.HALF_SIZE: with scrollRTL and size 1000, position 999 goes to
     * HALF_SIZE, 0 goes to HALF_SIZE + 1, and 5 goes to 6. The other direction mirrors this with
     * HALF_SIZE - 2, HALF_SIZE - 1 and minus one.
     */
    public boolean setPagerNext() {

        if (size != 0) {
            int position;
            if (scrollRTL) {
                if (currentPosition == size - 1)
                    position = adapter.HALF_SIZE;
                else if (currentPosition == 0)
                    position = adapter.HALF_SIZE + 1;
                else
                    position = currentPosition + 1;
            } else {
                if (currentPosition == size - 1)
                    position = adapter.HALF_SIZE - 2;
                else if (currentPosition == 0)
                    position = adapter.HALF_SIZE - 1;
                else
                    position = currentPosition - 1;
            }
            pager.setCurrentItem(position);
            return true;
        }
        return false;
    }

    /**
     * A channel with no series leaves the holder unchanged. A largePosition of 0 means no saved
     * position: the pager is not moved and HALF_SIZE is recorded as current. Any other value moves
     * the pager there.
     */
    public void bindModel(MyChannel mChannel, int largePosition, boolean directionRTL) {

        if (mChannel.mSeries.size() != 0) {

            scrollRTL = directionRTL;

            adapter.refreshData(mChannel);
            // total page count of the looping pager
            size = 1000;

            // Rebuilt after refreshData so the dot count follows the new real count.
            initIndicator(adapter.getRealCount());

            if (largePosition != 0) {
                pager.setCurrentItem(largePosition);
            } else {
                largePosition = adapter.HALF_SIZE;
            }
            currentPosition = largePosition;
            setIndicatorSelected(largePosition);
        }
    }

    /**
     * Repaints every dot and selects only the one at the real index; if that index is past the
     * end, no dot is selected.
     */
    private void setIndicatorSelected(int position) {

        int realPosition = adapter.getRealPosition(position);
        int size = indicatorList.size();
        Resources resources = MyApplication.instance.getResources();
        for (int i = 0; i < size; i++) {
            View v = indicatorList.get(i);
            if (i == realPosition)
                v.setBackground(resources.getDrawable(R.drawable.aa_lyf_pager_indicator_selected));
            else
                v.setBackground(resources.getDrawable(R.drawable.aa_lyf_pager_indicator));
        }

    }

    /**
     * While dragging, a previous offset of 0 or a growing offset means heading to higher
     * positions, and an equal or shrinking offset means the other way; e.g. last 120, now 80 gives
     * scrollRTL false.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pagerIsScrolling) {
            if (lastOffsetPixels == 0)
                scrollRTL = true;
            else if (lastOffsetPixels >= positionOffsetPixels) {
                scrollRTL = false;
            } else {
                scrollRTL = true;
            }
        }
        // Saved on every callback, dragging or not, so the next comparison starts from the latest
        // offset.
        lastOffsetPixels = positionOffsetPixels;
    }

    @Override
    public void onPageSelected(int position) {
        // The listener gets the direction recorded during the drag, before currentPosition is
        // updated.
        mPageListener.onLargePageSelected(position, scrollRTL);
        setIndicator(position, currentPosition);
        currentPosition = position;
    }

    /**
     * Only the old and new dots change; the new one is painted last, so if both map to the same
     * index it ends selected.
     */
    private void setIndicator(int position, int currentPosition) {
        int lastRealPosition = adapter.getRealPosition(currentPosition);
        int nextRealPosition = adapter.getRealPosition(position);
        int size = indicatorList.size();
        // Skips the update if either real index has no dot, e.g. when the list is empty.
        if (lastRealPosition >= size || nextRealPosition >= size)
            return;

        View lastView = indicatorList.get(lastRealPosition);
        View nextView = indicatorList.get(nextRealPosition);

        Resources resources = MyApplication.instance.getResources();
        lastView.setBackground(resources.getDrawable(R.drawable.aa_lyf_pager_indicator));
        nextView.setBackground(resources.getDrawable(R.drawable.aa_lyf_pager_indicator_selected));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 1 is ViewPager.SCROLL_STATE_DRAGGING; both settling and idle clear the flag.
        if (state == 1) {
            pagerIsScrolling = true;
        } else {
            pagerIsScrolling = false;
        }
    }


    /**
     * Piecewise linear easing: steep up to t = 0.17, where it reaches about 0.9 (5.2941175 ×
     * 0.17), then slow up to 1.0 at t = 1 (0.12 + 0.88).
     */
    class MyInterplator implements Interpolator {

        @Override
        public float getInterpolation(float t) {
            if (t <= 0.17)
                return 5.2941175f * t;
            else
                return 0.12f * t + 0.88f;
        }
    }
}

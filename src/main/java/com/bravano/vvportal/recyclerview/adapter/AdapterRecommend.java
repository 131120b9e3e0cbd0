/*
 * Feeds a RecyclerView with a list of channels, each drawn as one of four banner rows chosen by
 * the channel's own type field. getItemViewType returns that type, onCreateViewHolder inflates the
 * matching layout and attaches the listener passed to the constructor, and onBindViewHolder hands
 * the channel to the holder. For normal and small banners, a pad flag picks the tablet or phone
 * layout. The large banner also receives the stored page position and scroll direction, which
 * refreshData replaces together with the list before redrawing every row.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.interfaces.clicklistener.OnBannerLargeClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.recyclerview.viewholder.BannerLargeHolder;
import com.bravano.vvportal.recyclerview.viewholder.BannerNormalHolder;
import com.bravano.vvportal.recyclerview.viewholder.BannerSliderHolder;
import com.bravano.vvportal.recyclerview.viewholder.BannerSmallHolder;

import java.util.ArrayList;

public class AdapterRecommend extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;

    /**
     * Kept by reference rather than copied, so the caller's list and the adapter's rows are the
     * same object and refreshData clears and refills it in place.
     */
    private ArrayList<MyChannel> mChannels;

    private OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;
    private OnBookItemClickListener mOnBookItemClickListener;
    private BannerSmallHolder.OnBannerSmallClickListener mOnBannerSmallClickListener;
    private BannerNormalHolder.OnBannerNormalClickListener mOnBannerNormalClickListener;
    private OnBannerLargeClickListener mOnBannerLargeClickListener;

    /**
     * Read on each bind of a large banner; public, so outside changes take effect the next time
     * that row is bound.
     */
    public boolean pageScrollRTL;

    public int largePosition;
    /**
     * Holder most recently bound as a large banner; stays null until a large row has been bound at
     * least once.
     */
    public BannerLargeHolder largeHolder;
    private BannerLargeHolder.PageListener mPageListener;

    /**
     * Values a MyChannel.type must hold to get a row, since getItemViewType passes the type
     * through unchanged and onCreateViewHolder switches on these constants.
     */
    public static final int TYPE_BANNER_LARGE = 1, TYPE_BANNER_NORMAL = 2, TYPE_BANNER_SMALL = 3, TYPE_BANNER_SLIDER = 4;

    public AdapterRecommend(Context context,
                            ArrayList<MyChannel> channels,
                            OnSliderBtnMoreClickListener onSliderBtnMoreClickListener,
                            OnBookItemClickListener onBookItemClickListener,
                            BannerSmallHolder.OnBannerSmallClickListener onBannerSmallClickListener, BannerNormalHolder.OnBannerNormalClickListener onBannerNormalClickListener,
                            OnBannerLargeClickListener onBannerLargeClickListener,int largePosition, boolean pageScrollRTL, BannerLargeHolder.PageListener pageListener) {

        // A null list becomes an empty one, so getItemCount and the get calls never touch null.
        if (channels == null) {
            mChannels = new ArrayList<>();
        } else {
            mChannels = channels;
        }

        if (null != onSliderBtnMoreClickListener) {
            mOnSliderBtnMoreClickListener = onSliderBtnMoreClickListener;
        }

        if (null != onBookItemClickListener) {
            mOnBookItemClickListener = onBookItemClickListener;
        }

        if (null != onBannerSmallClickListener) {
            mOnBannerSmallClickListener = onBannerSmallClickListener;
        }

        if (null != onBannerNormalClickListener) {
            mOnBannerNormalClickListener = onBannerNormalClickListener;
        }

        if (null != onBannerLargeClickListener) {
            mOnBannerLargeClickListener = onBannerLargeClickListener;
        }

        this.largePosition = largePosition;
        mPageListener = pageListener;
        this.pageScrollRTL = pageScrollRTL;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        View view;
        switch (viewType) {
            case TYPE_BANNER_LARGE:
                view =
                        inflater.inflate(R.layout.aa_lyf_item_banner_large, parent, false);
                viewHolder = new BannerLargeHolder(view,mOnBannerLargeClickListener,mPageListener);
                break;
            case TYPE_BANNER_NORMAL:
                // Both the tablet and phone layouts go to the same holder class, so the holder
                // must find its views in either one.
                if(MyApplication.isPad) {
                    view = inflater.inflate(R.layout.aa_lyf_item_banner_normal, parent, false);
                }else{
                    view = inflater.inflate(R.layout.aa_lyf_item_banner_normal_phone, parent, false);
                }
                viewHolder = new BannerNormalHolder(view);
                ((BannerNormalHolder) viewHolder).setOnBannerNormalClickListener(mOnBannerNormalClickListener);
                break;
            case TYPE_BANNER_SMALL:
                if(MyApplication.isPad) {
                    view = inflater.inflate(R.layout.aa_lyf_item_banner_small, parent, false);
                } else {
                    view = inflater.inflate(R.layout.aa_lyf_item_banner_small_phone, parent, false);
                }
                viewHolder = new BannerSmallHolder(view);
                ((BannerSmallHolder) viewHolder).setOnBannerSmallClickListener(mOnBannerSmallClickListener);
                break;
            case TYPE_BANNER_SLIDER:
                view = inflater.inflate(R.layout.aa_lyf_item_slider, parent, false);
                viewHolder = new BannerSliderHolder(view, mOnBookItemClickListener);
                ((BannerSliderHolder) viewHolder).setOnSliderBtnMoreClickListener(mOnSliderBtnMoreClickListener);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyChannel myChannel = mChannels.get(position);

        // Dispatch is by holder class rather than view type; each type creates exactly one holder
        // class, so the choice is the same.
        if (holder instanceof BannerLargeHolder) {
            ((BannerLargeHolder) holder).bindModel(myChannel,largePosition,pageScrollRTL);
            // Reassigned on every large-row bind, so it tracks the last one bound, not necessarily
            // the one on screen.
            largeHolder = (BannerLargeHolder) holder;
        } else if (holder instanceof BannerNormalHolder) {
            ((BannerNormalHolder) holder).bindModel(myChannel, getLastType(position));
        } else if (holder instanceof BannerSmallHolder) {
            ((BannerSmallHolder) holder).bindModel(myChannel, getLastType(position));
        } else if (holder instanceof BannerSliderHolder) {
            ((BannerSliderHolder) holder).bindModel(myChannel,1);
        }
    }

    @Override
    public int getItemCount() {

        return mChannels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is used directly as the view type; for example, a channel with type 4 gets a
        // slider row.
        MyChannel myChannel = getItem(position);
        return myChannel.type;
    }


    private MyChannel getItem(int position) {
        return mChannels.get(position);
    }

    // Type of the preceding channel, or -1 for the first one
    private int getLastType(int position) {
        // For position 3 this reads the type of channel 2, letting normal and small banners see
        // which kind of row sits above them.
        return position == 0 ? -1 : mChannels.get(position - 1).type;
    }

    /**
     * A null or empty list is ignored entirely, leaving the old rows, position and direction
     * unchanged; otherwise all three are replaced together before a full redraw.
     */
    public void refreshData(ArrayList<MyChannel> channels,int largePosition,boolean pagerScrollRTL) {
        if (channels == null || channels.isEmpty()) return;

        this.largePosition = largePosition;
        this.pageScrollRTL = pagerScrollRTL;
        // Clearing runs before copying, so the argument must be a different list from the
        // adapter's own; passing that same list would leave it empty.
        mChannels.clear();
        mChannels.addAll(channels);
        notifyDataSetChanged();
    }
}

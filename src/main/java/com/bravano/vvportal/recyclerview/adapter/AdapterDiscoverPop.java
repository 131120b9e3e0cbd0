/*
 * RecyclerView adapter that shows each MyChannel as one slider row from the same layout, so it has
 * a single view type. setClickListener stores the click listeners and hands them to each
 * BannerSliderHolder: the book-item listener once, when the holder is created, and the more-button
 * listener on every bind. refreshData replaces the whole list in place and redraws everything.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.recyclerview.viewholder.BannerSliderHolder;

import java.util.ArrayList;

/**
 * Ranking list of the discover tab: one slider row per channel.
 */
public class AdapterDiscoverPop extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<MyChannel> mChannels;

    private OnBookItemClickListener mOnBookItemClickListener;
    private OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;

    public AdapterDiscoverPop(Context context, ArrayList<MyChannel> channels) {
        inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getItemCount and refreshData never meet null; a
        // non-null list is kept as it is, so the caller and the adapter share it.
        if (channels == null) {
            mChannels = new ArrayList<>();
        } else {
            mChannels = channels;
        }
    }

    public void setClickListener(OnBookItemClickListener onBookItemClickListener, OnSliderBtnMoreClickListener onSliderBtnMoreClickListener) {
        mOnBookItemClickListener = onBookItemClickListener;
        mOnSliderBtnMoreClickListener = onSliderBtnMoreClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.aa_lyf_item_slider, parent, false);
        // The book-item listener is fixed when the holder is made, so setClickListener must run
        // before the first rows are created; a later call reaches only holders created after it.
        return new BannerSliderHolder(view, mOnBookItemClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BannerSliderHolder sliderHolder = (BannerSliderHolder) holder;
        // Set on every bind so a listener given after the row was made still reaches it.
        sliderHolder.setOnSliderBtnMoreClickListener(mOnSliderBtnMoreClickListener);
        sliderHolder.bindModel(mChannels.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    /**
     * A null or empty list keeps the rows shown.
     */
    public void refreshData(ArrayList<MyChannel> channels) {
        if (channels == null || channels.isEmpty()) return;
        // This refills the same list object, which may be the one passed to the constructor, so
        // that caller's list changes too.
        mChannels.clear();
        mChannels.addAll(channels);
        notifyDataSetChanged();
    }
}

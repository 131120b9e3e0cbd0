/*
 * Shows a series as one header row followed by one row per book. Position 0 is always the header,
 * bound to the whole SeriesDetail and a flag that sets whether its button is clickable; position n
 * of 1 or more shows books entry n − 1. refreshData swaps the series and redraws everything,
 * refreshHead rebinds only the header, and setBtnClicableFalse turns the flag off until the next
 * refreshData.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.viewholder.MoreBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.SeriesDetailHeadHolder;

public class AdapterSeriesDetail extends RecyclerView.Adapter {
    private final LayoutInflater inflater;

    /**
     * May be null from the constructor; getItemCount then reports no rows, so no bind reads it.
     */
    private SeriesDetail mSeries;

    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    private SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener;

    public static final int TYPE_HEAD = 0, TYPE_BODY = 1;

    /**
     * Read only when the header binds, so a change shows only after a rebind.
     */
    private boolean btnClickable;

    public AdapterSeriesDetail(Context context, SeriesDetail series, OnOpenBookDetailListener onOpenBookDetailListener, SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener onSeriesDetailBtnClickListener) {
        inflater = LayoutInflater.from(context);
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        mOnSeriesDetailBtnClickListener = onSeriesDetailBtnClickListener;
        mSeries = series;
        btnClickable = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Any view type other than TYPE_HEAD gets a book row.
        if (viewType == TYPE_HEAD) {
            View view = inflater.inflate(R.layout.aa_lyf_layout_series_detail_header, parent, false);
            viewHolder = new SeriesDetailHeadHolder(view);
            ((SeriesDetailHeadHolder) viewHolder).setOnSeriesDetailBtnClickListener(mOnSeriesDetailBtnClickListener);
        } else {
            View view = inflater.inflate(R.layout.aa_lyf_item_more_book, parent, false);
            viewHolder = new MoreBookHolder(view, true);
            ((MoreBookHolder) viewHolder).setOnItemClickListener(mOnOpenBookDetailListener);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SeriesDetailHeadHolder) {
            ((SeriesDetailHeadHolder) holder).bindModel(mSeries, btnClickable);
        } else if (holder instanceof MoreBookHolder) {
            // position 0 is the header, books start at position 1
            ((MoreBookHolder) holder).bindModel(position, mSeries.books.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // A null series gives zero rows, not even the header.
        if (mSeries == null) return 0;

        int bookSum = mSeries.books.size();
        // Both branches equal bookSum + 1: 0 books give the header alone, 5 books give 6 rows.
        return bookSum == 0 ? 1 : bookSum + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEAD : TYPE_BODY;
    }

    /**
     * notifyDataSetChanged only schedules the rebind, so setting btnClickable after it still
     * reaches the header when it is bound; a null series is ignored.
     */
    public void refreshData(SeriesDetail series) {
        if (series != null) {
            this.mSeries = series;
            notifyDataSetChanged();
            btnClickable = true;
        }
    }

    /**
     * Only row 0 is rebound, so book rows already on screen keep their earlier contents.
     */
    public void refreshHead(SeriesDetail series) {
        if (series != null) {
            this.mSeries = series;
            notifyItemChanged(0);
        }
    }

    /**
     * Disables the header button, then redraws every row, although only the header reads the flag.
     */
    public void setBtnClicableFalse() {
        btnClickable = false;
        notifyDataSetChanged();
    }
}

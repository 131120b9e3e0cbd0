/*
 * Supplies the slides of a banner slider RecyclerView from a list of books and shows at most eight
 * of them. When the constructor gets a null list, it puts in a single placeholder book so the
 * slider still has one slide. The click listener is passed to each holder as the holder is
 * created, so it should be set before the RecyclerView builds its holders. refreshData and
 * clearData change the held list in place and then rebind every slide.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.recyclerview.viewholder.BannerSliderItemHolder;

import java.util.ArrayList;

public class AdapterBannerSliderItem extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<MyBook> mBooks;
    private LayoutInflater inflater;
    private OnBookItemClickListener mOnSLiderItemClickListener;

    public AdapterBannerSliderItem(Context context, ArrayList<MyBook> mBooks) {
        if (mBooks == null) {
            this.mBooks = new ArrayList<>();
            // The placeholder is built only from sentinel -1 values and empty strings.
            this.mBooks.add(new MyBook(-1, "", -1, -1.0, -1.0, -1, "", -1L, -1, "", ""));
        } else {
            // The caller's list is kept by reference, so refreshData and clearData change that
            // same list.
            this.mBooks = mBooks;
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.aa_lyf_item_banner_slider_item, parent, false);
        BannerSliderItemHolder controller = new BannerSliderItemHolder(v);
        // Holders created before setmOnSLiderItemClickListener is called keep the listener they
        // got, which may be null.
        controller.setOnSliderItemClickListener(mOnSLiderItemClickListener);
        return controller;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerSliderItemHolder) {
            ((BannerSliderItemHolder) holder).bindModel(mBooks.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Twelve books give 8 slides and three books give 3, so only positions 0 to 7 are ever
        // bound.
        int count = mBooks.size();
        // show at most 8 slides
        return count > 8 ? 8 : count;
    }

    public void setmOnSLiderItemClickListener(OnBookItemClickListener mOnSLiderItemClickListener) {
        // A null argument is ignored and the previous listener stays in place.
        if (mOnSLiderItemClickListener != null) {
            this.mOnSLiderItemClickListener = mOnSLiderItemClickListener;
        }
    }

    public void refreshData(ArrayList<MyBook> mBooks) {
        if (mBooks != null){
            if (!mBooks.isEmpty()) {
                // The argument is copied first because it may be the same list object as
                // this.mBooks; clearing that list first would also empty the source.
                ArrayList<MyBook> books = new ArrayList<>(mBooks);
                this.mBooks.clear();
                this.mBooks.addAll(books);
                notifyDataSetChanged();
            } else {
                // An empty list removes every slide, including the placeholder.
                this.mBooks.clear();
                notifyDataSetChanged();
            }
        }
    }

    public void clearData() {
        mBooks.clear();
        notifyDataSetChanged();
    }
}

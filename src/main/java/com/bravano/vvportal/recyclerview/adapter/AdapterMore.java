/*
 * Lists the books of a series in MoreBookHolder rows that report clicks to a book-detail listener.
 * The data can be replaced as a whole or extended at the end.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SeriesDetailBook;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.viewholder.MoreBookHolder;

import java.util.ArrayList;

public class AdapterMore extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<SeriesDetailBook> mBooks;
    private LayoutInflater inflater;
    /**
     * Given to every holder when it is created, so all rows report to the same listener.
     */
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    public AdapterMore(Context context, ArrayList<SeriesDetailBook> books, OnOpenBookDetailListener onOpenBookDetailListener) {
        if (books == null) {
            mBooks = new ArrayList<>();
        } else {
            mBooks = books;
        }
        inflater = LayoutInflater.from(context);
        mOnOpenBookDetailListener = onOpenBookDetailListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.aa_lyf_item_more_book, parent, false);
        MoreBookHolder controller = new MoreBookHolder(view, true);
        controller.setOnItemClickListener(mOnOpenBookDetailListener);
        return controller;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MoreBookHolder) holder).bindModel(position, mBooks.get(position));
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    /**
     * Returns the adapter's own list, so changes made through it are not announced to the
     * RecyclerView.
     */
    public ArrayList<SeriesDetailBook> getmBooks() {
        return mBooks;
    }

    /**
     * A null or empty list is ignored and the current books stay shown.
     */
    public void refreshData(ArrayList<SeriesDetailBook> list) {
        if (list != null && !list.isEmpty()) {
            mBooks.clear();
            mBooks.addAll(list);
            notifyDataSetChanged();
        }
    }
    /**
     * Only the new range is announced, so existing rows are not rebound; for example, 10 books
     * plus 5 new ones inserts positions 10 to 14.
     */
    public void addData(ArrayList<SeriesDetailBook> list) {
        if (list != null && !list.isEmpty()) {
            int start = mBooks.size();
            mBooks.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }
    }
}

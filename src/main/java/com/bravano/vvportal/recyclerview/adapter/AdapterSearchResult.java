/*
 * Shows search results as a flat list of books, all in the same book-row holder, which receives
 * the open-detail listener when it is created. refreshData and clearData swap or empty the list in
 * place and redraw every row.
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

public class AdapterSearchResult extends RecyclerView.Adapter {
    private final LayoutInflater inflater;

    /**
     * Held by reference like the constructor argument, so refreshData and clearData change the
     * caller's list as well.
     */
    private ArrayList<SeriesDetailBook> books;

    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    public AdapterSearchResult(Context context,
                               ArrayList<SeriesDetailBook> searchBooks,
                               OnOpenBookDetailListener onOpenBookDetailListener) {

        inflater = LayoutInflater.from(context);

        mOnOpenBookDetailListener = onOpenBookDetailListener;

        if (searchBooks != null) {
            books = searchBooks;
        } else {
            books = new ArrayList<>();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.aa_lyf_item_more_book, parent, false);
        MoreBookHolder viewHolder = new MoreBookHolder(view, true);
        viewHolder.setOnItemClickListener(mOnOpenBookDetailListener);
        return viewHolder;
    }

    /**
     * The row position is passed along with the book, so the holder receives its index in the
     * results.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MoreBookHolder) holder).bindModel(position, books.get(position));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public void refreshData(ArrayList<SeriesDetailBook> newBooks) {
        // A null argument is ignored, while an empty list clears all rows.
        if (newBooks != null) {
            this.books.clear();
            this.books.addAll(newBooks);
            notifyDataSetChanged();
        }
    }

    /**
     * Needs no null check because books is never null after construction.
     */
    public void clearData() {
        books.clear();
        notifyDataSetChanged();
    }
}

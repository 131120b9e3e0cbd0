/*
 * Backs a RecyclerView of a series' books: it wraps each MyBookWithPayed in a ShelfItem for
 * BookshelfBodyHolder and acts as the holders' long-click listener. Binding records two lookups as
 * a side effect, book id to position in bookArray and position to holder in holderMap. The
 * download and purchase methods find a row through these lookups, change the book in mBooks in
 * place, then redraw that row. A book can therefore be reached by id only after its row has been
 * bound at least once.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.recyclerview.viewholder.BookshelfBodyHolder;
import com.bravano.vvportal.worker.WorkerBookshelf;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterBookshelfSeries extends RecyclerView.Adapter
        implements OnBSLongClickListener {

    private final LayoutInflater mInflater;
    private final Handler mHandler;
    /**
     * The caller's list is kept by reference, so refreshData clears and refills that same list.
     */
    private ArrayList<MyBookWithPayed> mBooks;
    /**
     * Filled on every bind and never cleared, so an entry can point at a holder since recycled to
     * another row; updateProgress checks getAdapterPosition for that reason.
     */
    private HashMap<Integer, BookshelfBodyHolder> holderMap;
    /**
     * Book id to adapter position, written on bind and cleared only by refreshData.
     */
    private SparseIntArray bookArray;
    private BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener;
    private boolean longClickFlag = false;
    /**
     * A value of -1 makes hideLongClickFlag skip its work.
     */
    private int longClickPosition;

    public AdapterBookshelfSeries(Context context, Handler handler, ArrayList<MyBookWithPayed> bookList, BookshelfBodyHolder.OnBSItemClickListener onBSItemClickListener) {
        mInflater = LayoutInflater.from(context);
        mOnBSItemClickListener = onBSItemClickListener;
        mBooks = bookList;
        mHandler = handler;
        holderMap = new HashMap<>();
        bookArray = new SparseIntArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.aa_lyf_item_bs_book_item, parent, false);
        BookshelfBodyHolder holder = new BookshelfBodyHolder(view, this, mHandler);
        holder.setOnBSItemClickListener(mOnBSItemClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyBookWithPayed book = mBooks.get(position);
        // A fresh ShelfItem is built on every bind from the book's current payed, page and
        // download fields, so changes made by the download methods appear once the row is rebound.
        ShelfItem shelfItem = new ShelfItem(1, -1L, -1, book.payed, book.lastPageNo, book, book.dStatus, book.dProgress);
        // Recording the lookups here means only rows that have been bound can be found by id or
        // position.
        bookArray.put(shelfItem.itemContent.id, position);
        holderMap.put(position, (BookshelfBodyHolder) holder);
        ((BookshelfBodyHolder) holder).bindModel(shelfItem, position, 1);

    }

    /**
     * The download callbacks set dStatus to 2 here, 3 on finish, 1 on start and 4 on wait, then
     * redraw only that row.
     */
    public void downloadStop(int bookId) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            MyBookWithPayed myBookWithPayed = getItem(position);
            // SparseIntArray returns 0 for an unknown id, so without this id check a stray id
            // would change the book at position 0.
            if (myBookWithPayed != null && myBookWithPayed.id == bookId) {
                myBookWithPayed.dStatus = 2;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadFinish(int bookId) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            MyBookWithPayed myBookWithPayed = getItem(position);
            if (myBookWithPayed != null && myBookWithPayed.id == bookId) {
                myBookWithPayed.dStatus = 3;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadStart(int bookId) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            MyBookWithPayed myBookWithPayed = getItem(position);
            if (myBookWithPayed != null && myBookWithPayed.id == bookId) {
                // A zero progress is raised to 1 on start, while any progress already made is
                // kept.
                if (myBookWithPayed.dProgress == 0) {
                    myBookWithPayed.dProgress = 1;
                }
                myBookWithPayed.dStatus = 1;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadWait(int bookId) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            MyBookWithPayed myBookWithPayed = getItem(position);
            if (myBookWithPayed != null && myBookWithPayed.id == bookId) {
                if (myBookWithPayed.dProgress == 0) {
                    myBookWithPayed.dProgress = 1;
                }
                myBookWithPayed.dStatus = 4;
                notifyItemChanged(position);
            }
        }
    }

    /**
     * The progress bar is set directly on the holder without a rebind; notifyItemChanged runs only
     * when the status must first become 1, so a book already at dStatus 1 gets just setProgress on
     * each tick.
     */
    public void updateProgress(int bookId, int progress) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            MyBookWithPayed myBookWithPayed = getItem(position);
            if ( myBookWithPayed!= null && myBookWithPayed.id == bookId) {
                // WorkerBookshelf decides whether this book's progress may change; when it returns
                // false nothing is touched.
                if (WorkerBookshelf.whetherChangeProgress(myBookWithPayed)) {
                    myBookWithPayed.dProgress = progress;
                    BookshelfBodyHolder holder = holderMap.get(position);
                    // The holder is mapped by the position it was last bound to; if it has since
                    // been recycled to another row, its adapter position differs and its bar is
                    // left alone.
                    if (holder.getAdapterPosition() == position) {
                        holder.pb.setProgress(progress);
                    }
                    if (myBookWithPayed.dStatus != 1) {
                        myBookWithPayed.dStatus = 1;
                        notifyItemChanged(position);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 only while no book has been bound; after that an unknown id yields 0, the
     * SparseIntArray default, so callers must check the id at the returned position.
     */
    public int getBookPosition(int bookId) {
        return bookArray.size() == 0 ? -1 : bookArray.get(bookId);
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    /**
     * Reads under the same lock that setLongClickFlag uses to write the flag and the position.
     */
    @Override
    public boolean getLongClickFlag() {
        synchronized (this) {
            return longClickFlag;
        }
    }

    @Override
    public void setLongClickFlag(boolean flag, int position) {
        synchronized (this) {
            longClickFlag = flag;
            longClickPosition = position;
        }
    }

    @Override
    public void hideLongClickFlag() {
//        先停止当前ViewHolder 的震动效果 再刷新列表
        if (longClickPosition != -1) {
            // notifyDataSetChanged rebinds every row, which also rebuilds bookArray and refreshes
            // holderMap.
            BookshelfBodyHolder controller = holderMap.get(longClickPosition);
            controller.cancelRunnable();
            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty list is ignored and the old rows stay; otherwise bookArray is cleared
     * because positions change, and it is rebuilt as rows rebind.
     */
    public void refreshData(ArrayList<MyBookWithPayed> list) {
        if (list != null && !list.isEmpty()) {
            mBooks.clear();
            bookArray.clear();
            mBooks.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for a position at or past the end; the callers here reject negative positions
     * before calling.
     */
    public MyBookWithPayed getItem(int position) {
        MyBookWithPayed myBookWithPayed = null;
        if (position < mBooks.size()) {
            myBookWithPayed = mBooks.get(position);
        }
        return myBookWithPayed;
    }

    /**
     * Takes a position rather than a book id, sets payed to 2 and redraws that row.
     */
    public void buySuccess(int position) {
        if (position >= 0) {
            MyBookWithPayed myBookWithPayed = getItem(position);
            if (myBookWithPayed != null) {
                myBookWithPayed.payed = 2;
                notifyItemChanged(position);
            }
        }
    }
}

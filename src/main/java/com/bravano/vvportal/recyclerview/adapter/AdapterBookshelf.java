/*
 * Drives the bookshelf RecyclerView: adapter position 0 is a header showing read records, and
 * positions 1..n show shelfItems shifted by one. While binding, it records each item's adapter
 * position in bookArray (single books) or seriesArray (other items), keyed by content id, and
 * keeps the bound holder in holderMap. The download callbacks find rows through these maps, so an
 * item that has never been bound gets no row update. Every download event also starts a
 * thread-pool task that recalculates each paid series containing the book and posts the series
 * position to the progress handler. Remove, refresh and update keep shelfItems in step with new
 * data and stop downloads for items that are dropped or whose charge changed.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.entity.MyBookWithPayed;
import com.bravano.vvportal.entity.MySeriesWithPayedBook;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.recyclerview.viewholder.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerBookshelf;
import com.bravano.vvportal.worker.dbworker.DAOBookshelf;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterBookshelf extends RecyclerView.Adapter implements OnBSLongClickListener {
    /**
     * These codes are used only inside this adapter; setDownloadStatus translates them into
     * DownloadConst states for a series' member book.
     */
    private static final int SERIES_BOOK_STATUS_WAIT = 0;
    private static final int SERIES_BOOK_STATUS_START = 1;
    private static final int SERIES_BOOK_STATUS_UPDATEPROGRESS = 2;
    private static final int SERIES_BOOK_STATUS_STOP = 3;
    private static final int SERIES_BOOK_STATUS_FINISH = 4;

    /**
     * TYPE_BODY also equals ShelfItem.type for a single book, while getPositionByTypeAndId treats
     * item type 2 as a series.
     */
    public final static int TYPE_HEAD = 0;
    public final static int TYPE_BODY = 1;

    private final Handler mHandler;
    /**
     * mProgressHandler receives the series refresh messages; mHandler is given to body holders and
     * supplies the Message objects.
     */
    private final Handler mProgressHandler;
    private final LayoutInflater mInflater;
    /**
     * This holds the last header that was bound; it stays null until the header binds, and until
     * then changeHeaderBg does nothing.
     */
    private BookshelfHeadHolder headHolder;

    private ArrayList<ShelfItem> shelfItems;
    private ArrayList<ReadRecord> records;

    /**
     * These map content id to adapter position, already offset by the header. SparseIntArray.get
     * returns 0 for an unknown id, which is why callers test position > 0.
     */
    private SparseIntArray bookArray;
    private SparseIntArray seriesArray;

    private BookshelfHeadHolder.OnRecordClickListener mOnRecordClickListener;
    private BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener;

    /**
     * This maps adapter position to the holder last bound there. Because holders are recycled, an
     * entry can point to a holder that now shows another row.
     */
    private HashMap<Integer, BookshelfBodyHolder> holderMap;
    private boolean longClickFlag;
    /**
     * hideLongClickFlag treats -1 as meaning no row is long-pressed.
     */
    public int longClickPosition;

    public AdapterBookshelf(Context context, Handler mHandler, Handler progressHandler,
                            ArrayList<ShelfItem> items, ArrayList<ReadRecord> records,
                            BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener, BookshelfHeadHolder.OnRecordClickListener mOnRecordClickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.mOnBSItemClickListener = mOnBSItemClickListener;
        this.mOnRecordClickListener = mOnRecordClickListener;
        this.mHandler = mHandler;
        this.mProgressHandler = progressHandler;
        holderMap = new HashMap<>();
        bookArray = new SparseIntArray();
        seriesArray = new SparseIntArray();
        // Null lists become empty ones; non-null lists are kept by reference, so clear and refresh
        // change the caller's lists.
        if (items == null) {
            this.shelfItems = new ArrayList<>();
        } else {
            this.shelfItems = items;
        }

        if (records == null) {
            this.records = new ArrayList<>();
        } else {
            this.records = records;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // getItemViewType makes only position 0 a header.
        if (viewType == TYPE_HEAD) {
            View v = mInflater.inflate(R.layout.aa_lyf_layout_book_shelf_header, parent, false);
            viewHolder = new BookshelfHeadHolder(v, this);
            ((BookshelfHeadHolder) viewHolder).setOnRecordClickListener(mOnRecordClickListener);
        } else {
            View v = mInflater.inflate(R.layout.aa_lyf_item_bs_book_item, parent, false);
            // The body holder gets this adapter as its long-click listener, together with
            // mHandler.
            viewHolder = new BookshelfBodyHolder(v, this, mHandler);
            ((BookshelfBodyHolder) viewHolder).setOnBSItemClickListener(mOnBSItemClickListener);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BookshelfHeadHolder) {
            ((BookshelfHeadHolder) holder).bindModel(records);
            // This reference is kept so that changeHeaderBg can reach the header later.
            headHolder = (BookshelfHeadHolder) holder;
        } else if (holder instanceof BookshelfBodyHolder) {
            // One is subtracted because the header occupies position 0.
            ShelfItem item = shelfItems.get(position - 1);
            // An item of type TYPE_BODY is recorded as a book, and every other type as a series.
            if (item.type == TYPE_BODY) {
                bookArray.put(item.itemContent.id, position);
            } else {
                seriesArray.put(item.itemContent.id, position);
            }
            // The most recent bind at a position replaces the holder stored for it.
            holderMap.put(position, (BookshelfBodyHolder) holder);
            ((BookshelfBodyHolder) holder).bindModel(item, position, 2);
        }
    }

    public void changeHeaderBg(Bitmap bm) {
        if (headHolder != null) {
            headHolder.setBg(bm);
        }
    }

    public void downloadStop(int bookId) {
        // Each download callback starts the series recalculation first; the book's own row is
        // updated only if the book has been bound, that is, position > 0.
        updateSeriesProgressWithStatus(bookId, SERIES_BOOK_STATUS_STOP);
        int position = getBookPosition(bookId);
        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null) {
                item.dStatus = DownloadConst.BOOK_DOWNLOAD_STOP;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadFinish(int bookId) {
        updateSeriesProgressWithStatus(bookId, SERIES_BOOK_STATUS_FINISH);
        int position = getBookPosition(bookId);
        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null) {
                item.dStatus = DownloadConst.BOOK_DOWNLOAD_OK;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadStart(int bookId) {
        updateSeriesProgressWithStatus(bookId, SERIES_BOOK_STATUS_START);
        int position = getBookPosition(bookId);
        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null) {
                // A book started with no progress gets progress 1, as in downloadWait; a resumed
                // one keeps its progress.
                if (item.dProgress == 0) {
                    item.dProgress = 1;
                    // The starting progress is written to the database as well as to the item.
                    WorkerDatabase.initProgress(item.type, bookId, 1);
                }
                item.dStatus = DownloadConst.BOOK_DOWNLOAD_START;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadWait(int bookId) {
        updateSeriesProgressWithStatus(bookId, SERIES_BOOK_STATUS_WAIT);
        int position = getBookPosition(bookId);
        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null) {
                // For example, a fresh book moves from 0 to 1 both in memory and in the database,
                // while a book at 40 stays at 40.
                if (item.dProgress == 0) {
                    item.dProgress = 1;
                    WorkerDatabase.initProgress(item.type, bookId, 1);
                }
                item.dStatus = DownloadConst.BOOK_DOWNLOAD_WAIT;
                notifyItemChanged(position);
            }
        }
    }

    public void updateProgress(int bookId, int p) {
        updateSeriesProgressWithStatus(bookId, SERIES_BOOK_STATUS_UPDATEPROGRESS);
        int position = getBookPosition(bookId);
        if (position > 0) {
            ShelfItem item = getItem(position);
            // Progress is applied only when WorkerBookshelf.whetherChangeProgress allows it for
            // this item.
            if (item != null && WorkerBookshelf.whetherChangeProgress(item)) {
                item.dProgress = p;
                BookshelfBodyHolder holder = holderMap.get(position);
                // The progress bar is set directly so that each tick avoids a rebind. The holder
                // must still be at this position, because a recycled holder could be showing
                // another item.
                if (holder != null && holder.getAdapterPosition() == position) {
                    holder.pb.setProgress(p);
                }
                // A full rebind happens only on the first progress tick after a different status.
                if (item.dStatus != DownloadConst.BOOK_DOWNLOAD_START) {
                    item.dStatus = DownloadConst.BOOK_DOWNLOAD_START;
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Runs on the thread pool over copies of shelfItems and the series positions taken on the
     * calling thread; the result goes to the UI
     * by posting the series position to mProgressHandler.
     */
    public void updateSeriesProgressWithStatus(final int bookId, final int status) {
        // The list and the array are snapshotted because the UI thread may change them while the
        // task runs. The copy is shallow, so the dStatus and dProgress writes below land on the
        // adapter's own ShelfItem objects.
        final ArrayList<ShelfItem> items = new ArrayList<>(shelfItems);
        final SparseIntArray seriesPositions = seriesArray.clone();
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    ShelfItem shelfItem = items.get(i);
                    // Only series items (type 2) with payed == 2 are examined.
                    if (shelfItem.type == 2 && shelfItem.payed == 2) {
                        MySeriesWithPayedBook series = (MySeriesWithPayedBook) shelfItem.itemContent;
                        // The id string is comma-separated; whole ids are matched.
                        if (("," + series.bookId + ",").contains("," + bookId + ",")) {
                            // mBooksIndex is looked up with the book id to get the book's index in
                            // series.mBooks.
                            int index = series.mBooksIndex.get(bookId);
                            MyBookWithPayed mBook = series.mBooks.get(index);
                            // This return ends the whole task, not just this iteration: on a
                            // progress tick no series is recalculated or redrawn, and series later
                            // in the list are not visited.
                            if (setDownloadStatus(mBook, status)) return;
                            // The result holds the series status at index 0 and its progress at
                            // index 1, computed by DAOBookshelf from the series' books.
                            int[] statusAndProgress = DAOBookshelf.getInstance().calculateSeriesDownloadStatus(series);
                            shelfItem.dStatus = statusAndProgress[0];
                            shelfItem.dProgress = statusAndProgress[1];
                            LogTool.logDown("书架" + bookId + "状态改变" + status + "--书单进度" + statusAndProgress[1]);
                            // The position comes from the snapshot; it is 0 if the series was
                            // never bound, and then no message is sent.
                            int position = seriesPositions.get(shelfItem.itemContent.id);
                            if (position > 0 && mHandler != null) {
                                // The message carries what = 0 and the Integer position. It is
                                // taken from mHandler, but sendMessage retargets it, so
                                // mProgressHandler handles it.
                                Message seriesMsg = mHandler.obtainMessage(0, position);
                                mProgressHandler.sendMessage(seriesMsg); //刷新下载状态
                            }
                        }
                    }
                }
            }
        });
    }

    // returns true for a progress update, so the series status is not recalculated
    private boolean setDownloadStatus(MyBookWithPayed mBook, int status) {
        if (status == SERIES_BOOK_STATUS_WAIT) mBook.dStatus = DownloadConst.BOOK_DOWNLOAD_WAIT;
        else if (status == SERIES_BOOK_STATUS_START) mBook.dStatus = DownloadConst.BOOK_DOWNLOAD_START;
        else if (status == SERIES_BOOK_STATUS_FINISH) mBook.dStatus = DownloadConst.BOOK_DOWNLOAD_OK;
        else if (status == SERIES_BOOK_STATUS_UPDATEPROGRESS) {
            mBook.dStatus = DownloadConst.BOOK_DOWNLOAD_START;
            return true;
        } else if (status == SERIES_BOOK_STATUS_STOP) mBook.dStatus = DownloadConst.BOOK_DOWNLOAD_STOP;
        return false;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header, so an empty shelf still shows one row.
        return shelfItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEAD : TYPE_BODY;
    }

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
        // This cancels the pending runnable on the long-pressed row's holder and then rebinds
        // every row.
        if (longClickPosition != -1) {
            holderMap.get(longClickPosition).cancelRunnable();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null when no bound item matches the id and type; otherwise returns the adapter's
     * records list. Every row is rebound in both cases.
     */
    public ArrayList<ReadRecord> remove(int id, int type) {
        ArrayList<ReadRecord> readRecords = null;
        int p = getPositionByTypeAndId(id, type);
        if (p > 0) {
            ShelfItem item = getItem(p);
            if (item != null) {
                handleRemoveItem(item);
                readRecords = removeRecord(item);
            }
        }
        notifyDataSetChanged();
        return readRecords;
    }

    private void handleRemoveItem(ShelfItem item) {
        // 删除item 前广播给详情页更新收藏和购买状态
        BroadcastTool.sendChangeCollToPurchase(item.itemContent.id, item.type, 0);

        deleteItemDataAndDownload(item);

        // The position is computed before removal, with 1 added for the header; if indexOf returns
        // -1 the result is 0 and the shift is skipped.
        int removedPosition = shelfItems.indexOf(item) + 1;
        shelfItems.remove(item);
        if (removedPosition > 0) {
            // For example, with rows at positions 1, 2 and 3, removing position 2 moves the entry
            // at 3 to 2; the removed item's own entry is deleted just below.
            shiftPositionsAfter(bookArray, removedPosition);
            shiftPositionsAfter(seriesArray, removedPosition);
        }
        if (item.type == TYPE_BODY) {
            bookArray.delete(item.itemContent.id);
            BroadcastTool.sendBookDelCollToDetail(item.itemContent.id);
        } else {
            seriesArray.delete(item.itemContent.id);
            BroadcastTool.sendSeriesDelCollToDetail(item.itemContent.id);
        }
    }

    /**
     * Only positions greater than the removed one drop by one. put on an existing key replaces the
     * value in place, so the index loop does not skip entries.
     */
    private void shiftPositionsAfter(SparseIntArray array, int removedPosition) {
        for (int i = 0; i < array.size(); i++) {
            int p = array.valueAt(i);
            if (p > removedPosition) {
                array.put(array.keyAt(i), p - 1);
            }
        }
    }

    private void deleteItemDataAndDownload(ShelfItem item) {
        //剔除下载队列及删除下载中状态
        ViewerModel.getInstance().stopDownloadByItem(item);
        // After its queued download is stopped, the item's download info is cleared and its files
        // are deleted.
        ViewerModel.getInstance().clearDownloadInfoByItem(item);
        WorkerDatabase.deleteFileByItem(item);
    }

    /**
     * The method returns the adapter's own records list; the record is deleted in the database,
     * not from this list.
     */
    public ArrayList<ReadRecord> removeRecord(ShelfItem item) {
        if (item.type != TYPE_BODY) {
            String seriesIds = ((MySeriesWithPayedBook) item.itemContent).bookId;
            // Removing a series also removes every book item on the shelf whose id appears in the
            // series' id string.
            checkRemoveBookWhenRemoveSeries(seriesIds);
        }
        BroadcastTool.sendBSRefresh();
        // 删除数据库的阅读记录和item
        WorkerDatabase.removeRecordByItem(item);
        return records;
    }

    private void checkRemoveBookWhenRemoveSeries(String seriesIds) {
        // Matches are collected first because handleRemoveItem changes shelfItems; removing inside
        // this for-each loop would throw ConcurrentModificationException.
        ArrayList<ShelfItem> list = new ArrayList<>();
        for (ShelfItem shelfItem : shelfItems) {
            if (shelfItem.type == TYPE_BODY && ("," + seriesIds + ",").contains("," + shelfItem.itemContent.id + ",")) {
                list.add(shelfItem);
            }
        }

        // The matching books are deleted from the database as one batch before each is removed
        // from the adapter.
        WorkerDatabase.delCollBookFromList(list);

        for (ShelfItem it : list) {
            handleRemoveItem(it);
        }
    }

    // adapter position 0 is the header, so items are shifted by one
    private ShelfItem getItem(int adapterItemPosition) {
        ShelfItem item = null;
        int p = adapterItemPosition - 1;
        // With three items, position 4 gives p = 3 and returns null instead of throwing.
        if (p < shelfItems.size()) {
            item = shelfItems.get(adapterItemPosition - 1);
        }
        return item;
    }

    public void buySuccess(int bookId, int type) {
        int position = getPositionByTypeAndId(bookId, type);
        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null) {
                item.payed = 2;
                notifyItemChanged(position);
            }
        }
    }

    public void setAddCountDef(int bookId) {
        // The id is looked up as a series (type 2); the database reset below runs even when the
        // series was never bound.
        int position = getPositionByTypeAndId(bookId, 2);
        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null) {
                ((MySeriesWithPayedBook) item.itemContent).addBookCount = 0;
                notifyItemChanged(position);
            }
        }
        WorkerDatabase.setAddCountDef(bookId);
    }

    private int getPositionByTypeAndId(int bookId, int type) {
        // An unknown type stays at -1, which fails every caller's > 0 check.
        int p = -1;
        if (type == TYPE_BODY) {
            p = getBookPosition(bookId);
        } else if (type == 2) {
            p = getSeriesPosition(bookId);
        }
        return p;
    }

    private int getBookPosition(int bookId) {
        // Returns 0 for a book that was never bound.
        return bookArray.get(bookId);
    }

    private int getSeriesPosition(int seriesId) {
        return seriesArray.get(seriesId);
    }


    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<ShelfItem> getItems() {
        return shelfItems;
    }

    /**
     * holderMap is not cleared here, so it may still hold holders from before.
     */
    public void clear() {
        shelfItems.clear();
        records.clear();
        bookArray.clear();
        seriesArray.clear();
        notifyDataSetChanged();
    }

    public void refreshShelfData(ArrayList<ShelfItem> items, ArrayList<ReadRecord> records) {
        LogTool.logFlow("书架_刷新数据");
        if (records != null) {
            this.records.clear();
            this.records.addAll(records);
        }
        // Old items are first matched against the new list, and downloads are stopped for items
        // missing from it, before the list is replaced.
        checkItemsWithNewItems(items);

        // A null or empty items list leaves the shelf unchanged. Otherwise the position maps are
        // cleared and refilled only as rows rebind; until then, download callbacks find position 0
        // and skip the row.
        if (items != null && !items.isEmpty()) {
            this.shelfItems.clear();
            bookArray.clear();
            seriesArray.clear();
            this.shelfItems.addAll(items);
        }

        notifyDataSetChanged();
    }

    /**
     * For example, with old [A, B] and new [A', C], A is replaced in place by A' after the charge
     * check, and B's download is stopped; C is not added here.
     */
    private void checkItemsWithNewItems(ArrayList<ShelfItem> list) {
        if (list != null && !list.isEmpty()) {
            //备份现在书架的所有数据
            ArrayList<ShelfItem> cloneList = new ArrayList<>();
            cloneList.addAll(shelfItems);

            for (int i = 0; i < shelfItems.size(); i++) {
                ShelfItem oldItem = shelfItems.get(i);
                for (ShelfItem it : list) {
                    if (it.type == oldItem.type && it.itemContent.id == oldItem.itemContent.id) {
                        wetherStopDownloadWhenChargeChange(oldItem, it);
                        shelfItems.set(i, it);
                        // The old item is removed from the backup by object identity, so only old
                        // items that found no match remain there.
                        cloneList.remove(oldItem);
                        break;
                    }
                }
            }

            for (ShelfItem item : cloneList) {
                LogTool.logFlow("更新/刷新书架，新集合中没有旧集合的数据，进行停止下载");
                ViewerModel.getInstance().stopDownloadByItem(item);
            }

        }
    }

    private void wetherStopDownloadWhenChargeChange(ShelfItem oldItem, ShelfItem newItem) {
        // A download is stopped when the charge changed and the new charge is 3 without payed ==
        // 2, or the new charge is 2 and the member type is not 1.
        if (newItem.itemContent.charge != oldItem.itemContent.charge) {
            if (newItem.itemContent.charge == 3) {
                if (newItem.payed != 2) {
                    changeItemDownloadStatusAndStop(newItem);
                }
            } else if (newItem.itemContent.charge == 2 && MyApplication.member.type != 1) {
                changeItemDownloadStatusAndStop(newItem);
            }
        }
    }

    private void changeItemDownloadStatusAndStop(ShelfItem newItem) {
        // An item whose dStatus is 3 is left as is; any other item is set to 2 and its download
        // stopped.
        if (newItem.dStatus != 3) {
            newItem.dStatus = 2;
            ViewerModel.getInstance().stopDownloadByItem(newItem);
        }
    }

    public void updateShelfData(ArrayList<ShelfItem> items, ArrayList<ReadRecord> records) {
        LogTool.logFlow("书架数据更更新");
        if (records != null) {
            // Only records already held are replaced, matched by bookId; new records are not
            // added, and no notify is issued in this method.
            for (int i = 0; i < this.records.size(); i++) {
                ReadRecord r = this.records.get(i);
                for (ReadRecord temp : records) {
                    if (temp.bookId == r.bookId) {
                        this.records.set(i, temp);
                        break;
                    }
                }
            }
        }
        checkItemsWithNewItems(items);
    }

    public ArrayList<ReadRecord> getRecords() {
        return records;
    }

    public void refreshReadRecord(ArrayList<ReadRecord> records) {
        // Null is ignored; otherwise every record is replaced and every row rebound.
        if (records != null) {
            this.records.clear();
            this.records.addAll(records);
            notifyDataSetChanged();
        }
    }
}

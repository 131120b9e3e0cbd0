/*
 * Displays purchases, or one NoPurchaseHolder placeholder when the list is empty, using the same
 * size-based view type and at-least-one row count as the message list. Binding a purchase records
 * its position by id in one of two maps: type 1 goes to the book map and every other type to the
 * series map. getBookPositionById and getSeriesPositionById therefore find only rows that have
 * been bound. The coll methods change one purchase's coll value in place and redraw that row.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;

import java.util.ArrayList;

public class AdapterPurchase extends RecyclerView.Adapter {

    public static int VIEW_TYPE_NO_PURCHASE = 0;
    public static int VIEW_TYPE_HAVE_PURCHASE = 1;
    private LayoutInflater mInflater;
    private ArrayList<Purchase> purchases;
    private PurchaseHolder.OnPurchaseAddCollClickListener mOnPurchaseAddCollClickListener;
    private NoPurchaseHolder.NoPurchaseHeightListener mNoPurchaseHeightListener;
    /**
     * Neither map is cleared when the data is refreshed; entries are only overwritten as rows
     * rebind.
     */
    private SparseIntArray bookPositionArray;
    private SparseIntArray seriesPositionArray;
    /**
     * True only when the adapter was built with a null list; refreshData sets it to false.
     */
    private boolean hideCryFaceFlag;

    public AdapterPurchase(Context context, ArrayList<Purchase> list, PurchaseHolder.OnPurchaseAddCollClickListener onPurchaseAddCollClickListener, NoPurchaseHolder.NoPurchaseHeightListener listener) {
        mInflater = LayoutInflater.from(context);
        mOnPurchaseAddCollClickListener = onPurchaseAddCollClickListener;
        mNoPurchaseHeightListener = listener;
        seriesPositionArray = new SparseIntArray();
        bookPositionArray = new SparseIntArray();
        if (list != null) {
            purchases = list;
        } else {
            purchases = new ArrayList<>();
            hideCryFaceFlag = true;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_HAVE_PURCHASE) {
            View view = mInflater.inflate(R.layout.aa_lyf_item_purchase, parent, false);
            holder = new PurchaseHolder(view);
            ((PurchaseHolder)holder).setOnPurchaseAddCollClickListener(mOnPurchaseAddCollClickListener);
        } else {
            View view = mInflater.inflate(R.layout.aa_lyf_no_purchase, parent, false);
            holder = new NoPurchaseHolder(view);
            ((NoPurchaseHolder)holder).setNoPurchaseHeightListener(mNoPurchaseHeightListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PurchaseHolder) {
            Purchase purchase = purchases.get(position);
            if (purchase.type == 1) {
                bookPositionArray.put(purchase.id, position);
            } else {
                seriesPositionArray.put(purchase.id, position);
            }
            ((PurchaseHolder) holder).bindModel(purchase, position);
        } else if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder)holder).bindModel(0,hideCryFaceFlag);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return purchases.size() == 0 ? VIEW_TYPE_NO_PURCHASE : VIEW_TYPE_HAVE_PURCHASE;
    }

    @Override
    public int getItemCount() {
        // An empty list still gives one row, the placeholder; for example 0 gives 1 and 3 gives 3.
        int i = purchases.size();
        if (i == 0)
            i = 1;
        return i;
    }

    /**
     * Returns -1 only while no book has been bound; after that an unknown id returns 0, so the
     * caller must confirm which purchase sits at that position.
     */
    public int getBookPositionById(int id) {
        return bookPositionArray.size() == 0 ? -1 : bookPositionArray.get(id);
    }

    public int getSeriesPositionById(int id) {
        return seriesPositionArray.size() == 0 ? -1 : seriesPositionArray.get(id);
    }

    /**
     * When MyApplication.APP_TYPE is 1 the old purchases are kept and the new ones appended; any
     * other value replaces them. In both cases the placeholder flag is cleared and every row
     * rebinds, even for an empty list.
     */
    public void refreshData(ArrayList<Purchase> list) {
        hideCryFaceFlag = false;
        if (MyApplication.APP_TYPE != 1)
            purchases.clear();
        if(list != null && !list.isEmpty()){
            purchases.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * The isEmpty check stops these methods from running while only the placeholder row is shown;
     * the position must still lie within the list.
     */
    public void changeColl(int position, int coll) {
        if (!purchases.isEmpty()) {
            Purchase purchase = purchases.get(position);
            purchase.coll = coll;
            notifyItemChanged(position);
        }
    }

    /**
     * Sets coll to 1, the same as changeColl(position, 1).
     */
    public void addCollSuccess(int position) {
        if (!purchases.isEmpty()) {
            Purchase purchase = purchases.get(position);
            purchase.coll = 1;
            notifyItemChanged(position);
        }
    }

    /**
     * Sets coll back to 0, the same as changeColl(position, 0).
     */
    public void addCollFail(int position) {
        if (!purchases.isEmpty()) {
            Purchase purchase = purchases.get(position);
            purchase.coll = 0;
            notifyItemChanged(position);
        }
    }
}

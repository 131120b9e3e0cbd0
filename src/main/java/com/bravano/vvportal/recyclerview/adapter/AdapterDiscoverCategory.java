/*
 * Shows a list of categories with one DiscoverCategoryHolder per row, giving each holder the
 * shared inflater and the open-more listener.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.DiscoverCategoryHolder;

import java.util.ArrayList;

public class AdapterDiscoverCategory extends RecyclerView.Adapter{

    private LayoutInflater inflater;
    private ArrayList<Category> categories;
    private OnOpenMoreListener mOnOpenMoreListener;

    /**
     * A null list becomes an empty one; otherwise the caller's list is used directly and is later
     * changed by refreshData.
     */
    public AdapterDiscoverCategory(Context context,ArrayList<Category> categories){
        inflater = LayoutInflater.from(context);
        if (categories == null) {
            this.categories = new ArrayList<>();
        } else {
            this.categories = categories;
        }
    }

    /**
     * Call this before the rows are created: onCreateViewHolder passes the listener current at
     * that moment, so holders made earlier keep the old one, or null.
     */
    public void setClickListener(OnOpenMoreListener onOpenMoreListener) {
        this.mOnOpenMoreListener = onOpenMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.aa_lyf_item_discover_category, parent, false);
        return new DiscoverCategoryHolder(view,inflater,mOnOpenMoreListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DiscoverCategoryHolder)holder).bindModel(categories.get(position));
    }

    @Override
    public int getItemCount(){
        return categories.size();
    }

    /**
     * Null or empty input leaves the current categories shown; otherwise the list is replaced in
     * place and every row is rebound.
     */
    public void refreshData(ArrayList<Category> list) {
        if (list != null && !list.isEmpty()) {
            categories.clear();
            categories.addAll(list);
            notifyDataSetChanged();
        }
    }
}

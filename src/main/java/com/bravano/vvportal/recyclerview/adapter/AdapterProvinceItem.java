/*
 * Shows the province string array from resources, one ProvinceHolder row per entry, with each row
 * given the same click listener.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceHolder;

public class AdapterProvinceItem extends RecyclerView.Adapter {

    private final LayoutInflater mInfalter;
    private final String[] provinces;
    private ProvinceHolder.OnProvinceItemClickListener mListener;
    /**
     * Holds only the most recently created holder; every onCreateViewHolder overwrites it.
     */
    private ProvinceHolder holder;

    public AdapterProvinceItem(Context context, ProvinceHolder.OnProvinceItemClickListener listener) {
        mInfalter = LayoutInflater.from(context);
        // Loaded once at construction, so the row count stays fixed for the life of the adapter.
        provinces = context.getResources().getStringArray(R.array.province);
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInfalter.inflate(R.layout.aa_lyf_item_province, parent, false);
        holder = new ProvinceHolder(v, mListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ProvinceHolder) holder).bindModel(provinces[position]);
    }

    @Override
    public int getItemCount() {
        return provinces.length;
    }


}

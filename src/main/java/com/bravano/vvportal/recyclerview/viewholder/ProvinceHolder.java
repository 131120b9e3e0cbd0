/*
 * A one-line row that shows a province name. A click on the row reads the text back from the
 * TextView and passes it to the listener given in the constructor, so no separate value is stored.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;

public class ProvinceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView tvProvinceItem;

    private final OnProvinceItemClickListener mOnProvinceItemClickListener;

    public interface OnProvinceItemClickListener {

        void onProvinceItemClick(String province);
    }

    public ProvinceHolder(View itemView, OnProvinceItemClickListener listener) {
        super(itemView);
        itemView.setOnClickListener(this);
        getViews(itemView);
        // The listener is final and set only here, so it cannot be swapped after construction.
        mOnProvinceItemClickListener = listener;
    }

    private void getViews(View v) {
        tvProvinceItem = (TextView) v.findViewById(R.id.aa_lyf_tv_province_item);
    }

    public void bindModel(String s) {
        TextTool.setText(tvProvinceItem, s);
    }

    @Override
    public void onClick(View v) {
        // The reported string is whatever the view shows after the last bindModel call.
        String province = tvProvinceItem.getText().toString();
        mOnProvinceItemClickListener.onProvinceItemClick(province);
    }
}

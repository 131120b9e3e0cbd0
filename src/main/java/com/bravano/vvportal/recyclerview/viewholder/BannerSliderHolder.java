/*
 * Binds a channel row made of a title, a "more" button and a horizontal list of books from the
 * channel's first series. The inner adapter is created once with no data and refilled on each
 * bind. The more button reports that series' id and the channel name.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterBannerSliderItem;
import com.bravano.vvportal.tools.TextTool;

public class BannerSliderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView btnMore;
    private final TextView tvTitle;
    private final RecyclerView rv;
    private final AdapterBannerSliderItem adapter;
    private OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener;
    private MySeries series;
    private String channelName;

    public BannerSliderHolder(View itemView, OnBookItemClickListener mOnBookItemClickListener) {
        super(itemView);
        rv = (RecyclerView) itemView.findViewById(R.id.aa_lyf_rv_discover_pop_slider);
        btnMore = (TextView) itemView.findViewById(R.id.aa_lyf_tv_discover_pop_more);
        tvTitle = (TextView) itemView.findViewById(R.id.aa_lyf_tv_discover_pop_title);
        // Declares that the inner list's size does not depend on its contents, so RecyclerView can
        // skip relayout when the data changes.
        rv.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(MyApplication.instance);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(manager);
        // Book taps go straight to the listener passed to the constructor.
        adapter = new AdapterBannerSliderItem(MyApplication.instance, null);
        adapter.setmOnSLiderItemClickListener(mOnBookItemClickListener);
        rv.setAdapter(adapter);

        btnMore.setOnClickListener(this);
    }

    public void bindModel(MyChannel myChannel, int location) {
        // A channel with no series keeps the previous title, books and series.
        if (myChannel.mSeries.size() != 0) {
            series = myChannel.mSeries.get(0);
            channelName = myChannel.name;
            // series type 13 shows no book list
            if (series.type == 13)
                adapter.clearData();
            else
                adapter.refreshData(series.mBooks);
            TextTool.setText(tvTitle, myChannel.name);
        }
    }

    /**
     * A null argument is ignored.
     */
    public void setOnSliderBtnMoreClickListener(OnSliderBtnMoreClickListener mOnSliderBtnMoreClickListener) {
        if (mOnSliderBtnMoreClickListener != null)
            this.mOnSliderBtnMoreClickListener = mOnSliderBtnMoreClickListener;
    }

    /**
     * Needs a listener and a prior bind with a non-empty channel, because both the series and the
     * listener are used without checks.
     */
    @Override
    public void onClick(View v) {
        mOnSliderBtnMoreClickListener.onSliderBtnMoreCLick(series.id, channelName);
    }
}

/*
 * Shows the first two series of a channel as two cover images sized from app-wide dimensions, and
 * reports the tapped slot's series to a listener. bindModel decides what each slot holds, and
 * onClick maps the tapped view's id back to that series. On pads a break line is hidden when
 * lastType is 1 or 2 and shown otherwise.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.tools.volleytool.RequestTool;

public class BannerNormalHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final NetworkImageView leftImg;
    private final NetworkImageView rightImg;
    /**
     * Looked up only on pads and null elsewhere; bindModel reaches it only under the same isPad
     * check.
     */
    private View breakLine;

    public interface OnBannerNormalClickListener {
        void onBannerNormalClick(MySeries mSeries);
    }

    private MySeries seriesleft;
    private MySeries seriesright;

    private OnBannerNormalClickListener mListener;

    public BannerNormalHolder(View itemView) {
        super(itemView);
        leftImg = (NetworkImageView) itemView.findViewById(R.id.aa_lyf_iv_barnner_normal_left);
        leftImg.setOnClickListener(this);
        rightImg = (NetworkImageView) itemView.findViewById(R.id.aa_lyf_iv_barnner_normal_right);
        rightImg.setOnClickListener(this);
        if (MyApplication.isPad) {
            breakLine = itemView.findViewById(R.id.aa_lyf_break_line_banner_normal);
        }

        // Both images take their width and height from MyApplication before the params are applied
        // again.
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) leftImg.getLayoutParams();
        llp.width = (int) (MyApplication.channelNormalWidth);
        llp.height = (int) (MyApplication.channelNormalHeight);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rightImg.getLayoutParams();
        rlp.width = (int) (MyApplication.channelNormalWidth);
        rlp.height = (int) (MyApplication.channelNormalHeight);
        rightImg.setLayoutParams(rlp);
        leftImg.setLayoutParams(llp);
    }

    /**
     * Slots with no matching series are cleared and hidden. Covers are read by the same index, so
     * seriesChannelCovers must be at least as long as mSeries.
     */
    public void bindModel(MyChannel mChanel, int lastType) {
        int size = mChanel.mSeries.size();
        if (size != 0) {
            if (size >= 1) {
                seriesleft = mChanel.mSeries.get(0);
                String leftUrl = mChanel.seriesChannelCovers.get(0);
                RequestTool.setBookImageUrl(leftImg, leftUrl, false);
                leftImg.setVisibility(View.VISIBLE);
            }
            // With only one series, the right slot is cleared and made invisible, so it shows no
            // stale cover from an earlier bind of this recycled holder.
            if (size >= 2) {
                seriesright = mChanel.mSeries.get(1);
                String rightUrl = mChanel.seriesChannelCovers.get(1);
                RequestTool.setBookImageUrl(rightImg, rightUrl, false);
                rightImg.setVisibility(View.VISIBLE);
            } else {
                seriesright = null;
                rightImg.setVisibility(View.INVISIBLE);
            }

            if (MyApplication.isPad) {
                if (lastType == 1 || lastType == 2)
                    breakLine.setVisibility(View.GONE);
                else
                    breakLine.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty channel clears both slots and hides both images.
            seriesleft = null;
            seriesright = null;
            leftImg.setVisibility(View.INVISIBLE);
            rightImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null argument is ignored, keeping any earlier listener.
     */
    public void setOnBannerNormalClickListener(OnBannerNormalClickListener mlistener) {
        if (mlistener != null)
            mListener = mlistener;
    }

    /**
     * mListener is called without a null check, so a listener must be set before the first tap.
     * Hidden slots hold null, but invisible views get no taps.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aa_lyf_iv_barnner_normal_left:
                mListener.onBannerNormalClick(seriesleft);
                break;
            case R.id.aa_lyf_iv_barnner_normal_right:
                mListener.onBannerNormalClick(seriesright);
                break;
        }
    }
}

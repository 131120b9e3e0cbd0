/*
 * Shows up to four series of a channel as equally sized cover images, and reports the tapped
 * slot's series to a listener. bindModel fills the slots in order and hides the rest, and onClick
 * maps each image id to its slot's series. On pads a break line is hidden when lastType is 1 or 2
 * and shown otherwise.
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

public class BannerSmallHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final NetworkImageView firstImg;
    private final NetworkImageView secondImg;
    private final NetworkImageView thirdImg;
    private final NetworkImageView fourthImg;
    /**
     * Looked up only on pads and null elsewhere; bindModel reaches it only under the same check.
     */
    private View breakLine;

    public interface OnBannerSmallClickListener {
        void onBannerSamllClick(MySeries mSeries);
    }

    /**
     * Each field mirrors one image slot and is null while that slot is hidden.
     */
    private MySeries seriesFirst;
    private MySeries seriesSecond;
    private MySeries seriesThird;
    private MySeries seriesFourth;

    private OnBannerSmallClickListener mListener;

    /**
     * All four images send their taps to this holder's onClick.
     */
    public BannerSmallHolder(View itemView) {
        super(itemView);
        firstImg = (NetworkImageView) itemView.findViewById(R.id.aa_lyf_iv_barnner_small_first);
        secondImg = (NetworkImageView) itemView.findViewById(R.id.aa_lyf_iv_barnner_small_second);
        firstImg.setOnClickListener(this);
        secondImg.setOnClickListener(this);
        thirdImg = (NetworkImageView) itemView.findViewById(R.id.aa_lyf_iv_barnner_small_third);
        fourthImg = (NetworkImageView) itemView.findViewById(R.id.aa_lyf_iv_barnner_small_fourth);
        thirdImg.setOnClickListener(this);
        fourthImg.setOnClickListener(this);
        if (MyApplication.isPad) {
            breakLine = itemView.findViewById(R.id.aa_lyf_break_line_banner_small);
        }

        // A single params object, taken from firstImg and sized once, is applied to all four
        // images, so they share one width and height.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) firstImg.getLayoutParams();
        lp.width = (int) (MyApplication.channelSmallWidth);
        lp.height = (int) (MyApplication.channelSmallHeight);

        firstImg.setLayoutParams(lp);
        secondImg.setLayoutParams(lp);
        thirdImg.setLayoutParams(lp);
        fourthImg.setLayoutParams(lp);
    }

    /**
     * Fills up to four slots in order. Missing slots are cleared and hidden.
     * seriesChannelCovers must be at least as long as mSeries.
     */
    public void bindModel(MyChannel myChannel, int lastType) {
        int size = myChannel.mSeries.size();
        if (size != 0) {
            if (size >= 1) {
                seriesFirst = myChannel.mSeries.get(0);
                String firstUrl = myChannel.seriesChannelCovers.get(0);
                RequestTool.setBookImageUrl(firstImg, firstUrl, false);
                firstImg.setVisibility(View.VISIBLE);
            }
            if (size >= 2) {
                seriesSecond = myChannel.mSeries.get(1);
                String secondUrl = myChannel.seriesChannelCovers.get(1);
                RequestTool.setBookImageUrl(secondImg, secondUrl, false);
                secondImg.setVisibility(View.VISIBLE);
            } else {
                seriesSecond = null;
                secondImg.setVisibility(View.INVISIBLE);
            }
            // E.g. with three series, slots one to three get covers and become visible. The fourth
            // is set to null and made invisible, so no old cover remains from a recycled bind.
            if (size >= 3) {
                seriesThird = myChannel.mSeries.get(2);
                String thirdUrl = myChannel.seriesChannelCovers.get(2);
                RequestTool.setBookImageUrl(thirdImg, thirdUrl, false);
                thirdImg.setVisibility(View.VISIBLE);
            } else {
                seriesThird = null;
                thirdImg.setVisibility(View.INVISIBLE);
            }
            if (size >= 4) {
                seriesFourth = myChannel.mSeries.get(3);
                String fourthUrl = myChannel.seriesChannelCovers.get(3);
                RequestTool.setBookImageUrl(fourthImg, fourthUrl, false);
                fourthImg.setVisibility(View.VISIBLE);
            } else {
                seriesFourth = null;
                fourthImg.setVisibility(View.INVISIBLE);
            }
            // lastType 1 or 2 hides the line; any other value, including 0, shows it.
            if (MyApplication.isPad) {
                if (lastType == 1 || lastType == 2)
                    breakLine.setVisibility(View.GONE);
                else
                    breakLine.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty channel clears and hides all four slots.
            seriesFirst = null;
            seriesSecond = null;
            seriesThird = null;
            seriesFourth = null;
            firstImg.setVisibility(View.INVISIBLE);
            secondImg.setVisibility(View.INVISIBLE);
            thirdImg.setVisibility(View.INVISIBLE);
            fourthImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null argument is ignored, keeping the earlier listener.
     */
    public void setOnBannerSmallClickListener(OnBannerSmallClickListener mlistener) {
        if (mlistener != null)
            mListener = mlistener;
    }

    /**
     * mListener is used without a null check, so it must be set before the first tap; ids not
     * listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aa_lyf_iv_barnner_small_first:
                mListener.onBannerSamllClick(seriesFirst);
                break;
            case R.id.aa_lyf_iv_barnner_small_second:
                mListener.onBannerSamllClick(seriesSecond);
                break;
            case R.id.aa_lyf_iv_barnner_small_third:
                mListener.onBannerSamllClick(seriesThird);
                break;
            case R.id.aa_lyf_iv_barnner_small_fourth:
                mListener.onBannerSamllClick(seriesFourth);
                break;
        }
    }
}

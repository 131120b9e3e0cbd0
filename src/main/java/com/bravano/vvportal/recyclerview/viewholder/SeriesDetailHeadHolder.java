/*
 * The header row of a series detail list, with the cover, intro, prices and two buttons: add to
 * collection, and a read-or-buy button. bindModel stores the series, sets both buttons' clickable
 * state, and fills the intro and cover. setViewVisable then shows the buttons and prices only for
 * a series of type 9 with sellStatus 2, and otherwise hides the button group through
 * setNoSellType. btnFreeType records whether the second button currently means read or buy, and
 * onClick passes it to onFreeClick.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.volleytool.RequestTool;

public class SeriesDetailHeadHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * Passed as freeType to onFreeClick when the button shows "read", which happens when payed is
     * 2.
     */
    public static final int FREE_TYPE_READ = 0;

    /**
     * Passed as freeType when the button shows "buy", which happens when payed is any value other
     * than 2.
     */
    public static final int FREE_TYPE_BUY = 2;

    private OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener;

    private SeriesDetail mSeries;

    private NetworkImageView ivCover;

    private View headerBtnGroup;

    private TextView tvIntro;

    private TextView tvOriPrice;

    private TextView tvCurPrice;

    private TextView tvAddCol;

    private TextView tvFree;

    /**
     * This value changes only on the sellable path and starts as 0, which is FREE_TYPE_READ.
     */
    private int btnFreeType;

    private View headerGroup;

    public interface  OnSeriesDetailBtnClickListener {

        void onAddColClick(View view);

        void onFreeClick(View view, SeriesDetail series, int freeType);
    }

    public SeriesDetailHeadHolder(View itemView) {
        super(itemView);
        getViews(itemView);
        setListeners();
        setViews();
    }

    private void setViews() {
        // setFlags replaces the paint's existing flags, leaving only strike-through and
        // anti-alias.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    private void setListeners() {
        tvAddCol.setOnClickListener(this);
        tvFree.setOnClickListener(this);
    }

    private void getViews(View v) {
        ivCover = (NetworkImageView) v.findViewById(R.id.aa_lyf_series_detail_series_cover);
        tvIntro = (TextView) v.findViewById(R.id.aa_lyf_series_detail_series_intro);
        headerBtnGroup = v.findViewById(R.id.aa_lyf_series_detail_header_btn);
        tvOriPrice = (TextView) v.findViewById(R.id.aa_lyf_tv_series_ori_price);
        tvCurPrice = (TextView) v.findViewById(R.id.aa_lyf_tv_series_cur_price);
        tvAddCol = (TextView) v.findViewById(R.id.aa_lyf_tv_series_add_col);
        tvFree = (TextView) v.findViewById(R.id.aa_lyf_tv_series_free);

        if (MyApplication.isPad) {
            // headerGroup is null on phones. setNoSellType reads it only when isPad is true.
            headerGroup = v.findViewById(R.id.aa_lyf_ll_series_detail);
        }
    }

    public void bindModel(SeriesDetail s, boolean clickable) {

        mSeries = s;

        Resources res = MyApplication.instance.getResources();

        // This is applied before setViewVisable. On the sellable path, checkColl then overrides
        // tvAddCol: favorite 1 forces it non-clickable, and any other value forces it clickable,
        // whatever was passed here.
        tvAddCol.setClickable(clickable);

        tvFree.setClickable(clickable);

        TextTool.setText(tvIntro, mSeries.intro);

        RequestTool.setBookImageUrl(ivCover, mSeries.cover,false);

        setViewVisable(res);

    }

    private void setPrice(Resources res) {
        // Example: oriPrice 50 and curPrice 40 shows the ori_price_rmb string plus 50. An oriPrice
        // of 0 or 40 clears it. The current price is shown in every case.
        if (mSeries.oriPrice == 0 || mSeries.oriPrice <= mSeries.curPrice) {
            tvOriPrice.setText("");
        } else {
            TextTool.setText(tvOriPrice, res.getString(R.string.ori_price_rmb) + mSeries.oriPrice);
        }
        TextTool.setText(tvCurPrice, res.getString(R.string.rmb) + mSeries.curPrice);
    }

    private void setViewVisable(Resources res) {
        // A series needs type 9 and sellStatus 2 for its buttons and prices to be shown. Any other
        // combination goes to setNoSellType.
        if (mSeries.type == 9) {
            if (mSeries.sellStatus == 2) {
                tvAddCol.setVisibility(View.VISIBLE);

                tvFree.setVisibility(View.VISIBLE);

                checkColl(res);

                // A payed value of 2 turns the button into "read". Anything else makes it "buy"
                // and sets the price background.
                if (mSeries.payed == 2) {
                    setBtnFreeToRead(res);
                } else {
                    setBtnFreeToBuy(res);
                }

                setPrice(res);

            } else {

                setNoSellType();
            }
        } else {

            setNoSellType();

        }
    }

    private void setBtnFreeToRead(Resources res) {
        tvFree.setBackground(res.getDrawable(R.drawable.aa_lyf_conner_free_pay));
        TextTool.setText(tvFree, res.getString(R.string.read));
        btnFreeType = FREE_TYPE_READ;
    }

    private void setBtnFreeToBuy(Resources res) {
        TextTool.setText(tvFree, res.getString(R.string.book_detail_buy));
        tvFree.setBackground(res.getDrawable(R.drawable.aa_lyf_conner_price));
        btnFreeType = FREE_TYPE_BUY;
    }

    private void checkColl(Resources res) {
        if (mSeries.favorite == 1) {
            setAddCollColl(res);
        } else {
            setNotColl(res);
        }
    }

    private void setNotColl(Resources res) {
        tvAddCol.setClickable(true);
        TextTool.setText(tvAddCol, res.getString(R.string.book_detail_add_bookshelf));
        tvAddCol.setTextColor(res.getColor(R.color.lyf_book_detail_add_bookshelf_phone_text));
    }

    private void setAddCollColl(Resources res) {
        tvAddCol.setClickable(false);
        TextTool.setText(tvAddCol, res.getString(R.string.has_add_collection));
        tvAddCol.setTextColor(res.getColor(R.color.lyf_book_detail_has_add_bookshelf_phone_text));
    }

    private void setNoSellType() {
        // With an empty intro, pads hide the whole header group, while phones hide the intro and
        // the button group. With an intro present, only the button group is hidden.
        if (TextUtils.isEmpty(mSeries.intro)) {
            if (MyApplication.isPad) {

                headerGroup.setVisibility(View.GONE);

            } else {

                tvIntro.setVisibility(View.GONE);
                headerBtnGroup.setVisibility(View.GONE);

            }
        } else {

            headerBtnGroup.setVisibility(View.GONE);

        }
    }

    public void setOnSeriesDetailBtnClickListener(OnSeriesDetailBtnClickListener l) {
        mOnSeriesDetailBtnClickListener = l;
    }

    @Override
    public void onClick(View view) {
        // The listener must be set before any click. onFreeClick receives the bound series and the
        // btnFreeType chosen during binding.
        switch (view.getId()) {
            case R.id.aa_lyf_tv_series_free:
                mOnSeriesDetailBtnClickListener.onFreeClick(view, mSeries, btnFreeType);
                break;

            case R.id.aa_lyf_tv_series_add_col:
                mOnSeriesDetailBtnClickListener.onAddColClick(view);
                break;
        }
    }
}

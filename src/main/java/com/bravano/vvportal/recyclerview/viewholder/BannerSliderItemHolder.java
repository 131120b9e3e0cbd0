/*
 * Fills one book card in the slider with cover, name, current price and original price, and
 * reports the book id on tap. The charge code picks the current-price text, and the current price
 * decides whether the original price is shown.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.volleytool.RequestTool;

public class BannerSliderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final NetworkImageView bookCover;
    private final TextView bookName;
    private final TextView oriPrice;
    private final TextView curPrice;

    /**
     * Stays 0 until bindModel runs, so a tap before that reports 0.
     */
    private int bookId;
    public BannerSliderItemHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        bookCover = (NetworkImageView) itemView.findViewById(R.id.aa_lyf_slider_book_cover);
        bookName = (TextView) itemView.findViewById(R.id.aa_lyf_tv_slider_book_name);
        oriPrice = (TextView) itemView.findViewById(R.id.aa_lyf_tv_slider_book_original_price);
        curPrice = (TextView) itemView.findViewById(R.id.aa_lyf_tv_slider_book_current_price);
        // original price is shown struck through
        oriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
    }

    public void bindModel(MyBook book) {
        bookId = book.id;
        String url = book.cover;
        Resources res = MyApplication.instance.getResources();
        RequestTool.setBookImageUrl(bookCover, url, true);
        TextTool.setText(bookName, book.name);
        setPrice(book, res);
    }

    /**
     * Any charge other than 1 or 2 shows the rmb string followed by currentPrice.
     */
    private void setPrice(MyBook book, Resources res) {

        /**
         * charge = 1 为免费
         * */
        if (book.charge == 1) {
            TextTool.setText(curPrice, res.getString(R.string.book_charge_free));
            setOriPriceWithoutCurPrice(book, res);
        }
        /**
         * charge = 2 会员免费
         * */
        else if (book.charge == 2) {
            TextTool.setText(curPrice, res.getString(R.string.book_charge_member_free));
            setOriPriceWithoutCurPrice(book, res);
        }
        else {
            TextTool.setText(curPrice, res.getString(R.string.rmb) + book.currentPrice);
            setOriPriceWithCurPrice(book, res);
        }
    }

    /**
     * The original price appears only when it is non-zero and above the current price: original 30
     * with current 20 shows it, while 20 with 20 leaves it blank.
     */
    private void setOriPriceWithCurPrice(MyBook book, Resources res) {
        if (book.originalPrice == 0 || book.originalPrice <= book.currentPrice)
            oriPrice.setText("");
        else
            TextTool.setText(oriPrice, res.getString(R.string.rmb) + book.originalPrice);
    }

    /**
     * For the two free cases any non-zero original price is shown, since there is no current price
     * to compare against.
     */
    private void setOriPriceWithoutCurPrice(MyBook book, Resources res) {
        if (book.originalPrice == 0)
            oriPrice.setText("");
        else
            TextTool.setText(oriPrice, res.getString(R.string.rmb) + book.originalPrice);
    }


    private OnBookItemClickListener mOnBookItemClickListener;

    /**
     * A null argument is ignored; while no listener is set, taps do nothing.
     */
    public void setOnSliderItemClickListener(OnBookItemClickListener mOnBookItemClickListener) {
        if (mOnBookItemClickListener != null)
            this.mOnBookItemClickListener = mOnBookItemClickListener;
    }

    @Override
    public void onClick(View v) {
        if (mOnBookItemClickListener != null) {
            mOnBookItemClickListener.onSliderItemClick(bookId);
        }
    }
}

/*
 * A RecyclerView row that shows one book of a series: its cover, name, intro, author and a
 * current/original price pair. The constructor looks up the views once, and bindModel fills them
 * for each position and stores the book id. A click anywhere on the row sends that id to the
 * listener given through setOnItemClickListener. The divider view exists only on phone layouts, so
 * every use of it sits behind an isPad check.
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
import com.bravano.vvportal.entity.SeriesDetailBook;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.volleytool.RequestTool;

public class MoreBookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private NetworkImageView cover;

    private View breakLine;

    private TextView tvName;

    private TextView tvIntro;

    private TextView tvOriPrice;

    private TextView tvCurPrice;

    private TextView tvAuthor;

    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    private int mBookId;

    /**
     * When true, the divider is hidden only for the item bound at location 0.
     */
    private final boolean hideBreakLine;

    public MoreBookHolder(View itemView,boolean hideBreakLine) {
        super(itemView);
        // On pads breakLine stays null, which is why bindModel checks isPad again before touching
        // it.
        if (!MyApplication.isPad) {
            breakLine = itemView.findViewById(R.id.aa_lyf_more_book_bl);
        }
        itemView.setOnClickListener(this);
        this.hideBreakLine = hideBreakLine;
        getViews(itemView);
    }

    private void getViews(View v) {
        cover = (NetworkImageView) v.findViewById(R.id.aa_lyf_item_book_cover);
        tvName = (TextView) v.findViewById(R.id.aa_lyf_more_book_book_name);
        tvIntro = (TextView) v.findViewById(R.id.aa_lyf_more_book_book_intro);
        tvOriPrice = (TextView) v.findViewById(R.id.aa_lyf_tv_more_book_original_price);
        tvCurPrice = (TextView) v.findViewById(R.id.aa_lyf_tv_more_book_current_price);
        // The strike-through is set once, when the holder is created, because the holder is reused
        // across binds. setFlags replaces the paint's existing flags with just these two.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvAuthor = (TextView) v.findViewById(R.id.aa_lyf_more_book_book_author);
    }

    public void bindModel(int location, SeriesDetailBook b) {

        Resources res = MyApplication.instance.getResources();

        if (!MyApplication.isPad) {
            // Example: with hideBreakLine true, location 0 gives GONE and location 1 gives
            // VISIBLE. The else branch is needed because a reused holder may still carry GONE from
            // an earlier bind at position 0.
            if (hideBreakLine && location == 0) {
                breakLine.setVisibility(View.GONE);
            } else {
                breakLine.setVisibility(View.VISIBLE);
            }
        }

        TextTool.setText(tvAuthor, b.author);

        // onClick reports this id, so it must be refreshed on every bind or a reused row would
        // open the previous book.
        mBookId = b.id;

        TextTool.setText(tvName, b.name);

        TextTool.setText(tvIntro, b.intro);

        RequestTool.setBookImageUrl(cover, b.cover,true);

        setPrice(b, res);
    }



    private void setPrice(SeriesDetailBook b, Resources res) {
        // A charge of 1 or 2 shows a label in place of the price. Any other value shows the rmb
        // string followed by curPrice, and only that case compares the original price against the
        // current one.
        if (b.charge == 1) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            setOriPriceWithoutCurPrice(b, res);
        } else if (b.charge == 2) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            setOriPriceWithoutCurPrice(b, res);
        } else {
            TextTool.setText(tvCurPrice, res.getString(R.string.rmb) + b.curPrice);
            setOriPriceWithCurPrice(b, res);
        }
    }

    private void setOriPriceWithoutCurPrice(SeriesDetailBook b, Resources res) {
        // On a labelled (free) item, any nonzero original price is shown struck through. Zero
        // clears the text so a reused row shows no stale value.
        if (b.oriPrice == 0) {
            tvOriPrice.setText("");
        } else {
            TextTool.setText(tvOriPrice, res.getString(R.string.rmb) + b.oriPrice);
        }
    }

    private void setOriPriceWithCurPrice(SeriesDetailBook b, Resources res) {
        // Example: oriPrice 30 and curPrice 20 shows the rmb string plus 30. oriPrice 20 and
        // curPrice 20, or oriPrice 0, leaves the view empty.
        if (b.oriPrice == 0 || b.oriPrice <= b.curPrice) {
            tvOriPrice.setText("");
        } else {
            TextTool.setText(tvOriPrice, res.getString(R.string.rmb) + b.oriPrice);
        }
    }

    public void setOnItemClickListener(OnOpenBookDetailListener l) {
        // A null argument is ignored and keeps any listener set before.
        if (l != null) {
            mOnOpenBookDetailListener = l;
        }
    }

    @Override
    public void onClick(View view) {
        // Reports the id stored by the latest bindModel call.
        mOnOpenBookDetailListener.onOpenBookDetail(mBookId);
    }
}

/*
 * A row for a purchased book that shows its cover, name, author, category and an add-to-collection
 * button. bindModel stores the Purchase and its position for the click callbacks. A click on the
 * button or the cover disables both views, forwards the stored purchase and position to the
 * listener, and re-enables both after a delay. The button is shown only when APP_TYPE is 0.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.volleytool.RequestTool;

public class PurchaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private NetworkImageView cover;
    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvCategory;
    private TextView tvColl;

    /**
     * This is the item reported by the click callbacks, replaced on every bind.
     */
    private Purchase purchase;

    private OnPurchaseAddCollClickListener mOnPurchaseAddCollClickListener;

    /**
     * Set on each bind and passed unchanged to both listener callbacks.
     */
    public int position;

    /**
     * There is one callback for each clickable view, and each receives the clicked view with the
     * bound purchase and position.
     */
    public interface OnPurchaseAddCollClickListener {

        void onPurchaseAddCollClick(View v, Purchase purchase, int position);

        void onCoverClick(View v, Purchase purchase, int position);
    }

    public PurchaseHolder(View itemView) {
        super(itemView);
        getViews(itemView);
        setListeners();
    }

    private void setListeners() {
        tvColl.setOnClickListener(this);
        cover.setOnClickListener(this);
        // Both views start clickable. onClick later turns them off and back on as a pair.
        setBtnClickable(true);
    }

    private void getViews(View v) {
        cover = (NetworkImageView) v.findViewById(R.id.aa_lyf_purchase_cover);
        tvName = (TextView) v.findViewById(R.id.aa_lyf_tv_purchase_book_name);
        tvAuthor = (TextView) v.findViewById(R.id.aa_lyf_tv_purchase_book_author);
        tvCategory = (TextView) v.findViewById(R.id.aa_lyf_tv_purchase_book_category);
        tvColl = (TextView) v.findViewById(R.id.aa_lyf_tv_purchase_has_collect);
    }

    public void bindModel(Purchase p, int position) {

        purchase = p;

        this.position = position;

        Resources res = MyApplication.instance.getResources();

        RequestTool.setBookImageUrl(cover, p.cover,true);

        TextTool.setText(tvName, p.name);

        // The literal string "null" counts as missing. For example, author "null" gives
        // setText(null) instead of the label followed by "null". The category below follows the
        // same rule.
        if (TextUtils.isEmpty(p.author) || p.author.equals("null")) {
            TextTool.setText(tvAuthor, null);
        } else {
            TextTool.setText(tvAuthor, res.getString(R.string.book_detail_book_author) + p.author);
        }

        if (TextUtils.isEmpty(p.index) || p.index.equals("null")) {
            TextTool.setText(tvCategory, null);
        } else {
            TextTool.setText(tvCategory, res.getString(R.string.book_detail_book_category) + p.index);
        }

        // Any APP_TYPE other than 0 hides the button.
        if (MyApplication.APP_TYPE == 0) {

            // A coll value of 1 shows the "collected" text and makes the button non-clickable. Any
            // other value shows the add text and keeps it clickable.
            if (p.coll == 1) {
                TextTool.setText(tvColl, res.getString(R.string.personal_purchase_has_collect));
                tvColl.setTextColor(res.getColor(R.color.lyf_book_detail_has_add_bookshelf_phone_text));
                tvColl.setClickable(false);
            } else {
                TextTool.setText(tvColl, res.getString(R.string.personal_purchase_has_not_collect));
                tvColl.setTextColor(res.getColor(R.color.lyf_book_detail_add_bookshelf_phone_text));
                tvColl.setClickable(true);
            }
        } else {
            tvColl.setVisibility(View.GONE);
        }

    }

    public void setOnPurchaseAddCollClickListener(OnPurchaseAddCollClickListener l) {
        mOnPurchaseAddCollClickListener = l;
    }

    private void setBtnClickable(boolean clickable) {
        tvColl.setClickable(clickable);
        cover.setClickable(clickable);
    }

    @Override
    public void onClick(final View view) {
        // Both views are disabled before the dispatch, so repeated taps during the delay are
        // ignored.
        setBtnClickable(false);
        switch (view.getId()) {
            case R.id.aa_lyf_tv_purchase_has_collect :
                mOnPurchaseAddCollClickListener.onPurchaseAddCollClick(view, purchase, position);
                // The delay, in milliseconds, comes from the clickable_time integer resource.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBtnClickable(true);
                    }
                },MyApplication.instance.getResources().getInteger(R.integer.clickable_time));
                break;

            case R.id.aa_lyf_purchase_cover :
                mOnPurchaseAddCollClickListener.onCoverClick(view, purchase, position);
                // The cover uses a fixed 200 ms delay instead of the resource value.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBtnClickable(true);
                    }
                }, 200);
                break;
        }
    }
}

/*
 * Renders one bookshelf tile, either a single book or a series, and turns taps and long presses on
 * it into listener callbacks. bindModel stores the item and works out bookChargeStatus from its
 * charge, payment and download state. That status then picks the hidden action bar (download,
 * downloading, buy or login), the progress bar style and the text under the name. A long press
 * shows the action bar and, for location 2, a delete button, then posts a runnable on the given
 * Handler to hide them after a delay from resources. The long-press flag is kept on the
 * OnBSLongClickListener passed in, not in the holder.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.MyProgressBar;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.entity.MySeriesWithPayedBook;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.volleytool.RequestTool;
import com.bravano.vvportal.worker.WorkerBookshelf;

public class BookshelfBodyHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Posted on mHandler by showLongClick and removed by cancelRunnable, so one instance is reused
     * for every long press.
     */
    private final LongClickHideRunnable longClickHideRunnable;
    private final OnBSLongClickListener OnBSLongClickListener;
    private final Handler mHandler;
    private NetworkImageView cover;
    private View bgBottom;
    private ImageView ivBottom;
    private TextView tvBottom;
    private TextView tvName;
    private TextView tvPrice;
    private TextView addCount;
    private View btnDelete;
    private View bookBg;
    private ImageView flag;
    public MyProgressBar pb;
    /**
     * Computed on each bind: 0 shows no action bar, 1 shows the download or downloading bar, 2
     * shows the buy bar, and 3 shows the login bar. It is read by setBottomAfterCheckCharge and
     * checkProgress.
     */
    public int bookChargeStatus;
    /**
     * Starts true on each bind and is cleared wherever a book is readable by payment, membership
     * or charge 1. Series items leave it true. It is passed unchanged to onBSBookClick.
     */
    private boolean shiduflag;
    private OnBSItemClickListener mOnBSItemClickListener;
    /**
     * Set by bindModel and passed back in every callback and to setLongClickFlag.
     */
    public int position;
    private ShelfItem item;
    /**
     * Only 1 and 2 change behaviour. Location 2 allows the delete button, and location 1 refuses
     * long presses when there is no action bar.
     */
    private int location;

    /**
     * True when the current item has no action bar, which stops showLongClick from revealing
     * bgBottom.
     */
    private boolean setBottomGoneFlag;
    /**
     * Tells onBSBottomClick which bar was shown: 1 download, 2 login, 3 buy, 4 downloading.
     */
    private int bottomType;

    /**
     * Wires the tile, delete button and action bar to this holder's click handlers, then sizes the
     * cover box once for the screen width. Sizing is done here, not per bind, because it depends
     * only on the device.
     */
    public BookshelfBodyHolder(View itemView, OnBSLongClickListener OnBSLongClickListener, Handler mHandler) {
        super(itemView);
        getViews(itemView);
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        bgBottom.setOnClickListener(this);
        this.OnBSLongClickListener = OnBSLongClickListener;
        this.mHandler = mHandler;
        longClickHideRunnable = new LongClickHideRunnable();

        int w = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_book_bg_width);
        DisplayMetrics metrics = DeviceInfoTool.getDisplayMetrics();
        int m = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_book_layout_margin);
        int p = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_book_margin_h);
        // mp is the horizontal space one column takes beyond the cover itself, so each column
        // needs w + mp pixels.
        int mp = m + p;
        int shouldW = w + mp;
        int winW = metrics.widthPixels;
        // Shrink the book width so that the expected number of columns fits on screen
        if (MyApplication.isPad) {
            if (DeviceInfoTool.screenIsLand()) {
                if (winW <= shouldW * 6) {
                    // Example on a phone: with w=400 and mp=40, shouldW=440. If winW=1080, then
                    // 1080 <= 1320, so w = 1080/3 - 40 = 320. Pads use 6 columns in landscape and
                    // 4 in portrait.
                    w = winW / 6 - mp;
                }
            } else {
                if (winW <= shouldW * 4) {
                    w = winW / 4 - mp;
                }
            }
        } else {
            if (winW <= shouldW * 3) {
                w = winW / 3 - mp;
            }
        }
        // The cover box keeps a fixed 1:1.3 ratio, for example w=320 gives h=416.
        int h = (int) (w * 1.3);
        ViewGroup.LayoutParams layoutParams = bookBg.getLayoutParams();
        layoutParams.height = h;
        layoutParams.width = w;
        bookBg.setLayoutParams(layoutParams);
    }

    private void getViews(View v) {
        bookBg = v.findViewById(R.id.aa_lyf_bs_book_bg);
        cover = (NetworkImageView) v.findViewById(R.id.aa_lyf_bs_book_cover);
        ivBottom = (ImageView) v.findViewById(R.id.aa_lyf_iv_bs_bottom_btn);
        tvBottom = (TextView) v.findViewById(R.id.aa_lyf_tv_bs_bottom_btn);
        bgBottom = v.findViewById(R.id.aa_lyf_bs_bottom_bg);
        flag = (ImageView) v.findViewById(R.id.aa_lyf_bs_book_flag);
        pb = (MyProgressBar) v.findViewById(R.id.aa_lyf_bs_pb);
        btnDelete = v.findViewById(R.id.aa_lyf_btn_bs_delete);
        tvName = (TextView) v.findViewById(R.id.aa_lyf_tv_bs_book_name);
        tvPrice = (TextView) v.findViewById(R.id.aa_lyf_tv_bs_book_price);
        addCount = (TextView) v.findViewById(R.id.aa_lyf_tv_add_count);
    }

    /**
     * checkCharge must run before setBottomAfterCheckCharge and checkProgress, because both read
     * the bookChargeStatus it sets.
     */
    public void bindModel(ShelfItem item, int position, int location) {
        this.location = location;
        this.item = item;
        this.position = position;
        shiduflag = true;
        setCover(item);
        TextTool.setText(tvName, item.itemContent.name);
        Resources res = MyApplication.instance.getResources();
        checkCharge(item, res);
        setBottomAfterCheckCharge(res);
        checkProgress(item, res);
        checkAddCount(item);
        // A recycled holder may still show a long-press state from its last item, so both overlays
        // are hidden on every bind.
        btnDelete.setVisibility(View.GONE);
        bgBottom.setVisibility(View.GONE);
    }

    private void checkAddCount(ShelfItem item) {
        // Type 2 items are cast to MySeriesWithPayedBook. The badge shows only when addBookCount
        // is non-zero.
        if (item.type == 2) {
            int addBookCount = ((MySeriesWithPayedBook) item.itemContent).addBookCount;
            if (addBookCount != 0) {
                addCount.setVisibility(View.VISIBLE);
                TextTool.setText(addCount, String.valueOf(addBookCount));
            } else {
                addCount.setVisibility(View.GONE);
            }
        } else {
            addCount.setVisibility(View.GONE);
        }
    }

    private void setCover(ShelfItem item) {
        String url;
        // Any type other than 1 is treated as a series and cast to MySeriesWithPayedBook to read
        // its thumbnail.
        if (item.type == 1) {
            url = item.itemContent.cover;
        } else {
            url = ((MySeriesWithPayedBook)item.itemContent).thumb;
        }
        RequestTool.setBookImageUrl(cover, url, true);
    }

    private void checkProgress(ShelfItem item, Resources res) {
        // Unpaid items (2) and items needing login (3) always show an empty bar in the default
        // colour, whatever their download state.
        if(bookChargeStatus == 2 || bookChargeStatus == 3) {
            setProgressDef(res);
        } else {
            setProgressDef(res);
            // dStatus 0 shows an empty bar, 3 hides the bar, and 1, 2 and 4 show dProgress in the
            // downloading, default and waiting colours. Any other value keeps the empty default
            // bar set just above.
            if(item.dStatus == 0) {
                setProgressDef(res);
            } else if(item.dStatus == 3) {
                pb.setVisibility(View.GONE);
            } else if(item.dStatus == 1) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.lyf_bs_progress_downloading));
                pb.setProgress(item.dProgress);
            } else if(item.dStatus == 2) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.lyf_bs_progress_default));
                pb.setProgress(item.dProgress);
            } else if(item.dStatus == 4) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.lyf_bs_progress_waiting));
                pb.setProgress(item.dProgress);
            }
        }
    }

    private void setProgressDef(Resources res) {
        pb.setVisibility(View.VISIBLE);
        pb.setProgressColor(res.getColor(R.color.lyf_bs_progress_default));
        pb.setProgress(0);
    }

    private void checkCharge(ShelfItem item, Resources res) {
        if(item.type == 1) {
            checkBookCharge(item, res);
        } else {
            checkSeriesCharge(item, res);
        }
    }

    /**
     * Only charge values 1, 2 and 3 are handled. Readable books take their status from
     * checkDownloadStatus and show reading progress; unpaid charge-3 books show their price
     * instead.
     */
    private void checkBookCharge(ShelfItem item, Resources res) {
        if(item.itemContent.charge == 3) {//收费
            if(item.payed == 2) {
                shiduflag = false;
                checkDownloadStatus(item);
                setBookPageNo(item, res);
            } else {
                bookChargeStatus = 2;
                setBookPrice(item, res);
            }
        } else if(item.itemContent.charge == 2) {//vip
            if(item.payed == 2) {
                shiduflag = false;
                checkDownloadStatus(item);
                setBookPageNo(item, res);
            } else {
                // A member with type 1 can read an unpaid charge-2 book. Anyone else gets status 3
                // and the login bar, but still sees reading progress.
                if(MyApplication.member.type == 1) {
                    shiduflag = false;
                    checkDownloadStatus(item);
                } else {
                    bookChargeStatus = 3;
                }
                setBookPageNo(item, res);
            }
        } else if(item.itemContent.charge == 1) {//免费
            shiduflag = false;
            checkDownloadStatus(item);
            setBookPageNo(item, res);
        }
    }

    /**
     * Series use only payed. A paid series shows how many books it holds, and an unpaid one shows
     * its price with the buy bar.
     */
    private void checkSeriesCharge(ShelfItem item, Resources res) {
        if(item.payed == 2) {
            checkDownloadStatus(item);
            setSeriesCount(item, res);
        } else {
            bookChargeStatus = 2;
            setSeriesPrice(item, res);
        }
    }

    private void setBottomAfterCheckCharge(Resources res) {
        // This resets setBottomGoneFlag and hides the corner flag first. The downloading bar does
        // not touch the flag, so it stays hidden for that case.
        setBottomGone();
        switch (bookChargeStatus) {
            case 0:
                setBottomGone();
                break;
            case 1:
                // dStatus 1 and 4 both count as in progress and get the downloading bar. Any other
                // status offers download.
                if(item.dStatus == 1 || item.dStatus == 4) {
                    setBottomDownloading(res);
                } else {
                    setBottomDownload(res);
                }
                break;
            case 2:
                setBottomBuy(res);
                break;
            case 3:
                setBottomLogin(res);
                break;
            default:
                break;
        }
    }

    private void setSeriesPrice(ShelfItem item, Resources res) {
        TextTool.setText(tvPrice, res.getString(R.string.rmb) + item.itemContent.currentPrice);
    }

    private void setSeriesCount(ShelfItem item, Resources res) {
        TextTool.setText(tvPrice, res.getString(R.string.series_count1) + ((MySeriesWithPayedBook) item.itemContent).mBooks.size() + res.getString(R.string.series_count2));
    }

    private void setBookPrice(ShelfItem item, Resources res) {
        TextTool.setText(tvPrice, res.getString(R.string.rmb) + item.itemContent.currentPrice);
    }

    private void setBookPageNo(ShelfItem item, Resources res) {
        // A lastPageNo of 0 means "not read". Otherwise the percentage is truncated. For example,
        // page 250 of 500 gives 50%, and page 3 of 500 gives 0.6, which truncates to 0 and is
        // raised to 1 so that a started book never shows 0%.
        if(item.lastPageNo == 0) {
            TextTool.setText(tvPrice, res.getString(R.string.not_read));
        } else {
            int pagePer = (int) (item.lastPageNo * 1.0 / ((MyBook)item.itemContent).page * 100);
            if(pagePer == 0) {
                pagePer = 1;
            }
            TextTool.setText(tvPrice, res.getString(R.string.has_read) + pagePer + "%");
        }
    }

    /**
     * dStatus 3 gives status 0 (no action bar, bar hidden by checkProgress). Every other download
     * state gives status 1.
     */
    private void checkDownloadStatus(ShelfItem item) {
        if(item.dStatus != 3) {
            bookChargeStatus = 1;
        } else {
            bookChargeStatus = 0;
        }
    }

    private void setBottomGone() {
        setBottomGoneFlag = true;
        flag.setVisibility(View.GONE);
    }

    private void setBottomBuy(Resources res) {
        setBottomGoneFlag = false;
        bottomType = 3;
        bgBottom.setBackgroundColor(res.getColor(R.color.lyf_bs_btn_bg_buy));
        TextTool.setText(tvBottom, res.getString(R.string.bs_btn_buy));
        ivBottom.setImageResource(R.mipmap.aa_lyf_bs_ic_buy);
        flag.setVisibility(View.VISIBLE);
        flag.setImageResource(R.mipmap.aa_lyf_ic_bs_flag_probation);
    }

    private void setBottomLogin(Resources res) {
        setBottomGoneFlag = false;
        bottomType = 2;
        bgBottom.setBackgroundColor(res.getColor(R.color.lyf_bs_btn_bg_free));
        TextTool.setText(tvBottom, res.getString(R.string.bs_btn_login));
        ivBottom.setImageResource(R.mipmap.aa_lyf_bs_ic_member_free);
        flag.setVisibility(View.VISIBLE);
        flag.setImageResource(R.mipmap.aa_lyf_ic_bs_flag_free);
    }

    /**
     * Unlike the other bar setters, this leaves the corner flag as setBottomAfterCheckCharge's
     * reset left it, which is hidden.
     */
    private void setBottomDownloading(Resources res) {
        setBottomGoneFlag = false;
        bottomType = 4;
        bgBottom.setBackgroundColor(res.getColor(R.color.lyf_bs_btn_bg_download));
        TextTool.setText(tvBottom, res.getString(R.string.bs_btn_downloading));
        ivBottom.setImageResource(R.mipmap.aa_lyf_bs_ic_downloading);
    }

    private void setBottomDownload(Resources res) {
        setBottomGoneFlag = false;
        bottomType = 1;
        bgBottom.setBackgroundColor(res.getColor(R.color.lyf_bs_btn_bg_download));
        TextTool.setText(tvBottom, res.getString(R.string.bs_btn_download));
        ivBottom.setImageResource(R.mipmap.aa_lyf_bs_ic_download);
        flag.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // mOnBSItemClickListener is used without a null check, so it must be set before the first
        // click.
        switch (v.getId()) {
            case R.id.aa_lyf_bs_bottom_bg:
                setLongClickHide();
                // The overlay is hidden and its timer cancelled before the callback, so the bar
                // never stays visible after an action.
                mOnBSItemClickListener.onBSBottomClick(v, position, item, bottomType);
                break;
            case R.id.aa_lyf_btn_bs_delete:
                setLongClickHide();
                mOnBSItemClickListener.onBSDeleteClick(v, position, item);
                break;
            default:
                // A plain tap on the tile opens the item only when WorkerBookshelf.checkLongClick
                // reports false for the shared listener.
                if(!WorkerBookshelf.checkLongClick(OnBSLongClickListener)) {
                    mOnBSItemClickListener.onBSBookClick(v, position, item, shiduflag);
                }
                break;
        }
    }

    /**
     * Any earlier hide timer is removed before a new one is posted, so the overlay always stays
     * for the full delay after the latest long press.
     */
    private void showLongClick(int position) {
        cancelRunnable();
        OnBSLongClickListener.setLongClickFlag(true, position);
        if(location == 2) {
            btnDelete.setVisibility(View.VISIBLE);
        }
        if(!setBottomGoneFlag) {
            bgBottom.setVisibility(View.VISIBLE);
        }
        // The added-count badge is hidden while the overlay is up, and setLongClickHide restores
        // it through checkAddCount.
        addCount.setVisibility(View.GONE);
        mHandler.postDelayed(longClickHideRunnable, MyApplication.instance.getResources().getInteger(R.integer.bs_long_click_dismiss_time));
    }

    /**
     * Clears the shared flag with position -1 and returns the tile to its bound look. The click
     * handlers and the timed runnable both call it.
     */
    private void setLongClickHide() {
        cancelRunnable();
        OnBSLongClickListener.setLongClickFlag(false, -1);
        bgBottom.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        checkAddCount(item);
    }

    public void cancelRunnable() {
        mHandler.removeCallbacks(longClickHideRunnable);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed for location 1 items with no action
        // bar. Otherwise it is consumed even when checkLongClick stops the overlay from showing.
        if(location == 1 && setBottomGoneFlag) {
            return false;
        } else {
            if(!WorkerBookshelf.checkLongClick(OnBSLongClickListener)) {
                showLongClick(position);
            }
            return true;
        }
    }

    public void setOnBSItemClickListener(OnBSItemClickListener mOnBSItemClickListener) {
        this.mOnBSItemClickListener = mOnBSItemClickListener;
    }

    /**
     * Implemented by the owner of the holder. Each callback receives the bound position and item,
     * plus the action type or the shidu flag where relevant.
     */
    public interface OnBSItemClickListener {
        void onBSBottomClick(View v, int pos, ShelfItem item, int bottomType);
        void onBSDeleteClick(View v, int pos, ShelfItem item);
        void onBSBookClick(View v, int pos, ShelfItem item, boolean shidu);
    }

    class LongClickHideRunnable implements Runnable {

        @Override
        public void run() {
            // It hides the overlay only if the shared flag is still set, so it does nothing once a
            // click has already cleared the flag.
            boolean longClickFlag = OnBSLongClickListener.getLongClickFlag();
            if(longClickFlag) {
                setLongClickHide();
            }
        }
    }
}

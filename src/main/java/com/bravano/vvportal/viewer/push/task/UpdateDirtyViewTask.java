/*
 * Redraws one rectangular region of the view, w by h pixels at offset tranX, tranY on pages laid
 * out pageW by pageH, at high resolution in the background. The bitmap goes to
 * GLRichActivity.updateDirtyView tagged with this task's hashCode. In a single-page layout the
 * region comes from one page. In a landscape spread it may lie wholly in the second page, or
 * straddle both, in which case left and right slices are drawn separately and composited onto one
 * canvas. Every page rendered through getHDBitmap gets link marks and, depending on
 * mServerVersion, search-hit marks from Find.
 */
package com.bravano.vvportal.viewer.push.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.find.Find;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfo;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;
import com.bravano.vvportal.viewer.push.search.SearchTaskResult;

public class UpdateDirtyViewTask extends AsyncTask<Void, Void, Bitmap> {


    private ViewerState mState;
    private GLRichActivity mActivity;
    private ShiftCore mCore;
    private Find mFind;
    private int mPageW;
    private int mPageH;
    /**
     * Offset of the dirty region within the page or spread, in pixels at the pageW by pageH scale.
     */
    private int mTranX;
    private int mTranY;
    private int w;
    private int h;
    private int mPageNo;
    private ImageView mImageView;

    /**
     * Page pair used only when the region straddles a spread; they stay 0 unless mIsSpread is set.
     */
    private int mLeftPageNo = 0;
    private int mRightPageNo = 0;
    private Text mText;
    private int mServerVersion;

    /**
     * The shorter constructor leaves mText null and mServerVersion 0, so tasks built with it draw
     * no search hits.
     */
    public UpdateDirtyViewTask(GLRichActivity activity, ShiftCore core, Find find, ViewerState state, ImageView imageView, int pageNo, int pageW,
            int pageH, int tranX, int tranY, int w, int h, Text text, int serverVersion) {
        this(activity, core, find, state, imageView, pageNo, pageW, pageH, tranX, tranY, w, h);
        this.mText = text;
        this.mServerVersion = serverVersion;
    }

    public UpdateDirtyViewTask(GLRichActivity activity, ShiftCore core, Find find, ViewerState state, ImageView imageView, int pageNo, int pageW,
            int pageH, int tranX, int tranY, int w, int h) {
        this.mActivity = activity;
        this.mCore = core;
        this.mFind = find;
        this.mState = state;
        this.mPageNo = pageNo;
        this.mImageView = imageView;
        this.mPageW = pageW;
        this.mPageH = pageH;
        this.mTranX = tranX;
        this.mTranY = tranY;
        this.w = w;
        this.h = h;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // A null result makes onPostExecute skip the update entirely.
        if (mActivity.isFinishing() || isCancelled() || mState.mScreenStatuChanged)
            return null;

        Bitmap bit = null;

        if (mState.isPortrait() || (mState.isLandscape() && !mState.mIsSpread)) {
            bit = getHDBitmap(mPageNo, mPageW, mPageH, mTranX, mTranY, w, h);
        } else {
            // A region starting at or past the first page's width lies wholly in the second page,
            // so tranX is shifted into that page's own coordinates: with pageW 1000, tranX 1200
            // becomes 200.
            if (mTranX >= mPageW) {
                int pageNo;
                mTranX -= mPageW;
                // The second page depends on cover and curl direction: with a cover it is mPageNo
                // - 1 when curling right, else mPageNo; without one it is mPageNo when curling
                // right, else mPageNo + 1.
                if (mState.mIsSpread) {
                    if (mState.mIsHavingCover) {
                        if (mState.mIsCurlToRight)
                            pageNo = mPageNo - 1;
                        else
                            pageNo = mPageNo;
                    } else {
                        if (mState.mIsCurlToRight)
                            pageNo = mPageNo;
                        else
                            pageNo = mPageNo + 1;
                    }
                } else
                    pageNo = mPageNo;
                // A page outside 0..mPageCount-1, as at either end of the book, yields no bitmap.
                if (pageNo < 0 || pageNo > (mState.mPageCount - 1))
                    return null;
                bit = getHDBitmap(pageNo, mPageW, mPageH, mTranX, mTranY, w, h);
            } else {
                // The composite canvas covers the whole region; any part not drawn by a slice is
                // left blank.
                Bitmap tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                // Without a cover, curling left from page 4 gives left page 4 and right page 5;
                // curling right gives left 5 and right 4.
                if (mState.mIsSpread) {
                    if (mState.mIsHavingCover) {
                        if (mState.mIsCurlToRight) {
                            mLeftPageNo = mPageNo;
                            mRightPageNo = mPageNo - 1;
                        } else {
                            mLeftPageNo = mPageNo - 1;
                            mRightPageNo = mPageNo;
                        }
                    } else {
                        if (mState.mIsCurlToRight) {
                            mLeftPageNo = mPageNo + 1;
                            mRightPageNo = mPageNo;
                        } else {
                            mLeftPageNo = mPageNo;
                            mRightPageNo = mPageNo + 1;
                        }
                    }
                }

                Canvas canvas = new Canvas(tmp);
                if (mLeftPageNo >= 0 && mLeftPageNo <= (mState.mPageCount - 1)) {
                    // The left slice runs from tranX to the page's right edge, mPageW - mTranX
                    // wide, and is drawn at the canvas origin.
                    Bitmap l = getHDBitmap(mLeftPageNo, mPageW, mPageH, mTranX, mTranY, mPageW - mTranX, h);
                    if (l != null) {
                        Rect src = new Rect(0, 0, l.getWidth(), l.getHeight());
                        canvas.drawBitmap(l, src, src, null);
                        // Each slice is recycled right after being copied onto the composite, so
                        // only one extra page bitmap is held at a time.
                        recyle(l);
                    }
                }

                if (mRightPageNo >= 0 && mRightPageNo <= (mState.mPageCount - 1)) {
                    // The right slice starts at the page's left edge, is as wide as the rest of
                    // the region and is placed after the left slice. With pageW 1000, tranX 700
                    // and w 600, each slice is 300 wide and the right one fills x 300 to 600. A
                    // non-positive width makes getHDBitmap return null and the slice is skipped.
                    Bitmap r = getHDBitmap(mRightPageNo, mPageW, mPageH, 0, mTranY, w - (mPageW - mTranX), h);
                    if (r != null) {
                        Rect src = new Rect(0, 0, r.getWidth(), r.getHeight());
                        Rect dst = new Rect((mPageW - mTranX), 0, w, h);
                        canvas.drawBitmap(r, src, dst, null);
                        recyle(r);
                    }
                }
                bit = tmp;
            }
        }

        // Rechecked after rendering because drawing can take long; a stale result is freed here
        // rather than passed to the UI.
        if (bit != null && (isCancelled() || mState.mScreenStatuChanged)) {
            recyle(bit);
            bit = null;
        }

        return bit;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result == null)
            return;
        // hashCode identifies this task instance to the activity alongside the target view and
        // page.
        mActivity.updateDirtyView(hashCode(), mImageView, result, mPageNo);
    }

    private void recyle(Bitmap result) {
        if (result != null)
            result.recycle();
    }

    /**
     * Returns null without drawing when the core or state is missing or the requested width or
     * height is not positive.
     */
    private Bitmap getHDBitmap(int pageNo, int pageW, int pageH, int tranX, int tranY, int w, int h) {
        Bitmap hdBitmap;
        if (mCore == null || mState == null || w <= 0 || h <= 0)
            return null;

        // The page is drawn before the range check below, so pages outside the range get no
        // overlays.
        hdBitmap = mCore.drawPage(10, pageNo, pageW, pageH, tranX, tranY, w, h, true);

        if (pageNo >= 0 && pageNo < mState.mPageCount) {
            LinkInfo[] links = mCore.getPageLinks(pageNo);
            if (links != null) {
                // tranX, tranY and pageW let Find map page coordinates of links into this cropped
                // region.
                hdBitmap = mFind.drawLinkCoordinate(pageNo, hdBitmap, links, tranX, tranY, pageW);
            }
            
            // Version 2 draws the shared SearchTaskResult hit; version 3 draws this task's own
            // Text; each needs the one-based hit page minus 1 to equal pageNo.
            if(mServerVersion == 2){
                if (hdBitmap != null && SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber - 1 == pageNo) {
                    hdBitmap = mFind.drawFindCoordinate(pageNo, hdBitmap, SearchTaskResult.get().searchBoxes, tranX, tranY, pageW);
                }
            }else if(mServerVersion == 3){
                if (mText != null && pageNo == mText.getPageNo() - 1) {
                    hdBitmap = mFind.drawFindCoordinate(pageNo, hdBitmap, mText, tranX, tranY, pageW);
                }
            }
        }

        return hdBitmap;

    }

}

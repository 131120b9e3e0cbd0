/*
 * Renders high-resolution page bitmaps in the background and hands them to
 * GLRichActivity.updateHDBitmap keyed by slot. doInBackground picks between a landscape two-page
 * spread and a single page. Each slot (1 or 2) gets either the activity's default bitmap or a page
 * drawn by ShiftCore to fit the display. Link marks and search-hit marks are drawn over it, and
 * slot 2 is mirrored. Any bitmap finished after cancellation is recycled rather than stored.
 */
package com.bravano.vvportal.viewer.push.task;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.find.Find;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichPage;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfo;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;
import com.bravano.vvportal.viewer.push.search.SearchTaskResult;
import com.bravano.vvportal.viewer.push.util.ViewerUtil;

import java.util.HashMap;

public class LoadHDBitmapTask extends AsyncTask<Void, Void, HashMap<Integer, Bitmap>> {

    private GLRichActivity mActivity;
    private ShiftCore mCore;
    private Find mFind;
    private int[][] mPageSize;
    private ViewerState mState;
    private int mPageNo;
    private GLRichPage mPage;
    private int mViewType;
    private int mDisplayW;
    private int mDisplayH;

    /**
     * Zero-based page indexes to render: two entries in spread mode, one otherwise; any other
     * length yields an empty result.
     */
    private int mPageNos[];

    /**
     * Result keyed by slot: 1 and 2 are the two halves of a spread; a single page fills both.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Bitmap> mBits = new HashMap<Integer, Bitmap>();
    private Text mSearchText;
    /**
     * Chooses the search overlay source: 2 reads the SearchTaskResult singleton, 3 uses
     * mSearchText, any other value draws no hits.
     */
    private int mServerVersion;

    private LoadHDBitmapTask(GLRichActivity activity, ShiftCore core, Find find, int[][] pageSize, ViewerState state, int pageNos[], int pageNo,
            int viewType, GLRichPage page) {
        this.mActivity = activity;
        this.mCore = core;
        this.mFind = find;
        this.mPageSize = pageSize;
        this.mState = state;
        this.mPageNos = pageNos;
        this.mPageNo = pageNo;
        this.mPage = page;
        this.mViewType = viewType;
        // Display size is captured once here, so a rotation after construction is not reflected in
        // the fit calculation.
        mDisplayW = mState.mDisplayInfo.getWidthPixels();
        mDisplayH = mState.mDisplayInfo.getHeightPixels();
    }
    
    public LoadHDBitmapTask(GLRichActivity activity, ShiftCore core, Find find, int[][] pageSize, ViewerState state, int pageNos[], int pageNo, int viewType, GLRichPage page, Text text, int serverVersion){
        this(activity, core, find, pageSize, state, pageNos, pageNo, viewType, page);
        mSearchText = text;
        mServerVersion = serverVersion;
    }

    @Override
    protected HashMap<Integer, Bitmap> doInBackground(Void... params) {
        mBits.clear();
        try {
            // An early empty map still reaches onPostExecute when only mScreenStatuChanged is set;
            // a cancelled task skips onPostExecute.
            if (isCancelled() || mState.mScreenStatuChanged)
                return mBits;
            if (mState.isLandscape() && mState.mIsSpread) {
                int current = mState.getCurrentPageNo();
                // The spread page numbers are reduced by 1 so they compare against the zero-based
                // entries of mPageNos.
                int left = mState.getSpreadLeftPageNo(current) - 1;
                int right = mState.getSpreadRightPageNo(current) - 1;

                if (mPageNos.length != 2)
                    return mBits;
                // Abandons the work when neither requested page belongs to the spread now on
                // screen, so a stale task renders nothing.
                if (mPageNos[0] != left && mPageNos[0] != right && mPageNos[1] != left && mPageNos[1] != right)
                    return mBits;

                // 1001 puts a default bitmap in slot 1 and an HD render in slot 2; 1000 is the
                // reverse; any other value leaves the map empty.
                if (mViewType == 1001) {
                    getDefaultBitmap(mPageNos[0], 1);
                    getBitmapHD(mPageNos[1], 2);
                } else if (mViewType == 1000) {
                    getBitmapHD(mPageNos[0], 1);
                    getDefaultBitmap(mPageNos[1], 2);
                }
            } else {
                if (mPageNos.length != 1)
                    return mBits;
                getBitmapHD(mPageNos[0], 3);
            }
        } catch (OutOfMemoryError e) {
            return mBits;
        }
        return mBits;
    }

    @Override
    protected void onPostExecute(HashMap<Integer, Bitmap> result) {
        mActivity.updateHDBitmap(mPageNo, mViewType, mPage, result);
    }

    /**
     * The default bitmap is stored under the given slot, or recycled at once if the task was
     * cancelled meanwhile.
     */
    private void getDefaultBitmap(int page, int viewType) {
        Bitmap bit = mActivity.getDefaultBitmap(page);
        if (!isCancelled())
            mBits.put(viewType, bit);
        else
            ViewerUtil.recyle(bit);
    }

    private void getBitmapHD(int page, int viewType) {
        final float dWidth;
        final float dHeight;
        // Each spread page gets half the display width; the halving is integer division, so a
        // 2001-pixel width gives 1000.
        if (mState.isLandscape() && mState.mIsSpread) {
            dWidth = mDisplayW / 2;
            dHeight = mDisplayH;
        } else {
            dWidth = mDisplayW;
            dHeight = mDisplayH;
        }
        Bitmap bm;
        // Compares aspect ratios to decide which side limits the fit. With a 1000x1200 area (ratio
        // 0.83), an 800x600 page (1.33) is fitted to width: scale 1.25, giving 1000x750. A 600x800
        // page (0.75) is fitted to height: scale 1.5, giving 900x1200.
        if (dWidth / dHeight < (float) mPageSize[page][0] / mPageSize[page][1]) {
            float imgSizeWide = dWidth / mPageSize[page][0];
            // The two drawPage calls differ in their first argument (9 or 8) and in which
            // dimension is held at the display size.
            bm = mCore.drawPage(9, page, (int) dWidth, (int) (mPageSize[page][1] * imgSizeWide), 0, 0, (int) dWidth,
                    (int) (mPageSize[page][1] * imgSizeWide), true);
        } else {
            float imgSizeWide = dHeight / mPageSize[page][1];
            bm = mCore.drawPage(8, page, (int) (mPageSize[page][0] * imgSizeWide), (int) dHeight, 0, 0,
                    (int) (mPageSize[page][0] * imgSizeWide), (int) dHeight, true);
        }

        // Link marks are drawn only on a successful render; Find may return a new bitmap, so bm is
        // reassigned.
        if (bm != null) {
            LinkInfo links[] = mCore.getPageLinks(page);
            if (links != null) {
                bm = mFind.drawLinkCoordinate(page, bm, links);
            }
        }
        
        if(mServerVersion == 2){
            // Hits are drawn only when the stored result's one-based page number matches this
            // zero-based page.
            if (bm != null && SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber - 1 == page) {
                bm = mFind.drawFindCoordinate(page, bm, SearchTaskResult.get().searchBoxes);
            }
        }else if(mServerVersion == 3){
            if (bm != null && mSearchText != null && mSearchText.getPageNo() - 1 == page) {
                bm = mFind.drawFindCoordinate(page, bm, mSearchText);
            }
        }
        

        // Slot 2 is mirrored horizontally; a null render stays null through createMirrorBitmap.
        if (viewType == 2)
            bm = createMirrorBitmap(bm);

        if (!isCancelled()) {
            // A single page goes into both slots as the same bitmap object.
            if (viewType == 3) {
                mBits.put(1, bm);
                mBits.put(2, bm);
            } else {
                mBits.put(viewType, bm);
            }
        } else
            ViewerUtil.recyle(bm);
    }

    /**
     * Builds an RGB_565 copy flipped left to right: scale -1 then shift by the width maps x to
     * width - x, so on a 900-pixel bitmap x=100 lands at 800. The source is recycled, so callers
     * must use only the returned bitmap.
     */
    private Bitmap createMirrorBitmap(Bitmap srcBitmap) {
        Bitmap mirrorBitmap;
        if (srcBitmap == null)
            mirrorBitmap = null;
        else {
            mirrorBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mirrorBitmap);
            Matrix m = canvas.getMatrix();
            m.setScale(-1, 1);
            m.postTranslate(srcBitmap.getWidth(), 0);
            canvas.drawBitmap(srcBitmap, m, new Paint());
            ViewerUtil.recyle(srcBitmap);
        }

        return mirrorBitmap;
    }

}

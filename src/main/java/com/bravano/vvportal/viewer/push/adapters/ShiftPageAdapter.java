/*
 * Supplies page views for a paged reader, with one page per position or, in landscape spread mode,
 * two facing pages per position. A view whose size is not yet known is set to blank first. A
 * background task on the app thread pool then measures the page or spread through the core.
 * Results are cached by position, so later binds of that position set the size at once.
 */
package com.bravano.vvportal.viewer.push.adapters;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftPageView;
import com.bravano.vvportal.viewer.push.task.AsyncTask;

public class ShiftPageAdapter extends BaseAdapter {
	private final Context mContext;

	private final ShiftCore mCore;
	/**
	 * Sizes already measured, keyed by adapter position; filled only from onPostExecute.
	 */
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	private int[][] mAllPageSize;
	private ViewerState mState;
	
	public ShiftPageAdapter(Context c, ShiftCore core, int[][] pageSize, ViewerState state) {
		mContext = c;
		mCore = core;
		mAllPageSize = pageSize;
		mState = state;
	}

	public int getCount() {
		// In spread mode with a cover, page 0 stands alone, so 7 pages give 7/2+1 = 4 positions;
		// without a cover, pages pair from 0, so 7 pages give 4 positions and 8 pages give 4.
		if (mState.isLandscape() && mState.mIsSpread) {
			if (mState.mIsHavingCover) {
				return mState.mPageCount / 2 + 1;
			} else {
				if (mState.mPageCount % 2 == 0) {
					return mState.mPageCount / 2;
				} else {
					return mState.mPageCount / 2 + 1;
				}
			}
		}
		
		return mState.mPageCount;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ShiftPageView v;
		if (convertView == null) {
			v = new ShiftPageView(mContext, mCore, mAllPageSize, 
									new Point(mState.mDisplayInfo.getWidthPixels(), 
											  mState.mDisplayInfo.getHeightPixels()), mState);
		} else {
			v = (ShiftPageView) convertView;
		}

		PointF pageSize = mPageSizes.get(position);
		if (pageSize != null) {
			v.setPage(position, pageSize);
		} else {
			// Until the size is known the view gets blank for this position, and measuring runs
			// off the main thread so binding does not wait for the core.
			v.blank(position);
			final ShiftPageView view = v;
			AsyncTask<Void,Void,PointF> sizingTask = new AsyncTask<Void,Void,PointF>() {

				@Override
				protected PointF doInBackground(Void... params) {
					if (mState.isLandscape() && mState.mIsSpread) {
						PointF pointF = new PointF();
						// Positions (counted from the end when curling right) map to pages 2p and
						// 2p+1 (2p-1 and 2p after a lone cover); a lone page gets twice its own
						// width so the spread keeps the same shape.
						int pos = mState.mIsCurlToRight ? getCount() - 1 - position : position;
						int first = mState.mIsHavingCover ? pos * 2 - 1 : pos * 2;
						// With 7 pages and a cover, pos 3 gives first 5 and pairs pages 5 and 6;
						// pos 0 gives first -1, which fails this test and falls back to page 0
						// alone.
						if(first >= 0 && first + 1 < mState.mPageCount) {
							pointF.x = mCore.getPageSize(first).x + mCore.getPageSize(first + 1).x;
							pointF.y = Math.max(mCore.getPageSize(first).y, mCore.getPageSize(first + 1).y);
						} else {
							int page = Math.max(first, 0);
							pointF.x = mCore.getPageSize(page).x * 2;
							pointF.y = mCore.getPageSize(page).y;
						}
						return pointF;
					} else {
						return mCore.getPageSize(position);
					}
				}

				@Override
				protected void onPostExecute(PointF result) {
					mPageSizes.put(position, result);
					// The view may have been recycled for another position while the task ran, so
					// it is updated only if it still shows this one; the cache entry is kept
					// either way.
					if (view.getPage() == position)
						view.setPage(position, result);
				}
			};
			
			sizingTask.executeOnExecutor(MyApplication.threadPool);
		}

		return v;
	}
}

/*
 * Walks pages from a start index in steps of the increment on a background thread, stopping at the
 * first page with hits, at either end of the document, on cancel, or when paused. Each visited
 * index is published as progress. The abstract hooks run on the UI thread: onSearchEnd for a hit
 * or an exhausted range, onSearchPause for a pause without a result, onSearchCancel after cancel.
 * setSearchParams must be called before execute.
 */
package com.bravano.vvportal.viewer.push.search;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;

abstract class SearchAsyncTask extends AsyncTask<Void, Integer, SearchTaskResult> {
	private ShiftCore mCore;
	private boolean mIsPaused = false;
	private int mPauseIndex;
	private String mKeyword;
	private int mStartIndex;
	private int mIncrement;
	public SearchAsyncTask(Context context, ShiftCore core) {
		mCore = core;
	}
	
	public void setSearchParams(int startIndex, int increment, String keyword) {
		mStartIndex = startIndex;
		mIncrement = increment;
		mKeyword = keyword;
	}

	@Override
	protected SearchTaskResult doInBackground(Void... params) {
		int index = mStartIndex;
		int increment = mIncrement;
		SearchTaskResult result;
		// Example: start 4 with increment -1 searches pages 4, 3, 2, 1, 0 and stops when the index
		// reaches -1.
		while (!mIsPaused && index >= 0 && index < mCore.countPages() && !isCancelled()) {
			publishProgress(index);
			RectF searchHits[] = mCore.searchPage(index, mKeyword);
			if (searchHits != null && searchHits.length > 0) {
				// The result carries a 1-based page number, so a hit at index 4 reports page 5.
				result = new SearchTaskResult(mKeyword, index + 1, searchHits);
				return result;
			}

			index += increment;
		}

		// Records the 1-based page the walk stopped at so a later search can resume from there.
		mPauseIndex = index + 1;

		return null;
	}
	
	@Override
	protected void onCancelled() {
		onSearchCancel();
	}

	@Override
	protected void onPostExecute(SearchTaskResult result) {
		// A paused run without a result reports onSearchPause instead of onSearchEnd; the flag is
		// reset so the same task object reads as not paused.
		boolean paused = mIsPaused && result == null;
		mIsPaused = false;
		if (paused)
			onSearchPause(mKeyword, mPauseIndex, mIncrement);
		else
			onSearchEnd(mKeyword, result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onSearchStart(mStartIndex);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		onSearching(values[0]);
	}

	public void pause() {
		mIsPaused = true;
	}

	protected abstract void onSearchStart(int startIndex);
	protected abstract void onSearching(int index);
	protected abstract void onSearchPause(String keyword, int pauseIndex, int increment);
	protected abstract void onSearchCancel();
	protected abstract void onSearchEnd(String keyword, SearchTaskResult result);
}

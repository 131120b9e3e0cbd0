/*
 * Owns one SearchAsyncTask at a time and builds a fresh one for each startSearch, because an
 * AsyncTask can execute only once; its hooks are forwarded to an optional OnSearchListener. Two
 * atomic flags track state for callers: startSearch sets searching, pauseSearch clears searching
 * and sets paused, and an end or cancel of the current task clears both. direction becomes the
 * page step and pageNo the 0-based start index.
 */
package com.bravano.vvportal.viewer.push.search;

import android.content.Context;
import android.os.AsyncTask;

import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;

import java.util.concurrent.atomic.AtomicBoolean;

public class SearchEngine {
	private SearchAsyncTask mSearchTask;
	private AtomicBoolean mIsPaused = new AtomicBoolean(false);
	private AtomicBoolean mIsSearching = new AtomicBoolean(false);
	
	private ShiftCore mCore;
	private Context mContext;
	
	public interface OnSearchListener {
		void onSearchStart(int pageIndex);
		void onSearching(int pageIndex);
		void onSearchPause(String keyword, int pageIndex, int increment);
		void onSearchCancel();
		void onSearchEnd(String keyword, SearchTaskResult result);
	}
	private OnSearchListener mOnSearchListener;
	
	public SearchEngine(Context context, ShiftCore core){
		mCore = core;
		mContext = context;
		mIsPaused.set(false);
		mIsSearching.set(false);
	}
	
	private void initEngine(Context context, ShiftCore core) {
		mSearchTask = new SearchAsyncTask(context, core) {
			@Override
			protected void onSearchStart(int index) {
				if(mOnSearchListener != null) {
					mOnSearchListener.onSearchStart(index);
				}
			}
			
			@Override
			protected void onSearching(int index) {
				if(mOnSearchListener != null) {
					mOnSearchListener.onSearching(index);
				}
			}
			
			@Override
			protected void onSearchCancel() {
				// A cancel coming from a task that has since been replaced by a newer one is
				// ignored, so it cannot reset the flags of the running search.
				if (SearchEngine.this.mSearchTask != null && SearchEngine.this.mSearchTask != this) {
					return;
				}
				mIsSearching.set(false);
				mIsPaused.set(false);
				if(mOnSearchListener != null) {
					mOnSearchListener.onSearchCancel();
				}
			}
			
			@Override
			protected void onSearchEnd(String keyword, SearchTaskResult result) {
				mIsSearching.set(false);
				mIsPaused.set(false);
				if(mOnSearchListener != null) {
					mOnSearchListener.onSearchEnd(keyword, result);
				}
			}
			
			@Override
			protected void onSearchPause(String keyword, int pauseIndex, int increment) {
				if(mOnSearchListener != null) {
					mOnSearchListener.onSearchPause(keyword, pauseIndex, increment);
				}
			}
		};
	}
	
	public void startSearch(String keyword, int direction, int pageNo) {
		if (mCore != null) {
			// Any running task is cancelled before the new one is created.
			stopSearch();
			initEngine(mContext, mCore);
			
			mIsSearching.set(true);
			mIsPaused.set(false);
			mSearchTask.setSearchParams(pageNo, direction, keyword);
			mSearchTask.execute();
		}
	}
	
	public void stopSearch() {
		// Only a RUNNING task is cancelled and released; a pending or finished task reference is
		// left in place.
		if(mSearchTask != null && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
		mIsSearching.set(false);
	}
	
	public void pauseSearch() {
		if(mSearchTask != null) {
			mSearchTask.pause();			
		}
		mIsSearching.set(false);
		mIsPaused.set(true);
	}
	
	public boolean isSearching() {
		return mIsSearching.get();
	}
	
	public void setOnSearchListener(OnSearchListener listener) {
		mOnSearchListener = listener;
	}
	
	public boolean isPaused() {
		return mIsPaused.get();
	}
}

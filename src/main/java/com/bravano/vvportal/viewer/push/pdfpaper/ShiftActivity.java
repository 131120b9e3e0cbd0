/*
 * Reader screen that puts a ShiftReaderView, fed by a ShiftPageAdapter, into the shift_page_layout
 * frame and keeps the navigator in step with the page shown. onCreate runs the base beginCreate,
 * then createUI, endCreate and the default search, then jumps to the current page. A configuration
 * change clears the views and repeats that build with fresh display info. The rich-turn button and
 * toPaint pass the current page to another activity and finish this one. onPause saves the
 * displayed index and rewrites the shared state's page number.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.adapters.ShiftPageAdapter;
import com.bravano.vvportal.viewer.push.common.DisplayInfo;
import com.bravano.vvportal.viewer.push.common.ViewerConstants;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.paint.PaintActivity;

public class ShiftActivity extends ViewerBaseActivity
{
	public Context mContext = ShiftActivity.this; 
	
	private String         mFileName;
	private ShiftReaderView mDocView;
	private FrameLayout    mDocViewlayout;
	int                    pageNo;
	
	public void createUI()
	{		
		mDocView = new ShiftReaderView(this,mState) {
			@Override
			protected void onMoveToChild(int i) {
				// Runs when the reader settles on child i: the state's index-to-page conversion
				// gets the adapter count, then the navigator number is refreshed.
				mState.convertIndexToPageNo(getAdapter().getCount(), i);
				setNavigatorPageNum();
			}

			@Override
			protected void onDocMotion() {
			}

			@Override
			protected void singleTapCenterArea() {
				setNavigatorMenuDisplay();
			}
		};
		
		// Sizes for every page are read before the adapter is built, because the adapter and later
		// code share this array.
		mPageSize = mCore.getPageSizes(mState.mPageCount);
		mDocView.setAdapter(new ShiftPageAdapter(this,mCore, mPageSize,mState));
		initViewerWidgets();//必须放后面
		setWidgetsListener();
		
		// Opens the curl-style reader with the current page, the cover, spread and direction
		// flags, the server version, the incoming drm_key and an empty keyword, then finishes this
		// screen.
		mRichTurnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ShiftActivity.this, GLRichActivity.class);
				intent.putExtra("page_no", mState.getCurrentPageNo());
				intent.putExtra("is_have_cover", mState.mIsHavingCover);
				intent.putExtra("is_spread", mState.mIsSpread);
				intent.putExtra("is_curl_to_right", mState.mIsCurlToRight);
				intent.putExtra("keyword", "");
				intent.putExtra("server_version", mServerVersion);
				intent.putExtra("drm_key", getIntent().getStringExtra("drm_key"));
				startActivity(intent);
				finish();
			}
		});
		
		mDocViewlayout = (FrameLayout) findViewById(R.id.shift_page_layout);
		mDocViewlayout.addView(mDocView);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result code of zero or more is taken as the view index to show; negative codes leave
		// the reader where it is.
		if (resultCode >= 0){
			mDocView.setDisplayedViewIndex(resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every child view and the frame's content are removed so that createUI can add a new
		// reader view to an empty frame.
		mDocView.removeAllViewsInLayout();
		mGridView.removeAllViewsInLayout();
		mThumbnailsGallery.removeAllViewsInLayout();
		mDocViewlayout.removeAllViews();
	
		System.gc();
		
		// Display info is recomputed before createUI so that the rebuilt view lays out for the new
		// screen.
		mState.mDisplayInfo = new DisplayInfo(this);
		ShiftActivity.this.createUI();
		ShiftActivity.this.endCreate();
		
		ShiftActivity.this.showCurrentPage(mState.getCurrentPageNo());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shift_layout);
		// Order matters here: the base setup runs before createUI, endCreate runs after it, and
		// the page jump comes last, once the adapter exists.
		super.beginCreate();
		createUI();
		endCreate();
		defaultStartSearch();//必须放后面
		
		showCurrentPage(mState.getCurrentPageNo());
	}
	
	/**
	 * Stores the page number, turns it into a child index using the adapter count, updates the
	 * navigator, then shows that index and lays out the children again.
	 */
	protected void showCurrentPage(int pageNo)
	{	
		
		mState.setCurrentPageNo(pageNo);
		int                   index = mState.convertPageNoToIndex(mDocView.getAdapter().getCount(),mState.getCurrentPageNo());
		setNavigatorPageNum();		
		mDocView.setDisplayedViewIndex(index);
		mDocView.resetupChildren();
	}
	

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mSearchEngine != null) mSearchEngine.stopSearch();

		// Saves the displayed index in this activity's private preferences under "page" plus the
		// file name.
		if (mFileName != null && mDocView != null)
		{
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("page" + mFileName, mDocView.getDisplayedViewIndex());
			edit.commit();
		}
		// Example with 10 pages: pageNo 3 gives 6 < 10, so the page becomes 6, or 5 when
		// isBookChangedEvenPage is false; pageNo 5 gives 10, so the page becomes 10.
		if(pageNo * 2 < mState.mPageCount){
			mState.mPageNo = ViewerConstants.isBookChangedEvenPage ? pageNo * 2 : pageNo * 2 -1;
		}else{
			mState.mPageNo = mState.mPageCount;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		setNavigatorOrMenuStatu();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override	
  	public void cleanClick() {
  	}
	
	public void userLogin(){
		
	}
	
	/**
	 * Takes a View so that it can be bound as a click handler; it opens the paint screen at the
	 * current page and finishes this one.
	 */
	public void toPaint(View v){
		Intent intent = new Intent(this, PaintActivity.class);
		intent.putExtra("pageNum", mState.getCurrentPageNo());
		startActivity(intent);
		finish();
	}


	@Override
	protected void clearSearchResultPage() {
		// The cast expects the displayed view to be a ShiftView; when nothing is displayed,
		// nothing is cleared.
		final ShiftView      view = (ShiftView)mDocView.getDisplayedView();
		
		if (view != null)
			view.deselectText();
		
	}
}

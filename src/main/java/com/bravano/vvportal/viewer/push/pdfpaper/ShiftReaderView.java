/*
 * A paging reader view that adds text selection, link following and edge-tap page turns on top of
 * ReaderView. Scroll and fling callbacks branch on mSelecting: while it is set, drags select text
 * on the displayed ShiftView and flings are swallowed; otherwise both go to the base class.
 * tapDisabled is raised when a pinch begins and cleared on the next ACTION_DOWN, so the tap that
 * ends a pinch is ignored. Every child is cast to ShiftView, so each page view must be one.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.search.SearchTaskResult;

public class ShiftReaderView extends ReaderView {
	private final Context mContext;
    private  ViewerState mState;
	private boolean mSelecting;
	private boolean tapDisabled;
	private int mLeftTapAreaX;
    private int mRightTapAreaX;

	public ShiftReaderView(Activity act, ViewerState viewerState) {
		super(act,viewerState);
		mContext = act;
        mState = viewerState;
		mSelecting = false;
		tapDisabled = false;

        // Tap zones split the width in fifths: at 1080 pixels the left boundary is 216 and the
        // right is 864, and taps between them count as center taps.
        mLeftTapAreaX = getLeftSingleTapArea(viewerState.mDisplayInfo.getWidthPixels());
        mRightTapAreaX = getRightSingleTapArea(viewerState.mDisplayInfo.getWidthPixels());
	}

	@Override
	protected void onChildSetup(int i, View v) {
		((ShiftView)v).setChangeReporter(new Runnable() {
			public void run() {
				applyToChildren(new ViewMapper() {
					void applyToView(View view) {
						((ShiftView)view).update();
					}
				});
			}
		});
	}

	protected void onDocMotion() {}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!mSelecting)
			return super.onFling(e1, e2, velocityX, velocityY);
		else
			return true;
	}

	@Override
	protected void onMoveToChild(int i) {
		// pageNumber is 1-based and i is 0-based, so a stored hit for page 3 matches i == 2; a hit
		// for any other page is dropped and the children are set up again without it.
		if (SearchTaskResult.get() != null
				&& SearchTaskResult.get().pageNumber-1 != i) {
			SearchTaskResult.set(null);
			resetupChildren();
		}
	}

	@Override
	protected void onNotInUse(View v) {
		((ShiftView)v).releaseResources();
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector d) {
		// Ignore taps until the next touch down.
		tapDisabled = true;
		return super.onScaleBegin(d);
	}

	@Override
	protected void onScaleChild(View v, Float scale) {
		((ShiftView)v).setScale(scale);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!mSelecting) {
			if (!tapDisabled)
				onDocMotion();
			return super.onScroll(e1, e2, distanceX, distanceY);
		} else {
			ShiftView pageView = (ShiftView)getDisplayedView();
			if (pageView != null)
				pageView.selectText(e1.getX(), e1.getY(), e2.getX(), e2.getY());
			return true;
		}
	}

	@Override
	protected void onSettle(View v) {
			((ShiftView)v).addHq(false);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Checks run in order: the page's own click handling, then links, then the edge zones
		// (only at zoom 1.0), then the center hook. The base class still receives the tap in every
		// case.
		if (!mSelecting && !tapDisabled) {
			ShiftView pageView = (ShiftView)getDisplayedView();
			if(pageView == null || !pageView.passClickEvent(e.getX(), e.getY())){
				LinkInfo link = null;
				if (pageView != null)
					link = pageView.hitLink(e.getX(), e.getY());
				if (link != null) {
					link.acceptVisitor(new LinkInfoVisitor() {
						
						@Override
						public void visitRemote(LinkInfoRemote li) {
							
						}

						@Override
						public void visitInternal(LinkInfoInternal li) {
							// 0 index based 
							if (mState.isLandscape() && mState.mIsSpread) {

									int index = 0;
									
									if (mState.mIsCurlToRight) {

										index = (mState.mPageCount - li.pageNumber) / 2 ;
									} else
										index = li.pageNumber / 2;
									
									// With a cover the first view holds one page, so odd page
									// numbers sit one view earlier (right curl) or later (left curl).
									if (mState.mIsHavingCover && !(li.pageNumber % 2 == 0))
										index += mState.mIsCurlToRight ? -1 : 1;
									setDisplayedViewIndex(index);
							} else {

								int index = 0;
								
								// Right curl reverses page order: with pageCount 10, pageNumber 0
								// maps to view 9 and pageNumber 9 to view 0.
								if (mState.mIsCurlToRight)
									index = mState.mPageCount - (li.pageNumber + 1);
								else
									index = li.pageNumber;
								
								setDisplayedViewIndex(index);
							}

						}
						
						@Override
						public void visitExternal(LinkInfoExternal li) {
							// A link with no app to handle it is only logged, so the tap does not
							// crash the viewer.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(li.url));
							try {
								mContext.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								LogTool.logDown("no activity for link: " + e);
							}
						}
					});
				}
				else if(mState.zoomNB == 1.0f && e.getX() < mLeftTapAreaX){
                    super.smartMoveBackwards();
				}
                else if(mState.zoomNB == 1.0f && e.getX() > mRightTapAreaX){
                    super.smartMoveForwards();
                }
				else {
                    singleTapCenterArea();
				}
			}
		}
		return super.onSingleTapConfirmed(e);
	}

    /**
     * Empty here; protected so a subclass can act on taps that hit neither a link nor an edge
     * zone.
     */
    protected void singleTapCenterArea(){

    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each new gesture re-enables taps that a pinch had disabled.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			tapDisabled = false;

		return super.onTouchEvent(event);
	}

	@Override
	protected void onUnsettle(View v) {
		((ShiftView)v).removeHq();
	}

	/**
	 * The argument is not read; the call only sets up the children again.
	 */
	public void setLinksEnabled(boolean b) {
		resetupChildren();
	}

	public void setSelectionMode(boolean b) {
		mSelecting = b;
	}

    /**
     *
     * @param width mDisplayInfo.getWidthPixels()
     * @return mLeftTapAreaX, left single tap area boundary
     */
    private int getLeftSingleTapArea(int width){
        return width / 5;
    }

    /**
     *
     * @param width mDisplayInfo.getWidthPixels()
     * @return mRightTapAreaX, right single tap area boundary
     */
    private int getRightSingleTapArea(int width){
        return width * 4 / 5;
    }
}

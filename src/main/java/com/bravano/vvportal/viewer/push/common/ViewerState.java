/*
 * Tracks the reader's page position and display flags for one Activity. It converts between
 * 1-based page numbers, 0-based display indices and list indices in three modes: portrait,
 * landscape single page, and landscape spread. Each call reads the mode live from the Activity's
 * current orientation together with mIsSpread, mIsHavingCover and mIsCurlToRight, so results
 * change if the screen rotates between calls. mDisplayId is the position the paging methods move,
 * and mPageCount bounds most of them. reset() also clears the shared SearchTaskResult statics.
 */
package com.bravano.vvportal.viewer.push.common;

import android.app.Activity;
import android.content.res.Configuration;

import com.bravano.vvportal.viewer.push.search.SearchTaskResult;

/**
 * 阅读器的页面显示状态
 *
 */
public class ViewerState {
	
	//activitiy display state
	/**
	 * 页面属性
	 */
	public volatile boolean mIsScaling;
	public volatile boolean mIsSliding;
	public volatile boolean mIsFling;
	public volatile boolean mNotRendererHD;
	public volatile boolean mIsAnimate;
	public volatile boolean mIsCurling;
	/**
	 * Several clamps use mPageCount - 1. While the count is 0 they yield -1, so set the count
	 * before paging.
	 */
	public int mPageCount = 0;
	/**
	 * 书籍是否向右翻
	 */
	public boolean mIsCurlToRight = false;
	/**
	 *  是否单/双页
	 */
	public boolean mIsSpread = true;
	public volatile boolean mIsCancelCurl;
	public volatile boolean mIsMotionEvent;
	
	/**
	 * 页面结构
	 */
	public int mPageNo;
	public float mPageW;
	public float mPageH;
	private Activity mActivity;
	
	/**
	 * 页面bar
	 */
	public boolean mIsHavingCover;
	public boolean mThumbVisible;
	public boolean mOutlineVisible;
	public boolean mSearchBarVisible;
	public boolean mIsPopupWindowVisible;
	public boolean mMenuVisible;
	public float zoomNB = 1.0f;
	
	/**
	 * 搜索
	 */
	public String mSearchWord = "";
	public String mPauseSearchKeyword;
	public int mXscarollStart;
	public int mYscarollStart;
	public int mPauseSearchProgress;
	public int mPauseSearchDirection;
	/**
	 * 用于区分屏幕横竖转换的辨别
	 */
	public boolean mScreenStatuChanged = false;
	
	public DisplayInfo mDisplayInfo;
	
	/**
	 * 当前显示页的索引（页码 - 1）
	 */
	public int mDisplayId;

	
	public ViewerState(Activity activity){
		this.mActivity = activity;
		// reset runs here, so mDisplayId starts at 0 and search results are cleared whenever a
		// ViewerState is created.
		this.reset();
	}

	/**
	 * mPageCount, mIsSpread, mIsCurlToRight, mIsHavingCover, mPageNo, mIsSliding, mIsFling and
	 * mIsMotionEvent are left untouched.
	 */
	public void reset(){
		mIsCancelCurl = false;
		mIsAnimate = false;
		
		mIsCurling = false;

		mIsScaling = false;
		
		mThumbVisible = false;
		mOutlineVisible = false;
		mSearchBarVisible = false;
		
		mIsPopupWindowVisible = false;
		mMenuVisible = false;
		
		mSearchWord = "";
		
		//清除搜索结果
		SearchTaskResult.set(null);
		SearchTaskResult.setPreResult(null);
		
		//清除显示的界面id（需要重新设置）
		mDisplayId = 0;
		
		mScreenStatuChanged = false;
	}
	
	public void setPageInfo(int mPageW, int mPageH){
		this.mPageW = mPageW;
		this.mPageH = mPageH;
	}

	/**
	 * 获取当前的页码<br />
	 * !!!!!粗略的数!!!!!
	 */
	public final int getCurrentPageNo(){
		return this.mDisplayId + 1;
	}
	
	/**
	 * 跳转页面
	 * @param pageNo
	 */
	public final void setCurrentPageNo(int pageNo){
		// In landscape spread the index snaps to a spread boundary and is not clamped. With a
		// cover, pages 4 and 5 both give 4, so getCurrentPageNo reports 5. Without a cover, pages
		// 3 and 4 both give 2, so it reports 3.
		if(isLandscape() && mIsSpread){
			if(mIsHavingCover){
				if(pageNo % 2 == 0){
					mDisplayId = pageNo;
				}else{
					mDisplayId = pageNo - 1;
				}
			}else{
				if(pageNo % 2 == 0){
					mDisplayId = pageNo - 2;
				}else{
					mDisplayId = pageNo - 1;
				}
			}
		}else{
			// In the other modes the index is clamped to 0..mPageCount-1. Page 0 gives 0, and a
			// page past the end gives the last index.
			mDisplayId = Math.min(Math.max(0, pageNo - 1), mPageCount - 1);
		}
	}
	
	/**
	 * 获取当前的方位是否为竖屏
	 * 
	 * @return 竖屏状态
	 */
	public final Boolean isPortrait(){
		return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * 获取当前的方位是否为横屏
	 * 
	 * @return 横屏状态
	 */
	public final Boolean isLandscape(){
		return getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	 }
	
	private final int getOrientation() {
		return mActivity.getResources().getConfiguration().orientation;
	}
	
	/**
	 * 获取状态栏高度
	 */
	public int getStatusBarHeight( Activity activity ) {
		int result = 0;
		// Returns 0 when the platform's status_bar_height dimension is not found. This source is
		// separate from DisplayInfo's visible-frame measurement.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * 获取左侧页面的页码
	 * 
	 * @param pageNo
	 */
	public final int getSpreadLeftPageNo(int pageNo){
		if(isLandscape() && mIsSpread){
			return getLandLeftPageNo(pageNo);
		}else{
			return getPortLeftPageNo(pageNo);
		}
	}
	
	/**
	 * 屏幕方向切换时左侧页面的页码
	 * 参数说明参照getSpreadLeftPageNo
	 */
	public final int  getConfigChangedLeftPageNo(int pageNo){
		// Answers for the opposite orientation. When the screen is portrait it applies the
		// landscape spread rule, otherwise the single-page rule. mIsSpread is not checked.
		return isPortrait() ? getLandLeftPageNo(pageNo) : getPortLeftPageNo(pageNo);
	}
	
	/**
	 * 单页显示
	 */
	private int getPortLeftPageNo(int pageNo){
		return mIsCurlToRight ? pageNo : pageNo - 1;
	}
	
	/**
	 * 横屏双页
	 */
	private int getLandLeftPageNo(int pageNo){
		// Moves pageNo to the left page of its spread by parity, with no clamp to mPageCount. With
		// a cover and curl to left, odd page 5 becomes 4. Without a cover and curl to left, even
		// page 4 becomes 3.
		if(mIsHavingCover){
			if(mIsCurlToRight){
				if(pageNo % 2 == 0){
					pageNo = pageNo + 1;
				}
			}else{
				if(pageNo % 2 != 0){
					pageNo = pageNo - 1;
				}
			}
		}else{
			if(mIsCurlToRight){
				if(pageNo % 2 != 0){
					pageNo = pageNo + 1;
				}
			}else{
				if(pageNo % 2 == 0){
					pageNo = pageNo - 1;
				}
			}
		}
		return pageNo;
	}
	
	/**
	 * 获取右侧页面的页码
	 * 
	 * @param pageNo
	 */
	public final int getSpreadRightPageNo(int pageNo){
		if(isLandscape() && mIsSpread){
			return getLandRightPageNo(pageNo);
		}else{
			return getPortRightPageNo(pageNo);
		}
	}
	
	/**
	 * 屏幕方向切换时右侧页面的页码
	 * 参数说明参照getSpreadRightPageNo
	 */
	public final int getConfigChangedRightPageNo(int pageNo){
		return isPortrait() ? getLandRightPageNo(pageNo) : getPortRightPageNo(pageNo);
	}
	
	/**
	 * 单页显示
	 */
	private int getPortRightPageNo(int pageNo){
		return !mIsCurlToRight ? pageNo : pageNo - 1;
	}
	
	/**
	 * 横屏双页
	 */
	private int getLandRightPageNo(int pageNo){
		// Mirrors getLandLeftPageNo. With a cover and curl to left, page 4 becomes 5, so that
		// spread shows 4 on the left and 5 on the right.
		if(mIsHavingCover){
			if(mIsCurlToRight){
				if(pageNo % 2 != 0){
					pageNo = pageNo - 1;
				}
			}else{
				if(pageNo % 2 == 0){
					pageNo = pageNo + 1;
				}
			}
		}else{
			if(mIsCurlToRight){
				if(pageNo % 2 == 0){
					pageNo = pageNo - 1;
				}
			}else{
				if(pageNo % 2 != 0){
					pageNo = pageNo + 1;
				}
			}
		}
		return pageNo;
	}
	
	public final int getCurlLeftPreLoadPageNo(int pageNo){
		// In spread mode this reaches 2 or 3 pages away, depending on cover and direction. In the
		// other modes it reaches 1 forward or 2 back. Results are clamped to 1..mPageCount.
		// Example: landscape spread, cover, curl to left, page 10 gives 7.
		return isLandscape() && mIsSpread ? (mIsHavingCover ? (mIsCurlToRight ? Math.min(pageNo + 2, mPageCount) : Math.max(pageNo - 3, 1)) : (mIsCurlToRight ? Math.min(pageNo + 3, mPageCount) : Math.max(pageNo - 2, 1))) : (mIsCurlToRight ? Math.min(pageNo + 1, mPageCount) : Math.max(pageNo - 2, 1));
	}
	
	public final int getCurlRightPreLoadPageNo(int pageNo){
		return isLandscape() && mIsSpread ? (mIsHavingCover ? (mIsCurlToRight ? Math.max(pageNo - 3, 1) : Math.min(pageNo + 2, mPageCount)) : (mIsCurlToRight ? Math.max(pageNo - 2, 1) : Math.min(pageNo + 3, mPageCount))) : (mIsCurlToRight ? Math.max(pageNo - 2, 1) : Math.min(pageNo + 1, mPageCount));
	}
	
	/**
	 * 下一页的预加载数字
	 */
	public final int getNextPagePreLoadPageNo(int pageNo){
		// !isPortrait treats landscape and any other orientation alike, unlike the isLandscape
		// checks elsewhere. Example: with 10 pages in spread mode, page 9 gives min(11, 10) = 10.
		return !isPortrait() && mIsSpread ? Math.min(pageNo + 2, mPageCount) : Math.min(pageNo + 1, mPageCount);
	}
	
	/**
	 * 上一页的预加载数字
	 */
	public final int getPrevPagePreLoadPageNo(int pageNo){
		return !isPortrait() && mIsSpread ? Math.max(pageNo - 2, 1) : Math.max(pageNo - 1, 1);
	}
	
	/**
	 * 前进一页
	 */
	public void forwardPageNo(){
		// Spread mode adds 2 with no upper clamp. The other modes step by 1 and stop at mPageCount
		// - 1; with 5 pages, index 4 stays 4.
		if(isLandscape() && mIsSpread){
			mDisplayId += 2;
		}else{
			mDisplayId += 1;
			if(mDisplayId + 1 > mPageCount){
				mDisplayId = mPageCount - 1;
			}
		}
	}
	
	/**
	 * 后退一页
	 */
	public void previousPageNo(){
		if(isLandscape() && mIsSpread){
			mDisplayId = mDisplayId - 2;
		}else{
			mDisplayId = mDisplayId - 1;
		}
		// This lower clamp applies in every mode.
		if(mDisplayId < 0){
			mDisplayId = 0;
		}
	}
	
	/**
	 * 双页布局中需加载的两页索引
	 */
	public final int[] getSpreadLoadPageNos(int index, int viewType){
		// Returns two 0-based indices clamped to 0..mPageCount-1. With curl to right and index 3,
		// LEFT gives [4,3] and RIGHT gives [3,2]. With curl to left, LEFT gives [2,3] and RIGHT
		// gives [3,4]. Any other viewType leaves [0,0].
		int[] pageNos = new int[2];
		if(mIsCurlToRight){
			if(viewType == ViewerConstants.SPREAD_LEFT_PAGE){
				if(index + 1 >= mPageCount){
					pageNos[0] = mPageCount - 1;
				}else{
					pageNos[0] = index + 1;
				}
				if(index >= mPageCount){
					pageNos[1] = mPageCount - 1;
				}else{
					pageNos[1] = index;
				}
			}else if(viewType == ViewerConstants.SPREAD_RIGHT_PAGE){
				if(index <= 0){
					pageNos[0] = 0;
				}else{
					pageNos[0] = index;
				}
				if(index - 1 <= 0){
					pageNos[1] = 0;
				}else{
					pageNos[1] = index - 1;
				}
			}
		}else{
			if(viewType == ViewerConstants.SPREAD_LEFT_PAGE){
				if(index - 1 <= 0){
					pageNos[0] = 0;
				}else{
					pageNos[0] = index - 1;
				}
				if(index <= 0){
					pageNos[1] = 0;
				}else{
					pageNos[1] = index;
				}
			}else if(viewType == ViewerConstants.SPREAD_RIGHT_PAGE){
				if(index >= mPageCount){
					pageNos[0] = mPageCount - 1;
				}else{
					pageNos[0] = index;
				}
				if(index + 1 >= mPageCount){
					pageNos[1] = mPageCount - 1;
				}else{
					pageNos[1] = index + 1;
				}
			}
		}
		return pageNos;
	}
	
	/**
	 * 是否可以向指定方向翻页
	 * 
	 * @param direction
	 */
	public final boolean isCurlable(int direction){
		// Uses the rough current page. In spread mode without a cover, the last turn needs
		// curPageNo < mPageCount - 1. A direction other than the two SET_CURL codes returns true.
		int curPageNo = getCurrentPageNo();
		return direction == ViewerConstants.SET_CURL_TO_LEFT ? (isLandscape() && mIsSpread ? (mIsCurlToRight ? (curPageNo > 1) : (mIsHavingCover ? curPageNo < mPageCount : curPageNo < mPageCount - 1)) : (mIsCurlToRight ? curPageNo > 1 : curPageNo < mPageCount)) : (direction != ViewerConstants.SET_CURL_TO_RIGHT || (isLandscape() && mIsSpread ? (mIsCurlToRight ? (mIsHavingCover ? curPageNo < mPageCount : curPageNo < mPageCount - 1) : curPageNo > 1) : (!mIsCurlToRight ? curPageNo > 1 : curPageNo < mPageCount)));
	}
	
	/**
	 * 按翻页方向更改页码
	 * @param direction
	 */
	public void setPageNo(int direction){
		// With curl to right, curling left goes back and curling right goes forward. Without it
		// the mapping is reversed. Other codes change nothing.
		switch(direction){
			case ViewerConstants.SET_CURL_TO_LEFT:
				if(mIsCurlToRight){
					previousPageNo();
				}else{
					forwardPageNo();
				}
				break;
			case ViewerConstants.SET_CURL_TO_RIGHT:
				if(mIsCurlToRight){
					forwardPageNo();
				}else{
					previousPageNo();
				}
				break;
			default:
				break;
		}
	}
	
	public boolean isRendererRightPage(int pageNo){
		// False when curling to right in portrait or landscape single page. In spread mode it is
		// also false for pages shown alone, such as pageNo 1 with a cover and curl to right, or a
		// final odd page past the count.
		return !(isPortrait() && mIsCurlToRight) && !(isLandscape() && !mIsSpread && mIsCurlToRight) && !(isLandscape() && mIsSpread && (mIsHavingCover ? (mIsCurlToRight ? pageNo <= 1 : (mPageCount % 2 == 0 && pageNo >= mPageCount && pageNo > 1)) : (!mIsCurlToRight && mPageCount % 2 != 0 && pageNo >= mPageCount && pageNo > 1)));
	}
	
	public boolean isRendererLeftPage(int pageNo){
		// Mirrors isRendererRightPage, with the curl direction swapped in each case.
		return !(isPortrait() && !mIsCurlToRight) && !(isLandscape() && !mIsSpread && !mIsCurlToRight) && !(isLandscape() && mIsSpread && (mIsHavingCover ? (mIsCurlToRight ? (mPageCount % 2 == 0 && pageNo >= mPageCount && pageNo > 1) : pageNo <= 1) : (mIsCurlToRight && mPageCount % 2 != 0 && pageNo >= mPageCount && pageNo > 1)));
	}
	
	/**
	 * 从index到pageNo之间的变更
	 * @param itemCount 列表的 itemCount
	 * @param index 列表的 index
	 */
	public final void convertIndexToPageNo(int itemCount, int index){
		if(isLandscape() && mIsSpread){
			// In spread mode each list item covers two pages, and with curl to right the items run
			// in reverse. With 5 items, index 2 gives page 5 in either direction, and index 0 with
			// curl to right gives page 9.
			setCurrentPageNo(mIsCurlToRight ? ((itemCount - 1 - index) * 2 + 1) : (index * 2 + 1));
		}else{
			setCurrentPageNo(mIsCurlToRight ? (itemCount - 1 - index + 1) : (index + 1));
		}
	}
	
	/**
	 * 从pageNo到index的变化
	 * @param itemCount 列表的 itemCount
	 * @param curPageNo 当前的页面数字
	 * @return index
	 */
	public final int convertPageNoToIndex(int itemCount, int curPageNo){
		int index;
		if(isLandscape() && mIsSpread){
			// Inverse by integer division. With curl to left, pages 4 and 5 both give index 2.
			// With curl to right and 5 items, page 9 gives 0.
			index = mIsCurlToRight ? (itemCount - curPageNo / 2 - 1) : (curPageNo / 2);
		}else{
			// With curl to right and 5 items, page 1 gives index 4. With curl to left, page 1
			// gives 0.
			index = mIsCurlToRight ? (itemCount - curPageNo) : (curPageNo - 1);
		}
		return index;
	}

}

/*
 * Binds page thumbnails to a GridView in which each cell holds two pages side by side. When the
 * state curls to the right, the cells in a row are numbered right to left. getCount and
 * getThumbnailPageNo turn a cell position into a left page number, using the page count, cover
 * flag, column count and orientation from the shared ViewerState. getView recycles a two-image
 * cell and paints a placeholder, then fills each page from the application's memory cache or
 * queues a ThumbNailTask, whose callback posts the bitmap back through a Handler. A scroll
 * listener stops loading during flings and rebinds the visible cells when scrolling stops, and
 * taps go to the ItemClickObserver.
 */
package com.bravano.vvportal.viewer.push.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;
import com.bravano.vvportal.viewer.push.task.ThreadPoolManager;
import com.bravano.vvportal.viewer.push.task.ThumbNailTask;
import com.bravano.vvportal.viewer.push.util.FileCache;

/**
 * 移动设备缩略图列表适配器
 * 
 */
public class SmartPhoneThumbnailAdapter extends BaseAdapter
{
	private ViewerState mState;
	private ShiftCore mCore;
	private Context mContext;
	private String mPath;//加载图片的路径格式
	private String mKey;
	private int mColumnNum;// 列数（一行显示缩略图的多少）
	/**
	 * Used as the page stride between grid rows in getThumbnailPageNo; for example, 3 columns give
	 * 6 pages per row.
	 */
	private int mRowNum;// 一行显示的页数
	/**
	 * Scale from dp to px, densityDpi / 160, so 480 dpi gives 3.0; it sizes and places the
	 * page-number text.
	 */
	private float mDpi;

	/**
	 * Each page image takes half of this width, and the cell height follows from the first page's
	 * aspect ratio.
	 */
	private int mColumnWidth; //GridView列的宽度（px）
	
	/**
	 * True only while the grid is flinging; setThumbBitmap queues no loads while it is set.
	 */
	private boolean isFastScroll;
	private ThreadPoolManager mThreadPoolManager;
    
    /**
     * Created on the thread that builds the adapter, so Runnables posted to it run on that
     * thread's looper.
     */
    private Handler mHandler = new Handler();
    
    private ItemClickObserver mItemClickObserver;
    
    private GridView mGridView;

	public SmartPhoneThumbnailAdapter(Context context, GridView mGrid, ThreadPoolManager threadPoolManager, ShiftCore core,
											ViewerState state, String path, String key, int columnWidth, int columnNum,
											ItemClickObserver itemClickObserver)
	{
		mState = state;
		mThreadPoolManager = threadPoolManager;
		mCore = core;
		mColumnNum = columnNum;
		mRowNum = mColumnNum * 2; // 每格2张图片
		mKey = key;
		mDpi = mState.mDisplayInfo.getDensityDpi() / 160f;
		mContext = context;
		mPath = path;
		mColumnWidth = columnWidth;
		mItemClickObserver = itemClickObserver;
		mGridView = mGrid;
		
		// Installed here so the fling flag is tracked from the first bind.
		gridViewAddListener();
	}
	
	/**
	 * 对GridView添加监听
	 */
	private void gridViewAddListener()
	{
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch (scrollState)
				{
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						isFastScroll = false;
						// Rebinding after scrolling stops lets cells that were skipped during a
						// fling queue their real thumbnails.
						notifyDataSetChanged();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						isFastScroll = false;
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						isFastScroll = true;
						break;
					default:
						isFastScroll = false;
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});
	}

	@Override
	public int getCount()
	{
		// In curl-to-right mode the count is whole grid rows times columns. With 2 columns (4
		// pages per row), 10 pages and no cover give 10 % 4 = 2, so (2 + 1) * 2 = 6 cells; with a
		// cover, one row is added after integer division. Otherwise each cell is one spread: 7
		// pages give 4 cells with or without a cover.
		return mState.mIsCurlToRight ? (mState.mIsHavingCover ? (mState.mPageCount / mRowNum + 1) * mColumnNum : (mState.mPageCount % mRowNum == 0 ? (mState.mPageCount / mRowNum) * mColumnNum
						: (mState.mPageCount / mRowNum + 1) * mColumnNum)) : (mState.mIsHavingCover ? mState.mPageCount / 2 + 1 : (mState.mPageCount % 2 == 0 ? mState.mPageCount / 2
						: mState.mPageCount / 2 + 1));
	}

	@Override
	public Object getItem(int position)
	{
		// Cells carry no item object; a page is identified by its ImageView's id and tag.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PointF size = mCore.getPageSize(1); // 获取第1页的尺寸
		// Every cell uses page 1's ratio: a 300 px column and a 600 x 800 page give a rate of
		// 1.333 and 150 x 200 px images.
		float rate = size.y / size.x;
		int height = (int) ((mColumnWidth / 2) * rate);

		ThumbnailViewHolder vh = null;
		if (convertView == null)
		{
			// 第一次加载视图
			LinearLayout linear = new LinearLayout(mContext);
			linear.setGravity(Gravity.LEFT);
			
			ImageView iv = addChild(linear, rate, height);
			ImageView iv2 = addChild(linear, rate, height);
			convertView = linear;
			vh = new ThumbnailViewHolder(iv, iv2, linear);
			convertView.setTag(vh);
		}
		else
		{
			vh = (ThumbnailViewHolder) convertView.getTag();
		}
		
	    vh.parentLayout.setLayoutParams(new AbsListView.LayoutParams(mColumnWidth, (int) ((mColumnWidth / 2) * rate)));
		vh.leftImgView.setLayoutParams(new LinearLayout.LayoutParams(mColumnWidth / 2, height));
		vh.rightImgView.setLayoutParams(new LinearLayout.LayoutParams(mColumnWidth / 2, height));
		
		// 先设置默认缩略图，不管快还是慢
		setDefBitmap(vh, mColumnWidth / 2, height);
		
		int leftPageNo = getThumbnailPageNo(position);
		int rightPageNo = leftPageNo + 1;
		int bookId = ConstantsSelf.bookId;
		
		// Pages outside 1..mPageCount, such as page 0 before a cover or the one after the last
		// page, become INVISIBLE so the cell keeps its layout.
		if (leftPageNo >= 1 && leftPageNo <= mState.mPageCount)
		{
			// The id is the page number: ImageNumber draws it and setThumbBitmap formats it into
			// the load path.
			vh.leftImgView.setId(leftPageNo);

			// The bookId_page tag records what the view should show now; the load callback
			// compares against it to drop results for a view that was rebound since.
			String imageKey = bookId + "_" + leftPageNo;
			vh.leftImgView.setTag(imageKey);
			setThumbBitmap(vh.leftImgView, height, imageKey);
			vh.leftImgView.setVisibility(View.VISIBLE);
		}
		else
		{
			vh.leftImgView.setVisibility(View.INVISIBLE);	
		}
		
		if (rightPageNo >= 1 && rightPageNo <= mState.mPageCount)
		{
			vh.rightImgView.setId(rightPageNo);

			String imageKey = bookId + "_" + rightPageNo;
			vh.rightImgView.setTag(imageKey);
			setThumbBitmap(vh.rightImgView, height, imageKey);
			vh.rightImgView.setVisibility(View.VISIBLE);
		}
		else
		{
			vh.rightImgView.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	/**
	 * Paints both halves with a shared placeholder so that a recycled cell never shows the pages
	 * it held before. The placeholder is cached under a fixed key at the size of the request that
	 * first built it; if FileCache returns null, both images are cleared.
	 */
	private void setDefBitmap(ThumbnailViewHolder vh, int reqWidth, int reqHeight)
	{
		Bitmap defBitmap = MyApplication.mMemoryCache.getBitmapFromCahce("default_img_key");
		if (defBitmap == null)
		{
			defBitmap = FileCache.getThumbDefBitmap(reqWidth, reqHeight);
			
			if(defBitmap != null)
				MyApplication.mMemoryCache.addToLruCache("default_img_key", defBitmap);
		}
		
		vh.leftImgView.setImageBitmap(defBitmap);
		vh.rightImgView.setImageBitmap(defBitmap);
	}
	
	/**
	 * Shows a cached thumbnail at once. On a miss it queues a task for the page named by the
	 * view's id, except during a fling or without a thread pool; in those cases the placeholder
	 * stays until a later bind.
	 */
	private void setThumbBitmap(ImageView imageView, int height, String imageKey)
	{
		Bitmap bitmap = MyApplication.mMemoryCache.getBitmapFromCahce(imageKey);
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			// 快速滚动时不取图片
			if (!isFastScroll && mThreadPoolManager != null)
			{
				// mPath is a format string that takes the page number, and the task is asked for
				// half the column width by the cell height.
				ThumbNailTask task = new ThumbNailTask(new UpdateThumbViewCallBack(),
																String.format(mPath, imageView.getId()),
																imageView.getId(),
																imageView,
																mColumnWidth / 2,
																height,
																mKey,
																imageKey);
				mThreadPoolManager.addAsyncTask(task);
				mThreadPoolManager.start();
			}
		}
	}

	/**
	 * 布局中添加1个ImageView
	 */
	private ImageView addChild(LinearLayout linear, float rate, int height)
	{
		linear.setLayoutParams(new AbsListView.LayoutParams(mColumnWidth, (int) ((mColumnWidth / 2) * rate)));

		// Id 0 draws no page number until getView assigns a page.
		ImageView iv = new ImageNumber(mContext, 0);

		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setLayoutParams(new LinearLayout.LayoutParams(mColumnWidth / 2, height));
		// Each image gets its own listener and therefore its own GestureDetector.
		iv.setOnTouchListener(new OnItemTouchListener());
		
		linear.addView(iv);
		
		return iv;
	}

	private int getThumbnailPageNo(int position)
	{
		// Returns the cell's left page, and getView uses this plus one as the right page; a result
		// of 0 or beyond the page count is hidden there.
		int pageNo = 0;

		if (mState.mIsCurlToRight)
		{
			if (mState.isLandscape())
			{
				if ((position % mColumnNum) == 0)
				{
					// Landscape rows hold three cells numbered right to left. Without a cover and
					// with 3 columns (6 pages per row), positions 0, 1 and 2 give 5, 3 and 1, so
					// the row reads 5-6 | 3-4 | 1-2.
					pageNo = mState.mIsHavingCover ? position * 2 + 4 : position / mColumnNum * mRowNum + 5;
				}
				else if ((position % mColumnNum) == 1)
				{
					pageNo = mState.mIsHavingCover ? position / mColumnNum * mRowNum + 2 : position / mColumnNum * mRowNum + 3;
				}
				else if ((position % mColumnNum) == 2)
				{
					pageNo = mState.mIsHavingCover ? position / mColumnNum * mRowNum : position / mColumnNum * mRowNum + 1;
				}
			}
			else
			{
				if ((position % mColumnNum) == 0)
				{
					// Portrait rows hold two cells, right to left. Without a cover, positions 0
					// and 1 give 3 and 1 (3-4 | 1-2); with a cover they give 2 and 0, showing 2-3
					// and then page 1 alone.
					pageNo = mState.mIsHavingCover ? position * 2 + 2 : position / mColumnNum * mRowNum + 3;
				}
				else if ((position % mColumnNum) == 1)
				{
					pageNo = mState.mIsHavingCover ? position / mColumnNum * mRowNum : position / mColumnNum * mRowNum + 1;
				}
			}
		}
		else
		{
			// Left-to-right order: with a cover, position 0 yields page 0, so page 1 stands alone;
			// without one, position p yields 2p + 1, and position 2 gives pages 5 and 6.
			pageNo = mState.mIsHavingCover ? position * 2 : (position + 1) * 2 - 1;
		}

		return pageNo;
	}

	/**
	 * 显示页码的缩略图
	 * 
	 */
	class ImageNumber extends ImageView
	{
		private Paint mPaint = null;
		public int imageViewID = 0;

		public ImageNumber(Context context, int id)
		{
			super(context);

			mPaint = new Paint();
			mPaint.setColor(Color.BLUE);
			mPaint.setTextSize(20 * mDpi);
			mPaint.setAntiAlias(true);
			imageViewID = id;
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// The id is read on every draw, so a recycled view rebound to another page shows the
			// new number; ids of 0 or less draw nothing.
			imageViewID = getId();
			if (imageViewID > 0)
			{
				canvas.drawText(imageViewID + "", 5 * mDpi, 20 * mDpi, mPaint);
			}
		}
	}
	
	/**
	 * GridView中的ImageView触摸事件
	 * 
	 */
	private class OnItemTouchListener implements View.OnTouchListener
	{
		/**
		 * mView is set before each event is forwarded, so a tap reports the image that received
		 * it.
		 */
		private GestureDetector mGestureDetector = new GestureDetector(mContext, new GestureListener());
		
		private ImageView mView;

		// 触摸事件处理
		public boolean onTouch(View view, MotionEvent event)
		{
			mView = (ImageView) view;
			return !mGestureDetector.onTouchEvent(event);
		}

		private class GestureListener extends GestureDetector.SimpleOnGestureListener
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// This adapter always passes 0 as doublePage.
				mItemClickObserver.onItemClickEvent(mView, 0);
				
				return super.onSingleTapUp(e);
			}
		}
	}
	
	private class UpdateThumbViewCallBack implements ThumbNailTask.CallBack
	{
		@Override
		public void onSetImageBitmap(final String imageKey, final Bitmap bitmap, final ImageView view, int height)
		{
			// Null or recycled bitmaps are dropped, and the tag check discards results for a view
			// that now shows another page.
			if (view != null && bitmap != null && !bitmap.isRecycled())
			{
				String vTag = (String) view.getTag();

				if (vTag.equals(imageKey))
				{
					// The bitmap is applied through mHandler, on the adapter's creating thread,
					// rather than on the caller's thread.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							view.setImageBitmap(bitmap);
						}
					});
				}

			}		
		}
	}
	
	public interface ItemClickObserver
	{
		/**
		 * The ImageView's id carries the tapped page number.
		 */
		void onItemClickEvent(ImageView imageView, int doublePage);
	}
	
	/**
	 * Kept in the cell's tag so recycled cells reuse their two images and container without
	 * rebuilding them.
	 */
	class ThumbnailViewHolder
	{
		protected ImageView leftImgView;
		protected ImageView rightImgView;
		protected LinearLayout parentLayout;

		public ThumbnailViewHolder(ImageView leftImgView, ImageView rightImgView, LinearLayout parentLayout)
		{
			this.leftImgView = leftImgView;
			this.rightImgView = rightImgView;
			this.parentLayout = parentLayout;
		}
	}
}

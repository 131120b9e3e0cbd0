package com.bravano.vvportal.viewer.push.pdfpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.search.SearchTaskResult;

import java.util.ArrayList;

/**
 * One page (or spread) of the sliding reader. The whole page is drawn once at the size that fits
 * the parent (mSize, mSourceScale page units to pixels); when zoomed, a sharp patch of the visible
 * part is drawn on top (addHq). An overlay shows the search hits and the text selection. The
 * subclass draws the bitmaps and gives the links and text of mPageNumber.
 */
public abstract class PageView extends ViewGroup
{
	private static final int HIGHLIGHT_COLOR = 0x80FFFF00;
	private static final int SELECTION_COLOR = 0x80336699;

	protected final Context mContext;
	protected int       mPageNumber;
	private   Point     mParentSize;
	protected Point     mSize;
	protected float     mSourceScale;
	protected LinkInfo  mLinks[];
	private   ViewerState mState;

	private ImageView   mEntire;
	private final BitmapHolder mEntireBm = new BitmapHolder();
	private ImageView   mPatch;
	private final BitmapHolder mPatchBm = new BitmapHolder();
	private Point       mPatchViewSize; // view size the patch was drawn for
	private Rect        mPatchArea;     // part of the view the patch covers
	private View        mOverlay;
	private boolean     mIsBlank;

	private AsyncTask<Void,Void,Bitmap>     mDrawEntire;
	private AsyncTask<Void,Void,Bitmap>     mDrawPatch;
	private AsyncTask<Void,Void,LinkInfo[]> mGetLinkInfo;
	private AsyncTask<Void,Void,TextWord[][]> mGetText;

	private RectF       mSelectBox;
	private TextWord    mText[][];

	public PageView(Context c) {
		this(c, new Point(), null);
	}

	public PageView(Context c, Point parentSize, ViewerState state) {
		super(c);
		mContext = c;
		mParentSize = parentSize;
		mState = state;
		mSize = mParentSize;
		setBackgroundColor(Color.WHITE);
	}

	protected abstract Bitmap drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);
	protected abstract Bitmap updatePage(BitmapHolder h, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);
	protected abstract LinkInfo[] getLinkInfo();
	protected abstract TextWord[][] getText();
	protected abstract void addStrikeOut(RectF[] lines);

	private void cancelTasks() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		if (mGetLinkInfo != null) {
			mGetLinkInfo.cancel(true);
			mGetLinkInfo = null;
		}
		if (mGetText != null) {
			mGetText.cancel(true);
			mGetText = null;
		}
	}

	private void reinit() {
		cancelTasks();
		mIsBlank = true;
		mPageNumber = 0;
		if (mSize == null)
			mSize = mParentSize;
		if (mEntire != null)
			mEntire.setImageBitmap(null);
		mEntireBm.setBm(null);
		dropPatch();
		mLinks = null;
		mSelectBox = null;
		mText = null;
	}

	private void dropPatch() {
		if (mPatch != null)
			mPatch.setImageBitmap(null);
		mPatchBm.setBm(null);
		mPatchViewSize = null;
		mPatchArea = null;
	}

	public void releaseResources() {
		reinit();
	}

	/**
	 * Shows an empty page for page until its size is known.
	 */
	public void blank(int page) {
		reinit();
		mPageNumber = page;
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * Shows page, whose size in page units is size: fitted in the parent, drawn in the background.
	 */
	public void setPage(int page, PointF size) {
		cancelTasks();
		mIsBlank = false;
		mPageNumber = page;
		mSelectBox = null;
		mText = null;
		if (mEntire == null) {
			mEntire = new ImageView(mContext);
			mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(mEntire);
		}
		mSourceScale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
		mSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
		mEntire.setImageBitmap(null);
		mEntireBm.setBm(null);
		dropPatch();

		mGetLinkInfo = new AsyncTask<Void,Void,LinkInfo[]>() {
			@Override
			protected LinkInfo[] doInBackground(Void... v) {
				return getLinkInfo();
			}

			@Override
			protected void onPostExecute(LinkInfo[] result) {
				mLinks = result;
				invalidateOverlay();
			}
		};
		mGetLinkInfo.execute();

		final Point drawSize = mSize;
		mDrawEntire = new AsyncTask<Void,Void,Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... v) {
				return drawPage(drawSize.x, drawSize.y, 0, 0, drawSize.x, drawSize.y);
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				// Halves of a spread without a page stay transparent.
				setBackgroundColor(Color.TRANSPARENT);
				mEntire.setImageBitmap(bm);
				mEntireBm.setBm(bm);
				invalidate();
			}
		};
		mDrawEntire.execute();

		if (mOverlay == null) {
			mOverlay = new View(mContext) {
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					drawOverlay(canvas);
				}
			};
			addView(mOverlay);
		}
		mOverlay.bringToFront();
		requestLayout();
	}

	public int getPage() {
		return mPageNumber;
	}

	/**
	 * Redraws the page (after its content changed) and the sharp patch.
	 */
	public void update() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		final Point drawSize = mSize;
		mDrawEntire = new AsyncTask<Void,Void,Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... v) {
				return updatePage(mEntireBm, drawSize.x, drawSize.y, 0, 0, drawSize.x, drawSize.y);
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				if (bm != null) {
					mEntire.setImageBitmap(bm);
					mEntireBm.setBm(bm);
				}
				invalidate();
			}
		};
		mDrawEntire.execute();
		addHq(true);
	}

	/**
	 * When the view is zoomed beyond its fitted size, draws the part of it on screen at full
	 * sharpness. update redraws the same area too.
	 */
	public void addHq(boolean update) {
		if (mIsBlank || mEntire == null)
			return;
		Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
		if (viewArea.width() == mSize.x && viewArea.height() == mSize.y)
			return;
		final Point patchViewSize = new Point(viewArea.width(), viewArea.height());
		final Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);
		if (!patchArea.intersect(viewArea))
			return;
		patchArea.offset(-viewArea.left, -viewArea.top);
		boolean unchanged = patchArea.equals(mPatchArea) && patchViewSize.equals(mPatchViewSize);
		if (unchanged && !update)
			return;
		final boolean redraw = !unchanged;
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		if (mPatch == null) {
			mPatch = new ImageView(mContext);
			mPatch.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(mPatch);
			mOverlay.bringToFront();
		}
		mDrawPatch = new AsyncTask<Void,Void,Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... v) {
				if (redraw)
					return drawPage(patchViewSize.x, patchViewSize.y, patchArea.left, patchArea.top, patchArea.width(), patchArea.height());
				return updatePage(mPatchBm, patchViewSize.x, patchViewSize.y, patchArea.left, patchArea.top, patchArea.width(), patchArea.height());
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				mPatchViewSize = patchViewSize;
				mPatchArea = patchArea;
				if (bm != null) {
					mPatch.setImageBitmap(bm);
					mPatchBm.setBm(bm);
				}
				mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
				invalidate();
			}
		};
		mDrawPatch.execute();
	}

	public void removeHq() {
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		dropPatch();
		if (mPatch != null)
			mPatch.layout(0, 0, 0, 0);
	}

	/**
	 * Selects the words between two points of the view (ordered by height).
	 */
	public void selectText(float x0, float y0, float x1, float y1) {
		float scale = mSourceScale * (float) getWidth() / (float) mSize.x;
		float docRelX0 = (x0 - getLeft()) / scale;
		float docRelY0 = (y0 - getTop()) / scale;
		float docRelX1 = (x1 - getLeft()) / scale;
		float docRelY1 = (y1 - getTop()) / scale;
		if (docRelY0 <= docRelY1)
			mSelectBox = new RectF(docRelX0, docRelY0, docRelX1, docRelY1);
		else
			mSelectBox = new RectF(docRelX1, docRelY1, docRelX0, docRelY0);
		invalidateOverlay();

		if (mGetText == null) {
			mGetText = new AsyncTask<Void,Void,TextWord[][]>() {
				@Override
				protected TextWord[][] doInBackground(Void... params) {
					return getText();
				}

				@Override
				protected void onPostExecute(TextWord[][] result) {
					mText = result;
					invalidateOverlay();
				}
			};
			mGetText.execute();
		}
	}

	public void deselectText() {
		mSelectBox = null;
		invalidateOverlay();
	}

	private void invalidateOverlay() {
		if (mOverlay != null)
			mOverlay.invalidate();
	}

	private void drawOverlay(Canvas canvas) {
		if (mIsBlank || mSize.x == 0)
			return;
		float scale = mSourceScale * (float) getWidth() / (float) mSize.x;
		Paint paint = new Paint();
		SearchTaskResult result = SearchTaskResult.get();
		if (result != null && result.searchBoxes != null && result.pageNumber - 1 == shownPage()) {
			paint.setColor(HIGHLIGHT_COLOR);
			for (RectF r : result.searchBoxes)
				canvas.drawRect(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale, paint);
		}
		if (mSelectBox != null && mText != null) {
			paint.setColor(SELECTION_COLOR);
			for (RectF r : selectedLineBoxes())
				canvas.drawRect(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale, paint);
		}
	}

	/**
	 * The 0-based book page shown, when the view shows a single page (not a spread); else -1.
	 */
	private int shownPage() {
		if (mState == null)
			return mPageNumber;
		if (mState.isLandscape() && mState.mIsSpread)
			return -1;
		return mState.mIsCurlToRight ? mState.mPageCount - (mPageNumber + 1) : mPageNumber;
	}

	/**
	 * One box per selected line: whole lines between the first and last, which are cut at the
	 * select box's left and right edge.
	 */
	private ArrayList<RectF> selectedLineBoxes() {
		ArrayList<TextWord[]> lines = new ArrayList<TextWord[]>();
		for (TextWord[] line : mText) {
			if (line.length == 0)
				continue;
			RectF lineBox = new RectF(line[0]);
			for (TextWord w : line)
				lineBox.union(w);
			if (lineBox.bottom > mSelectBox.top && lineBox.top < mSelectBox.bottom)
				lines.add(line);
		}
		ArrayList<RectF> boxes = new ArrayList<RectF>();
		for (int i = 0; i < lines.size(); i++) {
			boolean first = i == 0;
			boolean last = i == lines.size() - 1;
			RectF box = null;
			for (TextWord w : lines.get(i)) {
				if ((!first || w.right > mSelectBox.left) && (!last || w.left < mSelectBox.right)) {
					if (box == null)
						box = new RectF(w);
					else
						box.union(w);
				}
			}
			if (box != null)
				boxes.add(box);
		}
		return boxes;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int x = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? mSize.x : MeasureSpec.getSize(widthMeasureSpec);
		int y = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? mSize.y : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(x, y);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;
		if (mEntire != null)
			mEntire.layout(0, 0, w, h);
		if (mOverlay != null)
			mOverlay.layout(0, 0, w, h);
		if (mPatchViewSize != null) {
			if (mPatchViewSize.x != w || mPatchViewSize.y != h) {
				// Zoomed since the patch was drawn: it no longer fits.
				dropPatch();
				mPatch.layout(0, 0, 0, 0);
			} else {
				mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
			}
		}
	}
}

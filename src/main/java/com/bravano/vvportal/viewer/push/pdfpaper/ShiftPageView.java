/*
 * Page view that draws one page, or two facing pages in landscape spread mode, from ShiftCore
 * bitmaps, and that also supplies the page's links, text and form widgets. drawPage and
 * getLinkInfo each map the view index mPageNumber to core page numbers from the spread, cover and
 * reversed-direction flags. corePage covers the reversed portrait case for text, widgets and
 * clicks. Form filling is a chain: setPage loads widget areas in the background, and
 * passClickEvent sends a hit to the core. The result then opens a text or choice dialog whose
 * answer is written back off the UI thread before changeReporter runs, so setChangeReporter must
 * be called before any edit completes.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.common.ViewerState;

public class ShiftPageView extends PageView implements ShiftView
{
	/**
	 * Widget rectangles in page coordinates, replaced when the setPage load finishes; while it is
	 * null, passClickEvent treats every click as a miss.
	 */
	private RectF[]             mWidgetAreas;
	private Runnable            changeReporter;
	private ShiftCore  mCore;
	private ViewerState        mState;
	/**
	 * Page sizes indexed by core page: [i][0] is the width and [i][1] the height, used to scale
	 * spread halves and to shift right-hand links.
	 */
	private int[][]				mPageSize;
	/**
	 * Each field holds the last task started of its kind and is replaced on every new request.
	 */
	private AsyncTask<Void,Void,RectF[]> mLoadWidgetAreas;
	private AsyncTask<Void,Void,PassClickResult> mPassClick;
	private AsyncTask<String,Void,Boolean> mSetWidgetText;
	private AsyncTask<String,Void,Void> mSetWidgetChoice;
	
	private AlertDialog.Builder mTextEntryBuilder;
	private AlertDialog.Builder mChoiceEntryBuilder;
	private AlertDialog         mTextEntry;
	private EditText            mEditText;

	
	private ShiftPageView(Context c)
	{
		super(c);
	}
	
	/**
	 * Builds the text dialog once for reuse: Okay writes the text to the core's focused widget in
	 * the background, runs changeReporter, and reopens the dialog with the typed text when the
	 * core returns false.
	 */
	public ShiftPageView(Context c, final ShiftCore    core, int[][] pageSize, Point parentSize, ViewerState state) 
	{
		super(c,parentSize,state);
		mCore = core;
		mState = state;
		mPageSize = pageSize;
		mTextEntryBuilder = new AlertDialog.Builder(c);
		mTextEntryBuilder.setTitle("MuPDF: fill out text field");
		
		LayoutInflater factory = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEditText = (EditText)factory.inflate(R.layout.textentry, null);
		mTextEntryBuilder.setView(mEditText);
		mTextEntryBuilder.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int whichButton) { d.dismiss(); } });
		mTextEntryBuilder.setPositiveButton("Okay", 
			new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int whichButton) {
				
				mSetWidgetText = new AsyncTask<String,Void,Boolean>() {

					@Override
					protected Boolean doInBackground(String... arg0) {
						// The page is mapped through corePage, so in reversed portrait order the
						// core receives the mirrored page number.
						return mCore.setFocusedWidgetText(corePage(mPageNumber), arg0[0]);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						changeReporter.run();
						if (!result) invokeTextDialog(mEditText.getText().toString());
					}
					
				};

				mSetWidgetText.execute(mEditText.getText().toString());
			}});
		mTextEntry = mTextEntryBuilder.create();
		
		// Only the title is set here; the items are set anew each time invokeChoiceDialog runs.
		mChoiceEntryBuilder = new AlertDialog.Builder(c);
		mChoiceEntryBuilder.setTitle("MuPDF: choose value");
	}
	

	@Override
	protected void addStrikeOut(RectF[] lines) {
		// Passes the view index mPageNumber as the page number, without any mapping.
		mCore.addStrikeOutAnnotation(mPageNumber, lines);
	}

	@Override
	protected Bitmap drawPage(int sizeX, int sizeY,int patchX, int patchY, int patchWidth, int patchHeight) {
		Bitmap renderbm = null;
		Bitmap pageBm = null;
		// When zoomed with a patch offset on both axes, the negated patch origin is kept as the
		// scroll start; at zoom 1 it is reset to 0; a zoomed patch at x or y 0 leaves it
		// unchanged.
		if(mState.zoomNB!=1&&patchX!=0&&patchY!=0){
			mState.mXscarollStart = -patchX;
			mState.mYscarollStart = -patchY;
		}else if(mState.zoomNB==1){
			mState.mXscarollStart = 0;
			mState.mYscarollStart = 0;
		}
		// Spread mode: the core draws each half at sizeX/2 wide, and the pieces are composed into
		// one ARGB_4444 bitmap of patch size.
		if(mState.isLandscape() && mState.mIsSpread){//横屏
			if(mState.mIsCurlToRight){//向右翻译 相当于竖屏得向左翻页
				// Reversed order counts from the end: with 10 pages, no cover and index 1, pageNo
				// is 10 - 3 = 7, and the even-count rule lowers it to 6, so the left half shows 7
				// and the right half 6.
				int pageNo =  mState.mPageCount - ((2 * mPageNumber) + 1);
				if((mState.mPageCount % 2 == 0 && mState.mIsHavingCover == false) ||
						mState.mPageCount % 2 != 0 && mState.mIsHavingCover == true)pageNo --;
				Bitmap bit_left = null;
				Bitmap bit_right = null;
				int leftScrollsize;
				// Width of a page scaled to height sizeY, read from pageNo clamped into 0..count-1
				// so that -1 or the end still indexes the array; a 600x800 page at sizeY 1200
				// gives 900.
				leftScrollsize = (int)(((float)sizeY / (float)mPageSize[Math.min(Math.max(0,pageNo),mState.mPageCount - 1)][1] )*(float)mPageSize[Math.min(Math.max(0,pageNo),mState.mPageCount - 1)][0]);
				// In this reversed branch the second term reduces to an even page count, so the
				// single-page path needs an even count and pageNo + 1 at or past the last page.
				if(pageNo + 1 >= mState.mPageCount && !(mState.mPageCount % 2 == 1 && mState.mIsCurlToRight)){//只剩左半页没经完成显示
					// The lone page is drawn only when the patch reaches right of the middle, and
					// it is placed at the middle minus patchX, or at 0 once the patch starts past
					// the middle.
					if(sizeX/2 - patchX - patchWidth < 0)
						bit_left = mCore.drawPage(5, pageNo + 1
								, sizeX/2, sizeY, 
								leftScrollsize - patchX > 0 ? 0 : -(leftScrollsize - patchX),
								patchY, patchWidth - (leftScrollsize - patchX), 
								patchHeight,false);
					renderbm = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_4444);
					Canvas mcanvas =new Canvas(renderbm);
					mcanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					if(bit_left!=null)mcanvas.drawBitmap(bit_left, sizeX/2 - patchX > 0 ? sizeX/2 - patchX : 0, 0, new Paint());
				}else{//两边的半页都需要显示
					// The left piece covers the patch up to leftScrollsize: with 900, patchX 600
					// and patchWidth 600 it is 300 wide, and the right piece is the remaining 300,
					// starting at its own x 0.
					if((leftScrollsize - patchX) > 0){
						bit_left = mCore.drawPage(7, pageNo + 1
								, sizeX/2, sizeY, 
								patchX, 
								patchY, 
								leftScrollsize - patchX, 
								patchHeight,false);
					}
					// A pageNo below 0 leaves no page for the right half, so it is not drawn.
					if(patchWidth - (leftScrollsize - patchX)>0 && pageNo>=0){
						bit_right = mCore.drawPage(6, pageNo
								, sizeX/2, sizeY, 
								leftScrollsize - patchX > 0 ? 0 : -(leftScrollsize - patchX),
								patchY, patchWidth - (leftScrollsize - patchX), 
								patchHeight,false);
					}
					renderbm = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_4444);
					Canvas mcanvas =new Canvas(renderbm);
					if(bit_left!=null)mcanvas.drawBitmap(bit_left, 0, 0, new Paint());
					// The right piece starts after the left piece's width, or at 0 when there is
					// no left piece.
					if(bit_right!=null)mcanvas.drawBitmap(bit_right, (bit_left == null) ? 0 : bit_left.getWidth(), 0, new Paint());
				}
			}else{
				// Forward order: with a cover, index 0 gives pageNo -1, so only page 0 is drawn,
				// on the right; without a cover, index 1 gives pages 2 and 3.
				int pageNo = 2 * mPageNumber;
				if(mState.mIsHavingCover)pageNo--;
				Bitmap bit_left = null;
				Bitmap bit_right = null;
				
				int rightScrollsize;
				rightScrollsize = (int)(((float)sizeY / (float)mPageSize[Math.min(Math.max(0,pageNo),mState.mPageCount - 1)][1] )*(float)mPageSize[Math.min(Math.max(0,pageNo),mState.mPageCount - 1)][0]);
				// Here the direction is forward, so the second term is always true; for example,
				// index 5 of 10 pages with a cover gives pageNo 9 and takes this path.
				if(pageNo + 1 >= mState.mPageCount && !(mState.mPageCount % 2 == 1 && mState.mIsCurlToRight)){//只剩左半页没经完成显示
					if((rightScrollsize - patchX) > 0)
						bit_left = mCore.drawPage(2, pageNo + 1
								, sizeX/2, sizeY, 
								patchX, 
								patchY, 
								rightScrollsize - patchX, 
								patchHeight,false);
					renderbm = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_4444);
					Canvas mcanvas =new Canvas(renderbm);
					mcanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					if(bit_left!=null)mcanvas.drawBitmap(bit_left, 0, 0, new Paint());
				}else{//两边的半页都需要显示
					if((rightScrollsize - patchX) > 0 && pageNo >= 0){
						bit_left = mCore.drawPage(4, pageNo
								, sizeX/2, sizeY, 
								patchX, 
								patchY, 
								rightScrollsize - patchX, 
								patchHeight,false);
					}
					if(patchWidth - (rightScrollsize - patchX)>0){
						bit_right = mCore.drawPage(3, pageNo + 1
								, sizeX/2, sizeY, 
								rightScrollsize - patchX > 0 ? 0 : -(rightScrollsize - patchX),
								patchY, patchWidth - (rightScrollsize - patchX),
								patchHeight,false);
					}
					renderbm = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_4444);
					Canvas mcanvas =new Canvas(renderbm);
					if(bit_left!=null)mcanvas.drawBitmap(bit_left, 0, 0, new Paint());
					// With pageNo below 0 and part of the patch left of the boundary, the right
					// piece is shifted right by that width so the empty left half stays blank.
					if(bit_right!=null && !(pageNo<0 && rightScrollsize - patchX > 0)){
						mcanvas.drawBitmap(bit_right, (bit_left == null) ? 0 : bit_left.getWidth(), 0, new Paint());
					}else if(bit_right!=null && pageNo<0 && rightScrollsize - patchX > 0){
						mcanvas.drawBitmap(bit_right, (bit_left == null) ? (rightScrollsize - patchX) : bit_left.getWidth(), 0, new Paint());
					}
				}
			}
		}else{//竖屏
			int pagenoTemp;
			// In reversed portrait order, index i shows page count - (i + 1); for example, index 0
			// of 10 shows page 9.
			if(mState.mIsCurlToRight) pagenoTemp = mState.mPageCount - (mPageNumber + 1);
			else pagenoTemp = mPageNumber;
			pageBm = mCore.drawPage(1, pagenoTemp, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight,false);
		}
		// A spread returns the composed bitmap; portrait returns the core's bitmap directly.
		return (renderbm==null? pageBm : renderbm);
	}
	

	/**
	 * Collects links for the shown page or pages with the same mapping as drawPage, and moves
	 * right-hand links one page width across into the right half; spread mode returns an empty
	 * array when neither side has links.
	 */
	@Override
	protected LinkInfo [] getLinkInfo() {
		LinkInfo[] links = null;
		if(mState.isLandscape() && mState.mIsSpread){//横屏
			if(mState.mIsCurlToRight){//向右翻译 相当于竖屏得向左翻页
				LinkInfo[] linksLeft = null;
				LinkInfo[] linksRight = null;
				int pageNo;
				pageNo = mState.mPageCount - ((2 * mPageNumber) + 1);
				// With a cover, spread 1 of 10 pages gives 10-2=8, and an even count with a cover
				// is not decremented. Left shows 8, right shows 7.
				if(mState.mIsHavingCover) pageNo = mState.mPageCount - (2 * mPageNumber);
				if((mState.mPageCount % 2 == 0 && mState.mIsHavingCover == false) ||
						mState.mPageCount % 2 != 0 && mState.mIsHavingCover == true)pageNo--;
				// With a cover the pair is pageNo on the left and pageNo - 1 on the right; the
				// bounds checks drop a side that falls outside the document.
				if(mState.mIsHavingCover){
					if(pageNo>0)linksRight = mCore.getPageLinks(pageNo - 1);
					if(pageNo < mState.mPageCount)linksLeft = mCore.getPageLinks(pageNo);
				}else{
					if(pageNo + 1 < mState.mPageCount)linksLeft = mCore.getPageLinks(pageNo + 1);
					linksRight = mCore.getPageLinks(pageNo);
				}
				
				if(linksRight != null && linksRight.length>0){
					for (int i = 0; i < linksRight.length; i++) {
						// Right-hand links are offset by the width of the clamped pageNo, because
						// the right page starts one page width over in the spread.
						pageNo = Math.min(Math.max(0,pageNo),mState.mPageCount - 1);
						linksRight[i].rect.left += mPageSize[pageNo][0];
						linksRight[i].rect.right += mPageSize[pageNo][0];
					}
				}
				// Left links come first, then right links; when only one side has links, that
				// array is returned as is.
				if(linksLeft != null && linksRight != null && linksLeft.length>0 && linksRight.length > 0){
					links = new LinkInfo[linksLeft.length + linksRight.length];
					int sep = linksLeft.length;
					for (int i = 0; i < links.length; i++) {
						links[i] = i < linksLeft.length ? linksLeft[i] : linksRight[i - sep]; 
					}
				}else if(linksLeft != null && linksLeft.length>0){
					links = linksLeft;
				}else if(linksRight != null && linksRight.length>0){
					links = linksRight;
				}else{
					links = new LinkInfo[0];
				}
			}else{
				LinkInfo[] linksLeft = null;
				LinkInfo[] linksRight = null;
				if(mState.mIsHavingCover){
					// With a cover, index i pairs 2i - 1 on the left with 2i on the right, so
					// index 0 has only page 0, on the right; without a cover the pair is 2i and 2i
					// + 1, when that page exists.
					if(2 * mPageNumber-1>0)linksLeft = mCore.getPageLinks(2 * mPageNumber-1);
					linksRight = mCore.getPageLinks(2 * mPageNumber);
				}else{
					linksLeft = mCore.getPageLinks(2 * mPageNumber);
					if(2 * mPageNumber + 1 < mState.mPageCount)linksRight = mCore.getPageLinks(2 * mPageNumber + 1);
				}
				
				if(linksRight != null && linksRight.length>0){
					for (int i = 0; i < linksRight.length; i++) {
						// The offset width is read from page 2i + 1, clamped to the last page.
						int pageNo = Math.min(Math.max(0,2 * mPageNumber+1),mState.mPageCount - 1);
						linksRight[i].rect.left += mPageSize[pageNo][0];
						linksRight[i].rect.right += mPageSize[pageNo][0];
					}
				}
				if(linksLeft != null && linksRight != null && linksLeft.length>0 && linksRight.length > 0){
					links = new LinkInfo[linksLeft.length + linksRight.length];
					int sep = linksLeft.length;
					for (int i = 0; i < links.length; i++) {
						links[i] = i < linksLeft.length ? linksLeft[i] : linksRight[i - sep]; 
					}
				}else if(linksLeft != null && linksLeft.length>0){
					links = linksLeft;
				}else if(linksRight != null && linksRight.length>0){
					links = linksRight;
				}else{
					links = new LinkInfo[0];
				}
			}
		}else{//竖屏
			int pagenoTemp;
			if(mState.mIsCurlToRight) pagenoTemp = mState.mPageCount - (mPageNumber + 1);
			else pagenoTemp = mPageNumber;
			links = mCore.getPageLinks(pagenoTemp);
		}
        return links;
	}


	/**
	 * Text comes from the page given by corePage, so reversed portrait order reads the mirrored
	 * page.
	 */
	@Override
	protected TextWord[][] getText() {
		return mCore.textLines(corePage(mPageNumber));
	}

    /**
     * Maps view coordinates to page coordinates (scale 2, x 300, left 100 gives 100), then returns
     * the first link in mLinks that contains the point, or null.
     */
    public LinkInfo hitLink(float x, float y) {
    	float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
    	float docRelX = (x - getLeft())/scale;
    	float docRelY = (y - getTop())/scale;
    	
    	if (mLinks != null)
    		for (LinkInfo l: mLinks)
    			if (l.rect.contains(docRelX, docRelY))
    				return l;
    	return null;
    }

	/**
	 * Shows a new dialog listing the options; picking one sends just that option to the core as
	 * the focused widget's selection in the background, then runs changeReporter.
	 */
	private void invokeChoiceDialog(final String[] options) {
		mChoiceEntryBuilder.setItems(options,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i)
			{
				mSetWidgetChoice = new AsyncTask<String,Void,Void>() {

					@Override
					protected Void doInBackground(String... params) {
						String [] sel = {params[0]};
						mCore.setFocusedWidgetChoiceSelected(sel);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						changeReporter.run();
					}
				};

				mSetWidgetChoice.execute(options[i]);
			}
		});
		AlertDialog dialog=mChoiceEntryBuilder.create();
		dialog.show();
	}

	/**
	 * Reuses the single text dialog, preloading the text and asking for the soft keyboard to stay
	 * visible.
	 */
	private void invokeTextDialog(String text) {
		mEditText.setText(text);
		mTextEntry.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mTextEntry.show();
	}


	/**
	 * Returns at once whether the click hit a widget area, using the hitLink conversion; only on a
	 * hit is the click sent to the core in the background.
	 */
	public boolean passClickEvent(float x, float y) {
    	float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
    	final float docRelX = (x - getLeft())/scale;
    	final float docRelY = (y - getTop())/scale;
    	boolean hit = false;
    	
    	// The search stops at the first area that contains the point.
    	if (mWidgetAreas != null)
    		for (int i = 0; i < mWidgetAreas.length && !hit; i++)
    			if (mWidgetAreas[i].contains(docRelX, docRelY))
    				hit = true;

    	if (hit) {
			mPassClick = new AsyncTask<Void,Void,PassClickResult>() {
				@Override
				protected PassClickResult doInBackground(Void... arg0) {
					return mCore.passClickEvent(corePage(mPageNumber), docRelX, docRelY);
				}

				@Override
				protected void onPostExecute(PassClickResult result) {
					// A changed result runs changeReporter; the visitor then opens the choice or
					// text dialog, while a plain result calls neither method.
					if (result.changed) changeReporter.run();
					result.acceptVisitor(new PassClickResultVisitor() {
						@Override
						public void visitChoice(PassClickResultChoice choice) {
							invokeChoiceDialog(choice.options);
						}

						@Override
						public void visitText(PassClickResultText text) {
							invokeTextDialog(text.text);
						}
					});
				}
			};

			mPassClick.execute();
    	}
		
		return hit;
	}
	


	/**
	 * The core's page shown at a view index: in reversed portrait order the view counts from the
	 * last page, as drawPage and getLinkInfo show it.
	 */
	private int corePage(int page) {
		// With 10 pages in reversed portrait order, view 0 maps to page 9 and view 9 to page 0;
		// spread mode and forward order keep the index.
		if(mState.mIsCurlToRight && !(mState.isLandscape() && mState.mIsSpread))
			return mState.mPageCount - (page + 1);
		return page;
	}

	public void setChangeReporter(Runnable reporter) {
		changeReporter = reporter;
	}


	/**
	 * Starts a background load of the core page's widget areas, then passes to the base class;
	 * mWidgetAreas is replaced only when the load finishes.
	 */
	public void setPage(final int page, PointF size) {
		mLoadWidgetAreas = new AsyncTask<Void,Void,RectF[]>() {
			@Override
			protected RectF[] doInBackground(Void... arg0) {
				return mCore.getWidgetAreas(corePage(page));
			}

			@Override
			protected void onPostExecute(RectF[] result) {
				mWidgetAreas = result;
			}
		};

		mLoadWidgetAreas.execute();

		super.setPage(page, size);
	}
	
	public void setScale(float scale) {
	}

	/**
	 * Asks the core to update a patch for holder h, passing mPageNumber as it stands.
	 */
	@Override
	protected Bitmap updatePage(BitmapHolder h, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight) {
		return mCore.updatePage(h, mPageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
	}
}

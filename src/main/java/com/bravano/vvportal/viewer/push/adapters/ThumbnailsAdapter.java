/*
 * Feeds a Gallery with one item per page spread, each a new horizontal layout holding up to two
 * page images decoded synchronously through FileCache. The spread count is fixed in the
 * constructor from ViewerState's page count and cover flag. In curl-to-right mode, positions are
 * reversed and the two pages are added in swapped order, so the book reads right to left. Each
 * image's id is its page number; a shared touch listener copies it into the static imageID on
 * touch-down, and ImageNumber draws a number over the page.
 */
package com.bravano.vvportal.viewer.push.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.util.FileCache;

import java.lang.ref.SoftReference;

public class ThumbnailsAdapter extends BaseAdapter 
{
    /**
     * Scale from dp to px, densityDpi / 160.
     */
    private float mDpi;
	private int imageViewH;
	private int numTopY;
	private int numLeftX;
	private int numMarginRight;
	
    /**
     * Page id of the image most recently touched down; it is static, so every instance writes the
     * same field.
     */
    public static int imageID;
    
	private Context mContext;
	private String path;
	private String mKey;
	
    /**
     * Spread count, set once in the constructor; later changes to mState's page count are not
     * reflected.
     */
    private int pageCount;
	
	private ViewerState mState;
	
	/**
	 * Passed as BitmapFactory's inSampleSize, so pages decode at reduced resolution.
	 */
	private final int inSampleSize = 3;
    public ThumbnailsAdapter(Context c, ViewerState state, String path, String key) 
    {
        mContext = c;
        this.path = path;
        mState = state;
        mKey = key;

		mDpi = mState.mDisplayInfo.getDensityDpi() / 160f;
		// Thumbnail height is 150 dp, or 300 px at a scale of 2.0.
		imageViewH = (int) (150 * mDpi);
		numTopY = (int) (120 * mDpi);
		numLeftX = (int) (5 * mDpi);
		numMarginRight = (int) (30 * mDpi);
		
		if (mState.mIsHavingCover)
		{
			// With a cover, page 0 forms its own spread: 7 pages give 7 / 2 + 1 = 4 spreads, and 6
			// pages also give 4.
			pageCount = mState.mPageCount / 2 + 1;
		}
		else 
		{
			// Without a cover an odd count rounds up: 7 pages give 4 spreads and 6 give 3.
			pageCount = (mState.mPageCount % 2 == 0 ? mState.mPageCount / 2 : mState.mPageCount / 2 + 1);
		}
    }

    public int getCount() 
    {
        return pageCount;
    }

    public Object getItem(int position) 
    {
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View tempView = convertView;
    	if (mState.mIsCurlToRight)
    	{
    		// Maps positions in reverse, so with 4 spreads position 0 shows spread 3.
    		position = pageCount - 1 - position;
    	}
    	
    	// convertView is not reused; each call builds a fresh layout and decodes its bitmaps
    	// again.
    	LinearLayout linear = new LinearLayout(mContext);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// Left page of the spread: with a cover, position 2 gives page 4; without one, it gives
		// page 5.
		int number1 = mState.mIsHavingCover ? position * 2 : (position + 1) * 2 - 1;
		Bitmap bm1 = FileCache.getBitmap(String.format(path, number1), number1, mKey, options, false);
        Bitmap bm2 = null;

        // The right page loads only while it is within ConstantsSelf.allPageNo, so a final odd
        // page has no partner.
        if (number1 + 1 <= ConstantsSelf.allPageNo)
        {
        	bm2 = FileCache.getBitmap(String.format(path,number1+1), number1+1, mKey, options, false);
        }
        
        // bm1 and bm2 still hold the bitmaps strongly, so get() returns null here only when the
        // decode gave null.
        SoftReference<Bitmap> bitmapcache1 = new SoftReference<>(bm1);
        SoftReference<Bitmap> bitmapcache2 = new SoftReference<>(bm2);
    	if (mState.mIsCurlToRight)
    	{
    		// The right-hand page is added first, so it sits on the left of the spread.
    		if (bitmapcache2.get() != null)
    		{
    			int width = (imageViewH * bitmapcache2.get().getWidth()) / bitmapcache2.get().getHeight();
    			ImageView imageView = new ImageNumber(mContext, number1 + 1, width - numMarginRight, numTopY);
    			imageView.setImageBitmap(bitmapcache2.get());
    			// A portrait bitmap keeps its aspect ratio at imageViewH: 400 x 600 with
    			// imageViewH 300 gives a 200 x 300 box. Other bitmaps get a square box that
    			// FIT_CENTER letterboxes.
    			if (bm2.getHeight() > bm2.getWidth())
    			{
    				imageView.setLayoutParams(new Gallery.LayoutParams((imageViewH * bitmapcache2.get().getWidth()) / bitmapcache2.get().getHeight(), imageViewH));
    			}
    			else
    			{
    				imageView.setLayoutParams(new Gallery.LayoutParams(imageViewH, imageViewH));
    			}
    			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    			imageView.setOnTouchListener(imgOnClickListener);
    			// Equals number1 + 1, the page number that imgOnClickListener publishes.
    			imageView.setId(mState.mIsHavingCover?(position * 2 + 1):((position + 1) * 2));
    			linear.addView(imageView);
    		}
    		if (bitmapcache1.get() != null)
    		{
    			ImageView imageView = new ImageNumber(mContext, number1, numLeftX, numTopY);
    			imageView.setImageBitmap(bitmapcache1.get());
    			if (bm1.getHeight() > bm1.getWidth())
    			{
    				imageView.setLayoutParams(new Gallery.LayoutParams((imageViewH * bitmapcache1.get().getWidth()) / bitmapcache1.get().getHeight(), imageViewH));
    			}
    			else
    			{
    				imageView.setLayoutParams(new Gallery.LayoutParams(imageViewH, imageViewH));
    			}
    			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    			imageView.setOnTouchListener(imgOnClickListener);
    			imageView.setId(mState.mIsHavingCover?(position * 2):((position + 1) * 2 - 1));
    			linear.addView(imageView);
    		}
    	}
    	else
    	{
	    	if(bitmapcache1.get() != null)
			{
	    		ImageView imageView = new ImageNumber(mContext, number1, numLeftX, numTopY);
	    		imageView.setImageBitmap(bitmapcache1.get());
			if(bm1.getHeight() > bm1.getWidth())
				imageView.setLayoutParams(new Gallery.LayoutParams(imageViewH * bitmapcache1.get().getWidth() / bitmapcache1.get().getHeight(), imageViewH));
			else
				imageView.setLayoutParams(new Gallery.LayoutParams(imageViewH, imageViewH));
	    		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		imageView.setOnTouchListener(imgOnClickListener);
	    		imageView.setId(mState!=null&&mState.mIsHavingCover?(position * 2):((position + 1) * 2 - 1));
	    		linear.addView(imageView);
			}
	    	if (bitmapcache2.get() != null)
	    	{
	    		int width = (imageViewH * bitmapcache2.get().getWidth()) / bitmapcache2.get().getHeight();
	    		ImageView imageView = new ImageNumber(mContext, number1 + 1, width - numMarginRight, numTopY);
	    		imageView.setImageBitmap(bitmapcache2.get());
	    		if (bm2.getHeight() > bm2.getWidth())
	    			imageView.setLayoutParams(new Gallery.LayoutParams((imageViewH * bitmapcache2.get().getWidth()) / bitmapcache2.get().getHeight(), imageViewH));
	    		else
	    			imageView.setLayoutParams(new Gallery.LayoutParams(imageViewH, imageViewH));
	    		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		imageView.setOnTouchListener(imgOnClickListener);
	    		imageView.setId(mState!=null&&mState.mIsHavingCover?(position * 2 + 1):((position + 1) * 2));
	    		linear.addView(imageView);
	    	}
    	}
    	tempView = linear;
        return tempView;
    }
    
	/**
	 * Records the touched page on ACTION_DOWN and returns false, so the event is not consumed
	 * here.
	 */
	View.OnTouchListener imgOnClickListener = new View.OnTouchListener() 
	{
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				imageID = v.getId();			
			}
			return false;
		}
	};
	
    class ImageNumber extends ImageView
    {	
        private Paint mPaint = null;
        private int imageViewID = 0;
        
        public ImageNumber(Context context, int id, int x, int y) 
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
            // Draws the page number given at construction in blue, 5 dp from the left with its
            // baseline 20 dp down.
            canvas.drawText(imageViewID + "", 5 * mDpi, 20 * mDpi, mPaint);
        }
    }
}

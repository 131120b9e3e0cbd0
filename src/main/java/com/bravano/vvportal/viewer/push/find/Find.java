package com.bravano.vvportal.viewer.push.find;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfo;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Paints search hits and link boxes onto page bitmaps, scaling page coordinates to pixels.
 */
public class Find {
	private ShiftCore mCore;
	
	public Find(ShiftCore mCore){
		this.mCore = mCore;
	}
	/**
	 * Return the bitmap, which color replace where finds
	 * 
	 * @param pageNumber
	 *            : The number of the page
	 * @param bm
	 *            : The bitmap of the page
	 * @param rect
	 *            : The find rectangle
	 * @return The bitmap
	 */
	public Bitmap drawFindCoordinate(int pageNumber, Bitmap bm, RectF rect[]) {
		// Scale uses width only, so the bitmap must keep the page aspect ratio or heights drift.
		// If the page width is zero the ratio becomes infinite.
		double wideRatio = bm.getWidth()
				/ mCore.getPageSize(pageNumber).x;
		// Highlights go on a mutable RGB_565 copy, leaving the caller's bitmap untouched; any
		// alpha channel in the source is lost.
		Bitmap bitmap = bm.copy(Bitmap.Config.RGB_565, true);
		Canvas bmpCanvas = new Canvas(bitmap);
		
		Paint paint=new Paint();
		paint.setColor(Color.YELLOW);
		// Alpha 138 of 255 (about 54%) keeps the text under the yellow readable.
		paint.setAlpha(138);

		for (int i = 0; i < rect.length; i++) {
			bmpCanvas.drawRect((int) (rect[i].left * wideRatio), (int) (rect[i].top * wideRatio),
					(int) (rect[i].right * wideRatio), (int) (rect[i].bottom * wideRatio), paint);

		}
		return bitmap;
	}
	
	/**
	 * Return the bitmap, with color replacing where finds
	 * 
	 * @param pageNumber
	 *            : The number of the page
	 * @param bm
	 *            : The bitmap of the page
	 * @param text
	 *            : The page text with the find rectangles
	 * @return The bitmap
	 */
	public Bitmap drawFindCoordinate(int pageNumber, Bitmap bm, Text text) {
		
		RectF pageRectF = text.getPageRect();
		float pageW=pageRectF.width();
		// A page rect of zero width gives an infinite scale, so pageRect must be set before
		// drawing.
		double wideRatio = bm.getWidth() / pageW;
		Bitmap bitmap = bm.copy(Bitmap.Config.RGB_565, true);
		Canvas bmpCanvas = new Canvas(bitmap);
		
		Paint paint=new Paint();
		paint.setColor(Color.YELLOW);
		paint.setAlpha(138);

		HashMap<Integer, RectF> rects=text.getTextRects();
		
		// Map keys are ignored; every rectangle is drawn, in hash order, which is harmless because
		// overlapping fills share one colour.
		Iterator<Map.Entry<Integer, RectF>> entries = rects.entrySet().iterator(); 
		while (entries.hasNext()) { 
		    Map.Entry<Integer, RectF> entry = entries.next(); 
		   RectF rectF=entry.getValue();
		   bmpCanvas.drawRect((int) (rectF.left * wideRatio), (int) (rectF.top * wideRatio), (int) (rectF.right * wideRatio), (int) (rectF.bottom * wideRatio), paint);
		} 

		return bitmap;
	}
	
	
	/**
	 * Draw the link rectangles onto the given bitmap
	 * 
	 * @param pageNumber
	 *            : the number of the page
	 * @param bm
	 *            : the bitmap of the page
	 * @param links
	 *            : All the link information of one page
	 * @return : The given bitmap with the link rectangles drawn on it
	 */
	public Bitmap drawLinkCoordinate(int pageNumber, Bitmap bm, LinkInfo[] links) {
		// Unlike the find overloads, this draws straight onto bm and returns it, so the caller's
		// bitmap is modified.
		double wideRatio = bm.getWidth()
				/ mCore.getPageSize(pageNumber).x;
		Canvas bmpCanvas = new Canvas(bm);

		Paint makePaint = new Paint();
		makePaint.setStyle(Paint.Style.STROKE);
		makePaint.setColor(Color.BLUE);

		for (int i = 0; i < links.length; i++) {
			bmpCanvas.drawRect((int) (links[i].rect.left * wideRatio),
					(int) (links[i].rect.top * wideRatio),
					(int) (links[i].rect.right * wideRatio),
					(int) (links[i].rect.bottom * wideRatio), makePaint);

		}
		return bm;
	}
	
	/**
	 * For a zoomed tile: page coords are scaled to pageWidth pixels, then shifted by the tile
	 * origin. Example: left 100, pageW 500, pageWidth 1000, tranX 150 gives 200-150 = 50.
	 */
	public Bitmap drawLinkCoordinate(int pageNo , Bitmap bit,LinkInfo[] links,
			int tranX, int tranY, int pageWidth) {
		
		float pageW = mCore.getPageSize(pageNo).x;
		float scale = (float) pageWidth / pageW;
		
		Canvas canvas = new Canvas(bit);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLUE);

		for (int i = 0; i < links.length; i++) {

			// Casting before subtracting truncates toward zero, so edges can be off by one pixel.
			canvas.drawRect((int) (links[i].rect.left * scale)-tranX, 
			(int) (links[i].rect.top * scale)-tranY,
			(int) (links[i].rect.right * scale)-tranX,
			(int) (links[i].rect.bottom * scale)-tranY, paint);

		}
		return bit;
	}
	
	public Bitmap drawFindCoordinate(int pageNo, Bitmap bit, RectF[] rect,
			int tranX, int tranY, int pageWidth) {
		float pageW = mCore.getPageSize(pageNo).x;
		// int divided by float promotes to float, so no integer truncation happens here.
		double scale = pageWidth / pageW;
		
		Bitmap bitmap = bit.copy(Bitmap.Config.RGB_565, true);
		Canvas bmpCanvas = new Canvas(bitmap);
		Paint makePaint = new Paint();
		makePaint.setColor(Color.YELLOW);
		makePaint.setAlpha(138);

		for (int i = 0; i < rect.length; i++) {
			bmpCanvas.drawRect((int) (rect[i].left * scale)-tranX, (int) (rect[i].top * scale)-tranY,
					(int) (rect[i].right * scale)-tranX, (int) (rect[i].bottom * scale)-tranY, makePaint);
		}
		return bitmap;
	}
	
	/**
	 * Same tile mapping as the RectF[] overload, but the page width comes from the Text's pageRect
	 * instead of the core.
	 */
	public Bitmap drawFindCoordinate(int pageNo, Bitmap bit,
			Text text, int tranX, int tranY, int pageWidth) {
		
		float pageW = text.getPageRect().width();
		double scale = pageWidth / pageW;
		
		Bitmap bitmap = bit.copy(Bitmap.Config.RGB_565, true);
		Canvas bmpCanvas = new Canvas(bitmap);
		Paint makePaint = new Paint();
		makePaint.setColor(Color.YELLOW);
		makePaint.setAlpha(138);

		HashMap<Integer, RectF> rects = text.getTextRects();

		Iterator<Map.Entry<Integer, RectF>> entries = rects.entrySet()
				.iterator();
		while (entries.hasNext()) {
			Map.Entry<Integer, RectF> entry = entries.next();
			RectF rectF = entry.getValue();
			bmpCanvas.drawRect(
					(int) (rectF.left * scale)-tranX,
					(int) (rectF.top * scale)-tranY,
					(int) (rectF.right * scale)-tranX,
					(int) (rectF.bottom * scale)-tranY, makePaint);
		}

		return bitmap;
	}

}

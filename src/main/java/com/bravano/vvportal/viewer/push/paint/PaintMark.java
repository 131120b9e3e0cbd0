/*
 * Holds one stroke as a list of points with its colour, width, eraser flag and the inverse zoom
 * and translation of the matrix it was captured under, or else a marker that clears the whole
 * canvas. Both drawSelf variants turn the points into a path and stroke it with drawPaint. The
 * two-argument variant either scales points by the shared PaintConstracts.picBaseZoomNum or draws
 * finished strokes back through the saved translation and zoom. isPaintOrErase switches drawPaint
 * between normal drawing and DST_OUT erasing and writes the shared PaintConstracts.isEarse flag.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public class PaintMark implements Serializable {
	
	private static final long serialVersionUID = 10087L;
	
	private LinkedList<MyPointF> paintPoints;
	private int color;
	private float size;
	private boolean isEarse;
	private boolean isClearAll;
	
	private float savedZoomNum;
	private int savedTranX;
	private int savedTranY;
	private boolean isPaintOver;

	private MyPaint drawPaint;
	
	private float tempPaintWidth = 10.0f;
	private int tempPaintColor = Color.RED;
	

	public PaintMark() {
		paintPoints = new LinkedList<MyPointF>();
		isPaintOver = false;
		
		initPaint();
	}
	
	/**
	 * Builds a finished stroke, so isPaintOver is set and the matrix is captured at once.
	 */
	public PaintMark(LinkedList<MyPointF> paintPoints, int paintColor,
			float paintSize, boolean isEarse, Matrix matrix) {
		this.paintPoints = paintPoints;
		this.color = paintColor;
		this.size = paintSize;
		this.isEarse = isEarse;
		
		// Stores the reciprocal of the matrix scale; a scale of 2 gives 0.5, which drawSelf uses
		// to map screen points back to unscaled page coordinates.
		savedZoomNum = 1.0f / MatrixUtil.getScale(matrix);
		savedTranX = MatrixUtil.getTransX(matrix);
		savedTranY = MatrixUtil.getTransY(matrix);
		
		isPaintOver = true;
		
		initPaint();
	}
	
	/**
	 * Mark that clears the whole canvas when drawn
	 * @param isClearAll
	 */
	public PaintMark(boolean isClearAll) {
		// No points list and no paint are created here, so only the clear branch of drawSelf can
		// draw this mark.
		this.isClearAll = isClearAll;
	}

	/**
	 * Append a point to the paint line
	 * @param myPointF
	 */
	public void addPoint(MyPointF myPointF) {
		paintPoints.add(myPointF);
	}
	
	/**
     * Draw paint line for high resolution page
     * @param canvas
     * @param isRestore
     */
    public void drawSelf(Canvas canvas, boolean isRestore) {
    	
    	if (isClearAll) {
			// CLEAR mode sets every pixel to transparent, so a replay wipes all strokes drawn
			// before this mark.
			canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		} else {
			Path pointPath = getDrawPath(isRestore);
			
	    	if (drawPaint.getStyle() != Paint.Style.STROKE) {
				drawPaint.setAntiAlias(true);
				drawPaint.setDither(true);
				drawPaint.setStyle(Paint.Style.STROKE);
				drawPaint.setStrokeCap(Paint.Cap.ROUND);
				drawPaint.setStrokeJoin(Paint.Join.ROUND);
			}
	    	
	    	// Zero is taken as not set and leaves the paint's current colour; a zero size likewise
	    	// keeps the current width.
	    	if (color != 0) {
				drawPaint.setColor(color);
			}
			if (size != 0) {
				drawPaint.setStrokeWidth(size);
			}

			if (isEarse) {
				drawPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_OUT));
				Log.d("dqq", "drawpaint   "+ drawPaint.getXfermode());
				if (isRestore) {
					canvas.drawPath(pointPath, drawPaint);
				} else {
					if (isPaintOver) {
						// Translate then scale maps a point p to z·(p − t): with z 0.5 and t 40, p
						// 140 lands at 50, undoing a scale of 2 and a shift of 40.
						canvas.save();
						canvas.translate(-savedTranX * savedZoomNum, -savedTranY
								* savedZoomNum);
						canvas.scale(savedZoomNum, savedZoomNum);
						canvas.drawPath(pointPath, drawPaint);
						canvas.restore();
					} else {
						canvas.drawPath(pointPath, drawPaint);
					}

				}
			} else if (savedZoomNum != 0) {

				if (isRestore) {
					canvas.drawPath(pointPath, drawPaint);
				} else {
					float paintWidth = drawPaint.getStrokeWidth();
					// Dividing by the zoom cancels the later canvas scale: width 10 at zoom 0.5 is
					// set to 20 and scaled back to 10.
					drawPaint.setStrokeWidth(paintWidth / savedZoomNum);
					if (isPaintOver) {
						canvas.save();
						canvas.translate(-savedTranX * savedZoomNum, -savedTranY
								* savedZoomNum);
						canvas.scale(savedZoomNum, savedZoomNum);
						canvas.drawPath(pointPath, drawPaint);
						canvas.restore();
					} else {
						canvas.drawPath(pointPath, drawPaint);
					}
				
					// Puts the width back so the temporary change does not carry into the next
					// draw.
					drawPaint.setStrokeWidth(paintWidth);
				}
			} else {
				canvas.drawPath(pointPath, drawPaint);
			}
		}
    }

	public void drawSelf(Canvas canvas) {

		// Draws points exactly as stored, with no matrix, zoom or restore scaling.
		if (isClearAll) {
			canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		} else {

			Path pointPath = getDrawPath();

			if (drawPaint.getStyle() != Paint.Style.STROKE) {
				drawPaint.setAntiAlias(true);
				drawPaint.setDither(true);
				drawPaint.setStyle(Paint.Style.STROKE);
				drawPaint.setStrokeCap(Paint.Cap.ROUND);
				drawPaint.setStrokeJoin(Paint.Join.ROUND);
			}

			if (color != 0) {
				drawPaint.setColor(color);
			}

			if (size != 0) {
				drawPaint.setStrokeWidth(size);
			}

			if (isEarse) {
				Log.d("draw", "%%%%%%%%%%%%%%%%%%%%%$$$$$$$$$$$$$$$$$$");
				drawPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_OUT));
			}
			canvas.drawPath(pointPath, drawPaint);
		}
	}

	/** Return color of paint line*/
	public int getColor() {
		// Reads the paint, not the color field, so it reflects setColor and eraser changes.
		return drawPaint.getColor();
	}
	
	/**
	 * Get draw path for paint line
	 * @param isRestore
	 * @return
	 */
	private Path getDrawPath(boolean isRestore) {
		Path pointPath = new Path();
		Iterator<MyPointF> pointIterator = paintPoints.iterator();
		boolean isFirstPoint = true;

		while (pointIterator.hasNext()) {
			MyPointF tempPoint;
			if (isRestore) {
				// Every point is multiplied by the shared zoom factor, which starts at zero and
				// then collapses all points onto the origin.
				tempPoint = picToScreen(pointIterator.next());
			} else {
				tempPoint = pointIterator.next();
			}
			float pointX = tempPoint.x;
			float pointY = tempPoint.y;
			// The first point starts the path and the rest join it with straight segments; an
			// empty list yields an empty path.
			if (isFirstPoint) {
				pointPath.moveTo(pointX, pointY);
				isFirstPoint = false;
			} else {
				pointPath.lineTo(pointX, pointY);
			}
		}

		return pointPath;
	}

	/**
	 * Get draw path for paint line
	 * @return
	 */
	private Path getDrawPath() {
		Path pointPath = new Path();
		Iterator<MyPointF> pointIterator = paintPoints.iterator();
		boolean isFirstPoint = true;

		while (pointIterator.hasNext()) {
			MyPointF tempPoint = pointIterator.next();
			float pointX = tempPoint.x;
			float pointY = tempPoint.y;
			if (isFirstPoint) {
				pointPath.moveTo(pointX, pointY);
				isFirstPoint = false;
			} else {
				pointPath.lineTo(pointX, pointY);
			}
		}

		return pointPath;
	}

	/** Return the point data of paint line*/
	public LinkedList<MyPointF> getPointsData() {
		return paintPoints;
	}

	/** Return the width of paint line*/
	public float getSize() {
		return drawPaint.getStrokeWidth();
	}
	
	/** Paint line initialisation*/
	private void initPaint() {
		// Sets the pen defaults of red and width 10, matching the fallback values kept for leaving
		// eraser mode.
		drawPaint = new MyPaint();
		drawPaint.setAntiAlias(true);
		drawPaint.setDither(true);
		drawPaint.setColor(Color.RED);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeWidth(10);
	}

	/** Change to paint mode or eraser mode 
	 * @param isPaint -- true: paint mode, false: eraser mode
	 */
	public void isPaintOrErase(boolean isPaint) {
		// Restores the width and colour saved when erasing began, or red and 10 if it never did.
		if (isPaint) {
			PaintConstracts.isEarse = false;
			isEarse = false;
			drawPaint.setXfermode(null);
			drawPaint.setStrokeWidth(tempPaintWidth);
			drawPaint.setColor(tempPaintColor);
		} else {
			PaintConstracts.isEarse = true;
			// Saves pen settings only on the switch into erasing, so a repeated call does not
			// store the eraser's 100 and black as pen settings.
			if (!isEarse) {
				tempPaintWidth = drawPaint.getStrokeWidth();
				tempPaintColor = drawPaint.getColor();
			}
			isEarse = true;
			drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			drawPaint.setStrokeWidth(100);
			drawPaint.setColor(Color.BLACK);
		}
	}

	/**
	 * BasePic coordinate change to PicSize coordinate
	 * @param myPointF
	 * @return
	 */
	private MyPointF picToScreen(MyPointF myPointF) {
		float x = myPointF.x;
		float y = myPointF.y;
		x *= PaintConstracts.picBaseZoomNum;
		y *= PaintConstracts.picBaseZoomNum;

		return new MyPointF(x, y);

	}

	/** Clear all the paint line data*/
	public void reset() {
		// Covers marks from the clear-all constructor, which have no points list.
		if (paintPoints == null) {
			paintPoints = new LinkedList<MyPointF>();
		}

		paintPoints.clear();
		isPaintOver = false;
	}

	/** Set paint color*/
	public void setColor(int color) {
		drawPaint.setColor(color);
	}

	/**
	 * Set the matrix
	 * @param matrix
	 */
	public void setMatrix(Matrix matrix) {

		savedZoomNum = 1.0f / MatrixUtil.getScale(matrix);
		savedTranX = MatrixUtil.getTransX(matrix);
		savedTranY = MatrixUtil.getTransY(matrix);
		
	}

	/**
	 * Set the flag of paint line being dealt
	 * @param isPaintOver
	 */
	public void setPaintOver(boolean isPaintOver) {
		this.isPaintOver = isPaintOver;
	}

	/**
	 * Set the point data source for paint
	 * @param paintPoints
	 */
	public void setPointsData(LinkedList<MyPointF> paintPoints) {
		// The caller's list is kept as is, so its later changes alter this stroke.
		this.paintPoints = paintPoints;
	}
	
	/**
	 * Set the paint width
	 * @param size
	 */
	public void setSize(float size) {
		drawPaint.setStrokeWidth(size);
	}
}

/*
 * Lets the user draw freehand strokes over a page image shown by a BackgroundView, either one page
 * at a time (screenState 0) or two pages side by side (screenState 1). Finished strokes are drawn
 * into an offscreen bitmap that is painted through a single pan/zoom matrix, and each stroke is
 * also stored as a PaintMark in one of two PagePaintContent objects. One finger draws and a second
 * finger pinches or pans; after every touch event the matrix is passed to the BackgroundView so
 * the page and the ink move together. undoList records which page or pages got each stroke, so
 * undo can walk back in order; resetView rebuilds everything after a layout change, and
 * savePagePaint serializes both pages.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.viewer.push.common.ViewerConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class PaintView extends View implements View.OnTouchListener {

	/**
	 * Holds all committed strokes; it is sized to the effective area (the screen minus the
	 * left/top margin on each side) and onDraw paints it through matrix.
	 */
	private Bitmap backBitmap;

	private Canvas bitmapCanvas;
	private Paint mPaint;

	/**
	 * Strokes for the left or current page; nextPageContent holds the right or next page, whose
	 * page number is page+1.
	 */
	private PagePaintContent pageContent;
	private PagePaintContent nextPageContent;
	/**
	 * Picture-space points of the stroke in progress; a new list is made on each ACTION_DOWN.
	 */
	private LinkedList<MyPointF> tempLL;
	/**
	 * One byte per committed stroke: 0 for the left page, 1 for the right page, 2 for both; undo
	 * reads it from the end.
	 */
	private ArrayList<Byte> undoList;
	/**
	 * The live stroke, kept in screen coordinates with its own copy of the matrix and drawn over
	 * the bitmap until the finger lifts.
	 */
	private PaintMark nowPaintMark;
	private boolean isPaint = false;

	/**
	 * Starts as translate(left, top) and is pushed to bv after every touch event, so the bitmap
	 * and the background page share one transform.
	 */
	private Matrix matrix = new Matrix();// 总体变换矩阵
	private Matrix savedMatrix = new Matrix();

	// 移动放大标识
	static final int NONE = 0;
	static final int ZOOM = 2;
	static final int DRAW = 3;
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	/**
	 * isMaskLeft and isMaskRight are set by screenToPic to record which half of a two-page layout
	 * the current stroke has touched.
	 */
	private boolean isNextPage;// 单屏状态时，是否是在下一页写。
	private boolean isMaskLeft = false;
	private boolean isMaskRight = false;

	// 屏幕的整体像素和图片显示的像素
	private int screenWidth, screenHeight, picWidth, picHeight;
	// 效区 左上角坐标 XY
	private int left, top;

	// 画的图片的真实比例
	private int picRealWidth, picRealHeight;
	// 屏幕状态
	private int screenState;
	// 横屏双屏时，需要评定x坐标，用中间值midXNum，
	private int midXNum;
	// 背景显示的页
	BackgroundView bv;

	Handler activiyHandler;

	/**
	 * Reads the layout from bv through out-parameter arrays, then builds the bitmap and matrix and
	 * loads or creates both page contents, redrawing any existing strokes into the bitmap.
	 */
	public PaintView(Context context, Handler actHandler,
					 BackgroundView bgv, PagePaintContent paintContent, PagePaintContent nextPaintContent,int page) {
		super(context);
		this.activiyHandler = actHandler;
		this.bv = bgv;
		screenState = bv.getScreenState();

		int[] dataInfo = new int[4];

		// initScreenInfo fills width, height, picture width and picture height; initEffXY then
		// reuses the same array for the left/top margins, so this order matters.
		bv.initScreenInfo(dataInfo);
		screenWidth = dataInfo[0];
		screenHeight = dataInfo[1];
		picWidth = dataInfo[2];
		picHeight = dataInfo[3];

		bv.initEffXY(dataInfo);
		left = dataInfo[0];
		top = dataInfo[1];

		dataInfo = bv.getPicRealWH();
		picRealWidth = dataInfo[0];
		picRealHeight = dataInfo[1];

		// A static value shared by every PaintView; screenToPic and getFilterData divide by it to
		// reach the stored coordinate scale.
		PaintConstracts.picBaseZoomNum = bv.getPicShowScaleNum();

		undoList = new ArrayList<Byte>();
		nowPaintMark = new PaintMark();

		// For example, a 1280x800 screen with margins 40 and 0 gives a 1200x800 bitmap.
		backBitmap = Bitmap.createBitmap(screenWidth - 2 * left,
				screenHeight - 2 * top, Bitmap.Config.ARGB_4444);

		bitmapCanvas = new Canvas(backBitmap);
		// The bitmap x where the two pages meet; for a 1280-wide screen with left 40 this is 600.
		midXNum = (screenWidth / 2 - left);

		// Moves the bitmap origin onto the top-left of the effective area; resetMatrix and
		// resetView restore this same starting state.
		matrix.postTranslate(left, top);
		nowPaintMark.setMatrix(matrix);
		mPaint = new Paint();
		// ===============
		// 初始化左半边的数据
		if (paintContent == null) {
			pageContent = new PagePaintContent(
					true, picRealWidth, picRealHeight);
			pageContent.updateScreenState(screenState);
		} else {
			pageContent = paintContent;
			pageContent.updateScreenState(screenState);
			pageContent.drawSelf(bitmapCanvas, true);
			postInvalidate();
		}
		// paintNum counts strokes added in this view, so it restarts at 0 even when existing
		// content is loaded.
		pageContent.paintNum = 0;
		pageContent.setPageNum(page);
		// 初始化右半边的数据
		nextPageContent = nextPaintContent;
		if (nextPaintContent == null) {

			nextPageContent = new PagePaintContent(
					false, picRealWidth, picRealHeight);
			nextPageContent.updateScreenState(screenState);
		} else {
			nextPageContent = nextPaintContent;
			nextPageContent.updateScreenState(screenState);
			// In single-page mode only one page is visible, so the next page's strokes are not
			// painted onto the shared bitmap.
			if(screenState == 1)
				nextPageContent.drawSelf(bitmapCanvas, true);
			postInvalidate();
		}
		nextPageContent.paintNum = 0;
		nextPageContent.setPageNum(page+1);
		// ===============
		setOnTouchListener(this);

	}

	/**
	 * 清除笔迹：单屏时清除当前页，双屏时清除两页
	 */
	public void clearAll() {
		// Single-page mode clears only the visible page: it wipes the bitmap, appends a clearing
		// PaintMark to that page's history, and deletes 1.lim or 2.lim from the external storage
		// root.
		if (screenState == 0) {// 单屏
			if (!isNextPage) {

				bitmapCanvas.save();
				// The clip is the full screen size, which is larger than the bitmap, so the whole
				// bitmap is cleared.
				bitmapCanvas.clipRect(0, 0, screenWidth, screenHeight);
				bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				bitmapCanvas.restore();

				pageContent.addMark(new PaintMark(true));

				String path = Environment.getExternalStorageDirectory().toString()
						+ "/1.lim";
				File file = new File(path);
				file.delete();

			} else {

				bitmapCanvas.save();
				bitmapCanvas.clipRect(0, 0, screenWidth, screenHeight);
				bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				bitmapCanvas.restore();

				nextPageContent.addMark(new PaintMark(true));
				String path = Environment.getExternalStorageDirectory().toString()
						+ "/2.lim";
				File file = new File(path);
				file.delete();
			}

		} else {

			// Two-page mode clears the whole bitmap and records a clearing mark on both pages.
			bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

			pageContent.addMark(new PaintMark(true));
			nextPageContent.addMark(new PaintMark(true));


			String path = Environment.getExternalStorageDirectory().toString()
					+ "/1.lim";
			File file = new File(path);
			file.delete();

			path = Environment.getExternalStorageDirectory().toString()
					+ "/2.lim";
			file = new File(path);
			file.delete();

		}

		// Drops any in-progress live stroke; undoList is left as it is.
		nowPaintMark.reset();
		postInvalidate();

	}

	/**
	 * Copies tempLL for the right page; in two-page mode each x is shifted left by half the shown
	 * picture width over picBaseZoomNum, making it relative to the right page. Example: picWidth
	 * 1200 and base zoom 2 give an offset of 300, so x 450 becomes 150. picWidth/2 is integer
	 * division, so a width of 1201 still gives 600.
	 */
	public LinkedList<MyPointF> getFilterData() {

		LinkedList<MyPointF> ll = new LinkedList<MyPointF>();

		Iterator<MyPointF> iterator = tempLL.iterator();
		while (iterator.hasNext()) {
			MyPointF mpf = iterator.next();
			float x = mpf.x;
			float y = mpf.y;
			if (screenState == 1) {
				float offSetX = ((float) (picWidth / 2))
						/ PaintConstracts.picBaseZoomNum;

				x = x - offSetX;
			}
			ll.add(new MyPointF(x, y));
		}

		return ll;
	}

	/**
	 * 查看该页是否能画
	 */
	public boolean getPagePos() {

		boolean isSuccess = false;
		float zoomNum = MatrixUtil.getScale(matrix);
		float tranX = MatrixUtil.getTransX(matrix);

		float backCanvasWidth = ((float) backBitmap.getWidth()) * zoomNum;

		float disA = backCanvasWidth / 2f + tranX;
		float disB = backCanvasWidth + tranX - disA;

		if (disA >= disB) {

		} else {
			isSuccess = true;
		}

		return isSuccess;

	}

	public void isPaintOrErase(boolean isPaint) {
		// Only the live mark gets this flag; committed marks take PaintConstracts.isEarse instead.
		nowPaintMark.isPaintOrErase(isPaint);
	}

	/**
	 * Acts only when zoom > 1 and picks a case by comparing the scaled picture with the screen. On
	 * a side larger than the screen, no gap may open at either edge; on a side that fits, the
	 * picture must stay fully on screen. Example: zoom 2, picWidth 1000, screenWidth 1280, tranX
	 * -900 gives picDisLeft 1090, so the view moves right by 180 and the right edge lands on 1280.
	 * If one scaled side equals the screen exactly while the other is larger, no case matches.
	 */
	private void limitMove() {

		float oneZoom = MatrixUtil.getScale(matrix);
		float oneTranX = MatrixUtil.getTransX(matrix);
		float oneTranY = MatrixUtil.getTransY(matrix);

		float scaledX = ((float) picWidth) * oneZoom;
		float scaledY = ((float) picHeight) * oneZoom;

		if (oneZoom > 1) {

			// ================================
			// 放大状态。图片显示宽和高，都大于屏幕

			if (scaledX > (float) screenWidth
					&& scaledY > (float) screenHeight) {

				// The zoom is positive, so this has the same sign as oneTranX; a positive value
				// means a gap on the left, which is closed by moving back to x 0.
				float disLeft = oneTranX / oneZoom;

				if (disLeft > 0) {
					float needMoveNum = -oneTranX;
					matrix.postTranslate(needMoveNum, 0);
				} else {
					float picDisLeft = (-oneTranX + ((float) screenWidth))
							/ oneZoom;
					if (picDisLeft > ((float) picWidth)) {
						float needMovePicDis = picDisLeft - ((float) picWidth);
						float needMove = -(needMovePicDis * oneZoom);
						matrix.postTranslate(-needMove, 0);
					}
				}

				float disTop = oneTranY / oneZoom;

				if (disTop > 0) {
					float needMoveNum = -oneTranY;
					matrix.postTranslate(0, needMoveNum);
				} else {
					float picDisBottom = (-oneTranY + ((float) screenHeight))
							/ oneZoom;
					if (picDisBottom > ((float) picHeight)) {
						float needMovePicDis = picDisBottom
								- ((float) picHeight);
						float needMove = -(needMovePicDis * oneZoom);
						matrix.postTranslate(0, -needMove);
					}
				}

			}

			// ================================
			// 放大状态。图片显示宽和高，都小屏幕

			if (scaledX <= ((float) screenWidth)
					&& scaledY <= ((float) screenHeight)) {

				// When the picture fits, it is pushed back inside the screen from whichever edge
				// it crossed.
				if (oneTranX < 0) {
					float needMove = -oneTranX;
					matrix.postTranslate(needMove, 0);
				} else {

					float moveRight = oneTranX + (((float) picWidth) * oneZoom);

					if (moveRight > screenWidth) {
						float needMove = screenWidth - moveRight;
						matrix.postTranslate(needMove, 0);
					}

				}

				if (oneTranY < 0) {
					float needMove = -oneTranY;
					matrix.postTranslate(0, needMove);
				} else {
					float moveBottom = oneTranY
							+ (((float) picHeight) * oneZoom);
					if (moveBottom > screenHeight) {
						float needMove = screenHeight - moveBottom;
						matrix.postTranslate(0, needMove);
					}
				}

			}

			// ================================
			// 放大状态。图片显示宽和高，宽大屏幕，长小于屏幕

			if (scaledX > (float) screenWidth
					&& scaledY < (float) screenHeight) {

				float disLeft = oneTranX / oneZoom;
				if (disLeft > 0) {
					float needMoveNum = -oneTranX;
					matrix.postTranslate(needMoveNum, 0);
				} else {
					float picDisLeft = (-oneTranX + ((float) screenWidth))
							/ oneZoom;
					if (picDisLeft > (float) picWidth) {
						float needMovePicDis = picDisLeft - ((float) picWidth);
						float needMove = -(needMovePicDis * oneZoom);
						matrix.postTranslate(-needMove, 0);
					}
				}

				if (oneTranY < 0) {
					float needMove = -oneTranY;
					matrix.postTranslate(0, needMove);
				} else {
					float moveBottom = oneTranY
							+ (((float) picHeight) * oneZoom);
					if (moveBottom > screenHeight) {
						float needMove = screenHeight - moveBottom;
						matrix.postTranslate(0, needMove);
					}
				}

			}
			// ================================
			// 放大状态。图片显示宽和高，宽小于屏幕，长大屏幕

			if (scaledX < (float) screenWidth
					&& scaledY > (float) screenHeight) {

				if (oneTranX < 0) {
					float needMove = -oneTranX;
					matrix.postTranslate(needMove, 0);
				} else {
					float moveRight = oneTranX + (((float) picWidth) * oneZoom);
					if (moveRight > screenWidth) {
						float needMove = screenWidth - moveRight;
						matrix.postTranslate(needMove, 0);
					}
				}

				float disTop = oneTranY / oneZoom;

				if (disTop > 0) {
					float needMoveNum = -oneTranY;
					matrix.postTranslate(0, needMoveNum);

				} else {
					float picDisBottom = (-oneTranY + ((float) screenHeight))
							/ oneZoom;

					if (picDisBottom > ((float) picHeight)) {
						float needMovePicDis = picDisBottom
								- ((float) picHeight);
						float needMove = -(needMovePicDis * oneZoom);
						matrix.postTranslate(0, -needMove);
					}
				}

			}
		}
	}

	// 缩放比例限制在 1 到 4 之间
	private void limitZoom() {
		// A zoom of 0 is skipped. Below 1, the matrix is reset to the starting translation. Above
		// 4, it is scaled back around the last pinch midpoint; for example, 5 gives
		// postScale(0.8).
		float oneZoom = MatrixUtil.getScale(matrix);
		if (oneZoom < 1 && oneZoom != 0) {
			resetMatrix();
		} else {
			if (oneZoom > 4) {
				float toZoom = 4 / oneZoom;
				matrix.postScale(toZoom, toZoom, mid.x, mid.y);
			}
		}
	}

	/**
	 * Needs at least two pointers in the event; the result is the average of the first two.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The live stroke is drawn last, so it appears above the committed ink.
		canvas.drawBitmap(backBitmap, matrix, mPaint);
		nowPaintMark.drawSelf(canvas, false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		if (this == v) {
			int actionMask = event.getAction() & MotionEvent.ACTION_MASK;
			MyPointF nowPointF = new MyPointF(event.getX(), event.getY());

			switch (actionMask) {
				case MotionEvent.ACTION_DOWN:
					mode = DRAW;
					isPaint = true;
					tempLL = new LinkedList<MyPointF>();
					isMaskLeft = false;
					isMaskRight = false;
					nowPaintMark.setMatrix(matrix);
					nowPaintMark.addPoint(nowPointF);
					// screenToPic also updates the mask flags, so every stored point adds to the
					// page routing decided on ACTION_UP.
					tempLL.add(screenToPic(nowPointF));
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mode = ZOOM;
					nowPaintMark.reset();
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					oldDist = spacing(event);
					// mid is updated only when the fingers are more than 10px apart; otherwise the
					// earlier pinch midpoint is kept.
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_MOVE:

					if (mode == DRAW) {
						if (isPaint) {
							nowPaintMark.setMatrix(matrix);
							nowPaintMark.addPoint(nowPointF);
							tempLL.add(screenToPic(nowPointF));

						}
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							// The matrix is rebuilt from savedMatrix on each move, so the scale is
							// relative to the start of the pinch instead of building up. When the
							// fingers are 10px or closer, the translation is added to the current
							// matrix instead.
							matrix.set(savedMatrix);
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y);
					}
					// Runs after every move, while drawing as well as while zooming.
					limitMove();
					break;
				case MotionEvent.ACTION_UP:
					if (mode == DRAW) {
						if (isPaint) {

							// A stroke drawn after an undo restarts the global count, so here it
							// becomes 1.
							if (PaintConstracts.isUndo == true) {
								PaintConstracts.paintNum = 0;
							}

							PaintConstracts.isUndo = false;
							PaintConstracts.recoverSteps = 0;
							PaintConstracts.paintNum++;

							activiyHandler.sendEmptyMessage(290);
							nowPaintMark.setMatrix(matrix);
							nowPaintMark.addPoint(nowPointF);
							tempLL.add(screenToPic(nowPointF));
							nowPaintMark.setMatrix(matrix);
							nowPaintMark.setPaintOver(true);
							// The live mark, with its own matrix, is drawn into the bitmap, which
							// makes the stroke permanent before it is stored.
							nowPaintMark.drawSelf(bitmapCanvas, false);
							int color = nowPaintMark.getColor();
							float size = nowPaintMark.getSize();
							// In single-page mode screenToPic always sets only the left flag, so
							// isNextPage chooses the page. In two-page mode a stroke on the right
							// only is shifted into the next page; one on both sides is stored on
							// both pages with code 2. If neither flag is set, which happens when
							// every point lies exactly on midXNum, the stroke stays in the bitmap
							// but is not stored or put in undoList.
							if (isMaskLeft == true && isMaskRight == false) {

								if (isNextPage == true) {

									nextPageContent.addMark(new PaintMark(
											tempLL, color, size,
											PaintConstracts.isEarse, matrix));
									undoList.add((byte) 1);
									nextPageContent.paintNum++;
								} else {
									pageContent.addMark(new PaintMark(tempLL,
											color, size,
											PaintConstracts.isEarse, matrix));
									undoList.add((byte) 0);
									pageContent.paintNum++;
								}

							} else if (isMaskLeft == false
									&& isMaskRight == true) {

								LinkedList<MyPointF> ll = getFilterData();

								nextPageContent.addMark(new PaintMark(ll,
										color, size, PaintConstracts.isEarse,
										matrix));

								undoList.add((byte) 1);
								nextPageContent.paintNum++;
							} else if (isMaskLeft == true
									&& isMaskRight == true) {
								pageContent.addMark(new PaintMark(tempLL,
										color, size, PaintConstracts.isEarse,
										matrix));

								LinkedList<MyPointF> ll = getFilterData();

								nextPageContent.addMark(new PaintMark(ll,
										color, size, PaintConstracts.isEarse,
										matrix));

								pageContent.paintNum++;
								nextPageContent.paintNum++;

								undoList.add((byte) 2);

								PaintConstracts.paintNum++;
							}
							isMaskLeft = false;
							isMaskRight = false;
							nowPaintMark.reset();
						}
						isPaint = false;
					}
					// Zoom limits are applied only when fingers lift, not during the pinch.
					limitZoom();
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					limitZoom();
					mode = NONE;
					break;
			}

			// Keeps the background page aligned with the ink after every handled event.
			bv.updateMatrix(matrix);
			invalidate();
			result = true;
		}
		return result;
	}

	private void resetMatrix() {
		matrix.reset();
		matrix.postTranslate(left, top);

	}

	/**
	 * Re-reads the layout from bv and builds a new empty bitmap, which drops the rasterized ink
	 * and any zoom, then redraws strokes from the stored page contents. In single-page mode only
	 * the page chosen by isNextPage is redrawn; in two-page mode both are. Message 290 is sent
	 * when there is something to undo: per page paintNum in single-page mode, undoList in two-page
	 * mode.
	 */
	public void resetView(int screenState, boolean isNextPage) {
		this.screenState = screenState;
		this.isNextPage = isNextPage;

		int[] dataInfo = new int[4];

		bv.initScreenInfo(dataInfo);
		this.screenWidth = dataInfo[0];
		this.screenHeight = dataInfo[1];
		this.picWidth = dataInfo[2];
		this.picHeight = dataInfo[3];

		bv.initEffXY(dataInfo);
		this.left = dataInfo[0];
		this.top = dataInfo[1];
		PaintConstracts.picBaseZoomNum = bv.getPicShowScaleNum();
		backBitmap = Bitmap.createBitmap(screenWidth - 2 * left,
				screenHeight - 2 * top, Bitmap.Config.ARGB_4444);
		bitmapCanvas = new Canvas(backBitmap);

		// 需要位移到的X数值，中间
		midXNum = (screenWidth / 2 - left);
		matrix.reset();
		matrix.postTranslate(left, top);
		nowPaintMark.setMatrix(matrix);

		// ================

		if (screenState == 0) {
			// 取出当前页的值
			if (isNextPage == true) {

				nextPageContent.updateScreenState(screenState);
				nextPageContent.drawSelf(bitmapCanvas, true);

				if (nextPageContent.paintNum > 0) {
					activiyHandler.sendEmptyMessage(290);
				}
				postInvalidate();
			} else {

				pageContent.updateScreenState(screenState);
				pageContent.drawSelf(bitmapCanvas, true);
				if (pageContent.paintNum > 0) {
					activiyHandler.sendEmptyMessage(290);
				}
				postInvalidate();
			}

		} else if (screenState == 1) {

			if (pageContent == null) {
				pageContent = new PagePaintContent(true,
						picRealWidth, picRealHeight);
				pageContent.updateScreenState(screenState);
			} else {
				pageContent.updateScreenState(screenState);
				pageContent.drawSelf(bitmapCanvas, true);
				postInvalidate();

			}

			if (nextPageContent == null) {
				nextPageContent = new PagePaintContent(false,
						picRealWidth, picRealHeight);
				nextPageContent.updateScreenState(screenState);
			} else {
				nextPageContent.updateScreenState(screenState);
				nextPageContent.drawSelf(bitmapCanvas, true);
				postInvalidate();

			}
			if (undoList.size() > 0) {
				activiyHandler.sendEmptyMessage(290);
			}
		}

	}

	/**
	 * Serializes each PagePaintContent to imgPath/paint/<pageNum>.lim, overwriting any existing
	 * file; an IOException goes to the caller.
	 */
	public void savePagePaint() throws IOException{
		new File(ViewerConstants.imgPath + "/paint").mkdirs();
		String filename = ViewerConstants.imgPath + "/paint/" + pageContent.getPageNum() +".lim";
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename));
		oos.writeObject(pageContent);
		oos.close();
		if (nextPageContent != null) {
			filename = ViewerConstants.imgPath + "/paint/" + nextPageContent.getPageNum() +".lim";
			oos = new ObjectOutputStream(new FileOutputStream(filename));
			oos.writeObject(nextPageContent);
			oos.close();
		}
	}

	/**
	 * 把屏幕坐标转化为用于画线和保存的坐标
	 */
	private MyPointF screenToPic(MyPointF pf) {

		// Undoes the matrix translate and scale, then divides by picBaseZoomNum. Example: tranX
		// 40, zoom 2, touch x 640 gives 300, and a base zoom of 1.5 turns that into 200.
		float nowX = pf.x;
		float nowY = pf.y;

		float nowZoom = MatrixUtil.getScale(matrix);
		float tranX = MatrixUtil.getTransX(matrix);
		float tranY = MatrixUtil.getTransY(matrix);

		// 没有缩放情况下的 距离
		float lx = -tranX + nowX;
		float ly = -tranY + nowY;

		// 去缩放坐标
		float inLx = lx / nowZoom;
		float inLy = ly / nowZoom;

		if (screenState == 0) {

			isMaskLeft = true;
			isMaskRight = false;

		} else {
			// The flags are only ever set here and are cleared on ACTION_DOWN, so a stroke that
			// crosses midXNum ends with both set. The test uses the bitmap-space x before the
			// base-zoom division.
			if (inLx < midXNum) {
				isMaskLeft = true;
			}
			if (inLx > midXNum) {
				isMaskRight = true;
			}
		}

		// 去将点的真是屏幕坐标转化为当前标准的小比例 下的坐标
		inLx = inLx / PaintConstracts.picBaseZoomNum;
		inLy = inLy / PaintConstracts.picBaseZoomNum;

		Log.d("dqq", "x  " + inLx);
		Log.d("dqq", "y  " + inLy);
		Log.d("dqq", "=================");

		return new MyPointF(inLx, inLy);

	}

	/**
	 * 设置画线的颜色
	 */
	public void setPaintColor(int color) {
		nowPaintMark.setColor(color);
	}

	public void setPaintSize(float size) {
		nowPaintMark.setSize(size);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Distance between the first two pointers.
		return FloatMath.sqrt(x * x + y * y);
	}

	// 撤销
	public boolean undo() {

		boolean isSuccess = false;
		// These local names hide the margin field left inside this method.
		final byte left = 0;
		final byte right = 1;
		final byte both = 2;
		// 两页共有的一笔被撤销后的处理：1 只剩左侧，2 只剩右侧，3 整条移除
		byte horPaintRemove = 0;

		// An empty undoList returns false straight away.
		int steps = undoList.size() - 1;
		if (steps < 0) {
			return false;
		}
		int otherSteps;

		byte undoFlag = (byte) undoList.get(steps);

		if (screenState == 0) {

			// aimNum is the code of the page that is not shown; entries with that code are skipped
			// from the end back to index 0. Example: with [0,2,1] on the left page, the search
			// stops at index 1 (code 2).
			int aimNum = 1;

			if (isNextPage == true) {
				aimNum = 0;
			}
			// 跳过不属于当前页的记录
			while (undoFlag == aimNum && steps > 0) {
				steps--;
				undoFlag = (byte) undoList.get(steps);
			}
			if (undoFlag == aimNum) {
				return false;
			}

			if (isNextPage == true) {
				if (undoFlag == right) {

					// After a successful undoPaint, the bitmap is cleared and repainted from the
					// page's remaining marks.
					if (nextPageContent.undoPaint()) {

						bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
						nextPageContent.drawSelf(bitmapCanvas, true);
					}

				} else if (undoFlag == both) {
					if (nextPageContent.undoPaint()) {

						bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
						nextPageContent.drawSelf(bitmapCanvas, true);

						horPaintRemove = 1;
					}
				}
				// paintNum is decremented whether or not undoPaint succeeded.
				nextPageContent.paintNum--;
				otherSteps = nextPageContent.paintNum;

			} else {
				if (undoFlag == left) {

					if (pageContent.undoPaint()) {

						bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
						pageContent.drawSelf(bitmapCanvas, true);
					}

				} else if (undoFlag == both) {
					if (pageContent.undoPaint()) {

						bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
						pageContent.drawSelf(bitmapCanvas, true);

						horPaintRemove = 2;
					}
				}
				pageContent.paintNum--;
				otherSteps = pageContent.paintNum;

			}

		} else {

			// 横屏时 撤销用

			if (undoFlag == left) {
				if (pageContent.undoPaint()) {

					bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					pageContent.drawSelf(bitmapCanvas, true);

					pageContent.paintNum--;

					if (nextPageContent != null) {
						nextPageContent.drawSelf(bitmapCanvas, true);
					}

				}
			} else if (undoFlag == right) {
				if (nextPageContent.undoPaint()) {

					bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					pageContent.drawSelf(bitmapCanvas, true);
					nextPageContent.drawSelf(bitmapCanvas, true);

					nextPageContent.paintNum--;
				}
			} else {

				// Because of &&, the right page is undone only if the left undo succeeds; the
				// entry is removed only if both succeed.
				if (pageContent.undoPaint() && nextPageContent.undoPaint()) {
					bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					pageContent.drawSelf(bitmapCanvas, true);
					nextPageContent.drawSelf(bitmapCanvas, true);

					pageContent.paintNum--;
					nextPageContent.paintNum--;

					horPaintRemove = 3;
				}

			}

			// This is the size before removal, which is why the two-page check below needs more
			// than 1.
			otherSteps = undoList.size();
		}

		// A shared stroke undone on only one page stays in the list, marked with the side that
		// still holds it; with the earlier example, [0,2,1] becomes [0,1,1].
		if (undoFlag == both) {
			switch (horPaintRemove) {
				case 1:
					// 右侧已撤销，记录该笔只剩左侧
					undoFlag = left;
					undoList.set(steps, undoFlag);
					break;
				case 2:
					// 左侧已撤销，记录该笔只剩右侧
					undoFlag = right;
					undoList.set(steps, undoFlag);
					break;
				case 3:
					undoList.remove(steps);
					break;
				default:
					break;
			}

		} else {
			// 撤销最后一步
			undoList.remove(steps);
		}

		// 判断是否还能撤销
		if (screenState == 0) { // 单屏
			if (otherSteps > 0) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
		} else { // 横屏
			if (otherSteps > 1) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
		}

		postInvalidate();
		return isSuccess;
	}

}

/*
 * Draws page meshes with OpenGL ES 1.x in a 2D orthographic space, where the view spans plus and
 * minus the aspect ratio across and plus and minus 1 vertically, and keeps one zoom and pan
 * transform for them. The surface callbacks size that view rect, derive current, next and previous
 * page rectangles from the draw page rect, and report the page's pixel size to the Observer. Each
 * frame clears to the background colour and passes the shared transform Matrix to every registered
 * GLRichMesh. Scale and translation change only through methods that clamp the scale and then the
 * translation to the scaled page. Conversions between GL units and pixels feed margins, dirty
 * rects, and the saving and restoring of the transform across a configuration change through
 * ConfigChangedInfo.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView runs these callbacks on its GL thread; the synchronized methods share this
 * renderer's lock, so mesh list and page rect changes do not interleave with a frame being drawn.
 */
public class GLRichRenderer implements GLSurfaceView.Renderer {
    private int mBackgroundColor;
    /**
     * Drawn in list order each frame; with depth testing off, later meshes paint over earlier
     * ones.
     */
    private Vector<GLRichMesh> mCurlMeshes;

    /**
     Scrolling / Viewing specific properties
     */
    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;
    /**
     * Keys for getPageRect(int); they share numbers with the SHOW_ constants but are a separate
     * set.
     */
    public static final int PAGE_LEFT = 1;
    public static final int PAGE_RIGHT = 2;
    public static final int PAGE_NEXT_LEFT = 3;
    public static final int PAGE_PREV_RIGHT = 4;
    public static final int PAGE_NEXT_RIGHT = 5;
    public static final int PAGE_PREV_LEFT = 6;
    private RectF mPageRectLeft;
    private RectF mPageRectRight;
    private RectF mPageRectNextLeft;
    private RectF mPageRectPrevRight;
    private RectF mPageRectNextRight;
    private RectF mPageRectPrevLeft;
    /**
     * Page rectangle in GL units from setDrawPageRect; the page rects, translation limits and
     * pixel conversions all derive from it, and it stays all zero until first set.
     */
    private RectF mDrawPageRect = new RectF();

    private int mViewMode = SHOW_ONE_PAGE;
    /**
     * Filled in onSurfaceChanged with top 1 and bottom -1, so height() is -2; while still zero,
     * updatePageRects returns without doing anything.
     */
    private RectF mViewRect = new RectF();
    private int mViewportWidth, mViewportHeight;

    private MediaManagerInterface mManagerInterface;

    private Observer mObserver;

    private ViewerState mState;
    private static final boolean USE_PERSPECTIVE_PROJECTION = false;

    /** Transform matrix (current) */
    protected Matrix mTransformMatrix;

    /** Values of transform matrix */
    protected final float[] mMatrixValues = new float[9];

    /** Min Scale allowed */
    private float mMinZoomScale = 1.0f;

    /** Max Scale allowed */
    private float mMaxZoomScale = 5.0f;

    /** Overshoot allowance */
    public static final float mAllowableZoomOvershot = 10f/9f;

    /**
     * Set through setViewRendererMode; value 1 widens the horizontal pan limit by getMaxTransX,
     * and any other value leaves the limit as it is.
     */
    private int mGestureStatu = 0;

    public GLRichRenderer(Observer observer, ViewerState state, MediaManagerInterface el) {
        mManagerInterface = el;
        mObserver = observer;
        mState = state;
        mCurlMeshes = new Vector<GLRichMesh>();

        mPageRectLeft = new RectF();
        mPageRectRight = new RectF();
        mPageRectNextLeft = new RectF();
        mPageRectPrevRight = new RectF();
        mPageRectNextRight = new RectF();
        mPageRectPrevLeft = new RectF();

        mTransformMatrix = new Matrix();
    }

    public synchronized void addCurlMesh(GLRichMesh mesh) {
        // Removing first keeps at most one copy of a mesh, so adding one again moves it to the end
        // of the draw order.
        removeCurlMesh(mesh);
        mCurlMeshes.add(mesh);
    }

    public RectF getPageRect(int page) {
        switch (page) {
            case PAGE_LEFT:
                return mPageRectLeft;
            case PAGE_RIGHT:
                return mPageRectRight;
            case PAGE_NEXT_LEFT:
                return mPageRectNextLeft;
            case PAGE_PREV_RIGHT:
                return mPageRectPrevRight;
            case PAGE_NEXT_RIGHT:
                return mPageRectNextRight;
            case PAGE_PREV_LEFT:
                return mPageRectPrevLeft;
        }

        // Any key outside the PAGE_ constants gives null.
        return null;
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // The observer runs first in each frame, before the clear and the mesh draws, while the
        // renderer lock is held.
        mObserver.onDrawFrame();

        // glClearColor takes floats from 0 to 1, so each 0–255 channel is divided by 255; for
        // example a grey of 128 gives about 0.502.
        float backgroundRedRatio = Color.red(mBackgroundColor) / 255f;
        float backgroundGreenRatio = Color.green(mBackgroundColor) / 255f;
        float backgroundBlueRatio = Color.blue(mBackgroundColor) / 255f;
        float backgroundAlphaRatio = Color.alpha(mBackgroundColor) / 255f;
        gl.glClearColor(backgroundRedRatio, backgroundGreenRatio, backgroundBlueRatio, backgroundAlphaRatio);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        // The modelview starts from identity each frame; the zoom and pan reach the meshes as the
        // Matrix argument, not through the GL matrix stack.
        gl.glLoadIdentity();

        // Computed once per frame; it is an exact equality test, so a scale of 0.95 during
        // zoom-out overshoot counts as not minimal.
        boolean isMinScale = isMinScale();

        for (int i = 0; i < mCurlMeshes.size(); i++) {
            mCurlMeshes.get(i).onDrawFrame(gl, mTransformMatrix, isMinScale);
        }

        mManagerInterface.showLink();

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glViewport(0, 0, w, h);
        mViewportWidth = w;
        mViewportHeight = h;

        Log.d("configchange","configchange:  surfaceChanged");

        // Make 0,0 the center of the screen
        float aspectRatio = (float) w / h;
        // For a 1080x1920 surface the aspect is 0.5625, so x runs from -0.5625 to 0.5625 and 1.125
        // GL units span 1080 pixels.
        mViewRect.top = 1;
        mViewRect.bottom = -1;
        mViewRect.left = -aspectRatio;
        mViewRect.right = aspectRatio;
        updatePageRects();

        /* Restore the transform saved before the configuration change */
        if(mConfigInfo != null && mConfigInfo.mIsChanged){
            // Runs after the view rect and viewport size hold the new surface size, because the
            // conversions inside updateMatrix read them; resetting the info afterwards applies the
            // saved state only once.
            updateMatrix(mConfigInfo);
            mConfigInfo.resetConfigInfo();
        }


        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // gluOrtho2D takes bottom before top, so -1 maps to the screen bottom and +1 to the top,
        // matching mViewRect.
        GLU.gluOrtho2D(gl, mViewRect.left, mViewRect.right, mViewRect.bottom, mViewRect.top);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        if (mObserver != null) {
            mObserver.onSurfaceChanged(w, h);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("configchange","configchange:  onSurfaceCreated") ;

        gl.glClearColor(0, 0, 0, 1.f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glEnable(GL10.GL_LINE_SMOOTH);
        // Without depth testing and culling, overlapping 2D meshes draw in list order and both
        // faces of a triangle are rasterized.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);

        if (mObserver != null) {
            mObserver.onSurfaceCreated();
        }
    }

    /**
     * Vector.remove(Object) drops only the first match and returns true while it finds one, so the
     * empty loop removes every occurrence.
     */
    public synchronized void removeCurlMesh(GLRichMesh mesh) {
        while (mCurlMeshes.remove(mesh));
    }

    public void setBackgroundColor(int color) {
        // Read as an ARGB int at the start of each frame.
        mBackgroundColor = color;
    }

    /**
     * Coordinates are in GL units of the view rect; the page rects are rebuilt and the new page
     * pixel size is reported to the observer.
     */
    public synchronized void setDrawPageRect(float l, float t, float r, float b) {
        mDrawPageRect.left = l;
        mDrawPageRect.top = t;
        mDrawPageRect.right = r;
        mDrawPageRect.bottom = b;
        updatePageRects();
    }

    /**
     * Any value other than SHOW_ONE_PAGE or SHOW_TWO_PAGES is ignored, leaving the mode and rects
     * untouched.
     */
    public synchronized void setViewMode(int viewmode) {
        if (viewmode == SHOW_ONE_PAGE) {
            mViewMode = viewmode;
            updatePageRects();
        } else if (viewmode == SHOW_TWO_PAGES) {
            mViewMode = viewmode;
            updatePageRects();
        }
    }

    /**
     * Maps a pixel position to GL units in place; on a 1080x1920 surface, pixel (540, 0) becomes
     * (0, 1) and (540, 1920) becomes (0, -1).
     */
    public void translate(PointF pt) {
        pt.x = mViewRect.left + (mViewRect.width() * pt.x / mViewportWidth);
        pt.y = mViewRect.top - (-(mViewRect.height()) * pt.y / mViewportHeight);
    }

    /**
     * In landscape without a spread, it shifts pointerPos.x by one page width when the first tap
     * lay on the other side of the current page from the drag start edge. On some edges it also
     * clamps the pointer to the page edge while the scroll distance points outward. In any other
     * state it changes nothing.
     */
    public void translateNoSpreadPointerPos(PointF startDragPoint, PointF pointerPos, float scrollDistance, PointF firstTapPoint) {
        // Works on a copy, so firstTapPoint stays in pixels for the caller.
        PointF startDrag = new PointF();
        startDrag.set(firstTapPoint);
        translate(startDrag);
        if(mState.isLandscape() && !mState.mIsSpread) {
            if(mState.mIsCurlToRight) {
                // Exact float comparison: this branch applies only when the drag start was placed
                // exactly on the left page's right edge.
                if(startDragPoint.x == mPageRectLeft.right) {
                    if(startDrag.x <= mPageRectLeft.left) {
                        pointerPos.x += mPageRectLeft.width();
                    }
                }
                else if (startDragPoint.x == mPageRectLeft.left) {
                    // Holds the pointer at the left edge when it has moved past it and the scroll
                    // distance is zero or negative.
                    if (pointerPos.x <= mPageRectLeft.left && scrollDistance <= 0) {
                        pointerPos.x = mPageRectLeft.left;
                    }

                    if (startDrag.x >= mPageRectLeft.right) {
                        pointerPos.x -= mPageRectLeft.width();
                    }
                }
            } else {
                if(startDragPoint.x == mPageRectRight.right) {
                    // Mirror of the left-edge clamp: the pointer stops at the right edge while the
                    // scroll distance is zero or positive.
                    if(pointerPos.x >= mPageRectRight.right && scrollDistance >= 0) {
                        pointerPos.x = mPageRectRight.right;
                    }

                    if(startDrag.x <= mPageRectRight.left) {
                        pointerPos.x += mPageRectRight.width();
                    }
                }
                else if(startDragPoint.x == mPageRectRight.left) {
                    if(startDrag.x >= mPageRectRight.right) {
                        pointerPos.x -= mPageRectRight.width();
                    }
                }
            }
        }
    }

    private void updatePageRects() {
        // Before the first surface change the view rect is all zero; returning here avoids
        // dividing by its width and height in the bitmap size below.
        if (mViewRect.width() == 0 || mViewRect.height() == 0) {

            return;
        }

        if (mViewMode == SHOW_ONE_PAGE) {
            mPageRectRight.set(mViewRect);
            mPageRectRight.top = mDrawPageRect.top;
            mPageRectRight.left = mDrawPageRect.left;
            mPageRectRight.right = mDrawPageRect.right;
            mPageRectRight.bottom = mDrawPageRect.bottom;
            // The left rect starts as a copy of the right, so in single page mode both have the
            // draw page's size.
            mPageRectLeft.set(mPageRectRight);

            // reset next / prev rects
            resetSlidePageRect();

            // Adjust curl pages
            if(mState.mIsCurlToRight) {
                // With the draw rect from -0.5625 to 0.5625, curling to the right moves the right
                // rect to 0.5625..1.6875; otherwise the left rect moves to -1.6875..-0.5625.
                mPageRectRight.offset(mPageRectRight.width(), 0);
            } else {
                mPageRectLeft.offset((-mPageRectRight.width()), 0);
            }

            // Scales the page rect from GL units to pixels; a page 1.125 units wide on a
            // 1.125-unit view in a 1080-pixel viewport gives 1080. Both heights are bottom minus
            // top, so when the page rect also has top above bottom the ratio stays positive.
            int bitmapW = (int) (mPageRectRight.width() * mViewportWidth
                                / mViewRect.width());
            int bitmapH = (int) (mPageRectRight.height() * mViewportHeight
                                / mViewRect.height());

            mObserver.onPageSizeChanged(bitmapW, bitmapH);
        } else if (mViewMode == SHOW_TWO_PAGES) {
            mPageRectRight.set(mViewRect);

            mPageRectRight.top = mDrawPageRect.top;
            mPageRectRight.left = mDrawPageRect.left;
            mPageRectRight.right = mDrawPageRect.right;
            mPageRectRight.bottom = mDrawPageRect.bottom;

            mPageRectLeft.set(mPageRectRight);
            // Mirrors the right page across x = 0, so the left page ends where the right page's
            // left edge begins only when that edge is at 0.
            mPageRectLeft.left = -mPageRectRight.right;
            mPageRectLeft.right = 0.0f;

            // reset next / prev rects
            resetSlidePageRect();

            int bitmapW = (int) (mPageRectRight.width() * mViewportWidth
                                / mViewRect.width());
            int bitmapH = (int) (mPageRectRight.height() * mViewportHeight
                                / mViewRect.height());

            mObserver.onPageSizeChanged(bitmapW, bitmapH);
        }
    }

    /** Get the current scale */
    public float getCurrentScale() {
        // Only the X scale is read; setCurrentScale and postScaleByAmount always write the same
        // value to X and Y.
        mTransformMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /** Set the current scale */
    public void setCurrentScale(float scale) {
        mTransformMatrix.getValues(mMatrixValues);
        mMatrixValues[Matrix.MSCALE_X] = scale;
        mMatrixValues[Matrix.MSCALE_Y] = scale;
        mTransformMatrix.setValues(mMatrixValues);
        constrainTranslation();
    }

    public boolean isMinScale() {
        // Exact float equality with the minimum, so any scale left slightly off 1.0 reads as
        // zoomed.
        return getCurrentScale() == mMinZoomScale;
    }

    /** Get the min zoom scale */
    public float getMinZoomScale() {
        return mMinZoomScale;
    }

    /** Get the max zoom scale */
    public float getMaxZoomScale() {
        return mMaxZoomScale;
    }

    /**
     * Zoom in/out by supplied amt, focussing on center point supplied
     *
     * @param scaleAmount Amount to zoom by
     * @param centerX Center X of zoom
     * @param centerY Center Y of zoom
     */
    public void postScaleByAmount(float scaleAmount, float centerX, float centerY) {
        // postScale around the focus point also shifts the translation; the scale is then clamped
        // and the translation clamped again.
        mTransformMatrix.postScale(scaleAmount, scaleAmount, centerX, centerY);
        mTransformMatrix.getValues(mMatrixValues);
        float currentScale = mMatrixValues[Matrix.MSCALE_X];
        // With the 10/9 overshoot the scale stays within 0.9 to about 5.556; scaling 5.0 by 1.2
        // gives 6.0, which is clamped to about 5.556.
        currentScale = Math.max(mMinZoomScale * (1.0f/mAllowableZoomOvershot), Math.min(currentScale, mMaxZoomScale * mAllowableZoomOvershot));
        mMatrixValues[Matrix.MSCALE_X] = currentScale;
        mMatrixValues[Matrix.MSCALE_Y] = currentScale;
        mTransformMatrix.setValues(mMatrixValues);
        constrainTranslation();
    }

    /** Make sure translation is correct */
    private void constrainTranslation() {
        // Reads the stored translation, clamps it for the current scale, and writes back only the
        // two translation entries.
        mTransformMatrix.getValues(mMatrixValues);
        float transX = mMatrixValues[Matrix.MTRANS_X];
        float transY = mMatrixValues[Matrix.MTRANS_Y];

        PointF newTrans = getConstrainedTranslation(transX, transY);
        mMatrixValues[Matrix.MTRANS_X] = newTrans.x;
        mMatrixValues[Matrix.MTRANS_Y] = newTrans.y;
        mTransformMatrix.setValues(mMatrixValues);
    }

    /** Calculates a allowable translation in x and y based on current zoom */
    public PointF getConstrainedTranslation(float x, float y) {
        return getConstrainedTranslation(x, y, getCurrentScale());
    }

    /**
     * Clamps a translation to plus or minus the distance the scaled page edge reaches past the
     * view edge. The draw page's right edge and top, times the scale, are the page's extent from
     * the centre, and the view edge is the floor. For a page right edge at 0.5625 on a 0.5625 view
     * at scale 2, x is limited to -0.5625..0.5625; at scale 1 the limit is 0 unless gesture mode 1
     * adds getMaxTransX.
     */
    public PointF getConstrainedTranslation(float x, float y, float scale) {
        PointF newTrans = new PointF();

        mTransformMatrix.getValues(mMatrixValues);

        float maxTranslationX = Math.max(mDrawPageRect.right * scale, mViewRect.right);
        switch (mGestureStatu) {
            case 1:
                maxTranslationX += getMaxTransX();
                break;
        }

        float maxTranslationY = Math.max(mDrawPageRect.top * scale, mViewRect.top);

        // The sign of the request picks which bound applies, so a request inside the limits is
        // returned unchanged.
        if (x < 0) {
            newTrans.x = Math.max(x, mViewRect.right  - maxTranslationX);
        } else {
            newTrans.x = Math.min(x, maxTranslationX - mViewRect.right);
        }

        if (y < 0) {
            newTrans.y = Math.max(y, mViewRect.top - maxTranslationY);
        } else {
            newTrans.y = Math.min(y, maxTranslationY - mViewRect.top);
        }

        return newTrans;
    }

    public float getMaxTransX() {

        // Extra horizontal pan room and page gap: a third of the view's half-width in portrait, a
        // quarter otherwise; for a half-width of 0.5625 that is 0.1875 in portrait.
        return mState.isPortrait() ?
                (mViewRect.right / 3.0f) :
                (mViewRect.right / 4.0f);
    }

    /**
     * Horizontal distance for an ease animation: the unscaled page width (doubled for a landscape
     * spread) plus the pan margin while the scaled page is narrower than the view; otherwise one
     * view width divided by the scale plus the margin.
     */
    public float getEaseDistanceX() {
        float scale = getCurrentScale();
        if(mState.isLandscape() && mState.mIsSpread) {
            if ((mDrawPageRect.width() * 2 * scale) < mViewRect.width()) {
                return mDrawPageRect.width() * 2 + getMaxTransX();
            }
        } else {
            if((mDrawPageRect.width() * scale) < mViewRect.width()){
                return mDrawPageRect.width() + getMaxTransX();
            }

        }
        return mViewRect.width() / scale + getMaxTransX();
    }

    public PointF getCurrentTranslation() {
        PointF trans = new PointF();
        mTransformMatrix.getValues(mMatrixValues);
        trans.x = mMatrixValues[Matrix.MTRANS_X];
        trans.y = mMatrixValues[Matrix.MTRANS_Y];
        return trans;
    }

    public void setCurrentTranslation(float x, float y) {
        mTransformMatrix.getValues(mMatrixValues);
        mMatrixValues[Matrix.MTRANS_X] = x;
        mMatrixValues[Matrix.MTRANS_Y] = y;

        mTransformMatrix.setValues(mMatrixValues);
        constrainTranslation();
    }

    /** Translate by amt supplied */
    public void postTranslateByAmount(float deltaX, float deltaY) {
        mTransformMatrix.getValues(mMatrixValues);
        float newTransX = mMatrixValues[Matrix.MTRANS_X] + deltaX;
        float newTransY = mMatrixValues[Matrix.MTRANS_Y] + deltaY;
        mMatrixValues[Matrix.MTRANS_X] = newTransX;
        mMatrixValues[Matrix.MTRANS_Y] = newTransY;
        mTransformMatrix.setValues(mMatrixValues);

        constrainTranslation();
    }

    /**
     * Finds the pixel rectangle the page covers on screen, starting from the full viewport. On an
     * axis where the page fits, that axis keeps a zero offset and its far edge becomes the page
     * size. On an axis where the page overflows, the offset is the translation measured from the
     * left- or top-aligned position.
     */
    public Rect getDirtyRect(Point pageSizePx) {
        //设置默认MyRect
        Rect dirtyRect = new Rect(0, 0, mViewportWidth, mViewportHeight);
        PointF pointF = getCurrentTranslation();
        PointF scaleTrans = getDefaultTrans();
        if(mState.isLandscape() && mState.mIsSpread) {
            // In a landscape spread two pages sit side by side, so the width check uses twice the
            // page width.
            if(pageSizePx.x * 2 <= mViewportWidth) {
                pointF.x = 0;
                scaleTrans.x = 0;
                dirtyRect.right = pageSizePx.x * 2;
            }
        } else {
            if(pageSizePx.x <= mViewportWidth) {
                pointF.x = 0;
                scaleTrans.x = 0;
                dirtyRect.right = pageSizePx.x;
            }
        }

        if(pageSizePx.y < mViewportHeight) {
            pointF.y = 0;
            scaleTrans.y = 0;
            dirtyRect.bottom = pageSizePx.y;
        }

        // Measured from getDefaultTrans, the left-aligned translation: x subtracts it and y adds
        // it, because GL y grows upward.
        pointF.x = pointF.x - scaleTrans.x;
        pointF.y = pointF.y + scaleTrans.y;

        Point point = convertRateToPx(pointF);

        dirtyRect.left = point.x;
        dirtyRect.top = point.y;
        return dirtyRect;
    }

    /**
     * Same steps as getDirtyRect, but the offset goes through convertGlCoordToPx, which keeps the
     * sign of x and divides y by the view's negative height.
     */
    public Rect getPageRect(Point pagePoint) {
        //设置默认MyRect
        Rect dirtyRect = new Rect(0, 0, mViewportWidth, mViewportHeight);
        PointF pointF = getCurrentTranslation();
        PointF scaleTrans = getDefaultTrans();
        if(mState.isLandscape() && mState.mIsSpread) {
            if(pagePoint.x * 2 <= mViewportWidth) {
                pointF.x = 0;
                scaleTrans.x = 0;
                dirtyRect.right = pagePoint.x * 2;
            }
        } else {
            if(pagePoint.x <= mViewportWidth) {
                pointF.x = 0;
                scaleTrans.x = 0;
                dirtyRect.right = pagePoint.x;
            }
        }

        if(pagePoint.y < mViewportHeight) {
            pointF.y = 0;
            scaleTrans.y = 0;
            dirtyRect.bottom = pagePoint.y;
        }

        pointF.x = pointF.x - scaleTrans.x;
        pointF.y = pointF.y + scaleTrans.y;

        Point point = convertGlCoordToPx(pointF);

        dirtyRect.left = point.x;
        dirtyRect.top = point.y;
        return dirtyRect;
    }

    /**
     * Current translation measured from the left- and top-aligned position given by
     * getDefaultTrans, in GL units.
     */
    public PointF getCurrentTrans() {
        PointF pointF = getCurrentTranslation();
        PointF scaleTrans = getDefaultTrans();

        pointF.x = pointF.x - scaleTrans.x;
        pointF.y = pointF.y + scaleTrans.y;

        return pointF;
    }

    /**
     * 把中心原点移动到屏幕左上角
     */
    private PointF getFromCenterToEdge(PointF overTrans) {
        // Changes and returns its argument: the absolute offsets are moved by half the view rect's
        // width and half its height().
        overTrans.x = Math.abs(overTrans.x);
        overTrans.y = Math.abs(overTrans.y);
        overTrans.x += mViewRect.width()/2;
        overTrans.y += mViewRect.height()/2;

        return overTrans;
    }

    /**
     * GL units to pixels: x uses its absolute value, while y keeps its sign because only the
     * height is taken as absolute; 0.5625 units on a 1.125-unit view at 1080 pixels gives 540.
     */
    public Point convertRateToPx(PointF pointF) {
        Point point = new Point();
        point.x = (int) (Math.abs(pointF.x / Math.abs(mViewRect.width()) * mViewportWidth));
        point.y = (int) (pointF.y / Math.abs(mViewRect.height()) * mViewportHeight);
        return point;
    }

    /**
     * Unlike convertRateToPx, nothing is made absolute, so with the view rect's height of -2 a
     * positive y gives a negative pixel value.
     */
    public Point convertGlCoordToPx(PointF pointF) {
        Point point = new Point();
        point.x = (int) (pointF.x / mViewRect.width() * mViewportWidth);
        point.y = (int) (pointF.y / mViewRect.height() * mViewportHeight);
        return point;
    }

    /**
     * get pageRectSize for bitmap
     */
    public Point getPageSizePx() {
        // Scaled page size in pixels; a page 1.125 units wide at scale 2 on a 1.125-unit,
        // 1080-pixel view gives 2160.
        PointF pointF = new PointF();
        float scale = getCurrentScale();
        float pageRectW =  Math.abs(mDrawPageRect.width());
        float pageRectH =  Math.abs(mDrawPageRect.height());
        pointF.x = pageRectW * scale;
        pointF.y = pageRectH * scale;
        Point point =  new Point();
        point.x = (int) (Math.abs(pointF.x / Math.abs(mViewRect.width()) * mViewportWidth));
        point.y = (int) (pointF.y / Math.abs(mViewRect.height()) * mViewportHeight);
        return point;
    }

    /**
     * Scaled page size in GL units, using absolute width and height so the page's top and bottom
     * order does not matter.
     */
    public PointF getPageSize() {
        PointF pointF = new PointF();
        float scale = getCurrentScale();
        float pageRectW =  Math.abs(mDrawPageRect.width());
        float pageRectH =  Math.abs(mDrawPageRect.height());
        pointF.x = pageRectW * scale;
        pointF.y = pageRectH * scale;
        return pointF;
    }

    /**
     * 计算出 Margin 的 x y 坐标 , 如果缩放超出屏幕时 , 为负
     * */
    public Point getMargin() {
        PointF pageSize = getPageSize();
        Log.d("qdd1","pageSize.x:" + pageSize.x);
        Log.d("qdd1","pageSize.y:" + pageSize.y);

        Point pageSizePx = convertRateToPx(pageSize);

        Log.d("qdd2","pageSizePx.x:" + pageSizePx.x);
        Log.d("qdd2","pageSizePx.y:" + pageSizePx.y);

        // When zoomed in, the margin is the negated dirty rect origin, which is negative where the
        // page extends past the screen.
        if(isZoomIn()) {
            Rect myRect = getDirtyRect(pageSizePx);
            Log.d("qdd3","dirtyRect.left:" + myRect.left);
            Log.d("qdd3","dirtyRect.top:" + myRect.top);
            Point point = new Point();
            point.x = -myRect.left;
            point.y = -myRect.top;
            return point;
        }

        Point point = new Point();
        if(mState.isLandscape() && mState.mIsSpread) {
            if(pageSizePx.x * 2 <= mViewportWidth) {
                // Centres the page when it fits; a 900-pixel page in a 1080-pixel viewport gives
                // 90 on each side, and an axis that overflows keeps 0.
                point.x = (mViewportWidth - pageSizePx.x * 2) / 2;
            }
        } else {
            if(pageSizePx.x <= mViewportWidth) {
                point.x = (mViewportWidth - pageSizePx.x) / 2;
            }
        }

        if(pageSizePx.y < mViewportHeight) {
            point.y = (mViewportHeight - pageSizePx.y) / 2;
        }
        return point;
    }

    /**
     * Distance in GL units by which the horizontal translation has passed the aligned position.
     * For 1003 it is the absolute translation minus that position, so a position of 0.28 and a
     * translation of -0.4 give 0.12. For 1004 both branches give the position minus the
     * translation, and any other course gives 0.
     */
    public float getScrollOverTransX(int course) {
        float leftRate = 0.0f;
        PointF transF = getDefaultTrans();
        float transX = transF.x;

        float nowTransX = getCurrentTranslation().x;
        // 1003: scroll to the left, 1004: scroll to the right
        switch (course) {
            case 1003:
                leftRate = nowTransX > 0 ?  nowTransX - transX : -nowTransX - transX;
                break;
            case 1004:
                leftRate = nowTransX > 0 ? transX - nowTransX :  transX - nowTransX;
                break;
        }
        return leftRate;
    }

    /**
     * 获取单页左上角居中时的 Translation
     * */
    private PointF getDefaultTrans() {
        // Half of the amount by which the scaled page (two pages in a landscape spread) exceeds
        // the view; a 1.125-wide page at scale 2 on a 1.125-wide view gives 0.5625. It is negative
        // while the page is smaller than the view.
        float scale = getCurrentScale();
        PointF transF = getCurrentTranslation();
        if(mState.isLandscape() && mState.mIsSpread) {
            transF.x = (Math.abs(mDrawPageRect.width() * 2) * scale - Math.abs(mViewRect.width())) / 2;
        } else {
            transF.x = (Math.abs(mDrawPageRect.width()) * scale - Math.abs(mViewRect.width())) / 2;
        }
        transF.y = (Math.abs(mDrawPageRect.height()) * scale - Math.abs(mViewRect.height())) / 2;
        return transF;
    }

    /** 保持坐标为最左侧 */
    public void keepAlignLeftWithViewPort() {
        // A positive translation equal to the overflow half puts the page's left edge on the
        // view's left edge; the y translation is kept, and both then pass the usual clamp.
        PointF transF = getDefaultTrans();
        setCurrentTranslation(transF.x,getCurrentTranslation().y);
    }

    /** 保持坐标为最右侧 */
    public void keepAlignRightWithViewPort() {
        // The negated overflow half puts the page's right edge on the view's right edge.
        PointF transF = getDefaultTrans();
        setCurrentTranslation(-transF.x,getCurrentTranslation().y);

    }

    /**
     * Only mode 1 changes the pan limits, in getConstrainedTranslation.
     */
    public void setViewRendererMode(int mode) {
        mGestureStatu = mode;
    }

    /**
     * Places the next page rects one page width plus the getMaxTransX gap beside the current page:
     * to the left when curling to the right, otherwise to the right. A landscape spread sets two
     * adjacent rects; other layouts set one.
     */
    private void resetNextPageRect() {
        float offsetX = getMaxTransX();

        if(mState.isLandscape() && mState.mIsSpread) {
            if(mState.mIsCurlToRight) {
                mPageRectNextRight.set(mPageRectLeft);
                mPageRectNextRight.offset(-mPageRectLeft.width() - offsetX, 0);
                mPageRectNextLeft.set(mPageRectNextRight);
                mPageRectNextLeft.offset(-mPageRectLeft.width(), 0);
            } else {
                mPageRectNextLeft.set(mDrawPageRect);
                mPageRectNextLeft.offset(mDrawPageRect.width() + offsetX, 0);
                mPageRectNextRight.set(mPageRectNextLeft);
                mPageRectNextRight.offset(mPageRectNextLeft.width(), 0);
            }
        } else {
            if(mState.mIsCurlToRight) {
                mPageRectNextRight.set(mDrawPageRect);
                mPageRectNextRight.offset(-mDrawPageRect.width() - offsetX, 0);
            } else {
                mPageRectNextLeft.set(mDrawPageRect);
                mPageRectNextLeft.offset(mDrawPageRect.width() + offsetX, 0);
            }
        }
    }

    /**
     * Mirror of resetNextPageRect: previous pages go on the opposite side, with the same gap.
     */
    private void resetPrevPageRect() {
        float offsetX = getMaxTransX();
        if(mState.isLandscape() && mState.mIsSpread) {

            if(mState.mIsCurlToRight) {
                mPageRectPrevLeft.set(mDrawPageRect);
                mPageRectPrevLeft.offset(mDrawPageRect.width() + offsetX, 0);
                mPageRectPrevRight.set(mPageRectPrevLeft);
                mPageRectPrevRight.offset(mPageRectPrevLeft.width(), 0);
            } else {
                mPageRectPrevRight.set(mPageRectLeft);
                mPageRectPrevRight.offset(-mPageRectLeft.width() - offsetX, 0);
                mPageRectPrevLeft.set(mPageRectPrevRight);
                mPageRectPrevLeft.offset(-mPageRectPrevRight.width(), 0);
            }
        } else {
            if(mState.mIsCurlToRight) {
                mPageRectPrevLeft.set(mDrawPageRect);
                mPageRectPrevLeft.offset(mDrawPageRect.width() + offsetX, 0);
            } else {
                mPageRectPrevRight.set(mDrawPageRect);
                mPageRectPrevRight.offset(-mDrawPageRect.width() - offsetX, 0);
            }
        }
    }

    public void resetSlidePageRect() {
        resetNextPageRect();
        resetPrevPageRect();
    }

    /** 根据上次配置来更新Matrix */
    public void updateMatrix(ConfigChangedInfo configInfo) {
        // Takes the saved Matrix object itself, so its scale carries over; getConfigChangedInfo
        // stores this renderer's own matrix reference.
        mTransformMatrix = configInfo.mMatrix;

        if(!isMinScale()) {
            // Zeroing the translation first makes the next line yield only the aligned offset for
            // the new view, measured out from the centre.
            setCurrentTranslation(0,0);

            PointF trans = getFromCenterToEdge(getCurrentTrans());
            // Pixel offsets are divided by the unscaled page size in pixels, so the saved position
            // is expressed as a fraction of the page.
            PointF saveTrans = convertPxToRate(configInfo.mOffset);

            float transX = 0;
            float transY = 0;

            int pageNo = mState.getCurrentPageNo();
            int leftPageNo = mState.getSpreadLeftPageNo(pageNo);
            int rightPageNo = mState.getSpreadRightPageNo(pageNo);

            // In a landscape spread the saved page picks the formula, and the right page is
            // shifted one scaled page width further. If it matches neither page, or the landscape
            // view is not a spread, transX and transY stay 0.
            if(mState.isLandscape()){
                if (mState.mIsSpread) {
                    if (configInfo.mPageNo == leftPageNo) {
                        transX = trans.x - saveTrans.x ;
                        transY = saveTrans.y - trans.y;
                    } else if (configInfo.mPageNo == rightPageNo) {
                        transX = trans.x - saveTrans.x - mDrawPageRect.width() * getCurrentScale();
                        transY = saveTrans.y - trans.y;
                    }
                }
            } else {

                // In portrait only x is restored, shifted by one scaled page width, and y stays 0.
                transX = trans.x - saveTrans.x +  mDrawPageRect.width() * getCurrentScale();
            }

            // Passes through the clamp, so a saved position outside the new limits ends at the
            // nearest allowed one.
            setCurrentTranslation(transX, transY);

        }
    }

    /**
     * Divides each pixel offset by the page's unscaled size in pixels; a 540-pixel offset on a
     * page 1080 pixels wide gives 0.5.
     */
    private PointF convertPxToRate(Point point) {
        PointF pointF = new PointF();
        pointF.x = point.x / (mDrawPageRect.width()/mViewRect.width() * mViewportWidth);
        pointF.y = point.y / (mDrawPageRect.height()/mViewRect.height() * mViewportHeight);
        return pointF;
    }

    /**
     * Captures the state needed to rebuild the view after a configuration change: the transform,
     * the pixel offset from the aligned edge, and which page to restore.
     */
    public ConfigChangedInfo getConfigChangedInfo() {
        ConfigChangedInfo result = new ConfigChangedInfo();
        result.mIsChanged = true;
        result.mMatrix = mTransformMatrix;
        // The offset is in pixels, so updateMatrix can rescale it for a different surface size.
        result.mOffset = convertRateToPx(getFromCenterToEdge(getCurrentTrans()));

        int pageNo = mState.getCurrentPageNo();
        if(mState.isLandscape()) {
            result.mPageNo = pageNo;
        } else {
            // At minimum scale in a spread, the curl direction picks the left or right page of the
            // spread to record.
            if (isMinScale()) {
                if (mState.mIsSpread) {
                    if (mState.mIsCurlToRight) {
                        result.mPageNo = mState.getConfigChangedLeftPageNo(pageNo);
                    } else {
                        result.mPageNo = mState.getConfigChangedRightPageNo(pageNo);
                    }
                } else {
                    result.mPageNo = pageNo;
                }
            } else {
                if (mState.mIsSpread) {
                    PointF translation = getCurrentTranslation();
                    // When zoomed, a negative x translation shows the right half of the spread, so
                    // the right page is recorded; otherwise the left.
                    if (translation.x < 0) {
                        result.mPageNo = mState.getConfigChangedRightPageNo(pageNo);
                    } else {
                        result.mPageNo = mState.getConfigChangedLeftPageNo(pageNo);
                    }
                } else {
                    result.mPageNo = pageNo;
                }
            }
        }

        return result;
    }

    /**
     * Set through setConfigChangedInfo and consumed once in onSurfaceChanged.
     */
    private ConfigChangedInfo mConfigInfo;

    public void setConfigChangedInfo(ConfigChangedInfo configInfo) {
        mConfigInfo = configInfo;
    }

    /**
     * 获得页面是否为放大状态
     */
    public boolean isZoomIn() {
        // Strictly above 1.0, so the 0.9 zoom-out overshoot counts as not zoomed in.
        return getCurrentScale() > 1.0f;
    }

    /**
     * Non-static inner class, so instances are created through a renderer.
     */
    public class ConfigChangedInfo {
        Matrix mMatrix;
        boolean mIsChanged;
        int mPageNo;
        Point mOffset;

        /**
         * Marks the info as spent; onSurfaceChanged checks mIsChanged and does nothing while it is
         * false.
         */
        public void resetConfigInfo() {
            mMatrix = null;
            mIsChanged = false;
            mOffset = null;
            mPageNo = -1;
        }
    }

    /**
     * Callbacks from this renderer: page pixel size from updatePageRects, surface size and
     * creation from the GL callbacks, and the start of each frame from onDrawFrame.
     */
    public interface Observer {
        void onPageSizeChanged(int width, int height);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated();

        void onDrawFrame();

    }
}

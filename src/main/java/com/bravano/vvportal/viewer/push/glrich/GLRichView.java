/*
 * Implements a GLSurfaceView that turns book pages with a curl animation at minimum zoom, and
 * pans, flings, zooms and slides between pages when zoomed in. Touches pass through onTouchEvent
 * to a ScaleGestureDetector, a GestureDetector and onTouchs. These set flags in the shared
 * ViewerState and swap GLRichMesh objects between page slots (left, right, curl, curl-right, next
 * and previous) that the GLRichRenderer draws. The renderer observer callback onDrawFrame advances
 * the curl animation; when it ends, it commits the page change and starts any queued fast-tap
 * turns. init must run before any touch or render callback, because it creates the renderer, the
 * detectors and all the meshes.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.common.ViewerConstants;
import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.pdfpaper.LinkInfo;
import com.bravano.vvportal.viewer.util.CommonUtils;

import java.util.ArrayList;

/**
 * Acts as its own gesture and double-tap listener and as the renderer's observer. Detector
 * callbacks, renderer callbacks and posted Runnables therefore all read and write the same fields
 * below. mTapCount is the only field marked volatile.
 */
public class GLRichView extends GLSurfaceView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, GLRichRenderer.Observer {
    /**
     * These values overlap. CURL_FINISH and CURL_NONE are both 0. CURL_LEFT and CURL_SCROLLING are
     * both 1. CURL_RIGHT and CURL_FLINGING are both 2. SHOW_ONE_PAGE and SHOW_TWO_PAGES also reuse
     * 1 and 2: mCurlDirect holds CURL_LEFT or CURL_RIGHT but is compared against SHOW_ONE_PAGE and
     * SHOW_TWO_PAGES.
     * Changing any one value changes how several unrelated branches behave.
     */
    private static final int CURL_FINISH = 0;
    private static final int CURL_FLINGING = 2;
    private static final int CURL_LEFT = 1;
    private static final int CURL_NONE = 0;
    private static final int CURL_RIGHT = 2;
    private static final int CURL_SCROLLING = 1;
    private static final int CURL_ZOOMING = 3;
    /**
     * Read once from the platform. isConsideredFastTap uses it as the longest allowed gap between
     * the previous up and the new down for a tap to count as a repeat.
     */
    private static final int FAST_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    /**
     * Besides selecting the view mode, these public values are passed to the renderer as render
     * modes in onScroll and onFling, and getLeftSingleTapArea multiplies by SHOW_ONE_PAGE, which
     * is 1.
     */
    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    /**
     * Receives view events. destoryDirtyView fires on a zoomed-in down, in rendererCurrentPage and
     * in clearRichView. updateDirtyView gets the current page and the visible pixel rectangle from
     * updateCurrentView. hitLinkArea comes from checkClikLink, and onSingleTapEvent gets centre
     * taps and any tap while zoomed.
     */
    public interface OnViewEventListener {

        void destoryDirtyView();

        void hitLinkArea(LinkInfo info);

        void onSingleTapEvent(MotionEvent motionEvent);

        void updateDirtyView(int pageNo, int pageWidth, int pageHeight, int left, int top, int right, int bottom);
    }

    /**
     * Supplies page textures and tap hit tests. The load methods receive zero-based indexes:
     * updatePage subtracts one from the page number, and callers of updateInitPage pass a page
     * number minus one.
     */
    public interface PageProvider {

        boolean checkHitTrialButton(MotionEvent motionEvent, Point pageSize, int marginX, int marginY);

        LinkInfo getHitLinkInfo(MotionEvent motionEvent, Point pageSize, int marginX, int marginY);

        int getPageCount();

        void hitTrialButton();

        void loadHDBitmap(GLRichPage glRichPage, int index, int viewType);

        void loadSDBitmap(GLRichPage glRichPage, int index, int viewType);

        void setPageNum();

        void updateMemCacheBits(int pageNo, int course);
    }

    /**
     * Pointer state fed to updateCurlPos. mPos is in renderer coordinates after translation, not
     * view pixels. mPressure shrinks the curl radius: the radius is multiplied by one minus the
     * pressure.
     */
    private class PointerPosition {
        float mPressure;
        PointF mPos;

        private PointerPosition() {
            this.mPos = new PointF();
        }
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    /**
     * Forwards every scale step to onViewScale. Returning true there tells the platform detector
     * that the factor was consumed, so the next factor is measured from this step.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        public boolean onScale(ScaleGestureDetector detector) {
            return GLRichView.this.onViewScale(detector);
        }
    }

    /**
     * Holds 1003 or 1004, set by setRightToLeftAnims or setLeftToRightAnims. onDrawFrame reads it
     * when the animation ends to choose the page change and mesh swap, then resets it to
     * CURL_FINISH.
     */
    private int mAnimationTargetEvent;
    /**
     * Rectangle offset in place on every frame of the zoomed slide animation and applied to
     * mPageCurl. mCurlRightRect plays the same role for mPageCurlRight in landscape spread mode.
     */
    private RectF mCurlLeftRect;
    /**
     * Set in onSurfaceChanged to one fifth of the viewport width. A down left of it counts as a
     * tap on the left edge; mRightTapAreaX marks the four-fifths line for the right edge.
     */
    private int mLeftTapAreaX;
    private GLRichMesh mPagePrevRight;
    private GLRichMesh mPagePrevLeft;
    private RectF mCurlRightRect;
    private ScaleGestureDetector mScaleDetector;
    private Context ctx;
    private SizeChangedObserver mSizeChangedObserver;
    /**
     * Set on each single-finger move at minimum scale as mLastMotionX minus the current x. It is
     * positive when the finger moved left. Its sign picks the curl direction in scrollCurlPage and
     * decides whether a release completes or cancels a curl.
     */
    private float mScrollX;
    /**
     * Advanced to the current x only after the finger has left the slop circle around the down
     * point. Beyond that point, mScrollX measures motion since the previous move rather than since
     * the down.
     */
    private float mLastMotionX;
    /**
     * Makes prepareSlideNextPage or prepareSlidePreviousPage run at most once per gesture. It is
     * cleared on each down and at the end of a slide animation.
     */
    private boolean mHasPreLoadLeftPage;
    /**
     * Down position in view pixels. scrollCurlPage measures slop from it, scaleAnimationFilter
     * compares the release x with it, and fastCurlPages tests it against the tap zones.
     */
    private PointF mStart;
    private PointF mCurlDir;
    private RelativeLayout mMainRel;
    private MediaManagerInterface mManagerInterface;
    /**
     * Set by isFastTap when a down follows the previous up closely enough; cleared on the next up
     * at minimum scale. While it is set, move events do not drag a curl.
     */
    private boolean mIsFastTapping;
    /**
     * Both fields hold copies from MotionEvent.obtain. Each copy is recycled when replaced, so
     * these fields own them.
     */
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;
    private int mRightTapAreaX;
    private GestureDetector mGestureDetector;
    private long mAnimationDurationTime;
    private OnViewEventListener mOnViewEventListener;
    /**
     * Divides each pan step taken past a page edge, giving a rubber-band feel: 6 by default and 2
     * in landscape, set in init.
     */
    private float mElasticityRatio;
    private GLRichMesh mPageLeft;
    private GLRichMesh mPageCurl;
    private GLRichMesh mPageNextLeft;
    private GLRichMesh mPageNextRight;
    /**
     * Translation that zoomTo returns to when a release finds the scale above the maximum. It
     * stays null until a scroll, fling, in-range scale step or double tap sets it.
     */
    private PointF mLastValidCenter;
    private VelocityTracker mVelocityTracker;
    private GLRichRenderer mRenderer;
    private ViewerState mState;
    private PageProvider mPageProvider;
    private int mMaximumFlingVelocity;
    private long mAnimationStartTime;
    private int mTouchSlopSquare;
    private int mTouchSlop;
    private int mPointerCount;
    /**
     * Both sizes start at -1. updatePages does nothing until onPageSizeChanged has supplied
     * positive values.
     */
    private int mPageBitmapHeight;
    private PointF mAnimationSource;
    private int mPageBitmapWidth;
    private PointF mAnimationTarget;
    /**
     * Raw view coordinates of the latest event, set in onTouchEvent and read by the move handling
     * in onTouchs to compute mScrollX and the slop distance.
     */
    private float x;
    private float y;
    private int mMinimumFlingVelocity;
    private PointF mCurlPos;
    /**
     * Length of the zoomed slide animation in milliseconds. mAnimationDurationTime is separate and
     * times the curl animation.
     */
    private final long mEaseDurationMs;
    /**
     * Holds CURL_NONE, CURL_SCROLLING, CURL_ZOOMING or 2. gestureActionPerform writes 2 as
     * CURL_RIGHT but reads it back as CURL_FLINGING.
     */
    private int mCurlState;
    private GLRichMesh mPageRight;
    /**
     * Set on each down and cleared once scrollCurlPage has started a curl, so updateStartCurlPos
     * and its mesh swap run only once per drag.
     */
    private boolean mIsTurning;
    private boolean mEnableTouchPressure;
    /**
     * Signed count of queued fast-tap turns. A positive value queues 1003 turns and a negative
     * value queues 1004 turns. onDrawFrame starts one per finished animation and moves the count
     * toward zero.
     */
    private volatile int mTapCount;
    private GLRichMesh mPageCurlRight;
    private Cubic mEasing;
    private PointerPosition mPointerPos;
    /**
     * Last pointer position in renderer coordinates, copied by onTouchs. onDrawFrame reuses it as
     * the start point of each queued turn.
     */
    private PointF mFastTapEvent;
    private int mViewPortWidth;
    private PointF mDragStartPos;
    private int mViewMode;
    private int mViewPortHeight;
    private int mCurlDirect;
    /**
     * Read from the renderer in onSurfaceChanged. Three quarters of it is the overscroll a zoomed
     * pan must pass before release triggers a slide.
     */
    private float mMaxTransX;

    /**
     * Gets true only when two conditions hold: the second down is no later than FAST_TAP_TIMEOUT
     * after the first up, and the two downs lie within the double-tap slop. Example: a slop of 100
     * gives a square of 10000; downs 60 px apart across and 70 px apart down give 3600 + 4900 =
     * 8500, which passes. The coordinates are truncated to int before subtracting.
     */
    private boolean isConsideredFastTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        if (secondDown.getEventTime() - firstUp.getEventTime() > ((long) FAST_TAP_TIMEOUT)) {
            return false;
        }
        int deltaX = ((int) firstDown.getX()) - ((int) secondDown.getX());
        int deltaY = ((int) firstDown.getY()) - ((int) secondDown.getY());
        if (((deltaX * deltaX) + (deltaY * deltaY)) < this.mTouchSlopSquare) {
            return true;
        }
        return false;
    }

    public GLRichRenderer getRenderer() {
        return this.mRenderer;
    }

    /**
     * Sets the defaults shared with the two-argument constructor. Both fling limits start at 800
     * px/s, and init later replaces only the maximum with the scaled platform value. Nothing here
     * is usable until init runs.
     */
    public GLRichView(Context context) {
        super(context);
        this.mAnimationDurationTime = 400;
        this.mEaseDurationMs = 500;
        this.mAnimationSource = new PointF();
        this.mAnimationTarget = new PointF();
        this.mCurlDir = new PointF();
        this.mCurlPos = new PointF();
        this.mCurlDirect = 0;
        this.mDragStartPos = new PointF();
        this.mEnableTouchPressure = false;
        this.mPageBitmapHeight = -1;
        this.mPageBitmapWidth = -1;
        this.mPointerPos = new PointerPosition();
        this.mViewMode = SHOW_ONE_PAGE;
        this.mTapCount = 0;
        this.mIsTurning = false;
        this.mEasing = new Cubic();
        this.mCurlState = CURL_NONE;
        this.mMinimumFlingVelocity = 800;
        this.mMaximumFlingVelocity = 800;
        this.mPointerCount = 0;
        this.mElasticityRatio = 6.0f;
        this.ctx = context;
    }

    public GLRichView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mAnimationDurationTime = 400;
        this.mEaseDurationMs = 500;
        this.mAnimationSource = new PointF();
        this.mAnimationTarget = new PointF();
        this.mCurlDir = new PointF();
        this.mCurlPos = new PointF();
        this.mCurlDirect = 0;
        this.mDragStartPos = new PointF();
        this.mEnableTouchPressure = false;
        this.mPageBitmapHeight = -1;
        this.mPageBitmapWidth = -1;
        this.mPointerPos = new PointerPosition();
        this.mViewMode = SHOW_ONE_PAGE;
        this.mTapCount = 0;
        this.mIsTurning = false;
        this.mEasing = new Cubic();
        this.mCurlState = CURL_NONE;
        this.mMinimumFlingVelocity = 800;
        this.mMaximumFlingVelocity = 800;
        this.mPointerCount = 0;
        this.mElasticityRatio = 6.0f;
        this.ctx = context;
    }

    /**
     * defStyle is ignored; this delegates to the two-argument constructor.
     */
    public GLRichView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Must be called once before the view gets touches or frames, since nearly every other method
     * dereferences the renderer, detectors or meshes created here.
     */
    public void init(Context context, ViewerState state, MediaManagerInterface manager, RelativeLayout mainRel) {
        this.mState = state;
        this.mManagerInterface = manager;
        this.mMainRel = mainRel;
        this.mRenderer = new GLRichRenderer(this, this.mState, this.mManagerInterface);
        // The platform needs the client version set before setRenderer and the render mode set
        // after it. With RENDERMODE_WHEN_DIRTY a frame is drawn only on requestRender, which is
        // why almost every state change in this class calls it.
        setEGLContextClientVersion(1);
        setRenderer(this.mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.mGestureDetector = new GestureDetector(getContext(), this);
        this.mGestureDetector.setIsLongpressEnabled(false);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Uses the double-tap slop rather than the touch slop. The squared value lets
        // isConsideredFastTap and the move handling compare distances without a square root.
        this.mTouchSlop = configuration.getScaledDoubleTapSlop();
        this.mTouchSlopSquare = this.mTouchSlop * this.mTouchSlop;
        this.mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.mFastTapEvent = new PointF();
        // These eight meshes are the only ones ever created. Later code swaps them between fields
        // instead of allocating new ones, so each field always names one of these eight.
        this.mPageLeft = new GLRichMesh(10);
        this.mPageRight = new GLRichMesh(10);
        this.mPageCurl = new GLRichMesh(10);
        this.mPageCurlRight = new GLRichMesh(10);
        this.mPageNextLeft = new GLRichMesh(10);
        this.mPageNextRight = new GLRichMesh(10);
        this.mPagePrevRight = new GLRichMesh(10);
        this.mPagePrevLeft = new GLRichMesh(10);
        this.mPageNextLeft.setFlipTexture(true);
        this.mPageNextRight.setFlipTexture(false);
        this.mPagePrevLeft.setFlipTexture(true);
        this.mPagePrevRight.setFlipTexture(false);
        // mIsCurlToRight reverses which of the current left and right meshes draws its texture
        // flipped.
        if (this.mState.mIsCurlToRight) {
            this.mPageRight.setFlipTexture(true);
            this.mPageLeft.setFlipTexture(false);
        } else {
            this.mPageRight.setFlipTexture(false);
            this.mPageLeft.setFlipTexture(true);
        }
        this.mStart = new PointF();
        if (this.mState.isLandscape()) {
            this.mElasticityRatio = 2.0f;
        }
    }

    /**
     * Runs only while mIsAnimate is set. Before the curl duration has elapsed it just moves the
     * curl; after it, it commits the turn. Example: a start at 1000 ms with a 400 ms duration is
     * finished at any frame from 1400 ms on.
     */
    public void onDrawFrame() {
        if (this.mState.mIsAnimate) {
            long currentMs = System.currentTimeMillis();
            if (currentMs >= this.mAnimationStartTime + this.mAnimationDurationTime) {
                // The curl mesh stops drawing the back of the page once the turn has landed.
                this.mPageCurl.setCurlTexture(false);
                if (this.mAnimationTargetEvent == 1004) {
                    // A cancelled curl plays the same animation back to its start edge, so the
                    // page number is left unchanged. The mesh swap below still happens in both
                    // cases.
                    if (!this.mState.mIsCancelCurl) {
                        this.mState.setPageNo(1004);
                        this.mPageProvider.setPageNum();
                    }
                    switchCurlPageToRight();
                    // The queue is cleared when no further page lies in this direction, so queued
                    // taps cannot run past the first or last page.
                    if (!this.mState.isCurlable(1004)) {
                        this.mTapCount = 0;
                    }
                    // HD textures load only when no turns are queued, so a burst of fast taps
                    // shows SD textures until the last turn ends.
                    if (this.mTapCount == 0) {
                        renderHDPage();
                    }
                } else if (this.mAnimationTargetEvent == 1003) {
                    if (!this.mState.mIsCancelCurl) {
                        this.mState.setPageNo(1003);
                        this.mPageProvider.setPageNum();
                    }
                    switchCurlPageToLeft();
                    if (!this.mState.isCurlable(1003)) {
                        this.mTapCount = 0;
                    }
                    if (this.mTapCount == 0) {
                        renderHDPage();
                    }
                }
                this.mAnimationTargetEvent = CURL_FINISH;
                this.mCurlDirect = CURL_FINISH;
                this.mState.mIsCurling = false;
                this.mState.mIsAnimate = false;
                this.mState.mIsCancelCurl = false;
                // The next turn runs faster when more than two taps are still queued. Example: a
                // tap count of 3 gives 200 ms; a count of 2 or less gives 400 ms.
                if (Math.abs(this.mTapCount) > 2) {
                    this.mAnimationDurationTime = 200;
                } else {
                    this.mAnimationDurationTime = 400;
                }
                // Starts the next queued turn from the last touch position. calcPointerPos runs at
                // once so this frame already shows the new curl; setRightToLeftAnims has just
                // reset the start time to about now, so the curl begins near its source.
                if (this.mTapCount > 0) {
                    this.mPointerPos.mPos.set(this.mFastTapEvent);
                    singleTapRichPage(1003);
                    this.mState.mIsAnimate = true;
                    this.mTapCount--;
                    calcPointerPos(currentMs);
                } else if (this.mTapCount < 0) {
                    this.mPointerPos.mPos.set(this.mFastTapEvent);
                    singleTapRichPage(1004);
                    this.mState.mIsAnimate = true;
                    this.mTapCount++;
                    calcPointerPos(currentMs);
                }
            } else {
                calcPointerPos(currentMs);
            }
        }
    }

    /**
     * After a 1003 turn, the curl mesh, now lying flat over page rect 1, becomes the left page,
     * and the old left mesh becomes the spare curl mesh. The new left mesh is flipped unless the
     * view curls to the right and shows one page. It is removed from the renderer when the current
     * spread has no rendered left page.
     */
    private void switchCurlPageToLeft() {
        GLRichMesh firstToBeCurl = this.mPageCurl;
        GLRichMesh secondToBeCurl = this.mPageLeft;
        firstToBeCurl.setRect(this.mRenderer.getPageRect(1));
        if (!this.mState.mIsCurlToRight || this.mViewMode != SHOW_ONE_PAGE) {
            firstToBeCurl.setFlipTexture(true);
        } else {
            firstToBeCurl.setFlipTexture(false);
        }
        firstToBeCurl.reset();
        this.mRenderer.removeCurlMesh(secondToBeCurl);
        if (!this.mState.isRendererLeftPage(this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo()))) {
            this.mRenderer.removeCurlMesh(firstToBeCurl);
        }
        this.mPageCurl = secondToBeCurl;
        this.mPageLeft = firstToBeCurl;
    }

    /**
     * After a 1004 turn, the mesh that finished curling becomes a resting page, and the mesh it
     * replaces becomes the spare curl mesh with its texture recycled. In curl-to-right mode while
     * zoomed in, which is how playSlideAnimation reaches this method, the left slot is used.
     * Otherwise the right slot over page rect 2 is used.
     */
    private void switchCurlPageToRight() {
        GLRichMesh firstToBeCurl;
        GLRichMesh secondToBeCurl;
        if (this.mState.mIsCurlToRight && !this.mRenderer.isMinScale()) {
            firstToBeCurl = this.mPageCurl;
            secondToBeCurl = this.mPageLeft;
            firstToBeCurl.setRect(this.mRenderer.getPageRect(1));
            firstToBeCurl.setFlipTexture(false);
            firstToBeCurl.reset();
            this.mRenderer.removeCurlMesh(secondToBeCurl);
            this.mPageCurl = secondToBeCurl;
            this.mPageCurl.getTexturePage().recycle();
            this.mPageLeft = firstToBeCurl;
            // Both paths return; the left mesh is only added back when the current spread renders
            // a left page.
            if (this.mState.isRendererLeftPage(this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo()))) {
                this.mRenderer.addCurlMesh(this.mPageLeft);
                return;
            }
            return;
        }
        firstToBeCurl = this.mPageCurl;
        secondToBeCurl = this.mPageRight;
        firstToBeCurl.setRect(this.mRenderer.getPageRect(2));
        firstToBeCurl.setFlipTexture(false);
        firstToBeCurl.reset();
        this.mRenderer.removeCurlMesh(secondToBeCurl);
        this.mPageCurl = secondToBeCurl;
        this.mPageCurl.getTexturePage().recycle();
        this.mPageRight = firstToBeCurl;
        if (this.mState.isRendererRightPage(this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo()))) {
            this.mRenderer.addCurlMesh(this.mPageRight);
        } else {
            this.mRenderer.removeCurlMesh(firstToBeCurl);
        }
    }

    /**
     * Replaces the visible SD textures with HD ones. Portrait and non-spread landscape show a
     * single page, on the left in curl-to-right mode and on the right otherwise. Spread landscape
     * loads both pages.
     */
    private void renderHDPage() {
        int pageNo = this.mState.getCurrentPageNo();
        if (this.mState.isPortrait() || (this.mState.isLandscape() && !this.mState.mIsSpread)) {
            if (this.mState.mIsCurlToRight) {
                updatePage(this.mPageLeft.getTexturePage(), this.mState.getSpreadLeftPageNo(pageNo), true, ViewerConstants.SPREAD_LEFT_PAGE);
                return;
            } else {
                updatePage(this.mPageRight.getTexturePage(), this.mState.getSpreadRightPageNo(pageNo), true, ViewerConstants.SPREAD_RIGHT_PAGE);
                return;
            }
        }
        updatePage(this.mPageRight.getTexturePage(), this.mState.getSpreadRightPageNo(pageNo), true, ViewerConstants.SPREAD_RIGHT_PAGE);
        updatePage(this.mPageLeft.getTexturePage(), this.mState.getSpreadLeftPageNo(pageNo), true, ViewerConstants.SPREAD_LEFT_PAGE);
    }

    /**
     * Moves the pointer from mAnimationSource toward mAnimationTarget along an eased curve. tf
     * first falls linearly from 1 to 0 over the duration. The fraction travelled is then 1 - tf³(3
     * - 2tf): at the halfway point tf is 0.5, giving 1 - 0.125·2 = 0.75 of the distance, so the
     * curl moves fast early and settles at the end.
     */
    private void calcPointerPos(long currentMs) {
        this.mPointerPos.mPos.set(this.mAnimationSource);
        float tf = 1.0f - (((float) (currentMs - this.mAnimationStartTime)) / ((float) this.mAnimationDurationTime));
        tf = 1.0f - ((((tf * tf) * tf) * (3.0f - (2.0f * tf))) * 1.0f);
        PointF pos = this.mPointerPos.mPos;
        pos.x += (this.mAnimationTarget.x - this.mAnimationSource.x) * tf;
        pos = this.mPointerPos.mPos;
        pos.y += (this.mAnimationTarget.y - this.mAnimationSource.y) * tf;
        updateCurlPos(this.mPointerPos);
    }

    /**
     * The first call with positive sizes is what lets updatePages load textures. Before it,
     * setPageProvider and rendererCurrentPage draw nothing new.
     */
    public void onPageSizeChanged(int width, int height) {
        this.mPageBitmapWidth = width;
        this.mPageBitmapHeight = height;
        updatePages();
        requestRender();
    }

    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        requestRender();
        if (this.mSizeChangedObserver != null) {
            this.mSizeChangedObserver.onSizeChanged(w, h);
        }
    }

    /**
     * Every mesh, not only the visible ones, resets its texture when a new surface is created,
     * because any of them may later be swapped into a visible slot.
     */
    public void onSurfaceCreated() {
        this.mPageLeft.resetTexture();
        this.mPageRight.resetTexture();
        this.mPageCurl.resetTexture();
        this.mPageCurlRight.resetTexture();
        this.mPageNextLeft.resetTexture();
        this.mPageNextRight.resetTexture();
        this.mPagePrevLeft.resetTexture();
        this.mPagePrevRight.resetTexture();
    }

    /**
     * The scale detector sees every event. The gesture detector is skipped while a pinch is in
     * progress, so a pinch does not also produce scrolls or flings. Every event also reaches the
     * velocity tracker, which gestureActionPerform reads and recycles on release.
     */
    public boolean onTouchEvent(MotionEvent me) {
        this.mScaleDetector.onTouchEvent(me);
        if (!this.mScaleDetector.isInProgress()) {
            this.mGestureDetector.onTouchEvent(me);
        }
        if (this.mVelocityTracker == null) {
            this.mVelocityTracker = VelocityTracker.obtain();
        }
        this.mVelocityTracker.addMovement(me);
        this.x = me.getX();
        this.y = me.getY();
        // A down resets the per-gesture state: the scroll delta, the preload guard, the start
        // point and the turn guard.
        if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.mScrollX = 0.0f;
            this.mHasPreLoadLeftPage = false;
            this.mState.mIsMotionEvent = true;
            this.mIsTurning = true;
            this.mStart.x = me.getX();
            this.mStart.y = me.getY();
            this.mLastMotionX = this.x;
            // A single-finger down resets the extra-pointer count.
            if (me.getPointerCount() == 1) {
                this.mPointerCount = 0;
            }
            // At minimum scale a down may be a fast tap that queues turns. When zoomed in, the
            // listener drops the HD overlay for the region, since the view is about to move.
            if (this.mRenderer.isMinScale()) {
                fastCurlPages(me);
            } else if (this.mOnViewEventListener != null) {
                this.mOnViewEventListener.destoryDirtyView();
            }
        }
        // On an up at minimum scale a copy is kept for the next fast-tap timing check. If turns
        // are queued, the animation loop starts and onTouchs is skipped, so this up does not also
        // finish or cancel a dragged curl.
        if (me.getActionMasked() == MotionEvent.ACTION_UP && this.mRenderer.isMinScale()) {
            MotionEvent currentUpEvent = MotionEvent.obtain(me);
            if (this.mPreviousUpEvent != null) {
                this.mPreviousUpEvent.recycle();
            }
            this.mPreviousUpEvent = currentUpEvent;
            this.mIsFastTapping = false;
            this.mState.mIsMotionEvent = false;
            if (Math.abs(this.mTapCount) > 0) {
                this.mState.mIsAnimate = true;
                requestRender();
                return true;
            }
        }
        onTouchs(me, false);
        return true;
    }

    /**
     * Returns false while an animation runs or before a PageProvider is set, so no curl starts
     * then. Otherwise it converts the pointer to renderer coordinates, and the renderer adjusts it
     * further from the drag start, mScrollX and mStart before the curl logic uses it.
     */
    private boolean onTouchs(MotionEvent me, boolean isButtonEvent) {
        RectF rightRect = this.mRenderer.getPageRect(2);
        RectF leftRect = this.mRenderer.getPageRect(1);
        if (this.mState.mIsAnimate || this.mPageProvider == null) {
            return false;
        }
        this.mPointerPos.mPos.set(me.getX(), me.getY());
        this.mRenderer.translate(this.mPointerPos.mPos);
        this.mRenderer.translateNoSpreadPointerPos(this.mDragStartPos, this.mPointerPos.mPos, this.mScrollX, this.mStart);
        this.mFastTapEvent.set(this.mPointerPos.mPos);
        if (this.mEnableTouchPressure) {
            this.mPointerPos.mPressure = me.getPressure();
        } else {
            // Without real touch pressure a fixed 0.6 is used, so updateCurlPos keeps 40% of its
            // base radius.
            this.mPointerPos.mPressure = 0.6f;
        }
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.mDragStartPos.set(this.mPointerPos.mPos);
                // The drag start y is clamped into the vertical range of page rect 2. The checks
                // treat top as the larger value, so these rects have y increasing upward.
                if (this.mDragStartPos.y > rightRect.top) {
                    this.mDragStartPos.y = rightRect.top;
                } else if (this.mDragStartPos.y < rightRect.bottom) {
                    this.mDragStartPos.y = rightRect.bottom;
                }
                // With no fast-tap direction pending, a down ends here. When fastCurlPages has set
                // mCurlDirect, the down falls through into the move handling.
                if (this.mCurlDirect == 0) {
                    return false;
                }
                // a pending fast curl goes on with the move handling
            case MotionEvent.ACTION_MOVE:
                // Curls are dragged only at minimum scale with one finger; zoomed-in moves are
                // handled by onScroll.
                if (this.mRenderer.isMinScale() && me.getPointerCount() == 1) {
                    this.mScrollX = this.mLastMotionX - this.x;
                    int deltaX = (int) (this.x - this.mStart.x);
                    int deltaY = (int) (this.y - this.mStart.y);
                    int distance = (deltaX * deltaX) + (deltaY * deltaY);
                    if (distance > this.mTouchSlopSquare) {
                        this.mLastMotionX = this.x;
                    }
                    if (!this.mIsFastTapping && !scrollCurlPage(me, rightRect, leftRect)) {
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.mState.mIsMotionEvent = false;
                float scale = this.mRenderer.getCurrentScale();
                float minZoomScale = this.mRenderer.getMinZoomScale();
                float maxZoomScale = this.mRenderer.getMaxZoomScale();
                // Release first snaps an out-of-range zoom back in 50 ms: below the minimum to the
                // minimum at translation 0,0, and above the maximum to the maximum at the last
                // valid centre.
                if (scale < minZoomScale) {
                    zoomTo(minZoomScale, 0.0f, 0.0f, 50);
                    break;
                } else if (scale > maxZoomScale) {
                    zoomTo(maxZoomScale, this.mLastValidCenter.x, this.mLastValidCenter.y, 50);
                    break;
                } else if (this.mRenderer.isMinScale()) {
                    if (!this.mState.mIsCurling) {
                        return false;
                    }
                    // The drag began at the right edge, or at the left page's right edge in
                    // curl-to-right mode. If the last motion was rightward (mScrollX below zero)
                    // while the pointer x is still positive, the curl is cancelled and animates
                    // back toward the right edge. Otherwise it completes as a 1003 turn.
                    if (this.mDragStartPos.x == rightRect.right || (this.mDragStartPos.x == leftRect.right && this.mState.mIsCurlToRight)) {
                        if (this.mPointerPos.mPos.x > 0.0f) {
                            if (this.mScrollX >= 0.0f) {
                                curlToLeft();
                                break;
                            }
                            this.mMainRel.setVisibility(View.VISIBLE);
                            this.mState.mIsCancelCurl = true;
                            this.mState.mIsCurling = false;
                            setLeftToRightAnims();
                            break;
                        }
                        curlToLeft();
                        break;
                    } else if (this.mDragStartPos.x != leftRect.left && (this.mDragStartPos.x != rightRect.left || this.mState.mIsCurlToRight)) {
                        break;
                    } else if (this.mPointerPos.mPos.x > 0.0f) {
                        curlToRight();
                        break;
                    } else if (this.mScrollX >= 0.0f) {
                        this.mMainRel.setVisibility(View.VISIBLE);
                        this.mState.mIsCancelCurl = true;
                        this.mState.mIsCurling = false;
                        setRightToLeftAnims();
                        break;
                    } else {
                        curlToRight();
                        break;
                    }
                } else {
                    // Zoomed in, a release goes to slide, fling and dirty-region handling.
                    gestureActionPerform(me);
                    break;
                }
            // Counts extra fingers. The up case always breaks or returns before reaching this
            // label, so only real pointer-down events increment it.
            case MotionEvent.ACTION_POINTER_DOWN:
                this.mPointerCount++;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Finishes the curl as a 1004 turn only when a page exists in that direction; otherwise state
     * is left unchanged.
     */
    private void curlToRight() {
        if (this.mState.isCurlable(1004)) {
            this.mState.mIsCurling = false;
            setLeftToRightAnims();
        }
    }

    private void curlToLeft() {
        if (this.mState.isCurlable(1003)) {
            this.mState.mIsCurling = false;
            setRightToLeftAnims();
        }
    }

    /**
     * Slides to a neighbouring page while zoomed in. It clears the visible meshes and commits the
     * page number first, then moves a preloaded neighbour mesh into mPageCurl. A posted Runnable
     * slides the rects for mEaseDurationMs and finally rebuilds the resting page slots.
     */
    private void playSlideAnimation(final int course) {
        this.mRenderer.removeCurlMesh(this.mPageCurl);
        this.mPageCurl.getTexturePage().recycle();
        this.mRenderer.removeCurlMesh(this.mPageRight);
        this.mPageRight.getTexturePage().recycle();
        this.mRenderer.removeCurlMesh(this.mPageLeft);
        this.mPageLeft.getTexturePage().recycle();
        this.mRenderer.removeCurlMesh(this.mPageCurlRight);
        this.mPageCurlRight.getTexturePage().recycle();
        // The memory cache is updated with the page number from before setPageNo changes it.
        this.mPageProvider.updateMemCacheBits(this.mState.getCurrentPageNo(), course);
        this.mState.setPageNo(course);
        this.mPageProvider.setPageNum();
        int nextPageNo;
        switch (course) {
            case 1003:
                this.mRenderer.keepAlignRightWithViewPort();
                int pageNo = this.mState.getCurrentPageNo();
                nextPageNo = this.mState.getNextPagePreLoadPageNo(pageNo);
                if (this.mState.isLandscape() && this.mState.mIsSpread) {
                    if (this.mState.mIsCurlToRight) {
                        switchSlidePrevPageMesh();
                        break;
                    }
                    switchSlideNextPageMesh();
                    break;
                }
                // In single-page mode the preloaded mesh (previous-left in curl-to-right mode,
                // next-left otherwise) is swapped into mPageCurl so it draws, and the old curl
                // mesh takes its place as the parked neighbour.
                GLRichMesh tmp;
                if (this.mState.mIsCurlToRight) {
                    tmp = this.mPagePrevLeft;
                    this.mPagePrevLeft = this.mPageCurl;
                    this.mPageCurl = tmp;
                    this.mCurlLeftRect = this.mRenderer.getPageRect(6);
                    this.mPagePrevLeft.setRect(this.mRenderer.getPageRect(6));
                    this.mPagePrevLeft.setFlipTexture(false);
                    this.mPagePrevLeft.reset();
                    this.mPageCurl.setFlipTexture(false);
                    this.mRenderer.addCurlMesh(this.mPageCurl);
                    break;
                }
                tmp = this.mPageNextLeft;
                this.mPageNextLeft = this.mPageCurl;
                this.mPageCurl = tmp;
                // The mesh just parked in the next-left slot receives the page after the new one.
                // Its index is already zero-based, as updateInitPage expects.
                updateInitPage(this.mPageNextLeft.getTexturePage(), nextPageNo - 1, ViewerConstants.SPREAD_RIGHT_PAGE);
                this.mPageNextLeft.setRect(this.mRenderer.getPageRect(3));
                this.mPageNextLeft.setFlipTexture(false);
                this.mPageNextLeft.reset();
                this.mCurlLeftRect = this.mRenderer.getPageRect(3);
                this.mPageCurl.setFlipTexture(false);
                this.mRenderer.addCurlMesh(this.mPageCurl);
                break;
            case 1004:
                pageNo = this.mState.getCurrentPageNo();
                nextPageNo = this.mState.getNextPagePreLoadPageNo(pageNo);
                this.mRenderer.keepAlignLeftWithViewPort();
                if (this.mState.isLandscape() && this.mState.mIsSpread) {
                    if (this.mState.mIsCurlToRight) {
                        switchSlideNextPageMesh();
                        break;
                    }
                    switchSlidePrevPageMesh();
                    break;
                }
                GLRichMesh tmpPage;
                if (this.mState.mIsCurlToRight) {
                    tmpPage = this.mPageNextRight;
                    this.mPageNextRight = this.mPageCurl;
                    this.mPageCurl = tmpPage;
                    updateInitPage(this.mPageNextRight.getTexturePage(), nextPageNo - 1, ViewerConstants.SPREAD_RIGHT_PAGE);
                    this.mPageNextRight.setRect(this.mRenderer.getPageRect(5));
                    this.mPageNextRight.setFlipTexture(false);
                    this.mPageNextRight.reset();
                    this.mCurlLeftRect = this.mRenderer.getPageRect(5);
                    this.mPageCurl.setFlipTexture(false);
                    this.mRenderer.addCurlMesh(this.mPageCurl);
                    break;
                }
                tmpPage = this.mPagePrevRight;
                this.mPagePrevRight = this.mPageCurl;
                this.mPageCurl = tmpPage;
                this.mCurlLeftRect = this.mRenderer.getPageRect(4);
                this.mPagePrevRight.setRect(this.mRenderer.getPageRect(4));
                this.mPagePrevRight.setFlipTexture(false);
                this.mPagePrevRight.reset();
                this.mPageCurl.setFlipTexture(false);
                this.mRenderer.addCurlMesh(this.mPageCurl);
                break;
            default:
                break;
        }
        // The Runnable runs on the UI thread through post and re-posts itself every 10 ms until
        // the duration passes. old_x keeps the previous eased value, so each frame offsets the
        // rects by the increment only. Example: eased values of 60 then 80 move the rects by 20.
        final long startTime = System.currentTimeMillis();
        this.mState.mIsSliding = true;
        post(new Runnable() {
            float deltaX;
            float deltaY;
            float old_x;
            float old_y;
            {
                this.deltaX = 0.0f;
                this.deltaY = 0.0f;
                this.old_y = 0.0f;
                this.old_x = 0.0f;
            }

            public void run() {
                long currentMs = System.currentTimeMillis();
                double elapsedMs = (double) Math.min(GLRichView.this.mEaseDurationMs, currentMs - startTime);
                float easeX = (float) GLRichView.this.mEasing.easeOut(elapsedMs, 0.0d, (double) GLRichView.this.mRenderer.getEaseDistanceX(), (double) GLRichView.this.mEaseDurationMs);
                float easeY = (float) GLRichView.this.mEasing.easeOut(elapsedMs, 0.0d, 0.0d, (double) GLRichView.this.mEaseDurationMs);
                this.deltaX = easeX - this.old_x;
                this.deltaY = easeY - this.old_y;
                RectF rect;
                switch (course) {
                    // For 1003 the rects move by the negative increment and for 1004 by the
                    // positive one; the right rect moves only in landscape spread mode.
                    case 1003:
                        rect = GLRichView.this.mCurlLeftRect;
                        rect.offset(-this.deltaX, -this.deltaY);
                        if (GLRichView.this.mState.isLandscape() && GLRichView.this.mState.mIsSpread) {
                            rect = GLRichView.this.mCurlRightRect;
                            rect.offset(-this.deltaX, -this.deltaY);
                        }
                        break;
                    case 1004:
                        rect = GLRichView.this.mCurlLeftRect;
                        rect.offset(this.deltaX, this.deltaY);
                        if (GLRichView.this.mState.isLandscape() && GLRichView.this.mState.mIsSpread) {
                            rect = GLRichView.this.mCurlRightRect;
                            rect.offset(this.deltaX, this.deltaY);
                        }
                        break;
                    default:
                        break;
                }
                this.old_x = easeX;
                this.old_y = easeY;
                GLRichView.this.mPageCurl.setRect(GLRichView.this.mCurlLeftRect);
                if (GLRichView.this.mState.isLandscape() && GLRichView.this.mState.mIsSpread) {
                    GLRichView.this.mPageCurlRight.setRect(GLRichView.this.mCurlRightRect);
                }
                GLRichView.this.requestRender();
                if (elapsedMs < ((double) GLRichView.this.mEaseDurationMs)) {
                    GLRichView.this.postDelayed(this, 10);
                    return;
                }
                // When the slide ends, the renderer leaves slide mode, the viewport aligns to the
                // edge opposite the one used at the start, and the slide rects are reset.
                GLRichView.this.mRenderer.setViewRendererMode(GLRichView.CURL_NONE);
                switch (course) {
                    case 1003:
                        GLRichView.this.mRenderer.keepAlignLeftWithViewPort();
                        break;
                    case 1004:
                        GLRichView.this.mRenderer.keepAlignRightWithViewPort();
                        break;
                    default:
                        break;
                }
                GLRichView.this.mRenderer.resetSlidePageRect();
                GLRichMesh right;
                GLRichMesh curlRight;
                GLRichMesh curlLeft;
                // In spread mode, the slid-in pair becomes the resting right and left pages over
                // rects 2 and 1. The old resting meshes become the spare curl meshes with recycled
                // textures. In single-page views switchCurlPageToRight reorganises the slots
                // instead.
                if (!GLRichView.this.mState.isPortrait() && (!GLRichView.this.mState.isLandscape() || GLRichView.this.mState.mIsSpread)) {
                    right = GLRichView.this.mPageCurlRight;
                    GLRichMesh left = GLRichView.this.mPageCurl;
                    curlRight = GLRichView.this.mPageRight;
                    curlLeft = GLRichView.this.mPageLeft;
                    right.setRect(GLRichView.this.mRenderer.getPageRect(2));
                    right.setFlipTexture(false);
                    right.reset();
                    left.setRect(GLRichView.this.mRenderer.getPageRect(1));
                    left.setFlipTexture(true);
                    GLRichView.this.mRenderer.removeCurlMesh(curlRight);
                    GLRichView.this.mRenderer.removeCurlMesh(curlLeft);
                    GLRichView.this.mPageCurl = curlLeft;
                    GLRichView.this.mPageCurl.getTexturePage().recycle();
                    GLRichView.this.mPageCurlRight = curlRight;
                    GLRichView.this.mPageCurlRight.getTexturePage().recycle();
                    GLRichView.this.mPageRight = right;
                    GLRichView.this.mPageLeft = left;
                    if (GLRichView.this.mState.isRendererRightPage(GLRichView.this.mState.getSpreadRightPageNo(GLRichView.this.mState.getCurrentPageNo()))) {
                        GLRichView.this.mRenderer.addCurlMesh(GLRichView.this.mPageRight);
                    }
                    if (GLRichView.this.mState.isRendererLeftPage(GLRichView.this.mState.getSpreadLeftPageNo(GLRichView.this.mState.getCurrentPageNo()))) {
                        GLRichView.this.mRenderer.addCurlMesh(GLRichView.this.mPageLeft);
                    }
                } else {
                    GLRichView.this.switchCurlPageToRight();
                }
                // HD textures load for the new page, and the flags that blocked further scrolling
                // and sliding are cleared.
                GLRichView.this.renderHDPage();
                GLRichView.this.mHasPreLoadLeftPage = false;
                GLRichView.this.mState.mIsSliding = false;
                GLRichView.this.mCurlState = GLRichView.CURL_NONE;
                GLRichView.this.requestRender();
            }
        });
    }

    /**
     * Swaps the preloaded previous-spread meshes into the two curl slots that the slide animation
     * moves. The outgoing curl meshes park in the previous slots. Rects 6 and 4 become the moving
     * rects.
     */
    private void switchSlidePrevPageMesh() {
        GLRichMesh tmpRight = this.mPagePrevRight;
        GLRichMesh tmpLeft = this.mPagePrevLeft;
        this.mPagePrevRight = this.mPageCurlRight;
        this.mPagePrevLeft = this.mPageCurl;
        this.mPageCurl = tmpLeft;
        this.mPageCurlRight = tmpRight;
        this.mCurlLeftRect = this.mRenderer.getPageRect(6);
        this.mCurlRightRect = this.mRenderer.getPageRect(4);
        if (this.mState.isRendererLeftPage(this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo()))) {
            this.mRenderer.addCurlMesh(this.mPageCurl);
        }
        if (this.mState.isRendererRightPage(this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo()))) {
            this.mRenderer.addCurlMesh(this.mPageCurlRight);
        }
    }

    /**
     * Swaps the preloaded next-spread meshes into the curl slots. The meshes displaced from the
     * curl slots park in the next slots over rects 3 and 5, flipped left and unflipped right.
     * Rects 3 and 5 also become the moving rects.
     */
    private void switchSlideNextPageMesh() {
        GLRichMesh tmpLeft = this.mPageNextLeft;
        GLRichMesh tmpRight = this.mPageNextRight;
        this.mPageNextLeft = this.mPageCurl;
        this.mPageNextRight = this.mPageCurlRight;
        this.mPageCurl = tmpLeft;
        this.mPageCurlRight = tmpRight;
        Log.d("preload", "preload ");
        this.mPageNextLeft.setRect(this.mRenderer.getPageRect(3));
        this.mPageNextRight.setRect(this.mRenderer.getPageRect(5));
        this.mPageNextLeft.setFlipTexture(true);
        this.mPageNextRight.setFlipTexture(false);
        this.mPageNextLeft.reset();
        this.mPageNextRight.reset();
        this.mCurlLeftRect = this.mRenderer.getPageRect(3);
        this.mCurlRightRect = this.mRenderer.getPageRect(5);
        if (this.mState.isRendererLeftPage(this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo()))) {
            this.mRenderer.addCurlMesh(this.mPageCurl);
        }
        if (this.mState.isRendererRightPage(this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo()))) {
            this.mRenderer.addCurlMesh(this.mPageCurlRight);
        }
    }

    /**
     * Handles a release while zoomed in. Unless a pinch is active, the velocity in px per second
     * is capped at the platform maximum. Any axis above 800 marks a fling. Example: an x velocity
     * of -1200 has magnitude 1200 > 800, so the state becomes 2. The tracker is then recycled and
     * nulled, and onTouchEvent creates a new one on the next event.
     */
    private void gestureActionPerform(MotionEvent me) {
        this.mState.mIsScaling = false;
        if (this.mCurlState != CURL_ZOOMING) {
            this.mVelocityTracker.computeCurrentVelocity(1000, this.mMaximumFlingVelocity);
            float mCurVelocityY = this.mVelocityTracker.getYVelocity();
            float vX = this.mVelocityTracker.getXVelocity();
            if (((float) this.mMinimumFlingVelocity) < Math.abs(mCurVelocityY) || ((float) this.mMinimumFlingVelocity) < Math.abs(vX)) {
                this.mCurlState = CURL_RIGHT;
            }
            this.mVelocityTracker.recycle();
            this.mVelocityTracker = null;
        }
        switch (this.mCurlState) {
            // After a plain scroll the slide check runs and the listener gets the new visible
            // region. After a fling only the slide check runs, because onFling's Runnable reports
            // the region once the fling ends.
            case CURL_SCROLLING:
                this.mCurlState = CURL_NONE;
                scaleAnimationFilter(me);
                updateCurrentView();
                break;
            case CURL_FLINGING:
                scaleAnimationFilter(me);
                break;
            case CURL_ZOOMING:
                // The zoom ends once any extra finger was counted, and the visible region is
                // reported.
                if (this.mPointerCount >= 1) {
                    Log.d("DirtyView", "ZOOMING PAGE");
                    this.mCurlState = CURL_NONE;
                    updateCurrentView();
                    this.mPointerCount = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides on release whether an overscrolled pan becomes a page slide or snaps back. A
     * rightward drag needs an overscroll at or below -3/4 of mMaxTransX for a 1004 slide. Example:
     * mMaxTransX 0.8 gives -0.6, so -0.7 slides and -0.3 snaps left. A leftward drag mirrors this
     * with positive values and 1003.
     */
    private void scaleAnimationFilter(MotionEvent me) {
        float overTransX;
        if (me.getX() > this.mStart.x) {
            if (this.mState.isCurlable(1004)) {
                overTransX = this.mRenderer.getScrollOverTransX(1004);
                if (overTransX < 0.0f && overTransX <= (-this.mMaxTransX) * 3.0f / 4.0f) {
                    this.mManagerInterface.hideAnimAudioRect();
                    playSlideAnimation(1004);
                } else if (overTransX < 0.0f) {
                    this.mManagerInterface.hideAnimAudioRect();
                    this.mRenderer.keepAlignLeftWithViewPort();
                }
            } else {
                this.mManagerInterface.hideAnimAudioRect();
                this.mRenderer.setViewRendererMode(CURL_NONE);
                this.mState.mIsSliding = false;
                return;
            }
        } else if (me.getX() >= this.mStart.x) {
            this.mManagerInterface.hideAnimAudioRect();
            this.mRenderer.setViewRendererMode(CURL_NONE);
            return;
        } else if (this.mState.isCurlable(1003)) {
            overTransX = this.mRenderer.getScrollOverTransX(1003);
            if (overTransX > 0.0f && overTransX >= (this.mMaxTransX * 3.0f) / 4.0f) {
                this.mManagerInterface.hideAnimAudioRect();
                playSlideAnimation(1003);
            } else if (overTransX > 0.0f) {
                this.mManagerInterface.hideAnimAudioRect();
                this.mRenderer.keepAlignRightWithViewPort();
            }
        } else {
            this.mManagerInterface.hideAnimAudioRect();
            this.mRenderer.setViewRendererMode(CURL_NONE);
            this.mState.mIsSliding = false;
            return;
        }
        // Every path that did not return leaves the renderer's slide mode here. playSlideAnimation
        // sets the same mode again when its slide ends.
        this.mManagerInterface.hideAnimAudioRect();
        this.mRenderer.setViewRendererMode(CURL_NONE);
    }

    /**
     * Reports the visible page region only when zoomed in, no fling, scale or slide is running,
     * and the curl state is CURL_NONE. The page size is converted to pixels, and the renderer
     * computes the visible rectangle inside it.
     */
    public void updateCurrentView() {
        if (!this.mRenderer.isMinScale() && !this.mState.mIsFling && !this.mState.mIsScaling && !this.mState.mIsSliding) {
            if (this.mOnViewEventListener != null && this.mCurlState == 0) {
                Point bitmapSize = this.mRenderer.convertRateToPx(this.mRenderer.getPageSize());
                Rect dirtyRect = this.mRenderer.getDirtyRect(bitmapSize);
                this.mOnViewEventListener.updateDirtyView(this.mState.getCurrentPageNo(), bitmapSize.x, bitmapSize.y, dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom);
            }
        }
    }

    /**
     * Starts a curl once per drag, when the squared distance from the down point exceeds
     * mTouchSlop and the last motion has a direction. Rightward motion (negative mScrollX) starts
     * a 1004 curl and leftward motion starts a 1003 curl. It returns false for multi-finger moves
     * or when no page exists that way; after a curl starts, every move updates its position.
     */
    private boolean scrollCurlPage(MotionEvent me, RectF rightRect, RectF leftRect) {
        int deltaX = (int) (me.getX() - this.mStart.x);
        int deltaY = (int) (me.getY() - this.mStart.y);
        int distance = (deltaX * deltaX) + (deltaY * deltaY);
        if (me.getPointerCount() > 1) {
            return false;
        }
        if (this.mScrollX < 0.0f && distance > this.mTouchSlop && this.mIsTurning) {
            if (!this.mState.isCurlable(1004)) {
                return false;
            }
            Log.d("FastTap", "moving");
            updateStartCurlPos(rightRect, leftRect, 1004, 0);
            this.mIsTurning = false;
        } else if (this.mScrollX > 0.0f && distance > this.mTouchSlop && this.mIsTurning) {
            if (!this.mState.isCurlable(1003)) {
                return false;
            }
            Log.d("FastTap", "moving");
            updateStartCurlPos(rightRect, leftRect, 1003, 0);
            this.mIsTurning = false;
        }
        updateCurlPos(this.mPointerPos);
        return true;
    }

    /**
     * Puts the drag start on the page edge the curl begins from, then swaps the meshes via
     * startCurls. When tap is 0 the curl comes from a finger drag and the overlay is hidden. Taps
     * pass 1 and leave it alone.
     */
    private void updateStartCurlPos(RectF rightRect, RectF leftRect, int course, int tap) {
        switch (course) {
            case 1003:
                this.mManagerInterface.hideAnimAudioRect();
                // For 1003 in curl-to-right single-page mode, the drag starts at rect 2's left
                // edge; in all other modes it starts at the right edge. The 1004 branch below
                // mirrors this with the left rect's left edge.
                if (this.mState.mIsCurlToRight && this.mViewMode != SHOW_TWO_PAGES) {
                    if (this.mViewMode == SHOW_ONE_PAGE) {
                        this.mDragStartPos.x = rightRect.left;
                    }
                } else {
                    this.mDragStartPos.x = rightRect.right;
                }
                startCurls(CURL_RIGHT);
                this.mState.mIsCurling = true;
                if (tap == 0) {
                    this.mMainRel.setVisibility(View.GONE);
                }
                break;
            case 1004:
                this.mManagerInterface.hideAnimAudioRect();
                if (!this.mState.mIsCurlToRight && this.mViewMode != SHOW_TWO_PAGES) {
                    if (this.mViewMode == SHOW_ONE_PAGE) {
                        this.mDragStartPos.x = rightRect.left;
                    }
                } else {
                    this.mDragStartPos.x = leftRect.left;
                }
                startCurls(CURL_LEFT);
                this.mState.mIsCurling = true;
                if (tap == 0) {
                    this.mMainRel.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs a whole turn without a drag: places the drag start on the edge, swaps in the curl
     * meshes, and animates from the current pointer position to the opposite edge. When no page
     * exists that way, it only hides the overlay.
     */
    private void singleTapRichPage(int course) {
        RectF rightRect = this.mRenderer.getPageRect(2);
        RectF leftRect = this.mRenderer.getPageRect(1);
        switch (course) {
            case 1003:
                if (!this.mState.isCurlable(1003)) {
                    this.mManagerInterface.hideAnimAudioRect();
                    return;
                }
                this.mManagerInterface.hideAnimAudioRect();
                updateStartCurlPos(rightRect, leftRect, 1003, 1);
                setRightToLeftAnims();
                break;
            case 1004:
                if (!this.mState.isCurlable(1004)) {
                    this.mManagerInterface.hideAnimAudioRect();
                    return;
                }
                this.mManagerInterface.hideAnimAudioRect();
                updateStartCurlPos(rightRect, leftRect, 1004, 1);
                setLeftToRightAnims();
                break;
            default:
                this.mManagerInterface.hideAnimAudioRect();
                break;
        }
    }

    /**
     * On a down at minimum scale that isFastTap accepts, adds one turn to the queue for the tapped
     * edge. A tap on the opposite edge first clears turns queued the other way, and the count is
     * bounded so that queued turns cannot pass the first or last page. mCurlDirect is set so
     * onTouchs lets this down reach the move handling.
     */
    private void fastCurlPages(MotionEvent me) {
        int pageNo = this.mState.getCurrentPageNo();
        if (isFastTap(me)) {
            if (this.mStart.x < ((float) this.mLeftTapAreaX)) {
                Log.d("FastTap", "fast tap");
                if (!this.mState.isCurlable(1004)) {
                    this.mTapCount = 0;
                } else {
                    if (this.mState.mIsCurlToRight) {
                        if (this.mTapCount > 0) {
                            this.mTapCount = 0;
                        }
                        // Curl-to-right, left edge: the count grows more negative while the
                        // current page number minus the count stays below the page count. Example:
                        // with 10 pages on page 8, a count of -1 becomes -2, since 9 < 10. At -2,
                        // 10 is not below 10, so the count is set to 9 - 10 = -1.
                        if (pageNo - this.mTapCount < this.mState.mPageCount) {
                            this.mTapCount--;
                        } else {
                            this.mTapCount = (pageNo + 1) - this.mState.mPageCount;
                        }
                    } else {
                        if (this.mTapCount > 0) {
                            this.mTapCount = 0;
                        }
                        // Left edge otherwise: the count grows more negative while page plus count
                        // stays positive; otherwise it becomes minus the page number. Example: on
                        // page 2, -1 becomes -2, since 1 > 0, and a further tap keeps it at -2.
                        if (this.mTapCount + pageNo > 0) {
                            this.mTapCount--;
                        } else {
                            this.mTapCount = -pageNo;
                        }
                        Log.d("FastCurl", "FastCurl:[fastCurlPage2:tapcount]  " + this.mTapCount);
                    }
                    this.mCurlDirect = SHOW_ONE_PAGE;
                }
            } else if (this.mStart.x > ((float) this.mRightTapAreaX)) {
                Log.d("FastTap", "fast tap");
                if (!this.mState.isCurlable(1003)) {
                    this.mTapCount = 0;
                } else {
                    if (this.mState.mIsCurlToRight) {
                        if (this.mTapCount < 0) {
                            this.mTapCount = 0;
                        }
                        // The right-edge branches mirror the left ones with a positive count,
                        // bounded by the page number in curl-to-right mode and by the page count
                        // otherwise.
                        if (pageNo - this.mTapCount > 0) {
                            this.mTapCount++;
                        } else {
                            this.mTapCount = pageNo;
                        }
                    } else {
                        if (this.mTapCount < 0) {
                            this.mTapCount = 0;
                        }
                        if (this.mTapCount + pageNo < this.mState.mPageCount) {
                            this.mTapCount++;
                        } else {
                            this.mTapCount = this.mState.mPageCount - (pageNo + 1);
                        }
                        Log.d("FastCurl", "FastCurl:[fastCurlPage4:tapcount]  " + this.mTapCount);
                    }
                    this.mCurlDirect = SHOW_TWO_PAGES;
                }
            }
        }
    }

    /**
     * Returns false for multi-finger or zoomed-in events, for downs in the middle three fifths,
     * and for an edge with no page beyond it. In all other cases it checks the timing against the
     * stored down and up events and always replaces the stored down. The flag it returns stays set
     * until the next up at minimum scale clears it.
     */
    private boolean isFastTap(MotionEvent me) {
        if (me.getPointerCount() > 1 || !this.mRenderer.isMinScale()) {
            return false;
        }
        if (this.mStart.x > ((float) this.mLeftTapAreaX) && this.mStart.x < ((float) this.mRightTapAreaX)) {
            return false;
        }
        if (this.mStart.x > ((float) this.mRightTapAreaX) && !this.mState.isCurlable(1003)) {
            return false;
        }
        if (this.mStart.x < ((float) this.mLeftTapAreaX) && !this.mState.isCurlable(1004)) {
            return false;
        }
        if (!(this.mCurrentDownEvent == null || this.mPreviousUpEvent == null || !isConsideredFastTap(this.mCurrentDownEvent, this.mPreviousUpEvent, me))) {
            this.mIsFastTapping = true;
        }
        if (this.mCurrentDownEvent != null) {
            this.mCurrentDownEvent.recycle();
        }
        this.mCurrentDownEvent = MotionEvent.obtain(me);
        return this.mIsFastTapping;
    }

    /**
     * Before animating a 1004 turn, asks for the page images the turn will reveal to be downloaded
     * if they are not cached yet. It records the jump target in ConstantsSelf and broadcasts a
     * request to show the download view. Then it aims the curl from the current pointer to page
     * rect 2's right edge.
     */
    private void setLeftToRightAnims() {
        int page = this.mState.getCurrentPageNo();
        if (page > 0) {
            // Landscape spread page arithmetic: with a cover, an even page steps back one and an
            // odd page two; without one, the reverse. Example: page 6 with a cover gives 5, and
            // the page beside it is 4.
            if (ConstantsSelf.isLand) {
                if (ConstantsSelf.isHavingCover) {
                    if (page % 2 == 0) {
                        page--;
                    } else {
                        page -= 2;
                    }
                } else if (page % 2 == 0) {
                    page -= 2;
                } else {
                    page--;
                }
                int rightPage = page - 1;
                // When the page beside it would be zero or less, only the one page is checked.
                if (rightPage <= 0) {
                    if (!CommonUtils.imageExists(ConstantsSelf.bookId, page)) {
                        DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                        ConstantsSelf.gotoPage = page;
                        BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                    }
                } else if (!CommonUtils.imageExists(ConstantsSelf.bookId, new int[]{page, rightPage})) {
                    if (CommonUtils.imageExists(ConstantsSelf.bookId, page) || CommonUtils.imageExists(ConstantsSelf.bookId, rightPage)) {
                        if (!CommonUtils.imageExists(ConstantsSelf.bookId, page)) {
                            DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                            ConstantsSelf.gotoPage = page;
                            BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                        }
                        if (!CommonUtils.imageExists(ConstantsSelf.bookId, rightPage)) {
                            DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                            ConstantsSelf.gotoPage = page;
                            BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                        }
                    } else {
                        ArrayList<Integer> page_DownList = new ArrayList<>();
                        if (page > rightPage) {
                            page_DownList.add(Integer.valueOf(rightPage));
                            page_DownList.add(Integer.valueOf(page));
                        } else {
                            page_DownList.add(Integer.valueOf(page));
                            page_DownList.add(Integer.valueOf(rightPage));
                        }
                        DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                        ConstantsSelf.gotoPage = page;
                        BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                    }
                }
            } else {
                // Outside landscape only the single previous page is checked.
                page--;
                if (page > 0 && !CommonUtils.imageExists(ConstantsSelf.bookId, page)) {
                    DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                    ConstantsSelf.gotoPage = page;
                    BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                }
            }
        }
        // The curl animates from where the finger is now to the drag start height at page rect 2's
        // right edge; onDrawFrame starts moving it on the next frame.
        this.mAnimationSource.set(this.mPointerPos.mPos);
        this.mAnimationStartTime = System.currentTimeMillis();
        this.mAnimationTarget.set(this.mDragStartPos);
        this.mAnimationTarget.x = this.mRenderer.getPageRect(2).right;
        this.mAnimationTargetEvent = 1004;
        // A cancel animates without touching the memory cache, because the page number will not
        // change.
        if (!this.mState.mIsCancelCurl) {
            this.mPageProvider.updateMemCacheBits(this.mState.getCurrentPageNo(), this.mAnimationTargetEvent);
        }
        this.mState.mIsAnimate = true;
        requestRender();
    }

    /**
     * Mirrors setLeftToRightAnims for a 1003 turn. It checks and downloads the upcoming images,
     * then aims the curl at page rect 1's left edge.
     */
    private void setRightToLeftAnims() {
        int page = this.mState.getCurrentPageNo();
        if (page <= ConstantsSelf.allPageNo) {
            if (ConstantsSelf.isLand) {
                // With a cover, an even page steps forward two and an odd page one; without one,
                // the reverse. Example: page 4 with a cover gives 6, and the page beside it is 7.
                // When that page beside reaches or passes the total page count, only page is
                // checked.
                if (ConstantsSelf.isHavingCover) {
                    if (page % 2 == 0) {
                        page += 2;
                    } else {
                        page += 1;
                    }
                } else if (page % 2 == 0) {
                    page += 1;
                } else {
                    page += 2;
                }
                int rightPage = page + 1;
                if (rightPage >= ConstantsSelf.allPageNo) {
                    if (!CommonUtils.imageExists(ConstantsSelf.bookId, page)) {
                        DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                        ConstantsSelf.gotoPage = page;
                        BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                    }
                } else if (!CommonUtils.imageExists(ConstantsSelf.bookId, new int[]{page, rightPage})) {
                    if (CommonUtils.imageExists(ConstantsSelf.bookId, page) || CommonUtils.imageExists(ConstantsSelf.bookId, rightPage)) {
                        if (!CommonUtils.imageExists(ConstantsSelf.bookId, page)) {
                            DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                            ConstantsSelf.gotoPage = page;
                            BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                        }
                        if (!CommonUtils.imageExists(ConstantsSelf.bookId, rightPage)) {
                            DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                            ConstantsSelf.gotoPage = page;
                            BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                        }
                    } else {
                        ArrayList<Integer> page_DownList = new ArrayList<>();
                        if (page > rightPage) {
                            page_DownList.add(Integer.valueOf(rightPage));
                            page_DownList.add(Integer.valueOf(page));
                        } else {
                            page_DownList.add(Integer.valueOf(page));
                            page_DownList.add(Integer.valueOf(rightPage));
                        }
                        DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                        ConstantsSelf.gotoPage = page;
                        BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                    }
                }
            } else {
                page += 1;
                if (page <= ConstantsSelf.allPageNo && !CommonUtils.imageExists(ConstantsSelf.bookId, page)) {
                    DownloadManager.getInstance().pdfJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead, ConstantsSelf.isFreeRead, page);
                    ConstantsSelf.gotoPage = page;
                    BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yumenhu.viwer.push.downloadpdf.show.view"));
                }
            }
        }
        this.mAnimationSource.set(this.mPointerPos.mPos);
        this.mAnimationStartTime = System.currentTimeMillis();
        this.mAnimationTarget.set(this.mDragStartPos);
        this.mAnimationTarget.x = this.mRenderer.getPageRect(1).left;
        this.mAnimationTargetEvent = 1003;
        if (!this.mState.mIsCancelCurl) {
            this.mPageProvider.updateMemCacheBits(this.mState.getCurrentPageNo(), this.mAnimationTargetEvent);
        }
        this.mState.mIsAnimate = true;
        requestRender();
    }

    /**
     * Replaces the View method: the colour goes to the renderer, which draws it as the GL clear
     * background, and a frame is requested.
     */
    public void setBackgroundColor(int color) {
        this.mRenderer.setBackgroundColor(color);
        requestRender();
    }

    /**
     * Clamps the curl line to the page being turned, chosen from the curl direction, the view mode
     * and mIsCurlToRight. It then normalises the direction and curls the mesh. Example: direction
     * (3, 4) has length 5 and becomes (0.6, 0.8). A zero direction flattens the mesh instead, and
     * nothing is drawn when the clamp reports the curl is off the page.
     */
    private void setCurlPos(PointF curlPos, PointF curlDir, double radius) {
        double dist;
        boolean show = true;
        if (this.mState.mIsCurlToRight) {
            if (this.mCurlDirect == SHOW_ONE_PAGE || (this.mCurlDirect == SHOW_TWO_PAGES && this.mViewMode == SHOW_ONE_PAGE)) {
                show = setLeftToRightCurlPos(curlPos, curlDir);
            } else if (this.mCurlDirect == SHOW_TWO_PAGES) {
                show = setRightToLeftCurlPos(curlPos, curlDir);
            }
        } else if (this.mCurlDirect == SHOW_TWO_PAGES || (this.mCurlDirect == SHOW_ONE_PAGE && this.mViewMode == SHOW_ONE_PAGE)) {
            show = setRightToLeftCurlPos(curlPos, curlDir);
        } else if (this.mCurlDirect == SHOW_ONE_PAGE) {
            show = setLeftToRightCurlPos(curlPos, curlDir);
        }
        if (show) {
            dist = Math.sqrt((double) ((curlDir.x * curlDir.x) + (curlDir.y * curlDir.y)));
            if (dist != 0.0d) {
                curlDir.x = (float) (((double) curlDir.x) / dist);
                curlDir.y = (float) (((double) curlDir.y) / dist);
                this.mPageCurl.curl(curlPos, curlDir, radius);
            } else {
                this.mPageCurl.reset();
            }
            requestRender();
        }
    }

    /**
     * Works on page rect 1. A curl position at or left of its left edge flattens the mesh and
     * suppresses drawing. A position past the right edge is pulled back to it. rightY is where the
     * curl line meets the right edge; if that lies above top or below bottom, the direction is
     * turned so the line runs through that corner.
     */
    private boolean setLeftToRightCurlPos(PointF curlPos, PointF curlDir) {
        float rightY;
        boolean refresh = true;
        RectF pageRect = this.mRenderer.getPageRect(1);
        if (curlPos.x <= pageRect.left) {
            this.mPageCurl.reset();
            requestRender();
            refresh = false;
        } else {
            if (curlPos.x > pageRect.right) {
                curlPos.x = pageRect.right;
            }
            if (curlDir.y != 0.0f) {
                rightY = curlPos.y + ((curlDir.x * (curlPos.x - pageRect.right)) / curlDir.y);
                if (curlDir.y < 0.0f && rightY < pageRect.top) {
                    curlDir.x = pageRect.top - curlPos.y;
                    curlDir.y = curlPos.x - pageRect.right;
                } else if (curlDir.y > 0.0f && rightY > pageRect.bottom) {
                    curlDir.x = curlPos.y - pageRect.bottom;
                    curlDir.y = pageRect.right - curlPos.x;
                }
            }
        }
        return refresh;
    }

    /**
     * Mirror of setLeftToRightCurlPos on page rect 2. A position at or right of its right edge
     * flattens the mesh. A position left of it is clamped. leftY, the line's crossing of the left
     * edge, is kept within top and bottom by turning the direction through the corner.
     */
    private boolean setRightToLeftCurlPos(PointF curlPos, PointF curlDir) {
        float leftY;
        boolean refresh = true;
        RectF pageRect = this.mRenderer.getPageRect(2);
        if (curlPos.x >= pageRect.right) {
            this.mPageCurl.reset();
            requestRender();
            refresh = false;
        } else {
            if (curlPos.x < pageRect.left) {
                curlPos.x = pageRect.left;
            }
            if (curlDir.y != 0.0f) {
                leftY = curlPos.y + ((curlDir.x * (curlPos.x - pageRect.left)) / curlDir.y);
                if (curlDir.y < 0.0f && leftY < pageRect.top) {
                    curlDir.x = curlPos.y - pageRect.top;
                    curlDir.y = pageRect.left - curlPos.x;
                } else if (curlDir.y > 0.0f && leftY > pageRect.bottom) {
                    curlDir.x = pageRect.bottom - curlPos.y;
                    curlDir.y = curlPos.x - pageRect.left;
                }
            }
        }
        return refresh;
    }

    /**
     * Drops the HD overlay and rebuilds the resting pages from the current page number, for
     * example after that number was changed elsewhere.
     */
    public void rendererCurrentPage() {
        if (this.mOnViewEventListener != null) {
            this.mOnViewEventListener.destoryDirtyView();
        }
        updatePages();
        requestRender();
    }

    public void setEnableTouchPressure(boolean enableTouchPressure) {
        this.mEnableTouchPressure = enableTouchPressure;
    }

    public void setDrawPageRect(float left, float top, float right, float bottom) {
        this.mRenderer.setDrawPageRect(left, top, right, bottom);
    }

    /**
     * Loading starts only if onPageSizeChanged has already supplied a positive bitmap size;
     * otherwise the later size callback loads the pages.
     */
    public void setPageProvider(PageProvider pageProvider) {
        this.mPageProvider = pageProvider;
        updatePages();
        requestRender();
    }

    public void setRenderLeftPage(boolean render) {
    }

    public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
        this.mSizeChangedObserver = sizeChangedObserver;
    }

    public void setOnViewEventListener(OnViewEventListener l) {
        this.mOnViewEventListener = l;
    }

    /**
     * Values other than the two public constants are ignored. Only the left mesh's flip flag
     * changes here; the other meshes get theirs as they are positioned.
     */
    public void setViewMode(int viewMode) {
        switch (viewMode) {
            case SHOW_ONE_PAGE:
                this.mViewMode = viewMode;
                this.mPageLeft.setFlipTexture(true);
                this.mRenderer.setViewMode(SHOW_ONE_PAGE);
                break;
            case SHOW_TWO_PAGES:
                this.mViewMode = viewMode;
                this.mPageLeft.setFlipTexture(false);
                this.mRenderer.setViewMode(SHOW_TWO_PAGES);
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a dragged or tapped turn. The current curl mesh swaps with the left (CURL_LEFT) or
     * right (CURL_RIGHT) page mesh, and the freed slot gets the SD texture of the page that will
     * be uncovered. The resting pages are re-added, and mPageCurl is set over the page being
     * turned with its back texture on. Calling it with 0 changes nothing.
     */
    private void startCurls(int direct) {
        int pageNo = this.mState.getCurrentPageNo();
        Log.d("debug", "pageNo:" + pageNo);
        if (direct != 0) {
            this.mRenderer.removeCurlMesh(this.mPageLeft);
            this.mRenderer.removeCurlMesh(this.mPageRight);
            this.mRenderer.removeCurlMesh(this.mPageCurl);
        }
        GLRichMesh page;
        int rendererPage;
        switch (direct) {
            case CURL_LEFT:
                page = this.mPageLeft;
                this.mPageLeft = this.mPageCurl;
                this.mPageCurl = page;
                rendererPage = this.mState.getCurlLeftPreLoadPageNo(pageNo);
                // A preload page outside 1..page count is not loaded, so the uncovered slot keeps
                // its recycled texture at the first or last page.
                if (rendererPage >= 1 && rendererPage <= this.mState.mPageCount) {
                    updatePage(this.mPageLeft.getTexturePage(), rendererPage, false, ViewerConstants.SPREAD_LEFT_PAGE);
                }
                if (!this.mState.mIsCurlToRight || this.mViewMode != SHOW_ONE_PAGE) {
                    this.mPageLeft.setFlipTexture(true);
                } else {
                    this.mPageLeft.setFlipTexture(false);
                }
                this.mPageLeft.setRect(this.mRenderer.getPageRect(1));
                this.mPageLeft.reset();
                if (this.mState.isRendererLeftPage(rendererPage)) {
                    this.mRenderer.addCurlMesh(this.mPageLeft);
                }
                this.mPageRight.setFlipTexture(false);
                if (this.mState.mIsCurlToRight && this.mViewMode == SHOW_ONE_PAGE) {
                    this.mPageRight.setFlipTexture(true);
                }
                this.mPageRight.setRect(this.mRenderer.getPageRect(2));
                this.mPageRight.reset();
                if (this.mState.isRendererRightPage(this.mState.getSpreadRightPageNo(pageNo))) {
                    this.mRenderer.addCurlMesh(this.mPageRight);
                }
                if (this.mState.mIsCurlToRight && this.mViewMode == SHOW_ONE_PAGE) {
                    this.mPageCurl.setRect(this.mRenderer.getPageRect(1));
                    this.mPageCurl.setFlipTexture(false);
                } else if (this.mViewMode != SHOW_ONE_PAGE && (this.mCurlDirect != SHOW_ONE_PAGE || this.mViewMode != SHOW_TWO_PAGES)) {
                    this.mPageCurl.setRect(this.mRenderer.getPageRect(1));
                    this.mPageCurl.setFlipTexture(true);
                } else {
                    this.mPageCurl.setRect(this.mRenderer.getPageRect(2));
                    this.mPageCurl.setFlipTexture(false);
                }
                this.mPageCurl.setCurlTexture(true);
                this.mPageCurl.reset();
                this.mRenderer.addCurlMesh(this.mPageCurl);
                this.mCurlDirect = direct;
                return;
            case CURL_RIGHT:
                page = this.mPageRight;
                this.mPageRight = this.mPageCurl;
                this.mPageCurl = page;
                rendererPage = this.mState.getCurlRightPreLoadPageNo(pageNo);
                // Here the range check uses the current page number. It decides whether the
                // resting left page is re-added before the right slot loads its preload page.
                if (pageNo >= 1 && pageNo <= this.mState.mPageCount) {
                    if (this.mState.mIsCurlToRight && this.mViewMode == SHOW_ONE_PAGE) {
                        this.mPageLeft.setFlipTexture(false);
                    } else {
                        this.mPageLeft.setFlipTexture(true);
                    }
                    this.mPageLeft.setRect(this.mRenderer.getPageRect(1));
                    this.mPageLeft.reset();
                    if (this.mState.isRendererLeftPage(this.mState.getSpreadLeftPageNo(pageNo))) {
                        this.mRenderer.addCurlMesh(this.mPageLeft);
                    }
                }
                if (rendererPage >= 1 && rendererPage <= this.mState.mPageCount) {
                    updatePage(this.mPageRight.getTexturePage(), rendererPage, false, ViewerConstants.SPREAD_RIGHT_PAGE);
                }
                this.mPageRight.setRect(this.mRenderer.getPageRect(2));
                if (this.mState.mIsCurlToRight && this.mViewMode == SHOW_ONE_PAGE) {
                    this.mPageRight.setFlipTexture(true);
                } else {
                    this.mPageRight.setFlipTexture(false);
                }
                this.mPageRight.reset();
                if (this.mState.isRendererRightPage(rendererPage)) {
                    this.mRenderer.addCurlMesh(this.mPageRight);
                }
                if (this.mState.mIsCurlToRight && this.mViewMode == SHOW_ONE_PAGE) {
                    this.mPageCurl.setRect(this.mRenderer.getPageRect(1));
                } else {
                    this.mPageCurl.setRect(this.mRenderer.getPageRect(2));
                }
                this.mPageCurl.setFlipTexture(false);
                this.mPageCurl.setCurlTexture(true);
                this.mPageCurl.reset();
                this.mRenderer.addCurlMesh(this.mPageCurl);
                // Stores 2. CURL_RIGHT and SHOW_TWO_PAGES share that value, and setCurlPos and
                // updateCurlPos read it as SHOW_TWO_PAGES.
                this.mCurlDirect = SHOW_TWO_PAGES;
                break;
            default:
                break;
        }
    }

    /**
     * The base radius is a third of page rect 2's width, scaled by one minus the pressure.
     * Example: width 900 gives 300, and the default pressure 0.6 gives 120. Pressure of 1 or more
     * gives 0. One of two helpers then moves mCurlPos, sets mCurlDir and may shrink the radius
     * before setCurlPos draws the curl.
     */
    private void updateCurlPos(PointerPosition pointerPos) {
        double radius = (double) (this.mRenderer.getPageRect(2).width() / 3.0f);
        radius *= (double) Math.max(1.0f - pointerPos.mPressure, 0.0f);
        Log.d("pos", "radius.x == " + radius);
        this.mCurlPos.set(pointerPos.mPos);
        double maxRadius;
        if (this.mState.mIsCurlToRight) {
            if (this.mCurlDirect != SHOW_ONE_PAGE && (this.mCurlDirect != SHOW_TWO_PAGES || this.mViewMode != SHOW_TWO_PAGES)) {
                if (this.mCurlDirect == SHOW_TWO_PAGES) {
                    maxRadius = updateLeftToRightCurlPos(radius, this.mRenderer.getPageRect(1));
                    radius = maxRadius;
                }
            } else {
                maxRadius = updateRightToLeftCurlPos(radius, this.mRenderer.getPageRect(1));
                radius = maxRadius;
            }
        } else if (this.mCurlDirect != SHOW_TWO_PAGES && (this.mCurlDirect != SHOW_ONE_PAGE || this.mViewMode != SHOW_TWO_PAGES)) {
            if (this.mCurlDirect == SHOW_ONE_PAGE) {
                maxRadius = updateLeftToRightCurlPos(radius, this.mRenderer.getPageRect(2));
                radius = maxRadius;
            }
        } else {
            maxRadius = updateRightToLeftCurlPos(radius, this.mRenderer.getPageRect(2));
            radius = maxRadius;
        }
        setCurlPos(this.mCurlPos, this.mCurlDir, radius);
    }

    /**
     * dx is the distance from the page's left edge to the curl, limited to 0..radius. The curl
     * then moves left by the smaller of dx and its distance to the right edge. Example: left 0,
     * right 900, x 850 and radius 120 give dx 120, a shift of 50 and x 800. dx is returned as the
     * radius to draw with.
     */
    private double updateLeftToRightCurlPos(double radius, RectF pageRect) {
        float pageLeftX = pageRect.left;
        double dx = Math.max(Math.min(this.mCurlPos.x - pageLeftX, radius), 0.0d);
        float pageRightX = pageRect.right;
        PointF pointF = this.mCurlPos;
        pointF.x = (float) (((double) pointF.x) - Math.min(pageRightX - this.mCurlPos.x, dx));
        this.mCurlDir.x = this.mCurlPos.x + this.mDragStartPos.x;
        this.mCurlDir.y = this.mCurlPos.y - this.mDragStartPos.y;
        return dx;
    }

    /**
     * The direction runs from the drag start to the finger. When the finger is farther than twice
     * the page width minus the curl length (π times the radius), the curl length shrinks to fit.
     * Example: width 900, radius 120, curl length about 377; a distance of 1500 exceeds 1423, so
     * the length becomes 300 and the radius about 95.5.
     */
    private double updateRightToLeftCurlPos(double radius, RectF pageRect) {
        this.mCurlDir.x = this.mCurlPos.x - this.mDragStartPos.x;
        this.mCurlDir.y = this.mCurlPos.y - this.mDragStartPos.y;
        float dist = (float) Math.sqrt((double) ((this.mCurlDir.x * this.mCurlDir.x) + (this.mCurlDir.y * this.mCurlDir.y)));
        float pageWidth = pageRect.width();
        double curlLen = radius * 3.141592653589793d;
        // keep the curl from reaching past the page width
        if (dist > 2.0f * pageWidth - curlLen) {
            curlLen = Math.max(2.0f * pageWidth - dist, 0.0f);
            radius = curlLen / 3.141592653589793d;
        }
        PointF pointF;
        // With enough distance, the curl point moves back by half the excess: (1500 - 300) / 2 =
        // 600 in the example. In one-page mode only y moves, and the radius is limited by the
        // distance to the left edge. For shorter drags a sine of the square-root ratio pushes the
        // point forward, so a short pull gives a small, growing curl.
        if (dist >= curlLen) {
            double translate = (dist - curlLen) / 2.0d;
            if (this.mViewMode == SHOW_TWO_PAGES) {
                pointF = this.mCurlPos;
                pointF.x = (float) (((double) pointF.x) - ((double) this.mCurlDir.x) * translate / ((double) dist));
            } else {
                float pageLeftX = pageRect.left;
                radius = Math.max(Math.min(this.mCurlPos.x - pageLeftX, radius), 0.0d);
            }
            pointF = this.mCurlPos;
            pointF.y = (float) (((double) pointF.y) - ((double) this.mCurlDir.y) * translate / ((double) dist));
        } else {
            double angle = 3.141592653589793d * Math.sqrt(dist / curlLen);
            double translate = radius * Math.sin(angle);
            pointF = this.mCurlPos;
            pointF.x = (float) (((double) pointF.x) + ((double) this.mCurlDir.x) * translate / ((double) dist));
            pointF = this.mCurlPos;
            pointF.y = (float) (((double) pointF.y) + ((double) this.mCurlDir.y) * translate / ((double) dist));
        }
        return radius;
    }

    /**
     * Takes a one-based page number and passes it to the provider as a zero-based index. The page
     * is reset first, so no old texture shows while loading.
     */
    private void updatePage(GLRichPage page, int pageNo, boolean isHD, int render) {
        page.reset();
        if (isHD) {
            this.mPageProvider.loadHDBitmap(page, pageNo - 1, render);
        } else {
            this.mPageProvider.loadSDBitmap(page, pageNo - 1, render);
        }
    }

    /**
     * Takes an index that is already zero-based, raising negatives to 0, and requests the SD
     * texture and then the HD texture.
     */
    private void updateInitPage(GLRichPage page, int pageNo, int mrenderer) {
        page.reset();
        int curPage = Math.max(pageNo, 0);
        this.mPageProvider.loadSDBitmap(page, curPage, mrenderer);
        this.mPageProvider.loadHDBitmap(page, curPage, mrenderer);
    }

    /**
     * Rebuilds the resting pages from scratch: clears all meshes, then loads and positions the
     * right and left pages of the current spread. A page number outside 1..page count leaves its
     * slot empty. Nothing happens until a provider and a positive bitmap size are both set.
     */
    private void updatePages() {
        if (this.mPageProvider != null && this.mPageBitmapWidth > 0 && this.mPageBitmapHeight > 0) {
            clearRichView();
            int currentPage = this.mState.getCurrentPageNo();
            int leftPage = this.mState.getSpreadLeftPageNo(currentPage);
            int rightPage = this.mState.getSpreadRightPageNo(currentPage);
            if (rightPage >= 1 && rightPage <= this.mState.mPageCount) {
                updateInitPage(this.mPageRight.getTexturePage(), rightPage - 1, ViewerConstants.SPREAD_RIGHT_PAGE);
                if (this.mState.mIsCurlToRight && this.mViewMode == SHOW_ONE_PAGE) {
                    this.mPageRight.setFlipTexture(true);
                } else {
                    this.mPageRight.setFlipTexture(false);
                }
                this.mPageRight.setRect(this.mRenderer.getPageRect(2));
                this.mPageRight.reset();
                if (this.mState.isRendererRightPage(rightPage)) {
                    this.mRenderer.addCurlMesh(this.mPageRight);
                }
            }
            if (leftPage >= 1 && leftPage <= this.mState.mPageCount) {
                updateInitPage(this.mPageLeft.getTexturePage(), leftPage - 1, ViewerConstants.SPREAD_LEFT_PAGE);
                if (this.mState.mIsCurlToRight && this.mViewMode == SHOW_ONE_PAGE) {
                    this.mPageLeft.setFlipTexture(false);
                } else {
                    this.mPageLeft.setFlipTexture(true);
                }
                this.mPageLeft.setRect(this.mRenderer.getPageRect(1));
                this.mPageLeft.reset();
                if (this.mState.isRendererLeftPage(leftPage)) {
                    this.mRenderer.addCurlMesh(this.mPageLeft);
                }
            }
        }
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Trial-button hits, link hits and fast taps take precedence and end the tap. At minimum
     * scale, a tap in the left or right fifth turns a page, and a centre tap goes to the listener.
     * Zoomed in, every tap goes to the listener and the visible region is reported again. It
     * always returns false.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (checkClickTrialButton(e) || checkClikLink(e) || isFastTap(e)) {
            return false;
        }
        float x = e.getX();
        if (this.mRenderer.isMinScale()) {
            if (x < ((float) this.mLeftTapAreaX) || x > ((float) this.mRightTapAreaX)) {
                if (x < ((float) this.mLeftTapAreaX)) {
                    singleTapRichPage(1004);
                } else if (x > ((float) this.mRightTapAreaX)) {
                    singleTapRichPage(1003);
                }
            } else if (this.mOnViewEventListener != null) {
                this.mOnViewEventListener.onSingleTapEvent(e);
            }
        } else if (this.mOnViewEventListener != null) {
            this.mOnViewEventListener.onSingleTapEvent(e);
        }
        if (!this.mRenderer.isMinScale()) {
            this.mState.mIsMotionEvent = false;
            updateCurrentView();
        }
        return false;
    }

    /**
     * Converts the rendered page size to pixels and passes it with the renderer margin, so the
     * provider can map the tap onto page coordinates. Returns true when a link was hit, even when
     * no listener is set.
     */
    private boolean checkClikLink(MotionEvent e) {
        if (this.mPageProvider != null) {
            Point margin = this.mRenderer.getMargin();
            Point pageSize = this.mRenderer.convertRateToPx(this.mRenderer.getPageSize());
            LinkInfo link_info = this.mPageProvider.getHitLinkInfo(e, pageSize, margin.x, margin.y);
            if (link_info != null) {
                if (this.mOnViewEventListener != null) {
                    this.mOnViewEventListener.hitLinkArea(link_info);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only in free-read mode and only when a visible page, either side of the spread in
     * landscape, equals the free page limit in ConstantsSelf. A hit notifies the provider and
     * consumes the tap.
     */
    private boolean checkClickTrialButton(MotionEvent e) {
        if (ConstantsSelf.isFreeRead) {
            boolean checkTrial = false;
            int lastPageNo;
            if (this.mState.isLandscape()) {
                checkTrial = ConstantsSelf.bookFreePages == this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo()) || ConstantsSelf.bookFreePages == this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo());
            } else {
                lastPageNo = this.mState.getCurrentPageNo();
                if (ConstantsSelf.bookFreePages == lastPageNo) {
                    checkTrial = true;
                }
            }
            if (checkTrial) {
                Point margin = this.mRenderer.getMargin();
                Point pageSize = this.mRenderer.convertRateToPx(this.mRenderer.getPageSize());
                boolean isTrialButton = this.mPageProvider.checkHitTrialButton(e, pageSize, margin.x, margin.y);
                if (isTrialButton) {
                    this.mPageProvider.hitTrialButton();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Flings only when zoomed in, with one finger, and not while scaling or sliding. The drag
     * distance becomes a normalised translation: 2 × distance / viewport size, so 270 px on a 1080
     * px wide view moves 0.5. An overscrolled edge turns on slide render mode.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = true;
        if (e1 == null || e2 == null || this.mRenderer.isMinScale() || this.mState.mIsScaling || this.mState.mIsSliding || this.mPointerCount >= 2) {
            handled = false;
        } else if (e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
            if (this.mScaleDetector.isInProgress()) {
                return false;
            }
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            if (((float) this.mMinimumFlingVelocity) < Math.abs(velocityX) || ((float) this.mMinimumFlingVelocity) < Math.abs(velocityY)) {
                final PointF curTrans = this.mRenderer.getCurrentTranslation();
                this.mRenderer.setViewRendererMode(CURL_NONE);
                if (e2.getX() > e1.getX()) {
                    if (this.mRenderer.getScrollOverTransX(1004) < 0.0f) {
                        this.mRenderer.setViewRendererMode(SHOW_ONE_PAGE);
                    }
                } else if (this.mRenderer.getScrollOverTransX(1003) > 0.0f) {
                    this.mRenderer.setViewRendererMode(SHOW_ONE_PAGE);
                }
                final float originalX = curTrans.x;
                final float originalY = curTrans.y;
                float rawNewX = originalX + ((2.0f * distanceX) / ((float) this.mViewPortWidth));
                float rawNewY = originalY - ((2.0f * distanceY) / ((float) this.mViewPortHeight));
                this.mLastValidCenter = this.mRenderer.getConstrainedTranslation(rawNewX, rawNewY);
                final float newX = this.mLastValidCenter.x;
                final float newY = this.mLastValidCenter.y;
                final long startTime = System.currentTimeMillis();
                this.mState.mIsFling = true;
                // Eases the translation from its old to its constrained new value over 300 ms,
                // re-posting every 10 ms. 150 ms after the end it clears mIsFling and reports the
                // visible region.
                post(new Runnable() {
                    public void run() {
                        long currentMs = System.currentTimeMillis();
                        double elapsedMs = (double) Math.min(300, currentMs - startTime);
                        float easeX = (float) GLRichView.this.mEasing.easeOut(elapsedMs, 0.0d, (double) (newX - originalX), (double) 300);
                        GLRichView.this.mRenderer.setCurrentTranslation(originalX + easeX, originalY + ((float) GLRichView.this.mEasing.easeOut(elapsedMs, 0.0d, (double) (newY - originalY), (double) 300)));
                        GLRichView.this.requestRender();
                        if (elapsedMs < 300.0d) {
                            GLRichView.this.postDelayed(this, 10);
                            return;
                        }
                        Log.d("DirtyView", "FLING PAGE");
                        GLRichView.this.mCurlState = GLRichView.CURL_NONE;
                        GLRichView.this.postDelayed(new Runnable() {
                            public void run() {
                                GLRichView.this.mState.mIsFling = false;
                                GLRichView.this.updateCurrentView();
                            }
                        }, 150);
                    }
                });
            } else {
                return false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * Pans while zoomed in. dx = -2 × distanceX / width, so a finger moving right by 60 px on a
     * 1200 px view gives 0.1. Past an edge where a page exists in that direction, the step is
     * divided by mElasticityRatio, 6 in portrait giving about 0.0167, and the neighbouring page is
     * preloaded once. Where no page exists, slide mode is turned off.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d("onScroll", "distanceX:" + distanceX);
        Log.d("onScroll", "distanceY:" + distanceY);
        if (e1 == null || e2 == null || this.mRenderer.isMinScale() || this.mState.mIsSliding || this.mPointerCount >= 2 || e1.getPointerCount() > 1 || e2.getPointerCount() > 1 || this.mScaleDetector.isInProgress()) {
            return false;
        }
        float dx = (-2.0f * distanceX) / ((float) this.mViewPortWidth);
        float dy = (2.0f * distanceY) / ((float) this.mViewPortHeight);
        if (distanceX < 0.0f) {
            float mTransX = this.mRenderer.getScrollOverTransX(1004);
            if (mTransX <= 0.0f) {
                if (this.mState.isCurlable(1004)) {
                    this.mRenderer.setViewRendererMode(SHOW_ONE_PAGE);
                    dx /= this.mElasticityRatio;
                    if (!this.mHasPreLoadLeftPage) {
                        // The direction of travel and mIsCurlToRight together decide whether the
                        // neighbour past this edge is the next or the previous page.
                        if (this.mState.mIsCurlToRight) {
                            prepareSlideNextPage();
                        } else {
                            prepareSlidePreviousPage();
                        }
                        this.mHasPreLoadLeftPage = true;
                    }
                } else {
                    this.mRenderer.setViewRendererMode(CURL_NONE);
                }
            }
        } else {
            float mTransX2 = this.mRenderer.getScrollOverTransX(1003);
            if (mTransX2 >= 0.0f) {
                if (this.mState.isCurlable(1003)) {
                    this.mRenderer.setViewRendererMode(SHOW_ONE_PAGE);
                    dx /= this.mElasticityRatio;
                    if (!this.mHasPreLoadLeftPage) {
                        if (this.mState.mIsCurlToRight) {
                            prepareSlidePreviousPage();
                        } else {
                            prepareSlideNextPage();
                        }
                        this.mHasPreLoadLeftPage = true;
                    }
                } else {
                    this.mRenderer.setViewRendererMode(CURL_NONE);
                }
            }
        }
        this.mRenderer.postTranslateByAmount(dx, dy);
        this.mLastValidCenter = this.mRenderer.getCurrentTranslation();
        this.mCurlState = CURL_SCROLLING;
        requestRender();
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Ignores pinches during a curl, an animation or queued taps, but still reports them consumed.
     * The focus is mapped to -1..1 with y up: a focus x of 750 on a 1000 px view gives 0.5.
     * Scaling may overshoot the maximum by up to about a ninth, and the release in onTouchs snaps
     * it back.
     */
    private boolean onViewScale(ScaleGestureDetector detector) {
        if (this.mState.mIsCurling || this.mState.mIsAnimate || this.mTapCount != 0) {
            return true;
        }
        float factor = detector.getScaleFactor();
        float focusX = ((detector.getFocusX() * 2.0f) / ((float) this.mViewPortWidth)) - 1.0f;
        float focusY = 1.0f - ((detector.getFocusY() * 2.0f) / ((float) this.mViewPortHeight));
        float currentScale = this.mRenderer.getCurrentScale();
        if (currentScale < this.mRenderer.getMaxZoomScale() * 1.11111116f) {
            this.mRenderer.postScaleByAmount(factor, focusX, focusY);
            // The centre is recorded only while the scale is within the maximum, so the snap-back
            // on release returns to the last in-range position.
            if (currentScale <= this.mRenderer.getMaxZoomScale()) {
                this.mLastValidCenter = this.mRenderer.getCurrentTranslation();
            }
            this.mState.mIsScaling = true;
            this.mCurlState = CURL_ZOOMING;
            requestRender();
        }
        return true;
    }

    /**
     * Steps the zoom: below half the maximum it goes to half, below the maximum it goes to the
     * maximum, and at the maximum it returns to the minimum. Example: with a maximum of 4, scale 1
     * goes to 2 and scale 3 goes to 4. The tap's offset from the centre, in normalised units, is
     * added to the translation and scaled by the zoom ratio, so the tapped point stays roughly in
     * place. It always returns false.
     */
    public boolean onDoubleTap(MotionEvent e) {
        Log.d("MotionEvent", "onDoubleTap");
        if (this.mState.mIsScaling || this.mState.mIsAnimate || isFastTap(e) || this.mState.mIsCurling || this.mState.mIsSliding) {
            return false;
        }
        float x = e.getX();
        float y = e.getY();
        float currentScale = this.mRenderer.getCurrentScale();
        PointF currentTranslation = this.mRenderer.getCurrentTranslation();
        float originTargetScale = this.mRenderer.getMinZoomScale();
        float maxZoomScale = this.mRenderer.getMaxZoomScale();
        float maxMiddleZoomScale = maxZoomScale / 2.0f;
        float newScale;
        if (currentScale < maxMiddleZoomScale) {
            newScale = maxMiddleZoomScale;
        } else if (currentScale < maxZoomScale) {
            newScale = maxZoomScale;
        } else {
            // Zooming back to the minimum removes the next-left mesh and sets mNotRendererHD.
            // zoomTo clears that flag only when it ends above the minimum.
            this.mRenderer.removeCurlMesh(this.mPageNextLeft);
            newScale = originTargetScale;
            this.mState.mNotRendererHD = true;
        }
        float dScale = newScale / currentScale;
        float dTx = 1.0f - ((2.0f * x) / ((float) this.mViewPortWidth));
        float dTy = ((2.0f * y) / ((float) this.mViewPortHeight)) - 1.0f;
        float tempNewCenterX = (currentTranslation.x + dTx) * dScale;
        float tempNewCenterY = (currentTranslation.y + dTy) * dScale;
        PointF newCenter = this.mRenderer.getConstrainedTranslation(tempNewCenterX, tempNewCenterY, newScale);
        zoomTo(newScale, newCenter.x, newCenter.y, 300);
        this.mLastValidCenter = newCenter;
        return false;
    }

    /**
     * Animates scale and translation together with the same ease-out over duration ms, re-posting
     * every 10 ms. 150 ms after the end it clears the scaling flags in the view state and in
     * GLRichActivity. At or below the minimum it then loads HD pages; otherwise it reports the
     * visible region.
     */
    public void zoomTo(final float newScale, float centerX, float centerY, long duration) {
        final float originalScale = this.mRenderer.getCurrentScale();
        PointF center = this.mRenderer.getCurrentTranslation();
        final float originalCenterX = center.x;
        final float originalCenterY = center.y;
        final float newX = centerX;
        final float newY = centerY;
        final long startTime = System.currentTimeMillis();
        final long durationMs = duration;
        this.mState.mIsScaling = true;
        GLRichActivity.SCALING = true;
        post(new Runnable() {
            public void run() {
                long currentMs = System.currentTimeMillis();
                double elapsedMs = (double) Math.min(durationMs, currentMs - startTime);
                float easeScale = (float) GLRichView.this.mEasing.easeOut(elapsedMs, 0.0d, (double) (newScale - originalScale), (double) durationMs);
                float easeX = (float) GLRichView.this.mEasing.easeOut(elapsedMs, 0.0d, (double) (newX - originalCenterX), (double) durationMs);
                float easeY = (float) GLRichView.this.mEasing.easeOut(elapsedMs, 0.0d, (double) (newY - originalCenterY), (double) durationMs);
                GLRichView.this.mRenderer.setCurrentScale(originalScale + easeScale);
                GLRichView.this.mRenderer.setCurrentTranslation(originalCenterX + easeX, originalCenterY + easeY);
                GLRichView.this.requestRender();
                if (elapsedMs < ((double) durationMs)) {
                    GLRichView.this.postDelayed(this, 10);
                    return;
                }
                GLRichView.this.postDelayed(new Runnable() {
                    public void run() {
                        GLRichView.this.mCurlState = GLRichView.CURL_NONE;
                        GLRichView.this.mState.mIsScaling = false;
                        GLRichActivity.SCALING = false;
                        if (newScale <= GLRichView.this.mRenderer.getMinZoomScale()) {
                            GLRichView.this.renderHDPage();
                            return;
                        }
                        GLRichView.this.mState.mNotRendererHD = false;
                        GLRichView.this.updateCurrentView();
                    }
                }, 150);
            }
        });
    }

    /**
     * Integer division of the viewport width: 1080 px gives 216 here and 864 for the right area.
     */
    public final int getLeftSingleTapArea() {
        return (this.mViewPortWidth * SHOW_ONE_PAGE) / 5;
    }

    public final int getRightSingleTapArea() {
        return (this.mViewPortWidth * 4) / 5;
    }

    /**
     * Caches the viewport size used by every normalised-coordinate calculation, along with the tap
     * zones and the slide threshold. Until this runs, those values are still 0.
     */
    public void onSurfaceChanged(int w, int h) {
        this.mViewPortWidth = w;
        this.mViewPortHeight = h;
        this.mLeftTapAreaX = getLeftSingleTapArea();
        this.mRightTapAreaX = getRightSingleTapArea();
        this.mMaxTransX = this.mRenderer.getMaxTransX();
    }

    public boolean isMinScale() {
        return this.mRenderer.isMinScale();
    }

    /**
     * Drops all queued fast-tap turns; a turn already animating still finishes.
     */
    public void cleanClick() {
        this.mTapCount = 0;
    }

    public void setConfigChangedInfo(GLRichRenderer.ConfigChangedInfo configInfo) {
        this.mRenderer.setConfigChangedInfo(configInfo);
    }

    public GLRichRenderer.ConfigChangedInfo getConfigChangedInfo() {
        return this.mRenderer.getConfigChangedInfo();
    }

    /**
     * Loads SD textures of the following spread into the next meshes, so playSlideAnimation can
     * swap them in at once. In curl-to-right single-page mode the left-page number goes into the
     * next-right mesh. Otherwise the resting left mesh is also removed from the renderer so the
     * slid-in page can take its place.
     */
    private void prepareSlideNextPage() {
        int nextPage = this.mState.getNextPagePreLoadPageNo(this.mState.getCurrentPageNo());
        int preLoadLeftPage = this.mState.getSpreadLeftPageNo(nextPage);
        int preLoadRightPage = this.mState.getSpreadRightPageNo(nextPage);
        if (this.mState.isLandscape() && this.mState.mIsSpread) {
            updatePage(this.mPageNextRight.getTexturePage(), preLoadRightPage, false, ViewerConstants.SPREAD_RIGHT_PAGE);
            updatePage(this.mPageNextLeft.getTexturePage(), preLoadLeftPage, false, ViewerConstants.SPREAD_LEFT_PAGE);
        } else if (this.mState.mIsCurlToRight) {
            updatePage(this.mPageNextRight.getTexturePage(), preLoadLeftPage, false, ViewerConstants.SPREAD_LEFT_PAGE);
        } else {
            this.mRenderer.removeCurlMesh(this.mPageLeft);
            updatePage(this.mPageNextLeft.getTexturePage(), preLoadRightPage, false, ViewerConstants.SPREAD_RIGHT_PAGE);
        }
    }

    /**
     * Mirror of prepareSlideNextPage that fills the previous meshes; the resting meshes are not
     * removed in any branch.
     */
    private void prepareSlidePreviousPage() {
        int prePage = this.mState.getPrevPagePreLoadPageNo(this.mState.getCurrentPageNo());
        int preLoadLeftPage = this.mState.getSpreadLeftPageNo(prePage);
        int preLoadRightPage = this.mState.getSpreadRightPageNo(prePage);
        if (this.mState.isLandscape() && this.mState.mIsSpread) {
            updatePage(this.mPagePrevRight.getTexturePage(), preLoadRightPage, false, ViewerConstants.SPREAD_RIGHT_PAGE);
            updatePage(this.mPagePrevLeft.getTexturePage(), preLoadLeftPage, false, ViewerConstants.SPREAD_LEFT_PAGE);
        } else if (this.mState.mIsCurlToRight) {
            updatePage(this.mPagePrevLeft.getTexturePage(), preLoadLeftPage, false, ViewerConstants.SPREAD_LEFT_PAGE);
        } else {
            updatePage(this.mPagePrevRight.getTexturePage(), preLoadRightPage, false, ViewerConstants.SPREAD_RIGHT_PAGE);
        }
    }

    /**
     * Detaches all eight meshes from the renderer and recycles their textures. When zoomed in, it
     * also tells the listener to drop the HD overlay.
     */
    public void clearRichView() {
        this.mRenderer.removeCurlMesh(this.mPageLeft);
        this.mRenderer.removeCurlMesh(this.mPageRight);
        this.mRenderer.removeCurlMesh(this.mPageCurl);
        this.mRenderer.removeCurlMesh(this.mPageCurlRight);
        this.mRenderer.removeCurlMesh(this.mPageNextLeft);
        this.mRenderer.removeCurlMesh(this.mPageNextRight);
        this.mRenderer.removeCurlMesh(this.mPagePrevRight);
        this.mRenderer.removeCurlMesh(this.mPagePrevLeft);
        this.mPageLeft.getTexturePage().recycle();
        this.mPageRight.getTexturePage().recycle();
        this.mPageCurl.getTexturePage().recycle();
        this.mPageCurlRight.getTexturePage().recycle();
        this.mPageNextLeft.getTexturePage().recycle();
        this.mPageNextRight.getTexturePage().recycle();
        this.mPagePrevRight.getTexturePage().recycle();
        this.mPagePrevLeft.getTexturePage().recycle();
        if (!this.mRenderer.isMinScale()) {
            this.mOnViewEventListener.destoryDirtyView();
        }
    }
}

/*
 * Wraps SwipeRefreshLayout so one listener hears three things: the pull distance on each move
 * while a pull could still start a refresh, the refresh request, and the end of the refresh.
 * dispatchTouchEvent records the down position and measures every move from it before handing the
 * event on to the parent, which does the actual pulling. refreshOver() stops the spinner and sends
 * the end notice.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pull-down-to-refresh container: reports the pull while the list is at its top, asks for a
 * refresh when the pull is released far enough, and spins until refreshOver() is called.
 */
public class RefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        /**
         * @param y distance in pixels pulled down since the touch began
         */
        void onPullDown(float y);

        void onRefresh();

        void onRefreshOver();
    }

    private OnRefreshListener mListener;
    private float mDownY;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        mListener = listener;
        // The parent's listener has a different type, so an adapter forwards its onRefresh;
        // calling this again replaces both the stored and the forwarded listener.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    /**
     * Ends the refresh spinner (safe when none is running).
     */
    public void refreshOver() {
        setRefreshing(false);
        if (mListener != null) {
            mListener.onRefreshOver();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY() - mDownY;
                // Reports only a downward pull that the parent could turn into a refresh: enabled,
                // not already refreshing, and the child scrolled to its top. For example, down at
                // 100 and a move to 160 gives onPullDown(60).
                if (mListener != null && isEnabled() && !isRefreshing() && y > 0 && !canChildScrollUp()) {
                    mListener.onPullDown(y);
                }
                break;
            default:
                break;
        }
        // The event is always passed on, so reporting the pull never changes how touches are
        // handled.
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Pull-to-refresh container that builds its own RecyclerView in code and adds it as a full-size
 * child, so layouts need not declare one. Callers reach the list through getRefreshView(), which
 * is typed as View, and must cast it to use RecyclerView methods.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A RefreshLayout holding a RecyclerView, which the screens get with getRefreshView().
 */
public class PullRefreshRecyclerView extends RefreshLayout {
    private final RecyclerView mRecyclerView;

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getRefreshView() {
        return mRecyclerView;
    }
}

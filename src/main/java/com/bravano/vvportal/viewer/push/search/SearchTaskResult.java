/*
 * Holds one search hit (matched text, page number and highlight rectangles) plus two static slots,
 * a current and a previous result, shared across the viewer. The render tasks read get() under
 * server version 2 and compare pageNumber - 1 with their zero-based page index.
 */
package com.bravano.vvportal.viewer.push.search;

import android.graphics.RectF;

public class SearchTaskResult {

    private static SearchTaskResult singleton;
    private static SearchTaskResult mPreResult;
    public static SearchTaskResult get() {
        return singleton;
    }

    public static void set(SearchTaskResult r) {
        singleton = r;
    }
    
    public static void setPreResult(SearchTaskResult r){
        mPreResult = r;
    }
    
    public static SearchTaskResult getPreResult(){
        return mPreResult;
    }

    public final String txt;
    public final int pageNumber;
    public final RectF searchBoxes[];

    public SearchTaskResult(String _txt, int _pageNumber, RectF _searchBoxes[]) {
        txt = _txt;
        pageNumber = _pageNumber;
        searchBoxes = _searchBoxes;
    }
}

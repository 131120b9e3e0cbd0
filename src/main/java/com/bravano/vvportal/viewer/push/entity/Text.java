/*
 * Holds one page's text and search state: the page number, its content string, a map of integer
 * keys to rectangles, search results, focus positions and the page rectangle. The Text-based
 * drawFindCoordinate methods in Find paint every rectangle in the map as a highlight. They scale
 * each one by bitmap width over page rectangle width.
 */
package com.bravano.vvportal.viewer.push.entity;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

public class Text {

    //页号
    private int pageNo;

    //一页的文本
    private String content = "";

    //文本位置Map
    private HashMap<Integer, RectF> textRects = new HashMap<Integer, RectF>();

    //此次搜索的结果列表
    private ArrayList<SearchListItem> searchResults = new ArrayList<SearchListItem>();

    //此页搜索出的焦点位置列表
    private ArrayList<Integer> searchSites = new ArrayList<Integer>();

    //一页的大小
    private RectF pageRect = new RectF();

    private int length;

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageNo() {
        return pageNo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the live map itself, so entries a caller adds or removes are exactly what Find later
     * draws.
     */
    public HashMap<Integer, RectF> getTextRects() {
        return textRects;
    }

    public void setTextRects(HashMap<Integer, RectF> textRects) {
        this.textRects = textRects;
    }

    public RectF getPageRect() {
        return pageRect;
    }

    /**
     * Its width is Find's scaling divisor: a 600-pixel bitmap over a 300-wide rectangle doubles
     * every highlight rectangle, so the width must be nonzero.
     */
    public void setPageRect(RectF pageRect) {
        this.pageRect = pageRect;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public ArrayList<SearchListItem> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(ArrayList<SearchListItem> searchResults) {
        this.searchResults = searchResults;
    }

    public ArrayList<Integer> getSearchSites() {
        return searchSites;
    }

    public void setSearchSites(ArrayList<Integer> searchSites) {
        this.searchSites = searchSites;
    }
}

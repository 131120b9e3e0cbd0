/*
 * Pairs the display text of a search hit with its page number, so a result list can show the
 * snippet and jump to the page.
 */
package com.bravano.vvportal.viewer.push.entity;

/**
 * One row of the full-text search list: the hit with its context (keyword spans kept) and the
 * 1-based page it was found on.
 */
public class SearchListItem {

    private int pageNo;

    private CharSequence item;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public CharSequence getItem() {
        return item;
    }

    public void setItem(CharSequence item) {
        this.item = item;
    }
}

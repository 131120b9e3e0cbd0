/*
 * Serializable wrapper that pairs a ShelfItemContent with the shelf's per-row state: pay flag,
 * last page, order, time added and download status and progress.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One bookshelf row: type 1 book, 2 series, with its pay, last page and download state.
 */
public class ShelfItem implements Serializable {

    public int type;
    public long addTime;
    public int orderNo;
    public int payed;
    public int lastPageNo;
    /**
     * Declared as the base type; check type (1 book, 2 series) before casting to the book or
     * series class.
     */
    public ShelfItemContent itemContent;
    public int dStatus;
    public int dProgress;

    public ShelfItem(int type, long addTime, int orderNo, int payed, int lastPageNo, ShelfItemContent itemContent, int dStatus, int dProgress) {
        this.type = type;
        this.addTime = addTime;
        this.orderNo = orderNo;
        this.payed = payed;
        this.lastPageNo = lastPageNo;
        this.itemContent = itemContent;
        this.dStatus = dStatus;
        this.dProgress = dProgress;
    }
}

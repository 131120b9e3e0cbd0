/*
 * Serializable record of one purchase whose natural order is by buyTime descending, so
 * Collections.sort on a list of purchases puts the latest first.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One bought item (type 1 book, 2 series); sorts newest purchase first.
 */
public class Purchase implements Serializable, Comparable<Purchase> {

    public int id;
    public int type;
    public double price;
    public String name;
    public String author;
    public String cover;
    public String index;
    public int coll;
    public long buyTime;
    public int lastPageNo;

    public Purchase(int id, int type, double price, String name, String author, String cover, String index, int coll, long buyTime, int lastPageNo) {
        this.id = id;
        this.type = type;
        this.price = price;
        this.name = name;
        this.author = author;
        this.cover = cover;
        this.index = index;
        this.coll = coll;
        this.buyTime = buyTime;
        this.lastPageNo = lastPageNo;
    }

    @Override
    public int compareTo(Purchase another) {
        // The arguments are swapped to get descending order: buyTimes 200 and 100 give
        // Long.compare(100, 200) = -1, so 200 sorts first. Equal times give 0.
        return Long.compare(another.buyTime, buyTime);
    }
}

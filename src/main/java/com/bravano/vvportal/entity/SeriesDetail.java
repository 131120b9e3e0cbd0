/*
 * Serializable holder of what a series detail shows: prices, selling state, the member's favorite
 * and paid flags as ints, its books, plus intro, type, bookmark, url, thumb and bookId.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Detail record of one series. sellStatus comes from the server's series_use.
 */
public class SeriesDetail implements Serializable {

    public int id;
    public String name;
    public int charge;
    /**
     * Unlike MySeries, the prices here are named oriPrice and curPrice, and the constructor takes
     * oriPrice before curPrice, the reverse of MySeries' currentPrice then originalPrice, so it is
     * easy to swap them by mistake.
     */
    public double oriPrice;
    public double curPrice;
    public String cover;
    public int sellStatus;
    public int favorite;
    public int payed;
    public ArrayList<SeriesDetailBook> books;
    public String intro;
    public int type;
    public String bookMark;
    public String url;
    public String thumb;
    public String bookId;

    public SeriesDetail(int id, String name, int charge, double oriPrice, double curPrice, String cover, int sellStatus, int favorite, int payed, ArrayList<SeriesDetailBook> books, String intro, int type, String bookMark, String url, String thumb, String bookId) {
        this.id = id;
        this.name = name;
        this.charge = charge;
        this.oriPrice = oriPrice;
        this.curPrice = curPrice;
        this.cover = cover;
        this.sellStatus = sellStatus;
        this.favorite = favorite;
        this.payed = payed;
        this.books = books;
        this.intro = intro;
        this.type = type;
        this.bookMark = bookMark;
        this.url = url;
        this.thumb = thumb;
        this.bookId = bookId;
    }
}

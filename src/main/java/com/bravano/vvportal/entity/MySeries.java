/*
 * Serializable holder of one series as listed in a channel, with its prices, selling state and
 * books. All fields are public, and the constructor stores the references it is given.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A series in a channel. type 13 is a URL series.
 */
public class MySeries implements Serializable {

    public int id;
    public String name;
    public int type;
    public String intro;
    public String cover;
    public String bookId;
    public int sellStatus;
    public int charge;
    /**
     * The constructor takes currentPrice before originalPrice; SeriesDetail takes them in the
     * other order, so check the argument order when copying between the two.
     */
    public double currentPrice;
    public double originalPrice;
    public String bookMark;
    public String url;
    public String channelCover;
    /**
     * MyBook must be Serializable as well, or serializing the series fails at run time.
     */
    public ArrayList<MyBook> mBooks;
    public String thumb;

    public MySeries(int id, String name, int type, String intro, String cover, String bookId, int sellStatus, int charge, double currentPrice, double originalPrice, String bookMark, String url, String channelCover, ArrayList<MyBook> mBooks, String thumb) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.intro = intro;
        this.cover = cover;
        this.bookId = bookId;
        this.sellStatus = sellStatus;
        this.charge = charge;
        this.currentPrice = currentPrice;
        this.originalPrice = originalPrice;
        this.bookMark = bookMark;
        this.url = url;
        this.channelCover = channelCover;
        this.mBooks = mBooks;
        this.thumb = thumb;
    }
}

/*
 * Series as kept on the shelf. ShelfItemContent supplies the id, name, cover and prices, and this
 * class adds the series fields, the books with their pay state, and an index from book id to
 * position in mBooks. The object can be passed whole, but the index does not survive the trip.
 */
package com.bravano.vvportal.entity;

import android.util.SparseIntArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A series on the shelf with its books and their pay and download state.
 */
public class MySeriesWithPayedBook extends ShelfItemContent implements Serializable {

    public int type;
    public String intro;
    public String bookId;
    public int sellStatus;
    public String bookMark;
    public String url;
    public String channelCover;
    public ArrayList<MyBookWithPayed> mBooks;
    /**
     * Book id to index; SparseIntArray is not Serializable, so it is not carried in intents.
     */
    public transient SparseIntArray mBooksIndex;
    public String thumb;
    public int addBookCount;

    public MySeriesWithPayedBook(int id, String name, String cover, int charge, double currentPrice, double originalPrice, int type, String intro, String bookId, int sellStatus, String bookMark, String url, String channelCover, ArrayList<MyBookWithPayed> mBooks, SparseIntArray mBooksIndex, String thumb, int addBookCount) {
        super(id, name, cover, charge, currentPrice, originalPrice);
        this.type = type;
        this.intro = intro;
        this.bookId = bookId;
        this.sellStatus = sellStatus;
        this.bookMark = bookMark;
        this.url = url;
        this.channelCover = channelCover;
        this.mBooks = mBooks;
        // The index is stored as given and must map each book id to its position in mBooks; after
        // deserialization it is null until rebuilt from mBooks.
        this.mBooksIndex = mBooksIndex;
        this.thumb = thumb;
        this.addBookCount = addBookCount;
    }
}

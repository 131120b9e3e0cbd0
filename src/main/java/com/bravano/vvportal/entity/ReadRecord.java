/*
 * Serializable holder of one reading record: the book id, its last page number, cover, download
 * state and trial flag, set once by the constructor.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A recently read book shown on the bookshelf; shidu marks a trial read.
 */
public class ReadRecord implements Serializable {

    public int bookId;
    public int lastPageNo;
    public String cover;
    public int dStatus;
    public boolean shidu;
    public String name;

    public ReadRecord(int bookId, int lastPageNo, String cover, int dStatus, boolean shidu, String name) {
        this.bookId = bookId;
        this.lastPageNo = lastPageNo;
        this.cover = cover;
        this.dStatus = dStatus;
        this.shidu = shidu;
        this.name = name;
    }
}

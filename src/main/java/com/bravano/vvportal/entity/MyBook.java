/*
 * Extends ShelfItemContent with a book's validity flag, cover, open time, page count, author and
 * intro. The shared values go to the superclass constructor.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class MyBook extends ShelfItemContent implements Serializable{

    public int valid;
    public String cover;
    public long openTime;
    public int page;
    public String author;
    public String intro;

    public MyBook(int id, String name, int charge, double currentPrice, double originalPrice, int valid, String cover, long openTime, int page, String author, String intro) {
        // cover goes both to the superclass constructor and to this class's own cover field.
        super(id,name,cover,charge,currentPrice,originalPrice);
        this.valid = valid;
        this.cover = cover;
        this.openTime = openTime;
        this.page = page;
        this.author = author;
        this.intro = intro;
    }

    /**
     * Only the six fields declared here are printed. Nothing from ShelfItemContent appears in the
     * output.
     */
    @Override
    public String toString() {
        return "MyBook{" +
                "valid=" + valid +
                ", cover='" + cover + '\'' +
                ", openTime=" + openTime +
                ", page=" + page +
                ", author='" + author + '\'' +
                ", intro='" + intro + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MyBook myBook = (MyBook) o;

        // Only the six fields declared in this class are compared. super.equals is not called, so
        // ShelfItemContent's values do not affect the result.
        return valid == myBook.valid &&
                openTime == myBook.openTime &&
                page == myBook.page &&
                !(cover != null ? !cover.equals(myBook.cover) : myBook.cover != null) &&
                !(author != null ? !author.equals(myBook.author) : myBook.author != null) &&
                !(intro != null ? !intro.equals(myBook.intro) : myBook.intro != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, starting from valid and combining them with the 31
        // multiplier.
        int result = valid;
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (int) (openTime ^ (openTime >>> 32));
        result = 31 * result + page;
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (intro != null ? intro.hashCode() : 0);
        return result;
    }
}

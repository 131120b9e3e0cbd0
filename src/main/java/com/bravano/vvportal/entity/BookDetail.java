/*
 * Holds everything shown about one book: prices, descriptive strings, category, counters, flags
 * and a list of related MyBook entries, all as public mutable fields. One constructor sets all
 * twenty-three fields. equals and hashCode both use all twenty-three, so equal instances hash
 * alike.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class BookDetail implements Serializable {

    public int id;
    public String name;
    public String author;
    public int buyCount;
    public double oriPrice;
    public double curPrice;
    public String cover;
    public String intro;
    public String bookMark;
    public String copyRight;
    public String size;
    public String isbn;
    public String page;
    public String categoryName;
    public int categoryId;
    public int favorite;
    public int payed;
    /**
     * Compared and hashed through ArrayList, so equality depends on each element's MyBook.equals
     * and on the order of the elements.
     */
    public ArrayList<MyBook> relativeBooks;
    public int charge;
    public int valid;
    public long openTime;
    public int visited;
    public int baseVisited;

    /**
     * relativeBooks is printed through ArrayList.toString, which calls each MyBook.toString in
     * turn.
     */
    @Override
    public String toString() {
        return "BookDetail{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", buyCount=" + buyCount +
                ", oriPrice=" + oriPrice +
                ", curPrice=" + curPrice +
                ", cover='" + cover + '\'' +
                ", intro='" + intro + '\'' +
                ", bookMark='" + bookMark + '\'' +
                ", copyRight='" + copyRight + '\'' +
                ", size='" + size + '\'' +
                ", isbn='" + isbn + '\'' +
                ", page='" + page + '\'' +
                ", categoryName='" + categoryName + '\'' +
                ", categoryId=" + categoryId +
                ", favorite=" + favorite +
                ", payed=" + payed +
                ", relativeBooks=" + relativeBooks +
                ", charge=" + charge +
                ", valid=" + valid +
                ", openTime=" + openTime +
                ", visited=" + visited +
                ", baseVisited=" + baseVisited +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookDetail that = (BookDetail) o;

        // The cheap primitive comparisons run first, so objects that differ there return false
        // before any string is compared.
        if (id != that.id) return false;
        if (buyCount != that.buyCount) return false;
        // Double.compare is used instead of ==, so NaN equals NaN while 0.0 and -0.0 count as
        // different. This matches the doubleToLongBits hashing below.
        if (Double.compare(that.oriPrice, oriPrice) != 0) return false;
        if (Double.compare(that.curPrice, curPrice) != 0) return false;
        if (categoryId != that.categoryId) return false;
        if (favorite != that.favorite) return false;
        if (payed != that.payed) return false;
        if (charge != that.charge) return false;
        if (valid != that.valid) return false;
        if (openTime != that.openTime) return false;
        if (visited != that.visited) return false;
        if (baseVisited != that.baseVisited) return false;
        // Reference fields are compared null-safely: two nulls are equal, and a null against a
        // non-null is unequal.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (cover != null ? !cover.equals(that.cover) : that.cover != null) return false;
        if (intro != null ? !intro.equals(that.intro) : that.intro != null) return false;
        if (bookMark != null ? !bookMark.equals(that.bookMark) : that.bookMark != null)
            return false;
        if (copyRight != null ? !copyRight.equals(that.copyRight) : that.copyRight != null)
            return false;
        if (size != null ? !size.equals(that.size) : that.size != null) return false;
        if (isbn != null ? !isbn.equals(that.isbn) : that.isbn != null) return false;
        if (page != null ? !page.equals(that.page) : that.page != null) return false;
        if (categoryName != null ? !categoryName.equals(that.categoryName) : that.categoryName != null)
            return false;
        // Two lists are equal only if they have the same size and each pair of elements at the
        // same position is equal in order.
        return !(relativeBooks != null ? !relativeBooks.equals(that.relativeBooks) : that.relativeBooks != null);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + buyCount;
        // The bit pattern is folded by XOR-ing its halves. 0.0 gives 0, but -0.0 has bits
        // 0x8000000000000000 and gives the int 0x80000000, or -2147483648, which keeps it in step
        // with equals.
        temp = Double.doubleToLongBits(oriPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(curPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (intro != null ? intro.hashCode() : 0);
        result = 31 * result + (bookMark != null ? bookMark.hashCode() : 0);
        result = 31 * result + (copyRight != null ? copyRight.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (isbn != null ? isbn.hashCode() : 0);
        result = 31 * result + (page != null ? page.hashCode() : 0);
        result = 31 * result + (categoryName != null ? categoryName.hashCode() : 0);
        result = 31 * result + categoryId;
        result = 31 * result + favorite;
        result = 31 * result + payed;
        result = 31 * result + (relativeBooks != null ? relativeBooks.hashCode() : 0);
        result = 31 * result + charge;
        result = 31 * result + valid;
        // openTime is folded the same way as the double bits, by XOR-ing its high and low halves
        // into one int.
        result = 31 * result + (int) (openTime ^ (openTime >>> 32));
        result = 31 * result + visited;
        result = 31 * result + baseVisited;
        return result;
    }

    /**
     * The list reference is stored directly, so later changes to the caller's list show up in this
     * object, its hash and its equality.
     */
    public BookDetail(int id, String name, String author, int buyCount, double oriPrice, double curPrice, String cover, String intro, String bookMark, String copyRight, String size, String isbn, String page, String categoryName, int categoryId, int favorite, int payed, ArrayList<MyBook> relativeBooks, int charge, int valid, long openTime, int visited, int baseVisited) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.buyCount = buyCount;
        this.oriPrice = oriPrice;
        this.curPrice = curPrice;
        this.cover = cover;
        this.intro = intro;
        this.bookMark = bookMark;
        this.copyRight = copyRight;
        this.size = size;
        this.isbn = isbn;
        this.page = page;
        this.categoryName = categoryName;
        this.categoryId = categoryId;
        this.favorite = favorite;
        this.payed = payed;
        this.relativeBooks = relativeBooks;
        this.charge = charge;
        this.valid = valid;
        this.openTime = openTime;
        this.visited = visited;
        this.baseVisited = baseVisited;
    }
}

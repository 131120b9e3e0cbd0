/*
 * Adds the payment flag, last page number and download status and progress to MyBook. equals and
 * hashCode build on MyBook's versions and add these four ints.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class MyBookWithPayed extends MyBook implements Serializable {

    public int payed;
    public int lastPageNo;
    public int dStatus;
    public int dProgress;

    /**
     * Here author and intro come last, after dProgress. In the MyBook constructor they follow
     * page, so arguments must follow this signature's order.
     */
    public MyBookWithPayed(int id, String name, int charge, double currentPrice, double originalPrice, int valid, String cover, long openTime, int page, int payed, int lastPageNo, int dStatus, int dProgress, String author, String intro) {
        super(id, name, charge, currentPrice, originalPrice, valid, cover, openTime, page, author, intro);
        this.payed = payed;
        this.lastPageNo = lastPageNo;
        this.dStatus = dStatus;
        this.dProgress = dProgress;
    }

    /**
     * Only the four fields added here are printed. The inherited MyBook values are left out.
     */
    @Override
    public String toString() {
        return "MyBookWithPayed{" +
                "payed=" + payed +
                ", lastPageNo=" + lastPageNo +
                ", dStatus=" + dStatus +
                ", dProgress=" + dProgress +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals runs MyBook's getClass check and its six-field comparison. The four added
        // fields are compared only if that passes.
        if (!super.equals(o)) return false;

        MyBookWithPayed that = (MyBookWithPayed) o;

        return payed == that.payed &&
                lastPageNo == that.lastPageNo &&
                dStatus == that.dStatus &&
                dProgress == that.dProgress;

    }

    @Override
    public int hashCode() {
        // Starts from MyBook's hash and mixes in the four added ints, so equal instances still
        // hash alike.
        int result = super.hashCode();
        result = 31 * result + payed;
        result = 31 * result + lastPageNo;
        result = 31 * result + dStatus;
        result = 31 * result + dProgress;
        return result;
    }
}

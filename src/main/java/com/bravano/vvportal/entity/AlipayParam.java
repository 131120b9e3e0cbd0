/*
 * Carries the values returned for starting a payment order, plus the fields used to show the item
 * being bought, as public mutable fields. One constructor sets all nineteen fields. equals and
 * hashCode both cover the same nineteen fields, so equal instances hash alike in hash-based
 * collections.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class AlipayParam implements Serializable {

    //服务端返回参数
    public long time;
    public long localTime;
    public String pkcs8;
    public String partner;
    public String subject;
    public String body;
    public String outTradeNo;
    /**
     * Boxed rather than primitive, so it can be null. equals treats two nulls as equal, and
     * hashCode counts null as 0.
     */
    public Double totalFee;
    public int id;
    public int type;
    public String appId;
    public String notifyUrl;
    public String sellerId;
    public int memberId;

    //showcase用的参数
    public String name;
    public String cover;
    public String index;
    public String author;
    public int payed;

    /**
     * Parameters follow the field declaration order exactly. Each value is stored as given, with
     * no null or range checks.
     */
    public AlipayParam(long time, long localTime, String pkcs8, String partner, String subject, String body, String outTradeNo, Double totalFee, int id, int type, String appId, String notifyUrl, String sellerId, int memberId, String name, String cover, String index, String author, int payed) {
        this.time = time;
        this.localTime = localTime;
        this.pkcs8 = pkcs8;
        this.partner = partner;
        this.subject = subject;
        this.body = body;
        this.outTradeNo = outTradeNo;
        this.totalFee = totalFee;
        this.id = id;
        this.type = type;
        this.appId = appId;
        this.notifyUrl = notifyUrl;
        this.sellerId = sellerId;
        this.memberId = memberId;
        this.name = name;
        this.cover = cover;
        this.index = index;
        this.author = author;
        this.payed = payed;
    }

    /**
     * String fields are printed in single quotes, and null ones print as null. Every field is
     * listed, pkcs8 included.
     */
    @Override
    public String toString() {
        return "AlipayParam{" +
                "time=" + time +
                ", localTime=" + localTime +
                ", pkcs8='" + pkcs8 + '\'' +
                ", partner='" + partner + '\'' +
                ", subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                ", outTradeNo='" + outTradeNo + '\'' +
                ", totalFee=" + totalFee +
                ", id=" + id +
                ", type=" + type +
                ", appId='" + appId + '\'' +
                ", notifyUrl='" + notifyUrl + '\'' +
                ", sellerId='" + sellerId + '\'' +
                ", memberId=" + memberId +
                ", name='" + name + '\'' +
                ", cover='" + cover + '\'' +
                ", index='" + index + '\'' +
                ", author='" + author + '\'' +
                ", payed=" + payed +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlipayParam that = (AlipayParam) o;

        // The primitive fields are compared first with ==. Each reference field is then compared
        // null-safely: two nulls count as equal, a null against a non-null is unequal, and
        // otherwise String or Double equals decides.
        return time == that.time && localTime == that.localTime && id == that.id && type == that.type && memberId == that.memberId && payed == that.payed && !(pkcs8 != null ? !pkcs8.equals(that.pkcs8) : that.pkcs8 != null) && !(partner != null ? !partner.equals(that.partner) : that.partner != null) && !(subject != null ? !subject.equals(that.subject) : that.subject != null) && !(body != null ? !body.equals(that.body) : that.body != null) && !(outTradeNo != null ? !outTradeNo.equals(that.outTradeNo) : that.outTradeNo != null) && !(totalFee != null ? !totalFee.equals(that.totalFee) : that.totalFee != null) && !(appId != null ? !appId.equals(that.appId) : that.appId != null) && !(notifyUrl != null ? !notifyUrl.equals(that.notifyUrl) : that.notifyUrl != null) && !(sellerId != null ? !sellerId.equals(that.sellerId) : that.sellerId != null) && !(name != null ? !name.equals(that.name) : that.name != null) && !(cover != null ? !cover.equals(that.cover) : that.cover != null) && !(index != null ? !index.equals(that.index) : that.index != null) && !(author != null ? !author.equals(that.author) : that.author != null);

    }

    @Override
    public int hashCode() {
        // A long is folded into an int by XOR-ing its high and low halves, as Long.hashCode does.
        // For example, time = (1L << 32) | 5 gives 1 ^ 5 = 4 after the cast.
        int result = (int) (time ^ (time >>> 32));
        result = 31 * result + (int) (localTime ^ (localTime >>> 32));
        // Each further field is mixed in as result = 31 * result + fieldHash, with 0 for a null
        // reference. The field order therefore changes the value, and overflow simply wraps
        // around.
        result = 31 * result + (pkcs8 != null ? pkcs8.hashCode() : 0);
        result = 31 * result + (partner != null ? partner.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (outTradeNo != null ? outTradeNo.hashCode() : 0);
        result = 31 * result + (totalFee != null ? totalFee.hashCode() : 0);
        result = 31 * result + id;
        result = 31 * result + type;
        result = 31 * result + (appId != null ? appId.hashCode() : 0);
        result = 31 * result + (notifyUrl != null ? notifyUrl.hashCode() : 0);
        result = 31 * result + (sellerId != null ? sellerId.hashCode() : 0);
        result = 31 * result + memberId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (index != null ? index.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + payed;
        return result;
    }
}

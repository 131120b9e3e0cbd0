/*
 * Holds the identifiers reported back after a successful payment (item id, type, member id and
 * order number) as public fields set by one constructor.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class AlipaySuccess implements Serializable {

    public int id;
    public int type;
    public int memberId;
    public String orderNo;

    public AlipaySuccess(int id, int type, int memberId, String orderNo) {
        this.id = id;
        this.type = type;
        this.memberId = memberId;
        this.orderNo = orderNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlipaySuccess that = (AlipaySuccess) o;

        // Equality depends only on id, type and memberId. orderNo takes no part in the comparison.
        return id == that.id && type == that.type && memberId == that.memberId;

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + type;
        result = 31 * result + memberId;
        result = 31 * result + (orderNo != null ? orderNo.hashCode() : 0);
        return result;
    }
}

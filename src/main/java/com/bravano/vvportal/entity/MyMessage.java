/*
 * Serializable holder of one member message, filled through its constructor and read through
 * public fields.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A member's message; status 1 unread, 2 read; time in seconds.
 */
public class MyMessage implements Serializable {

    public int status;
    public String content;
    public String title;
    public int id;
    /**
     * Seconds, not milliseconds, so multiply by 1000 before comparing with
     * System.currentTimeMillis() or building a Date.
     */
    public long time;
    public int memberId;
    public int memberType;

    public MyMessage(int status, String content, String title, int id, long time, int memberId, int memberType) {
        this.status = status;
        this.content = content;
        this.title = title;
        this.id = id;
        this.time = time;
        this.memberId = memberId;
        this.memberType = memberType;
    }
}

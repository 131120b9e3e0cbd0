/*
 * Holds a download's status code, progress value and time as public mutable fields, with a
 * toString that lists all three.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class BSDownloadInfo implements Serializable{

    public int dStatus;
    public int dProgress;
    public long dTime;

    /**
     * Values are stored as given, with no range check on dProgress or dStatus.
     */
    public BSDownloadInfo(int dStatus, int dProgress, long dTime) {
        this.dStatus = dStatus;
        this.dProgress = dProgress;
        this.dTime = dTime;
    }

    @Override
    public String toString() {
        return "BSDownloadInfo{" +
                "dStatus=" + dStatus +
                ", dProgress=" + dProgress +
                ", dTime=" + dTime +
                '}';
    }
}

/*
 * Mutable record tying a media id to a page of a book, with start and end values kept as strings
 * and a plain getter and setter for each of its six fields.
 */
package com.bravano.vvportal.viewer.linkentity;

public class PageBGM {

    private int bgmId;
    private int bgmBookId;
    private int bgmMediaId;
    private int bgmBookPage;
    /**
     * Start and end are neither parsed nor compared here, so an end before the start, or a null
     * value, is stored as given.
     */
    private String bgmStart;
    private String bgmEnd;

    public int getBgmId() {
        return bgmId;
    }

    public void setBgmId(int bgmId) {
        this.bgmId = bgmId;
    }

    public int getBgmBookId() {
        return bgmBookId;
    }

    public void setBgmBookId(int bgmBookId) {
        this.bgmBookId = bgmBookId;
    }

    public int getBgmMediaId() {
        return bgmMediaId;
    }

    public void setBgmMediaId(int bgmMediaId) {
        this.bgmMediaId = bgmMediaId;
    }

    public int getBgmBookPage() {
        return bgmBookPage;
    }

    public void setBgmBookPage(int bgmBookPage) {
        this.bgmBookPage = bgmBookPage;
    }

    public String getBgmStart() {
        return bgmStart;
    }

    public void setBgmStart(String bgmStart) {
        this.bgmStart = bgmStart;
    }

    public String getBgmEnd() {
        return bgmEnd;
    }

    public void setBgmEnd(String bgmEnd) {
        this.bgmEnd = bgmEnd;
    }
}

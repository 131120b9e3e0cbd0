/*
 * Mutable record for one link: ints tying it to a book and a page, two type codes, and a rectangle
 * given as X, Y, W and H, each read and written through a plain getter and setter.
 */
package com.bravano.vvportal.viewer.linkentity;

public class LinkInfo {

    private int linkId;
    /**
     * Book and page are bare ints; nothing here checks that they name an existing book or a page
     * in range, and an unset field reads as 0.
     */
    private int linkBookId;
    private int linkPage;
    /**
     * Two type codes are kept side by side; this class gives neither a meaning nor any tie between
     * them.
     */
    private int linkMainType;
    private int linkType;
    /**
     * X, Y, W and H are stored independently, so a zero or negative width or height is accepted as
     * given.
     */
    private int linkPositionX;
    private int linkPositionY;
    private int linkPositionW;
    private int linkPositionH;

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public int getLinkBookId() {
        return linkBookId;
    }

    public void setLinkBookId(int linkBookId) {
        this.linkBookId = linkBookId;
    }

    public int getLinkPage() {
        return linkPage;
    }

    public void setLinkPage(int linkPage) {
        this.linkPage = linkPage;
    }

    public int getLinkMainType() {
        return linkMainType;
    }

    public void setLinkMainType(int linkMainType) {
        this.linkMainType = linkMainType;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public int getLinkPositionX() {
        return linkPositionX;
    }

    public void setLinkPositionX(int linkPositionX) {
        this.linkPositionX = linkPositionX;
    }

    public int getLinkPositionY() {
        return linkPositionY;
    }

    public void setLinkPositionY(int linkPositionY) {
        this.linkPositionY = linkPositionY;
    }

    public int getLinkPositionW() {
        return linkPositionW;
    }

    public void setLinkPositionW(int linkPositionW) {
        this.linkPositionW = linkPositionW;
    }

    public int getLinkPositionH() {
        return linkPositionH;
    }

    public void setLinkPositionH(int linkPositionH) {
        this.linkPositionH = linkPositionH;
    }
}

/*
 * Mutable record for one piece of a media item in a book: its file size, order number, start, end
 * and length times, and a file name, URL and local path. Each field has a plain getter and setter
 * with no validation.
 */
package com.bravano.vvportal.viewer.linkentity;

public class VideoPiece {

    private int pieceId;
    private int pieceMediaId;

    private int pieceBookId;
    /**
     * A long, so file sizes past the int range of about 2 GB still fit.
     */
    private long pieceFileSize;
    /**
     * Nothing here sorts by this number or checks that it is unique; ordering is up to callers.
     */
    private int pieceOrderNum;
    /**
     * Start, end and length are set independently and no setter updates the others, so
     * pieceTimeLenth is not kept equal to end minus start.
     */
    private float pieceStartTime;
    private float pieceEndTime;
    private float pieceTimeLenth;

    private String pieceFileName;
    /**
     * Both a URL and a local path are kept; either may be null, and this class does not choose
     * between them.
     */
    private String pieceUrl;
    private String pieceLocalPath;

    public int getPieceId() {
        return pieceId;
    }

    public void setPieceId(int pieceId) {
        this.pieceId = pieceId;
    }

    public int getPieceMediaId() {
        return pieceMediaId;
    }

    public int getPieceBookId() {
        return pieceBookId;
    }

    public void setPieceBookId(int pieceBookId) {
        this.pieceBookId = pieceBookId;
    }

    public void setPieceMediaId(int pieceMediaId) {
        this.pieceMediaId = pieceMediaId;
    }

    public long getPieceFileSize() {
        return pieceFileSize;
    }

    public void setPieceFileSize(long pieceFileSize) {
        this.pieceFileSize = pieceFileSize;
    }

    public int getPieceOrderNum() {
        return pieceOrderNum;
    }

    public void setPieceOrderNum(int pieceOrderNum) {
        this.pieceOrderNum = pieceOrderNum;
    }

    public float getPieceStartTime() {
        return pieceStartTime;
    }

    public void setPieceStartTime(float pieceStartTime) {
        this.pieceStartTime = pieceStartTime;
    }

    public float getPieceEndTime() {
        return pieceEndTime;
    }

    public void setPieceEndTime(float pieceEndTime) {
        this.pieceEndTime = pieceEndTime;
    }

    public float getPieceTimeLenth() {
        return pieceTimeLenth;
    }

    public void setPieceTimeLenth(float pieceTimeLenth) {
        this.pieceTimeLenth = pieceTimeLenth;
    }

    public String getPieceFileName() {
        return pieceFileName;
    }

    public void setPieceFileName(String pieceFileName) {
        this.pieceFileName = pieceFileName;
    }

    public String getPieceUrl() {
        return pieceUrl;
    }

    public void setPieceUrl(String pieceUrl) {
        this.pieceUrl = pieceUrl;
    }

    public String getPieceLocalPath() {
        return pieceLocalPath;
    }

    public void setPieceLocalPath(String pieceLocalPath) {
        this.pieceLocalPath = pieceLocalPath;
    }
}

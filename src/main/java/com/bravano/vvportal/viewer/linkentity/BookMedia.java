/*
 * Plain data holder for one media entry of a book: an id, a type code, the owning book's id, a
 * file size, a remote URL, a local path, a file name and a key. Each value is read and written
 * through its own accessor, and no setter checks its argument.
 */
package com.bravano.vvportal.viewer.linkentity;

/**
 * One media file of a book as listed in the book's media list and stored in media_list.
 */
public class BookMedia {

    /**
     * Fields keep Java defaults (0, 0L, null) until a setter runs.
     */
    private int mediaId;
    private int mediaType;
    private int mediaBookId;
    /**
     * Held as a long, so sizes beyond Integer.MAX_VALUE still fit.
     */
    private long mediaFileSize;
    private String mediaUrl;
    private String mediaLocalPath;
    private String mediaFile;
    private String mediaKey;

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaBookId() {
        return mediaBookId;
    }

    public void setMediaBookId(int mediaBookId) {
        this.mediaBookId = mediaBookId;
    }

    public long getMediaFileSize() {
        return mediaFileSize;
    }

    public void setMediaFileSize(long mediaFileSize) {
        this.mediaFileSize = mediaFileSize;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaLocalPath() {
        return mediaLocalPath;
    }

    public void setMediaLocalPath(String mediaLocalPath) {
        this.mediaLocalPath = mediaLocalPath;
    }

    public void setMediaFile(String mediaFile) {
        this.mediaFile = mediaFile;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public void setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
    }
}

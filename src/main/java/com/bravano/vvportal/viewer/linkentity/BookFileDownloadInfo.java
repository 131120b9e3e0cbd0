package com.bravano.vvportal.viewer.linkentity;

import java.io.Serializable;

/**
 * One media or page file to be downloaded for a book.
 */
public class BookFileDownloadInfo implements Serializable {
    //书本Id
    public int bookId;
    //文件类型
    public int fileType;
    //pageNo书页
    public int pageNo;
    //pieceOrder 音视频条目
    public int pieceOrder;
    //linkEventType 视频链接类型
    public int linkEventType;
    //视频链接linkId
    public int linkId;
    //音视频Id
    public int mediaId;
    //media资源大小
    public long fileSize;
    //media资源url
    public String fileUrl;
    //下载文件路径
    public String fileLocalPath;
    //文件下载状态
    public int downLoadStatus;
    public int jumpPageNo;

    /**
     * Equality uses only bookId, pieceOrder and mediaId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookFileDownloadInfo that = (BookFileDownloadInfo) o;

        if (bookId != that.bookId) return false;
        if (pieceOrder != that.pieceOrder) return false;
        return mediaId == that.mediaId;

    }

    /**
     * The hash also covers size, url, path and status, so changing any of these while the object
     * sits in a hash collection makes it impossible to find; an equal object with a different
     * status gets a different hash.
     */
    @Override
    public int hashCode() {
        int result = bookId;
        result = 31 * result + fileType;
        result = 31 * result + pageNo;
        result = 31 * result + mediaId;
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + (fileUrl != null ? fileUrl.hashCode() : 0);
        result = 31 * result + (fileLocalPath != null ? fileLocalPath.hashCode() : 0);
        result = 31 * result + downLoadStatus;
        result = 31 * result + pieceOrder;
        result = 31 * result + linkEventType;
        result = 31 * result + linkId;
        return result;
    }

    /**
     * Keeps the serialized form readable when fields are added, as long as this value stays
     * unchanged.
     */
    public static final long serialVersionUID = 1L;
}

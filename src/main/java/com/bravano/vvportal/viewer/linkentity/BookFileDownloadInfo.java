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
     * The hash covers the fields that equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = bookId;
        result = 31 * result + mediaId;
        result = 31 * result + pieceOrder;
        return result;
    }

    /**
     * Keeps the serialized form readable when fields are added, as long as this value stays
     * unchanged.
     */
    public static final long serialVersionUID = 1L;
}

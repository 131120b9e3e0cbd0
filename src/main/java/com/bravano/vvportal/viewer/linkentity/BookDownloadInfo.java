/*
 * Holds one book's stored state for a member: progress and status values for the media and PDF
 * parts, update and info status, a download time, and flags plus a page number. Instances compare
 * and hash by bookId alone. A HashSet or HashMap therefore keeps at most one entry per book,
 * whatever its memberId or progress.
 */
package com.bravano.vvportal.viewer.linkentity;

import java.io.Serializable;

public class BookDownloadInfo implements Serializable {

    public int bookId;
    public int memberId;
    public int mediaProgress;
    public int pdfProgress;
    public int mediaStatus;
    public int pdfStatus;
    //书籍更新状态
    public int updateStatus;
    public int bookInfoStatus;
    public long downloadTime;

    public boolean isOffline;
    public boolean shidu;
    public int pageNo;
    public boolean openFlag;

    /**
     * Copies every argument into the field of the same name in declaration order. No value is
     * checked, so progress and status numbers are stored exactly as given.
     */
    public BookDownloadInfo(int bookId, int memberId, int mediaProgress, int pdfProgress, int mediaStatus, int pdfStatus, int updateStatus, int bookInfoStatus, long downloadTime, boolean isOffline, boolean shidu, int pageNo, boolean openFlag) {
        this.bookId = bookId;
        this.memberId = memberId;
        this.mediaProgress = mediaProgress;
        this.pdfProgress = pdfProgress;
        this.mediaStatus = mediaStatus;
        this.pdfStatus = pdfStatus;
        this.updateStatus = updateStatus;
        this.bookInfoStatus = bookInfoStatus;
        this.downloadTime = downloadTime;
        this.isOffline = isOffline;
        this.shidu = shidu;
        this.pageNo = pageNo;
        this.openFlag = openFlag;
    }

    @Override
    public String toString() {
        return "BookDownloadInfo{" +
                "bookId=" + bookId +
                ", memberId=" + memberId +
                ", pdfProgress=" + pdfProgress +
                ", pdfStatus=" + pdfStatus +
                ", updateStatus=" + updateStatus +
                ", bookInfoStatus=" + bookInfoStatus +
                ", downloadTime=" + downloadTime +
                ", isOffline=" + isOffline +
                ", shidu=" + shidu +
                ", pageNo=" + pageNo +
                ", openFlag=" + openFlag +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof makes a subclass instance never equal to
        // a BookDownloadInfo.
        if (o == null || getClass() != o.getClass()) return false;

        BookDownloadInfo that = (BookDownloadInfo) o;

        // Only bookId is compared. Two records for the same book with different memberId or
        // progress are equal, which the bookId-only hashCode matches.
        return bookId == that.bookId;

    }

    /**
     * The returned hash depends on bookId alone, as equals does, so equal objects give equal hashes
     * and HashMap and HashSet lookups by equality work.
     */
    @Override
    public int hashCode() {
        return bookId;
    }
}

/*
 * Plain mutable holder for one e-book's metadata: file, font and cover locations, free and total
 * page counts, size, page height and width, background music settings, display and menu options,
 * update time and format. It declares no constructor and no logic. Every field starts at 0 or null
 * until its setter is called. No setter checks its value, so coded fields such as bookDisplay and
 * bookMenuVisible accept any int, not just the codes listed in their comments.
 */
package com.bravano.vvportal.viewer.linkentity;

public class BookInfo {

    /**
     * 书籍ID
     */
    private int bookId;
    /**
     * 书籍文件路径
     */
    private String bookFileUrl;
    /**
     * 字体下载地址
     */
    private String bookFontUrl;
    /**
     * 电子书名
     */
    private String bookName;
    /**
     * 电子书介绍
     */
    private String bookIntr;
    /**
     * 免费页数
     */
    private int bookFreePage;
    /**
     * 电子书页数
     */
    private int bookPage;
    /**
     * 电子书大小
     */
    private long bookSize;
    /**
     * 电子书版面长度
     */
    private int bookHeight;
    /**
     * 电子书版面宽度
     */
    private int bookWidth;
    /**
     * 封面路径
     */
    private String bookCover;
    /**
     * 封面本地路径
     */
    private String bookCoverLocalPath;
    /**
     * 背景音乐ID
     */
    private int bookBGM;
    /**
     * 背景音乐开启动画
     */
    private String bookBgmStart;
    /**
     * 背景音乐关闭动画
     */
    private String bookBgmEnd;
    /**
     * 背景音乐循环
     */
    private int bookBgmLoop;
    /**
     * 页音乐循环
     */
    private int pageBgmLoop;
    /**
     * 图书目录展示方式 1、默认 2、大图 3、长条
     */
    private int bookDisplay;
    /**
     * 目录可见性 1可见 2不可见
     */
    private int bookMenuVisible;
    /**
     * 书籍更新时间
     */
    private long bookUpdateTime;
    /**
     * 书籍格式 默认xpub 现有pdf与xpub二种格式
     */
    private int bookType;

    //bookId
    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    //bookFileUrl
    public String getBookFileUrl() {
        return bookFileUrl;
    }

    public void setBookFileUrl(String bookFileUrl) {
        this.bookFileUrl = bookFileUrl;
    }

    //bookFontUrl
    public String getBookFontUrl() {
        return bookFontUrl;
    }

    public void setBookFontUrl(String bookFontUrl) {
        this.bookFontUrl = bookFontUrl;
    }

    //bookName
    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    //bookIntr
    public String getBookIntr() {
        return bookIntr;
    }

    public void setBookIntr(String bookIntr) {
        this.bookIntr = bookIntr;
    }

    //bookFreePage
    public int getBookFreePage() {
        // Returns 0 until setBookFreePage is called, because the field has no initializer.
        return bookFreePage;
    }

    public void setBookFreePage(int bookFreePage) {
        this.bookFreePage = bookFreePage;
    }

    //bookPage
    public int getBookPage() {
        return bookPage;
    }

    public void setBookPage(int bookPage) {
        this.bookPage = bookPage;
    }

    //bookSize
    public long getBookSize() {
        // The size is a long, so values above 2147483647 fit, which an int field could not hold.
        return bookSize;
    }

    public void setBookSize(long bookSize) {
        this.bookSize = bookSize;
    }

    //bookHeight
    public int getBookHeight() {
        return bookHeight;
    }

    public void setBookHeight(int bookHeight) {
        this.bookHeight = bookHeight;
    }

    //bookWidth
    public int getBookWidth() {
        return bookWidth;
    }

    public void setBookWidth(int bookWidth) {
        this.bookWidth = bookWidth;
    }

    //bookCover
    public String getBookCover() {
        return bookCover;
    }

    /**
     * The local cover path is kept apart from bookCover, so the remote cover path and the local
     * path can be held at the same time and read separately.
     */
    public String getBookCoverLocalPath() {
        return bookCoverLocalPath;
    }

    public void setBookCoverLocalPath(String bookCoverLocalPath) {
        this.bookCoverLocalPath = bookCoverLocalPath;
    }

    public void setBookCover(String bookCover) {
        this.bookCover = bookCover;
    }

    //bookBGM
    public int getBookBGM() {
        // bookBGM is an int id, not a file path. It reads 0 when never set.
        return bookBGM;
    }

    public void setBookBGM(int bookBGM) {
        this.bookBGM = bookBGM;
    }

    //bookBgmStart
    public String getBookBgmStart() {
        return bookBgmStart;
    }

    public void setBookBgmStart(String bookBgmStart) {
        this.bookBgmStart = bookBgmStart;
    }

    public String getBookBgmEnd() {
        return bookBgmEnd;
    }

    public void setBookBgmEnd(String bookBgmEnd) {
        this.bookBgmEnd = bookBgmEnd;
    }

    //bookBgmLoop
    public int getBookBgmLoop() {
        // bookBgmLoop is stored as an int rather than a boolean, so any number passed to the
        // setter is kept as it is.
        return bookBgmLoop;
    }

    public void setBookBgmLoop(int bookBgmLoop) {
        this.bookBgmLoop = bookBgmLoop;
    }

    //pageBgmLoop
    public int getPageBgmLoop() {
        // pageBgmLoop is also an int and is set independently of bookBgmLoop. Changing one does
        // not affect the other.
        return pageBgmLoop;
    }

    public void setPageBgmLoop(int pageBgmLoop) {
        this.pageBgmLoop = pageBgmLoop;
    }

    //bookDisplay
    public int getBookDisplay() {
        // Returns whatever int was stored. A value outside 1 to 3 is not rejected here, so code
        // that switches on it needs a fallback.
        return bookDisplay;
    }

    public void setBookDisplay(int bookDisplay) {
        this.bookDisplay = bookDisplay;
    }

    //bookMenuVisible
    public int getBookMenuVisible() {
        return bookMenuVisible;
    }

    public void setBookMenuVisible(int bookMenuVisible) {
        this.bookMenuVisible = bookMenuVisible;
    }

    //bookUpdateTime
    public long getBookUpdateTime() {
        // Held as a long so that millisecond-scale time values fit. The unit is whatever the
        // setter was given.
        return bookUpdateTime;
    }

    public void setBookUpdateTime(long bookUpdateTime) {
        this.bookUpdateTime = bookUpdateTime;
    }

    //bookType
    public int getBookType() {
        // Returns 0 until setBookType is called, because the field has no initializer.
        return bookType;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }
}

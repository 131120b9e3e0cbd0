/*
 * Mutable holder for a book's view settings, with public fields and two constructors.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

public class BookViewSetting {

	public int bookId;
	public long bookSize;
	public int bookPage;
	public int bookHeight;
	public int bookWidth;
	public int bookBgMuiscId;
	public int bookFirstShow;
	public String bookName;
	public String bookIntr;
	public int isBookMenuVisible;
	public int linkButtonType;
	public int linkButtonSize;
	public String key;
	public String fontUrl;
	public String pageUrl;
	public int bookBgmLoop;
	public int pageBgmLoop;

	public BookViewSetting() {
		super();
	}

	/**
	 * Neither constructor sets this field.
	 */
	public int pdfTotalPage;


	/**
	 * bookSize is widened from int to the long field. bookName, bookIntr, the two loop fields and
	 * pdfTotalPage are not set here and keep Java defaults (null or 0) until assigned.
	 */
	public BookViewSetting(int bookId, int bookSize, int bookPage, int bookHeight, int bookWidth, int bookBgMuiscId,
			int bookFirstShow, int linkButtonType, int linkButtonSize, int isBookMenuVisible, String key,
			String fontUrl, String pageUrl) {
		super();
		this.bookId = bookId;
		this.bookSize = bookSize;
		this.bookPage = bookPage;
		this.bookHeight = bookHeight;
		this.bookWidth = bookWidth;
		this.bookBgMuiscId = bookBgMuiscId;
		this.bookFirstShow = bookFirstShow;
		this.linkButtonType = linkButtonType;
		this.linkButtonSize = linkButtonSize;
		this.isBookMenuVisible = isBookMenuVisible;
		this.key = key;
		this.fontUrl = fontUrl;
		this.pageUrl = pageUrl;
	}

	
}

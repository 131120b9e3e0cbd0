/*
 * Mutable bean holding one book's stored reading settings and per-section page counts. Every field
 * has a plain getter and setter, and nothing checks ranges or keeps fields consistent with each
 * other.
 */
package com.fennovio.builder.util.db;

/** One row of epub_book: a book's reading settings. */
public class EpubInfo {
	private int id;
	/**
	 * Nothing in this class ties this count to sectionInfo.length; the two can differ if set
	 * separately.
	 */
	private int sectionNum;
	private int bgColor;
	private int fontSize;
	private int borderUp;
	private int borderDown;
	private int charSpace;
	private int lineSpace;
	private int cost;
	private String name;
	private String auth;
	private String path;
	/** Page count of each section, section 1 first. */
	private int[] sectionInfo = new int[0];

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSectionNum() {
		return sectionNum;
	}

	public void setSectionNum(int sectionNum) {
		this.sectionNum = sectionNum;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getBorderUp() {
		return borderUp;
	}

	public void setBorderUp(int borderUp) {
		this.borderUp = borderUp;
	}

	public int getBorderDown() {
		return borderDown;
	}

	public void setBorderDown(int borderDown) {
		this.borderDown = borderDown;
	}

	public int getCharSpace() {
		return charSpace;
	}

	public void setCharSpace(int charSpace) {
		this.charSpace = charSpace;
	}

	public int getLineSpace() {
		return lineSpace;
	}

	public void setLineSpace(int lineSpace) {
		this.lineSpace = lineSpace;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns the array itself, not a copy, so a caller that writes into it changes this object;
	 * it starts as an empty array, not null.
	 */
	public int[] getSectionInfo() {
		return sectionInfo;
	}

	/**
	 * Stores the reference exactly as given; null is accepted and is then what the getter returns.
	 */
	public void setSectionInfo(int[] sectionInfo) {
		this.sectionInfo = sectionInfo;
	}
}

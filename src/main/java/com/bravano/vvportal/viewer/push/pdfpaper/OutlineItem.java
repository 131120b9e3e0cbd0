package com.bravano.vvportal.viewer.push.pdfpaper;

/**
 * One entry of the book's table of contents; page is 1-based.
 */
public class OutlineItem
{
	public final int    level;
	public final String title;
	public final int    page;

	public OutlineItem(int _level, String _title, int _page) {
		level = _level;
		title = _title;
		page  = _page;
	}
}

/*
 * A word of text built one character at a time, the rectangle growing with each character's box.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import android.graphics.RectF;

/**
 * A word of a page's text: its characters and the union of their boxes, in page units.
 */
public class TextWord extends RectF
{
	public String w = "";

	public void add(RectF box, char c) {
		// The first character sets the box; later ones widen it, so the word never stretches back
		// to the initial (0,0,0,0).
		if (w.length() == 0)
			set(box);
		else
			union(box);
		w = w + c;
	}
}

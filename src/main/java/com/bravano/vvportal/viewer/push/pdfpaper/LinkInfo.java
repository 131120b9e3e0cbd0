package com.bravano.vvportal.viewer.push.pdfpaper;

import android.graphics.RectF;

/**
 * A link area of a page, in page units (those of ShiftCore.getPageSize).
 */
public class LinkInfo
{
	public final RectF rect;

	public LinkInfo(float l, float t, float r, float b) {
		rect = new RectF(l, t, r, b);
	}

	/**
	 * The base link has no kind, so no visitor method is called.
	 */
	public void acceptVisitor(LinkInfoVisitor visitor) {
	}
}

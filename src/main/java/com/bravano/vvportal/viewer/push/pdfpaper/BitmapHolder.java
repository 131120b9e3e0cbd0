package com.bravano.vvportal.viewer.push.pdfpaper;

import android.graphics.Bitmap;

/**
 * Holds the bitmap a view shows; a replaced bitmap is recycled.
 */
public class BitmapHolder
{
	private Bitmap bm;

	public synchronized void setBm(Bitmap abm) {
		if (bm != null && bm != abm && !bm.isRecycled())
			bm.recycle();
		bm = abm;
	}

	public synchronized Bitmap getBm() {
		return bm;
	}
}

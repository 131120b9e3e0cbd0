/*
 * Lets the reader run one action over each of its page views.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import android.view.View;

/**
 * An action applied to each page view a ReaderView holds.
 */
abstract class ViewMapper
{
	abstract void applyToView(View view);
}

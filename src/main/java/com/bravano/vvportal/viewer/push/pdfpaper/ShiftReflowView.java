/*
 * Shows one page as plain, scrollable text: each line from ShiftCore.textLines becomes a text line
 * with its words joined by single spaces.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * A page as plain text reflowed to the width of the parent (scrolls when longer): its lines with
 * the words joined by spaces.
 */
public class ShiftReflowView extends TextView
{
	private final ShiftCore mCore;
	private final Point     mParentSize;

	public ShiftReflowView(Context c, ShiftCore core, Point parentSize) {
		super(c);
		mCore = core;
		mParentSize = parentSize;
		setBackgroundColor(Color.WHITE);
		setTextColor(Color.BLACK);
		setMovementMethod(new ScrollingMovementMethod());
	}

	public void setPage(int page, PointF size) {
		StringBuilder text = new StringBuilder();
		// Each line ends with a newline, so the page's line breaks stay, while longer lines wrap
		// to the view width.
		for (TextWord[] line : mCore.textLines(page)) {
			for (int i = 0; i < line.length; i++) {
				if (i > 0)
					text.append(' ');
				text.append(line[i].w);
			}
			text.append('\n');
		}
		setText(text);
		// The movement method keeps its scroll offset, so a new page is put back at its top.
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Unbounded, the view takes the parent's size.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mParentSize.x, MeasureSpec.EXACTLY);
		// The same for the height: without a bound the view takes the parent's height.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mParentSize.y, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

/*
 * A View whose onDraw is empty, so it draws nothing of its own.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class HighPicView extends View {
	public HighPicView(Context context) {
		super(context);
	}
	@Override
	public void onDraw(Canvas canvas) {
		
	}
}

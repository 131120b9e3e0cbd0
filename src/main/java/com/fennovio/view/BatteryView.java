/*
 * Draws a horizontal battery icon: a terminal bar on the left, an outlined body, and a fill that
 * grows from the right edge as the charge level rises. setBattery stores the level and requests a
 * redraw.
 */
package com.fennovio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BatteryView extends RelativeLayout {

	private String boderColor = "#8E8E8E";
	private String bgColor = "#8E8E8E";
	
	private Paint mPaint ;
	private int width,height;
	private float battery = 0;
	public BatteryView(Context context) {
		this(context,null);
	}

	public BatteryView(Context context, AttributeSet attrs){
		this(context,attrs,0);
	}
	
	public BatteryView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs,defStyle);
		// A RelativeLayout skips onDraw by default, so without this call nothing would be painted.
		setWillNotDraw(false);
		mPaint = new Paint();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		width = getWidth();
		height = getHeight();
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor(boderColor));
		mPaint.setStrokeWidth(4);
		// The terminal bar spans the middle half of the height, from height/4 to 3*height/4.
		canvas.drawLine(2, height/4, 2, height-height/4, mPaint);
		
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		canvas.drawRect(4, 0, width, height, mPaint);
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor(bgColor));
		mPaint.setStrokeWidth(1);
		// With width 106 and battery 0.5, the left edge is 6+100*0.5=56, so the fill covers x
		// 56..104. Charge level 0 leaves the fill empty and 1 fills the whole body.
		canvas.drawRect(6+(width-6)*(1-battery), 2, width-2, height - 2, mPaint);
	}

	public void setBattery(float battery){
		this.battery = battery;
		invalidate();
	}
}

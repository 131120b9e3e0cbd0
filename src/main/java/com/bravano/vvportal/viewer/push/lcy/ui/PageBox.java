/*
 * Abstract base for rectangular overlay boxes placed over a page; subclasses supply setup,
 * showing, hiding, blinking and tap handling. Only the constructor taking a MediaManagerInterface
 * registers the box as its own touch listener, and it does not keep that interface. onTouch
 * consumes every event and passes only the finger-up to myTouch, so each tap is handled once.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichRenderer;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;

public abstract class PageBox extends RelativeLayout implements View.OnTouchListener
{

	public PageBox(Context context, MediaManagerInterface mi)
	{
		super(context);
		// The AttributeSet constructors skip this, so boxes built through them get no tap handling
		// unless a subclass registers a listener.
		setOnTouchListener(this);
	}

	public PageBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PageBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public abstract void show();

	public abstract void hide();

	public abstract void myTouch(View v, MotionEvent event);

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			myTouch(v, event);
		}
		// Returning true for ACTION_DOWN as well is what keeps the later ACTION_UP coming to this
		// listener.
		return true;
	}

	public abstract void startBlink();

	public abstract void stopBlink();

	public abstract void inits(RelativeLayout mainRelativeLayout, MediaBaseEntity mMediaEntiry, GLRichActivity glRichActivity, GLRichRenderer renderer, boolean isPlayRight);

}

/*
 * An EditText that keeps its right compound drawable in mClearIcon, so it can take it off and put
 * it back as the text empties and fills. A TextWatcher toggles the icon after every change, and
 * onTouchEvent treats a lift inside the icon's strip as a tap on it.
 */
package com.bravano.vvportal.viewer.push.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Search field with a clear icon: the right compound drawable given in the layout is shown while
 * the field holds text, and tapping it empties the field and tells the SearchClearListener.
 */
public class CustomSearchView extends EditText {

	public interface SearchClearListener {
		void clearText();
	}

	private Drawable mClearIcon;
	private SearchClearListener mSearchClearListener;

	public CustomSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 2 is the right drawable; it is kept even while hidden, since hiding it removes it
		// from the view.
		mClearIcon = getCompoundDrawables()[2];
		if (mClearIcon != null) {
			// setCompoundDrawables draws with the bounds as given, so the icon needs its own size
			// set or it would not show.
			mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
		}
		setClearIconVisible(length() > 0);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setClearIconVisible(s.length() > 0);
			}
		});
	}

	public void setSearchTextListener(SearchClearListener listener) {
		mSearchClearListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The test on the shown drawable lets a tap count only while the icon is visible.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The icon sits between the text area and the right padding.
			boolean onIcon = event.getX() >= getWidth() - getTotalPaddingRight()
					&& event.getX() <= getWidth() - getPaddingRight();
			if (onIcon) {
				setText("");
				if (mSearchClearListener != null) {
					mSearchClearListener.clearText();
				}
				// The lift is consumed, so the field does not also move its cursor or open the
				// keyboard for it.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearIcon : null, drawables[3]);
	}
}

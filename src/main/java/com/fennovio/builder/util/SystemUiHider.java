/*
 * Turns the caller's flags into View system-UI flags once, at construction, and hide() applies
 * them to the anchor view. With flag 2, hide() also sets the window's FLAG_FULLSCREEN. setup()
 * must run before any change is reported: it installs the view callback. That callback treats the
 * UI as visible only when none of the hide bits remain, clears the window fullscreen flag again
 * under flag 2, and passes the result to the optional listener.
 */
package com.fennovio.builder.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the status bar (and, with flag 4, the navigation bar) for a full-screen activity, and
 * reports when the system UI shows or hides again.
 */
public class SystemUiHider {
	/** Flag 2: hide the status bar. */
	private static final int FLAG_FULLSCREEN = 0x2;
	/** Flag 4 (with 2): hide the navigation bar as well. */
	private static final int FLAG_HIDE_NAVIGATION_ONLY = 0x4;

	private final Activity mActivity;
	private final View mAnchorView;
	private final int mFlags;
	private final int mHideFlags;
	private OnVisibilityChangeListener mListener;

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
		// LOW_PROFILE is always included, so with flags 0 hide() only dims the bars; for example,
		// flags 6 gives LOW_PROFILE, FULLSCREEN and HIDE_NAVIGATION together.
		int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((flags & FLAG_FULLSCREEN) != 0) {
			hide |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if ((flags & FLAG_HIDE_NAVIGATION_ONLY) != 0) {
			hide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		mHideFlags = hide;
	}

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	/** Starts listening to the anchor's system UI visibility. */
	public void setup() {
		mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int vis) {
				// Any hide bit still set counts as hidden, so a partial reveal where only the
				// navigation bar returns while FULLSCREEN stays set reports not visible.
				boolean visible = (vis & mHideFlags) == 0;
				if (visible && (mFlags & FLAG_FULLSCREEN) != 0) {
					mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				// The listener is read on each callback, so it may be set before or after setup().
				if (mListener != null) {
					mListener.onVisibilityChange(visible);
				}
			}
		});
	}

	/** Hides the system UI. */
	public void hide() {
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mAnchorView.setSystemUiVisibility(mHideFlags);
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		mListener = listener;
	}

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}
}

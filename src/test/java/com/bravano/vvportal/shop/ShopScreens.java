/*
 * Static finders and taps that the shop tests import. tap waits for a text, climbs to the nearest
 * view with a click listener and clicks it. top returns a container's last child. fragment and
 * view search their trees depth-first and return the first match.
 */
package com.bravano.vvportal.shop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.AppRunner;

/** What the shop tests do as a user: find what the screen shows and tap it. */
final class ShopScreens {
	private ShopScreens() {
	}

	/** Taps the text once shown: the click goes to the nearest view that listens for it. */
	static void tap(View root, String text) {
		AppRunner.waitForText(() -> root, text);
		View v = AppRunner.text(root, text);
		// The text is often a child of the clickable row or button, so the click goes to the first
		// ancestor that has a listener.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** Presses back and lets the pages pop. */
	static void back(Activity act) {
		act.onBackPressed();
		// 500 ms lets the fragment pop and its transition finish before the next check.
		AppRunner.idleFor(500);
	}

	/** The newest page in a container: the one the user sees on top. */
	static View top(Activity act, int containerId) {
		ViewGroup g = act.findViewById(containerId);
		// The last child is the most recently added view and the one drawn on top. For an empty
		// container, the index is -1.
		return g.getChildAt(g.getChildCount() - 1);
	}

	/** The first added fragment of a class, looked for in every child manager too. */
	static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
		// Depth-first: a fragment's own children are searched before the next fragment at the same
		// level.
		for (Fragment f : fm.getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
			T child = fragment(f.getChildFragmentManager(), cls);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/** The first view of a class under root, or null. */
	static <T extends View> T view(View root, Class<T> cls) {
		if (cls.isInstance(root)) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = view(g.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

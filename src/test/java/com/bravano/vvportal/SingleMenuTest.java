/*
 * Checks that the single-book menu dialog switches which of the home's two fragments, looked up by
 * tag, is visible. The menu helper taps the menu button, waits for the dialog, taps an entry and
 * then waits for the dialog to close, so each switch is complete before the test checks it.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;

import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.singlebook.SinglePrimaryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The single-book menu switches between the book page and the personal page. */
@RunWith(RobolectricTestRunner.class)
public class SingleMenuTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	/** Taps the menu button, then the menu entry. */
	private static void menu(Activity home, int entry) {
		assertTrue(home.findViewById(R.id.btn_single_book_menu).performClick());
		// The result is not asserted; if no dialog shows, the lines after it fail instead.
		AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.findViewById(entry).performClick());
		// Waiting for the dismissal keeps the fragment checks from running while the dialog is
		// still up.
		assertTrue(AppRunner.waitFor(() -> !menu.isShowing(), 5000));
	}

	@Test
	public void menuSwitchesToPersonalPageAndBack() {
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		Activity home = AppRunner.nextActivity(welcome, SingleBookActivity.class, 20000).get();
		Fragment primary = home.getFragmentManager().findFragmentByTag("frag_single_primary");
		// Both fragments must already be added when the home starts, the personal one hidden, or
		// the isVisible call on personal would throw.
		Fragment personal = home.getFragmentManager().findFragmentByTag("frag_single_personal");
		assertTrue(primary instanceof SinglePrimaryFragment && primary.isVisible());
		assertFalse(personal.isVisible());

		menu(home, R.id.btn_single_menu_personal_page);
		assertTrue(personal instanceof PersonalFragment && personal.isVisible());
		assertFalse(primary.isVisible());
		// isVisible reflects the fragment's state, while isShown also requires the view and all
		// its parents to be visible.
		assertTrue(personal.getView().isShown());

		menu(home, R.id.btn_single_menu_primary_page);
		assertTrue(primary.isVisible());
		assertFalse(personal.isVisible());
	}
}

/*
 * Runs the shop build from its start, logs the seed member in on the Personal tab and opens his
 * purchase list. It then checks that the row for book 675, found by its text through row, can put
 * the book on the local shelf and open the viewer loading screen for that book id. tearDown's
 * Ui.close ends the activities and workers before the next test starts.
 */
package com.bravano.vvportal.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Purchases in the shop build (Personal tab): the member's purchases, add one to the shelf, open it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@After
	public void tearDown() {
		Ui.close();
	}

	@Test
	public void purchasesAddToShelfAndOpen() throws Exception {
		AppRunner.prepare();
		BookShopActivity a = AppRunner.startShop().get();
		Ui.click(a, R.id.aa_lyf_btn_personal);
		Ui.login(a, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		Ui.click(a, R.id.aa_lyf_btn_personal_my_purchase);
		assertTrue(AppRunner.waitFor(() -> AppRunner.texts(a.getWindow().getDecorView()).contains("Rain in the Meadow"), 10000));
		// Row lookup happens only after the title shows somewhere in the window, so the list has
		// been filled.
		View row = row(a.findViewById(R.id.aa_lyf_purchase_ptr), "Rain in the Meadow");

		row.findViewById(R.id.aa_lyf_tv_purchase_has_collect).performClick();
		// Polls for up to 10 s until the shelf holds exactly one row for this member and book 675
		// with kind 1.
		assertTrue(AppRunner.waitFor(() -> DAO.getInstance().getCollCount(MyApplication.member.id, 675, 1) == 1, 10000));

		row.findViewById(R.id.aa_lyf_purchase_cover).performClick();
		Activity loading = AppRunner.nextActivity(a, ViewerLoadingActivity.class, 10000).get();
		// The viewer loading screen must be started with the tapped book's id, 675; -1 would mean
		// the extra is absent.
		assertEquals(675, loading.getIntent().getIntExtra("bookId", -1));
	}

	/**
	 * Depth-first search for the list item showing text; the cover view and any non-group view end
	 * their branch with null, so the search never descends into a cover.
	 */
	private static View row(View v, String text) {
		if (v.getId() == R.id.aa_lyf_purchase_cover || !(v instanceof ViewGroup)) {
			return null;
		}
		ViewGroup g = (ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			// An item counts only if it is a direct child of a RecyclerView, holds the has-collect
			// view and shows text, so an inner group of a row is never returned in place of the
			// whole row.
			if (c.findViewById(R.id.aa_lyf_tv_purchase_has_collect) != null && c.getParent() instanceof android.support.v7.widget.RecyclerView
					&& AppRunner.texts(c).contains(text)) {
				return c;
			}
			// Not a matching item: search its children before moving on to the next sibling.
			View found = row(c, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

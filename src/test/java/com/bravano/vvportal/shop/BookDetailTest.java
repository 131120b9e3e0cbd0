/*
 * Covers the book detail screen the shop build opens from the recommend page for the test books
 * 673, 674 and 675. It checks the fields shown and adding to the shelf, the tag, category and
 * related-book links, and retry after a failed refetch. It also checks how the read, trial, log-in
 * and buy buttons depend on the book's charge, the member's purchase and the member type.
 * ShopRunner.start opens the shop, and detail is read afresh after each tap because the
 * container's top screen changes. nextStarted takes activity intents from Robolectric's queue
 * instead of switching activities.
 */
package com.bravano.vvportal.shop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.ThirdPartyLoginFragment;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import java.util.List;

import static com.bravano.vvportal.shop.ShopScreens.back;
import static com.bravano.vvportal.shop.ShopScreens.fragment;
import static com.bravano.vvportal.shop.ShopScreens.tap;
import static com.bravano.vvportal.AppRunner.text;
import static com.bravano.vvportal.shop.ShopScreens.top;
import static com.bravano.vvportal.AppRunner.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book detail from the recommend page (getBookInfo), its links, add to shelf and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class BookDetailTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	/**
	 * The view ShopScreens.top gives for the recommend tab's fragment container; called anew each
	 * time, since every tap can put a new screen on top.
	 */
	private static View detail(Activity shop) {
		return top(shop, R.id.aa_lyf_frag_container_rec);
	}

	private static Intent nextStarted() {
		// One-element array so the lambda can keep the intent it took; the result is null if none
		// starts within 5 s.
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so each call sees a newer
		// start.
		AppRunner.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
		return started[0];
	}

	@Test
	public void detailShowsBookAndAddsItToShelf() throws Exception {
		BookShopActivity shop = ShopRunner.start();
		tap(shop.getWindow().getDecorView(), "The Little Fox");
		waitForText(() -> detail(shop), "Anna Berg");

		List<String> shown = AppRunner.texts(detail(shop));
		// Besides the book's own fields, the detail lists the related books Owl at Night and Rain
		// in the Meadow.
		for (String s : new String[] {"The Little Fox", "Free", "Read", "Add to bookshelf",
				"A little fox learns to find his way home through the forest.", "fox", "forest", "animals",
				"Animals", "978-0-00-000673-1", "4 pages", "Owl at Night", "Rain in the Meadow"}) {
			assertTrue(s + " not in " + shown, shown.contains(s));
		}
		// Book 673 is not on this member's shelf before the tap.
		assertFalse(WorkerDatabase.checkCollCount(MyApplication.member.id, 673, 1));

		tap(detail(shop), "Add to bookshelf");
		// The button's label changes to On bookshelf once the shelf row exists.
		waitForText(() -> detail(shop), "On bookshelf");
		assertTrue(WorkerDatabase.checkCollCount(MyApplication.member.id, 673, 1));
	}

	@Test
	public void tagCategoryAndRelatedBookOpenSearchMoreAndDetail() throws Exception {
		BookShopActivity shop = ShopRunner.start();
		tap(shop.getWindow().getDecorView(), "The Little Fox");
		waitForText(() -> detail(shop), "Anna Berg");

		tap(detail(shop), "forest");
		// A tag opens search with the tag as the query, here with one hit.
		waitForText(() -> detail(shop), "Found 1 results");
		assertEquals("forest", ((EditText) detail(shop).findViewById(R.id.aa_lyf_et_search)).getText().toString());
		// back returns to the detail, so the next tap uses the same page.
		back(shop);

		tap(detail(shop), "Animals");
		// The category shows the owl book's intro, the sign the category list has loaded.
		waitForText(() -> detail(shop), "The owl watches over the sleeping forest.");
		assertNotNull(text(detail(shop), "Animals"));
		back(shop);

		tap(detail(shop), "Owl at Night");
		waitForText(() -> detail(shop), "The owl watches over the sleeping forest.");
		// The related book's detail shows its own tag owl.
		assertNotNull(text(detail(shop), "owl"));
	}

	/** A refetch that fails after a log-in leaves the retry page, and a tap on it loads again. */
	@Test
	public void failedRefetchAfterLogInCanBeRetried() throws Exception {
		BookShopActivity shop = ShopRunner.start();
		tap(shop.getWindow().getDecorView(), "Owl at Night");
		waitForText(() -> detail(shop), "Log in to read");
		ShopRunner.openLogIn(shop);
		// Only the next getBookInfo request fails: the refetch the log-in causes.
		StubServer.failNext("getBookInfo");
		AppRunner.logIn(shop, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		// Returns to the recommend tab, where the detail shows the retry view.
		shop.findViewById(R.id.aa_lyf_btn_recommend).performClick();
		View cry = detail(shop).findViewById(R.id.aa_lyf_rl_cry);
		assertTrue(AppRunner.waitFor(() -> cry.getVisibility() == View.VISIBLE, 10000));
		// The retry view must be clickable, or the tap below would do nothing.
		assertTrue(cry.isClickable());
		cry.performClick();
		// The tap asks again and, with the server answering, the detail shows Read for the now
		// logged-in member.
		waitForText(() -> detail(shop), "Read");
	}

	/**
	 * The read button by charge (1 free, 2 free for members, 3 paid), payment and member type:
	 * read, trial, log in or buy, each leading where it should.
	 */
	@Test
	public void buttonsFollowChargePaymentAndMemberType() throws Exception {
		BookShopActivity shop = ShopRunner.start();
		tap(shop.getWindow().getDecorView(), "The Little Fox");
		waitForText(() -> detail(shop), "Anna Berg");

		// free: read, no trial
		assertEquals(View.GONE, detail(shop).findViewById(R.id.aa_lyf_btn_book_detail_shidu).getVisibility());
		// A free book reads at once without a trial button.
		tap(detail(shop), "Read");
		Intent read = nextStarted();
		assertEquals(ViewerLoadingActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(673, read.getIntExtra("bookId", -1));
		// The default is true, so false proves the extra is set and this is a full read, not a
		// trial.
		assertFalse(read.getBooleanExtra("shiDu", true));
		// reading puts the book on the shelf
		assertTrue(AppRunner.waitFor(() -> WorkerDatabase.checkCollCount(MyApplication.member.id, 673, 1), 5000));

		// paid, not bought: buy, or a trial
		tap(detail(shop), "Rain in the Meadow");
		// Related-book link to the paid book 675, which this guest has not bought.
		waitForText(() -> detail(shop), "Buy");
		assertEquals(View.VISIBLE, detail(shop).findViewById(R.id.aa_lyf_btn_book_detail_shidu).getVisibility());
		// The paid detail shows how many copies were sold, here 6.
		assertNotNull(text(detail(shop), "6 bought"));
		tap(detail(shop), "Buy");
		assertTrue(AppRunner.waitFor(() -> fragment(shop.getFragmentManager(), PayFragment.class) != null, 5000));
		// back closes the pay dialog; the idle lets the detail settle before the next tap.
		back(shop);
		AppRunner.idleFor(1000);

		// free for members, as a guest: log in, or a trial
		tap(detail(shop), "Owl at Night");
		waitForText(() -> detail(shop), "Log in to read");
		detail(shop).findViewById(R.id.aa_lyf_btn_book_detail_shidu).performClick();
		Intent trial = nextStarted();
		// The trial of book 674 sets shiDu true against a default of false.
		assertEquals(674, trial.getIntExtra("bookId", -1));
		assertTrue(trial.getBooleanExtra("shiDu", false));
		AppRunner.idleFor(1000);
		tap(detail(shop), "Log in to read");
		// A guest's log-in button opens the third-party login dialog.
		assertTrue(AppRunner.waitFor(() -> fragment(shop.getFragmentManager(), ThirdPartyLoginFragment.class) != null, 5000));

		// a member who bought the paid book: both read, without trial; the page's tags show once
		AppRunner.logIn(shop, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		// Logging in refetches the detail, and the member-free book now shows Read.
		waitForText(() -> detail(shop), "Read");
		// After the refetch the tag owl appears once, not twice.
		assertEquals(1, java.util.Collections.frequency(AppRunner.texts(detail(shop)), "owl"));
		assertEquals(View.GONE, detail(shop).findViewById(R.id.aa_lyf_btn_book_detail_shidu).getVisibility());
		AppRunner.idleFor(1000);
		tap(detail(shop), "Rain in the Meadow");
		waitForText(() -> detail(shop), "Read");
		assertNull(text(detail(shop), "Buy"));
		// The seed member has bought book 675, so it shows Read, no Buy and no trial.
		assertEquals(View.GONE, detail(shop).findViewById(R.id.aa_lyf_btn_book_detail_shidu).getVisibility());
	}
}

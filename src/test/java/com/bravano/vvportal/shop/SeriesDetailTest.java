/*
 * Robolectric tests that open a series from the recommend banner and check what its detail page
 * lists and where its Read, Add to bookshelf and Buy buttons lead. The helpers build on each
 * other: tapBanner finds the series in the GalleryPager and clicks it, openSeries waits for the
 * intro and returns the texts the page shows, and page picks the newest view in the recommend
 * container, which is the series page once it opens. Each test runs setUp's AppRunner.prepare
 * before ShopRunner.start. The checks read both the screens and WorkerDatabase.
 */
package com.bravano.vvportal.shop;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.BookshelfFragment;
import com.bravano.vvportal.controller.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.customview.GalleryPager;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.bravano.vvportal.shop.ShopScreens.fragment;
import static com.bravano.vvportal.shop.ShopScreens.tap;
import static com.bravano.vvportal.AppRunner.text;
import static com.bravano.vvportal.shop.ShopScreens.top;
import static com.bravano.vvportal.shop.ShopScreens.view;
import static com.bravano.vvportal.AppRunner.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Series detail from the recommend banner (getSeriesInfo): its books, add to shelf, buy, read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class SeriesDetailTest {
	/**
	 * Runs before every test, so each one starts from the app state AppRunner.prepare sets up.
	 */
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	/**
	 * The last-added child of the recommend tab's container is the sub-page on top, which is the
	 * series page after a banner tap.
	 */
	private static View page(BookShopActivity shop) {
		return top(shop, R.id.aa_lyf_frag_container_rec);
	}

	/** Swipes the large banner, once shown, to the series and taps it. */
	private static void tapBanner(BookShopActivity shop, String name) {
		// Waits up to 15 s for a GalleryPager anywhere in the window, because the banner appears
		// only once the recommend page has built it.
		assertTrue(AppRunner.waitFor(() -> view(shop.getWindow().getDecorView(), GalleryPager.class) != null, 15000));
		GalleryPager pager = view(shop.getWindow().getDecorView(), GalleryPager.class);
		// At most three page moves, so the series has to be at the current item or one of the next
		// three.
		for (int swipes = 0; swipes < 3; swipes++) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View v = pager.getChildAt(i);
				// A child counts as the banner on show only when its left edge equals the pager's
				// scroll offset. Its tag is cast to MySeries, so every child the loop reaches must
				// carry one.
				if (v.getLeft() == pager.getScrollX() && name.equals(((MySeries) v.getTag()).name)) {
					v.performClick();
					return;
				}
			}
			// Moves one page on without animation, and idleFor lets the pager lay out the new page
			// before the children are checked again.
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
			AppRunner.idleFor(100);
		}
		// Reached after three moves with no match, which fails the test with the name it was
		// looking for.
		throw new AssertionError("no banner " + name);
	}

	/** The series page opened from the banner, once it shows the intro: what it shows. */
	private static List<String> openSeries(BookShopActivity shop, String name, String intro) {
		tapBanner(shop, name);
		// Waiting for the intro makes sure the texts are read from the loaded series page and not
		// from a page still filling in.
		waitForText(() -> page(shop), intro);
		return AppRunner.texts(page(shop));
	}

	@Test
	public void seriesReadAddsItToShelfAndOpensItInTheBookshelf() throws Exception {
		BookShopActivity shop = ShopRunner.start();
		List<String> shown = openSeries(shop, "Forest Friends", "Stories from the forest.");
		// containsAll ignores order and extra texts, and the message prints everything shown if
		// one is missing.
		assertTrue(shown.toString(), shown.containsAll(List.of("Forest Friends", "Read", "Add to bookshelf",
				"The Little Fox", "Owl at Night", "Rain in the Meadow")));

		tap(page(shop), "Read");
		ViewPager tabs = shop.findViewById(R.id.aa_lyf_pager_primary_fragment);
		// Read switches the primary pager to item 2, which is the bookshelf tab in
		// ShopRunner.page's numbering.
		assertTrue(AppRunner.waitFor(() -> tabs.getCurrentItem() == 2, 5000));
		BookshelfFragment shelf = fragment(shop.getFragmentManager(), BookshelfFragment.class);
		// The series dialog is a child of the bookshelf fragment, so it is looked for in that
		// fragment's child manager.
		assertTrue(AppRunner.waitFor(() -> fragment(shelf.getChildFragmentManager(), BookshelfSeriesFragment.class) != null, 5000));
		DialogFragment dialog = fragment(shelf.getChildFragmentManager(), BookshelfSeriesFragment.class);
		waitForText(() -> dialog.getDialog().getWindow().getDecorView(), "Owl at Night");
		View shown2 = dialog.getDialog().getWindow().getDecorView();
		assertNotNull(text(shown2, "Forest Friends"));
		assertNotNull(text(shown2, "The Little Fox"));
		assertNotNull(text(shown2, "Rain in the Meadow"));
		// The shelf entry must also be in the database for the current member, as
		// WorkerDatabase.checkCollCount reports.
		assertTrue(WorkerDatabase.checkCollCount(MyApplication.member.id, 101, 2));

		// a book of the series opens in the reader
		tap(shown2, "The Little Fox");
		Intent[] started = new Intent[1];
		// The lambda stores each intent it reads in the one-element array so it can be checked
		// after the wait. getNextStartedActivity hands out each started intent once.
		assertTrue(AppRunner.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
		assertEquals(ViewerLoadingActivity.class.getName(), started[0].getComponent().getClassName());
		// The -1 default makes a missing bookId extra fail this check.
		assertEquals(673, started[0].getIntExtra("bookId", -1));

		// back on the recommend tab, the series page shows it on the shelf
		dialog.dismiss();
		// The dialog is dismissed first, then the Recommend text in the bottom bar is tapped to go
		// back to that tab.
		tap(shop.findViewById(R.id.aa_lyf_bottom_bar), "Recommend");
		// The series page on that tab now reports the series as on the bookshelf.
		waitForText(() -> page(shop), "On bookshelf");
	}

	@Test
	public void paidSeriesGoesOnTheShelfAndOffersBuy() throws Exception {
		BookShopActivity shop = ShopRunner.start();
		List<String> shown = openSeries(shop, "Tales of the Sea", "Two stories of the sea, together.");
		// A paid series shows its price and old price, and the following check confirms it has no
		// Read button.
		assertTrue(shown.toString(), shown.containsAll(List.of("Buy", "¥12.0", "Was ¥18.0", "The Paper Boat", "Whale Song")));
		assertFalse(shown.contains("Read"));

		tap(page(shop), "Add to bookshelf");
		// After the add, the button's text changes to On bookshelf, and the database holds the
		// entry as well.
		waitForText(() -> page(shop), "On bookshelf");
		assertTrue(WorkerDatabase.checkCollCount(MyApplication.member.id, 102, 2));

		tap(page(shop), "Buy");
		// fragment searches every child manager, so PayFragment is found however deeply it is
		// added. The window then has to show the series name.
		assertTrue(AppRunner.waitFor(() -> fragment(shop.getFragmentManager(), PayFragment.class) != null, 5000));
		assertNotNull(text(shop.getWindow().getDecorView(), "Tales of the Sea"));
	}
}

/*
 * Robolectric test of the paged more list opened from a discover child category. It makes the stub
 * server fail the first request, then checks the error panel and its tap-to-retry. Next it scrolls
 * with drag gestures to load further pages, counting the loading toasts to show that paging stops
 * after an empty page. Finally, a log-in must reload the list from its first page. Pages are
 * requested only by scrolling to the end, so the counts depend on each drag settling before the
 * next one.
 */
package com.bravano.vvportal.shop;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.MoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A more list pages 20 at a time as it is scrolled, ends at the last page, retries after a failure,
 * and pages again from the first page after a log-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	/** Drags the list up until its last row shows whole and the list has stopped. */
	private static void scrollToEnd(BookShopActivity shop, RecyclerView rv) {
		// Drags are given in window coordinates, starting from the list's position in the window.
		int[] at = new int[2];
		rv.getLocationInWindow(at);
		float x = at[0] + rv.getWidth() / 2f;
		// Each drag pulls the content up from 80% to 20% of the list's height. It stops once the
		// list can no longer scroll down, or after 20 drags, and waits for the scroll to go idle
		// between drags.
		for (int i = 0; i < 20 && rv.canScrollVertically(1); i++) {
			ShopRunner.drag(shop, x, at[1] + rv.getHeight() * 0.8f, x, at[1] + rv.getHeight() * 0.2f);
			ShopRunner.settle(() -> rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 3000);
		}
		// the last drag reaches the end
		ShopRunner.drag(shop, x, at[1] + rv.getHeight() * 0.8f, x, at[1] + rv.getHeight() * 0.2f);
		ShopRunner.settle(() -> rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 3000);
	}

	@Test
	public void categoryPagesByScrollToTheLastPageAndRetriesAfterAFailure() {
		BookShopActivity shop = ShopRunner.start();
		shop.findViewById(R.id.aa_lyf_btn_discover).performClick();
		View dis = ShopRunner.page(shop, 1).getView();
		RecyclerView cats = ShopRunner.list(dis, R.id.aa_lyf_discover_category_ptr);
		assertTrue(ShopRunner.settle(() -> cats.getAdapter().getItemCount() == 3, 10000));

		// the first page fails: the page says so, and a tap on it loads again
		StubServer.failNext("getIndexBook");
		// Sky charts is a child category, so its list comes from getIndexBook, the request set to
		// fail just above.
		ShopRunner.tappable(AppRunner.text(ShopRunner.row(cats, 2), "Sky charts")).performClick();
		MoreFragment more = (MoreFragment) ShopRunner.top(ShopRunner.page(shop, 1), R.id.aa_lyf_frag_container_dis);
		// aa_lyf_rl_cry is the panel shown when loading fails.
		View cry = more.getView().findViewById(R.id.aa_lyf_rl_cry);
		RecyclerView rv = more.getView().findViewById(R.id.aa_lyf_rv_more);
		assertTrue(ShopRunner.settle(() -> cry.getVisibility() == View.VISIBLE, 10000));
		// The failed request adds no rows.
		assertEquals(0, rv.getAdapter().getItemCount());
		cry.performClick();
		// The tap hides the panel at once, before the reload has answered.
		assertEquals(View.GONE, cry.getVisibility());
		// The retry brings the first page of 20 books.
		assertTrue(ShopRunner.settle(() -> rv.getAdapter().getItemCount() == 20, 10000));

		// scrolling to the end loads the second page (one book); the empty third page ends it
		int toasts = ShadowToast.shownToastCount();
		scrollToEnd(shop, rv);
		assertTrue(ShopRunner.settle(() -> rv.getAdapter().getItemCount() == 21, 10000));
		// Each page request shows the loading_more toast.
		assertEquals(shop.getString(R.string.loading_more), ShadowToast.getTextOfLatestToast());
		// Row index 20, the 21st, is the single book on page 2.
		assertEquals("Sky Chart 21", AppRunner.texts(ShopRunner.row(rv, 20)).get(0));
		scrollToEnd(shop, rv);
		// A condition that is never true makes settle run the looper for the full two seconds,
		// giving any page request time to finish.
		ShopRunner.settle(() -> false, 2000);
		// One toast for page 2 and one for the empty page 3.
		int loads = ShadowToast.shownToastCount() - toasts;
		// After the empty page a further scroll must not ask again: the count stays at 21, the
		// panel stays hidden and no toast is added.
		scrollToEnd(shop, rv);
		ShopRunner.settle(() -> false, 2000);
		assertEquals(21, rv.getAdapter().getItemCount());
		assertEquals(View.GONE, cry.getVisibility());
		// page 2, page 3, then no more asking
		assertEquals(2, loads);
		assertEquals(toasts + loads, ShadowToast.shownToastCount());

		// logging in reloads the list from its first page, and scrolling loads the second again
		ShopRunner.openLogIn(shop);
		AppRunner.logIn(shop, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		// After log-in the same list shows 20 rows again instead of 21, meaning it reloaded from
		// the first page.
		shop.findViewById(R.id.aa_lyf_btn_discover).performClick();
		assertTrue(ShopRunner.settle(() -> rv.getAdapter().getItemCount() == 20, 10000));
		scrollToEnd(shop, rv);
		assertTrue(ShopRunner.settle(() -> rv.getAdapter().getItemCount() == 21, 10000));
	}
}

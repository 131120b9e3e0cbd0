/*
 * Walks the shop home in one test whose steps depend on each other. It taps each bottom-bar button
 * and checks that the pager page and the bar's currentBtn agree, then swipes between the first two
 * pages. Next it opens the search sub-page on the recommend tab to check that swiping is locked
 * while it is there. Finally it presses back three times: the first pops the sub-page, the second
 * shows the exit toast and the third finishes the activity.
 */
package com.bravano.vvportal.shop;


import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.SearchFragment;
import com.bravano.vvportal.controller.fragment.RecommendFragment;
import com.bravano.vvportal.customview.BottomBar;
import com.bravano.vvportal.customview.PrimaryPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shop's four tabs by tap and swipe, the swipe lock over sub-pages, back and double-back exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopHomeTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	@Test
	public void tabsByTapAndSwipeLockUnderSubPageBackPopsThenDoubleBackExits() {
		BookShopActivity shop = ShopRunner.start();
		PrimaryPager pager = shop.findViewById(R.id.aa_lyf_pager_primary_fragment);
		BottomBar bar = shop.findViewById(R.id.aa_lyf_bottom_bar);
		RecommendFragment rec = (RecommendFragment) ShopRunner.page(shop, 0);
		// Waits up to 10 s for the recommend list to get rows, so the shop has loaded before tabs
		// are switched. settle also draws the frames its animations need.
		assertTrue(ShopRunner.settle(() -> ShopRunner.list(rec.getView(), R.id.aa_lyf_recommend_ptr).getChildCount() > 0, 10000));

		int[] tabs = {R.id.aa_lyf_btn_discover, R.id.aa_lyf_btn_bookshelf, R.id.aa_lyf_btn_personal, R.id.aa_lyf_btn_recommend};
		// pages[i] is the pager position that tabs[i] should select. Recommend comes last so the
		// loop ends back on page 0 for the swipe checks.
		int[] pages = {1, 2, 3, 0};
		for (int i = 0; i < tabs.length; i++) {
			shop.findViewById(tabs[i]).performClick();
			AppRunner.idleFor(100);
			assertEquals(pages[i], pager.getCurrentItem());
			// The bar's currentBtn uses the same numbering as the pager positions, so both must
			// move together.
			assertEquals(pages[i], bar.currentBtn);
		}

		// From page 0, a swipe to the left goes to page 1 and the one to the right returns to page
		// 0.
		ShopRunner.swipe(shop, pager, true);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, bar.currentBtn);
		ShopRunner.swipe(shop, pager, false);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(0, bar.currentBtn);

		// a sub-page over the recommend list locks the swipe; back pops it and unlocks
		rec.getView().findViewById(R.id.aa_lyf_btn_rec_search).performClick();
		// top runs pending transactions first, so the just-clicked search page is already in the
		// recommend fragment's child container.
		assertTrue(ShopRunner.top(rec, R.id.aa_lyf_frag_container_rec) instanceof SearchFragment);
		ShopRunner.swipe(shop, pager, true);
		// With SearchFragment on top, the same swipe leaves the pager on page 0.
		assertEquals(0, pager.getCurrentItem());

		shop.onBackPressed();
		// Back removes the sub-page and leaves the activity running, and after that the swipe
		// works again.
		assertNull(ShopRunner.top(rec, R.id.aa_lyf_frag_container_rec));
		assertFalse(shop.isFinishing());
		ShopRunner.swipe(shop, pager, true);
		assertEquals(1, pager.getCurrentItem());
		// Returns to page 0 so the next back presses act on the recommend tab with no sub-page
		// open.
		ShopRunner.swipe(shop, pager, false);

		shop.onBackPressed();
		// The first back with nothing to pop only shows the primary_back_key toast, and the second
		// one finishes the activity.
		assertEquals(shop.getString(R.string.primary_back_key), ShadowToast.getTextOfLatestToast());
		assertFalse(shop.isFinishing());
		shop.onBackPressed();
		assertTrue(shop.isFinishing());
	}
}

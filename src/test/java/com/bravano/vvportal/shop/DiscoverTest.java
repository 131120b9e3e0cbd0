/*
 * Robolectric tests of the discover tab, page 1 of the shop's pager. They wait for the category
 * and ranking lists to load, then read each row's texts in order. They also tap counts, titles,
 * child categories, books and More links, and check which fragment opens over the discover
 * container and with which id and type arguments. openMore and back are used in pairs, so every
 * opened page is closed and the container is empty again before the next tap.
 */
package com.bravano.vvportal.shop;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.BookDetailFragment;
import com.bravano.vvportal.controller.fragment.MoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Discover's category page (getIndex) and ranking page (getRankList) and what they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	/** Taps v, returns the sub-page it opened over discover (kind and id checked) and goes back. */
	private static MoreFragment openMore(BookShopActivity shop, View v, int id, int kind) {
		// Page 1 is the discover fragment, and its child container holds the opened sub-page.
		Fragment dis = ShopRunner.page(shop, 1);
		v.performClick();
		// The fragment is read right after the click with no wait, so it must be on top by then.
		Fragment opened = ShopRunner.top(dis, R.id.aa_lyf_frag_container_dis);
		assertEquals(MoreFragment.class, opened.getClass());
		// The arguments say which list is loaded. Science's count gives id 3 with type 2, the
		// Stories title gives id 2 with type 2, the child Fairy tales gives id 21 with type 1, and
		// the ranking's More gives id 103 with type 0.
		assertEquals(id, opened.getArguments().getInt("id"));
		assertEquals(kind, opened.getArguments().getInt("type"));
		return (MoreFragment) opened;
	}

	private static void back(BookShopActivity shop) {
		// Back must pop the sub-page entirely, leaving nothing on top of the discover container.
		shop.onBackPressed();
		assertNull(ShopRunner.top(ShopRunner.page(shop, 1), R.id.aa_lyf_frag_container_dis));
	}

	/** The books a more page lists once loaded. */
	private static RecyclerView moreList(MoreFragment more, int count) {
		RecyclerView rv = more.getView().findViewById(R.id.aa_lyf_rv_more);
		// Polls until exactly count books are listed, for up to ten seconds. For example, Science
		// has a count of 23 but lists 20 on its first load.
		assertTrue(ShopRunner.settle(() -> rv.getAdapter().getItemCount() == count, 10000));
		return rv;
	}

	@Test
	public void categoriesOpenTheirBooksAndRankingRowsOpenDetailAndMore() {
		BookShopActivity shop = ShopRunner.start();
		// The discover button switches the pager to page 1.
		shop.findViewById(R.id.aa_lyf_btn_discover).performClick();
		View dis = ShopRunner.page(shop, 1).getView();
		RecyclerView cats = ShopRunner.list(dis, R.id.aa_lyf_discover_category_ptr);
		assertTrue(ShopRunner.settle(() -> cats.getAdapter().getItemCount() == 3, 10000));
		// A row reads parent name, parent count, then each child with its count. In this data the
		// parent count is the sum of its children's: 3 = 2 + 1, 4 = 2 + 2, 23 = 2 + 21.
		assertEquals(Arrays.asList("Picture books", "3", "Animals", "2", "Nature", "1"), ShopRunner.rowTexts(cats, 0));
		assertEquals(Arrays.asList("Stories", "4", "Fairy tales", "2", "Sea tales", "2"), ShopRunner.rowTexts(cats, 1));
		View science = ShopRunner.row(cats, 2);
		assertEquals(Arrays.asList("Science", "23", "Space", "2", "Sky charts", "21"), AppRunner.texts(science));

		// the count and the title open the parent's books (getParentBook), a child its own (getIndexBook)
		MoreFragment more = openMore(shop, AppRunner.text(science, "23"), 3, 2);
		assertEquals("Trip to the Moon", AppRunner.texts(ShopRunner.row(moreList(more, 20), 0)).get(0));
		back(shop);
		View stories = ShopRunner.row(cats, 1);
		more = openMore(shop, AppRunner.text(stories, "Stories"), 2, 2);
		assertEquals(Arrays.asList("The Paper Boat", "Li Wen"), AppRunner.texts(ShopRunner.row(moreList(more, 4), 0)).subList(0, 2));
		back(shop);
		// The child opens with its own id and type 1, unlike the parent title's type 2.
		openMore(shop, ShopRunner.tappable(AppRunner.text(stories, "Fairy tales")), 21, 1);
		back(shop);

		// ranking: one slider row per channel of getRankList
		shop.findViewById(R.id.aa_lyf_dis_title_pop).performClick();
		RecyclerView rank = ShopRunner.list(dis, R.id.aa_lyf_discover_pop_ptr);
		// getRankList gives four channels here, shown as four rows.
		assertTrue(ShopRunner.settle(() -> rank.getAdapter().getItemCount() == 4, 10000));
		View top = ShopRunner.row(rank, 0);
		// A ranking row reads channel name, "More", then each book followed by its charge label.
		assertEquals(Arrays.asList("Top sellers", "More", "The Sleeping Princess", "Free for members", "The Brave Tailor", "Free"),
				AppRunner.texts(top));
		assertEquals("Staff picks", ShopRunner.rowTexts(rank, 3).get(0));
		top = ShopRunner.row(rank, 0);
		ShopRunner.tappable(AppRunner.text(top, "The Brave Tailor")).performClick();
		// A book in a ranking row opens BookDetailFragment with that book's id, 679.
		Fragment detail = ShopRunner.top(ShopRunner.page(shop, 1), R.id.aa_lyf_frag_container_dis);
		assertEquals(BookDetailFragment.class, detail.getClass());
		assertEquals(679, detail.getArguments().getInt("id"));
		back(shop);
		more = openMore(shop, AppRunner.text(top, "More"), 103, 0);
		// The channel's More list holds its two books, with the tapped one second.
		assertEquals("The Brave Tailor", AppRunner.texts(ShopRunner.row(moreList(more, 2), 1)).get(0));
		back(shop);
	}
}

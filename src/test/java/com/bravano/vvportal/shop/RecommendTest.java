/*
 * Robolectric tests of the recommend tab, page 0 of the shop's pager. The first test checks how
 * each of the four getHomeData channels is drawn, by view holder type, and what each tap opens.
 * The second checks that channels are shown from the database cache first, and come from the
 * server after a pull or once the stored request time is over an hour old. open taps a view, keeps
 * the fragment placed on the recommend container, and presses back so the list is showing again
 * before the next tap. The cache is changed through DAO so that cached rows can be told from
 * server rows by one channel's name.
 */
package com.bravano.vvportal.shop;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.BookDetailFragment;
import com.bravano.vvportal.controller.fragment.MoreFragment;
import com.bravano.vvportal.controller.fragment.SearchFragment;
import com.bravano.vvportal.controller.fragment.SeriesDetailFragment;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.recyclerview.viewholder.BannerLargeHolder;
import com.bravano.vvportal.recyclerview.viewholder.BannerNormalHolder;
import com.bravano.vvportal.recyclerview.viewholder.BannerSliderHolder;
import com.bravano.vvportal.recyclerview.viewholder.BannerSmallHolder;
import com.bravano.vvportal.tools.dbtool.DBTool;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recommend tab shows getHomeData's channels by type, from the DB first, and opens what they name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	private static RecyclerView recList(BookShopActivity shop) {
		// The pull-to-refresh list on page 0's view.
		return ShopRunner.list(ShopRunner.page(shop, 0).getView(), R.id.aa_lyf_recommend_ptr);
	}

	/** Taps a view of the recommend list, returns the sub-page it opened, and goes back to the list. */
	private static Fragment open(BookShopActivity shop, View v) {
		Fragment rec = ShopRunner.page(shop, 0);
		v.performClick();
		// The fragment is read straight after the click, so it must already be on the container.
		Fragment opened = ShopRunner.top(rec, R.id.aa_lyf_frag_container_rec);
		shop.onBackPressed();
		// Back must leave the container empty before the next tap.
		assertNull(ShopRunner.top(rec, R.id.aa_lyf_frag_container_rec));
		return opened;
	}

	private static int id(Fragment f, Class<? extends Fragment> expected) {
		// Checks the opened fragment's class and returns its id argument, so one assertion covers
		// both the kind of page and its target.
		assertEquals(expected, f.getClass());
		return f.getArguments().getInt("id");
	}

	@Test
	public void channelsShownByTypeAndTheirTapsOpenDetailSeriesMoreSearchAndUrl() {
		BookShopActivity shop = ShopRunner.start();
		RecyclerView rv = recList(shop);
		// Four channels, drawn in order as a large banner, a normal row, a small row and a slider.
		assertTrue(ShopRunner.settle(() -> rv.getAdapter().getItemCount() == 4, 10000));

		// large looping banner: Featured's three series, one indicator dot each, moving on by itself
		BannerLargeHolder large = (BannerLargeHolder) rv.getChildViewHolder(ShopRunner.row(rv, 0));
		ViewGroup dots = large.itemView.findViewById(R.id.aa_lyf_banner_large_indicator);
		// One indicator dot per series in Featured, so three.
		assertEquals(3, dots.getChildCount());
		// The adapter reports 1000 pages over three series, so the series shown is read from the
		// page view's MySeries tag rather than from the position.
		assertEquals(1000, large.pager.getAdapter().getCount());
		// The starting position is kept so that the banner's own advance can be detected.
		int first = large.pager.getCurrentItem();
		assertEquals(101, ((MySeries) shown(large.pager).getTag()).id);
		assertEquals(0, selectedDot(dots));
		assertTrue(ShopRunner.settle(() -> large.pager.getCurrentItem() != first, 10000));
		// Waits until the scroll lands on a whole page, with scrollX a multiple of the width,
		// because shown only matches a page edge that lines up exactly.
		assertTrue(ShopRunner.settle(() -> large.pager.getScrollX() % large.pager.getWidth() == 0, 5000));
		// The banner moved exactly one step, to series 102 and dot 1.
		assertEquals(first + 1, large.pager.getCurrentItem());
		assertEquals(102, ((MySeries) shown(large.pager).getTag()).id);
		assertEquals(1, selectedDot(dots));
		assertEquals(102, id(open(shop, shown(large.pager)), SeriesDetailFragment.class));

		// normal row: New books (two series); small row: Short reads (four)
		View normal = ShopRunner.row(rv, 1);
		assertTrue(rv.getChildViewHolder(normal) instanceof BannerNormalHolder);
		// The normal row's right image opens the second New books series, 103.
		assertEquals(103, id(open(shop, normal.findViewById(R.id.aa_lyf_iv_barnner_normal_right)), SeriesDetailFragment.class));
		View small = ShopRunner.row(rv, 2);
		assertTrue(rv.getChildViewHolder(small) instanceof BannerSmallHolder);
		// the url series opens its page in a browser; the one-book series opens its book
		small.findViewById(R.id.aa_lyf_iv_barnner_small_third).performClick();
		// A URL series starts an ACTION_VIEW activity with its link instead of placing a fragment.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://share.example/space-week", view.getDataString());
		// The fourth small image is a one-book series, so it opens BookDetailFragment for book 680
		// rather than a series page.
		assertEquals(680, id(open(shop, small.findViewById(R.id.aa_lyf_iv_barnner_small_fourth)), BookDetailFragment.class));

		// slider row: Slides, the books of its first series, each opening its detail, and more
		View slider = ShopRunner.row(rv, 3);
		assertTrue(rv.getChildViewHolder(slider) instanceof BannerSliderHolder);
		// The slider reads its name, "More", then each book of the first series followed by its
		// charge text; the list ends with two price strings.
		assertEquals(Arrays.asList("Slides", "More", "The Little Fox", "Free", "Owl at Night", "Free for members",
				"Rain in the Meadow", "¥6.0", "¥9.0"), AppRunner.texts(slider));
		assertEquals(674, id(open(shop, ShopRunner.tappable(AppRunner.text(slider, "Owl at Night"))), BookDetailFragment.class));
		Fragment more = open(shop, AppRunner.text(slider, "More"));
		// More opens MoreFragment with series id 101 and type 0.
		assertEquals(101, id(more, MoreFragment.class));
		assertEquals(0, more.getArguments().getInt("type"));

		// The title bar's search button opens SearchFragment on the same container.
		assertEquals(SearchFragment.class, open(shop, shop.findViewById(R.id.aa_lyf_btn_rec_search)).getClass());
	}

	private static int selectedDot(ViewGroup dots) {
		// The selected dot is found by the drawable its background was created from. The inner
		// assertion fails if a second dot is also selected, and -1 is returned when none is.
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.aa_lyf_pager_indicator_selected) {
				assertEquals(-1, selected);
				selected = i;
			}
		}
		return selected;
	}

	/** The banner page the pager shows. */
	private static View shown(ViewPager pager) {
		// The ViewPager keeps neighbouring pages as children. The one shown is the child whose
		// left edge equals the pager's scrollX; during a scroll none matches and the method
		// throws.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				return page;
			}
		}
		throw new AssertionError("no page shown");
	}

	@Test
	public void shownFromTheDatabaseFirstRefreshedByPullAndOnceTheIntervalPassed() throws Exception {
		// The first start fills the database with the server's four channels.
		ActivityController<BookShopActivity> first = ShopRunner.startController();
		assertTrue(ShopRunner.settle(() -> DAO.getInstance().getRecData().size() == 4, 10000));
		// The first activity is fully destroyed so the next start begins anew and reads the cache.
		first.pause().stop().destroy();

		// the cached copy differs from the server's: a start within the hour shows the cached one
		renameCachedSlides();
		ActivityController<BookShopActivity> second = ShopRunner.startController();
		BookShopActivity shop = second.get();
		RecyclerView rv = recList(shop);
		assertTrue(ShopRunner.settle(() -> rv.getAdapter().getItemCount() == 4, 10000));
		// Waits two seconds so that a server answer, if one were requested, would have time to
		// replace the cached name.
		ShopRunner.settle(() -> false, 2000);
		assertEquals("Cached slides", ShopRunner.rowTexts(rv, 3).get(0));

		// pull to refresh asks the server
		ShopRunner.row(rv, 0);
		// The pull asks the server, so the slider's name goes back to "Slides".
		ShopRunner.pull(shop, rv);
		assertTrue(ShopRunner.settle(() -> "Slides".equals(ShopRunner.rowTexts(rv, 3).get(0)), 10000));

		// an hour after the last request the next start asks the server again
		second.pause().stop().destroy();
		// a refresh still on its way would record a fresh request time after the one set below
		ShopRunner.settle(() -> false, 2000);
		renameCachedSlides();
		ContentValues cv = new ContentValues();
		cv.put("local_time", System.currentTimeMillis() - 2 * 3600000L);
		// Moves the stored request time for the row with api_id 0 back by two hours, past the
		// one-hour interval.
		DBTool.getInstance().update("api_request", cv, "api_id = ?", new String[]{"0"});
		BookShopActivity later = ShopRunner.start();
		RecyclerView rv2 = recList(later);
		// A fresh start must now show the server's "Slides" within twenty seconds.
		assertTrue(ShopRunner.settle(() -> rv2.getAdapter().getItemCount() == 4
				&& "Slides".equals(ShopRunner.rowTexts(rv2, 3).get(0)), 20000));
	}

	private static void renameCachedSlides() throws Exception {
		// Renames the fourth cached channel (index 3, the slider) and writes the list back through
		// putChannelList with 1 as its second argument.
		ArrayList<MyChannel> cached = DAO.getInstance().getRecData();
		cached.get(3).name = "Cached slides";
		DAO.getInstance().putChannelList(cached, 1);
	}
}

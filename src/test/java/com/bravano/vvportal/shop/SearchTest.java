/*
 * Robolectric tests of the search page opened from the recommend title bar. They cover hot
 * keywords kept in the database, searching by a word of a book's name, the history shown once the
 * box is emptied, clearing the history, ignoring blank input, and searching by tapping a hot
 * keyword. page reads the fragment on top of the recommend container again on every call, and
 * search types into the box and presses the search button.
 */
package com.bravano.vvportal.shop;

import android.view.View;
import android.widget.EditText;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static com.bravano.vvportal.shop.ShopScreens.back;
import static com.bravano.vvportal.shop.ShopScreens.tap;
import static com.bravano.vvportal.AppRunner.text;
import static com.bravano.vvportal.shop.ShopScreens.top;
import static com.bravano.vvportal.AppRunner.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Search from the recommend title bar: hot keywords, the search endpoint, the member's history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class SearchTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	private static View page(BookShopActivity shop) {
		return top(shop, R.id.aa_lyf_frag_container_rec);
	}

	/**
	 * The page counts as open once the hot keyword "fairy tale" is shown, meaning the keywords
	 * have loaded.
	 */
	private static BookShopActivity openSearch() {
		BookShopActivity shop = ShopRunner.start();
		shop.findViewById(R.id.aa_lyf_btn_rec_search).performClick();
		waitForText(() -> page(shop), "fairy tale");
		return shop;
	}

	private static void search(BookShopActivity shop, String word) {
		((EditText) page(shop).findViewById(R.id.aa_lyf_et_search)).setText(word);
		page(shop).findViewById(R.id.aa_lyf_btn_search_search).performClick();
	}

	@Test
	public void searchFindsBookByWordOfItsNameAndRecordsTheWord() throws Exception {
		BookShopActivity shop = openSearch();
		// the hot keywords came from getKeyword and are kept in the DB
		assertEquals(Arrays.asList("fox", "sea", "fairy tale", "moon"), DAO.getInstance().getKeywordList());

		search(shop, "song");
		// "song" gives exactly one result, a book with the word in its name.
		waitForText(() -> page(shop), "Found 1 results");
		assertNotNull(text(page(shop), "Whale Song"));
		// The word becomes the only history entry; the check polls rather than reading the history
		// once.
		assertTrue(AppRunner.waitFor(() -> DAO.getInstance().getSearchRecord().equals(Collections.singletonList("song")), 5000));

		tap(page(shop), "Whale Song");
		waitForText(() -> page(shop), "Tom Reed");
		// Returns from the book's detail to the search page.
		back(shop);

		// emptying the box brings back the keywords and the history; clearing empties it
		((EditText) page(shop).findViewById(R.id.aa_lyf_et_search)).setText("");
		// With the box empty, the history flow shows the searched word again.
		waitForText(() -> page(shop).findViewById(R.id.aa_lyf_search_flow_record), "song");
		page(shop).findViewById(R.id.aa_lyf_btn_search_clear_record).performClick();
		// Clearing empties the stored history, and the shown flow loses the word.
		assertTrue(AppRunner.waitFor(() -> DAO.getInstance().getSearchRecord().isEmpty(), 5000));
		assertNull(text(page(shop).findViewById(R.id.aa_lyf_search_flow_record), "song"));
	}

	@Test
	public void emptyKeywordNeitherSearchesNorRecordsAndHotKeywordSearches() throws Exception {
		BookShopActivity shop = openSearch();
		View results = page(shop).findViewById(R.id.aa_lyf_search_result_container);
		// Results stay hidden until a search has run.
		assertEquals(View.GONE, results.getVisibility());

		// Spaces alone count as empty: after a second of idle time the results are still hidden
		// and nothing is recorded.
		search(shop, "   ");
		AppRunner.waitFor(() -> false, 1000);
		assertEquals(View.GONE, results.getVisibility());
		assertTrue(DAO.getInstance().getSearchRecord().isEmpty());

		// Tapping a hot keyword puts it in the box, searches with it and records it; "sea" finds
		// two books.
		tap(page(shop).findViewById(R.id.aa_lyf_search_flow_keyword), "sea");
		waitForText(() -> page(shop), "Found 2 results");
		assertEquals("sea", ((EditText) page(shop).findViewById(R.id.aa_lyf_et_search)).getText().toString());
		assertTrue(AppRunner.waitFor(() -> DAO.getInstance().getSearchRecord().equals(Collections.singletonList("sea")), 5000));
	}
}

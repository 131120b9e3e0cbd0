/*
 * Checks two data rules without any screen: how DAO stores channel lists per location and joins
 * them to the stored series and books, and what ResponseModel.parseSeriesBook returns for a page
 * of series books. The builders derive names and paths from the id, so describe can print each
 * channel as one string and a whole list can be compared in one assert.
 */
package com.bravano.vvportal.shop;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.entity.SeriesDetailBook;
import com.bravano.vvportal.worker.ResponseModel;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules the shop's lists rest on: the channel cache in the DB and the end of a paged list. */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	/**
	 * Every field except the id-derived name, cover path and author is the same for each book.
	 */
	private static MyBook book(int id) {
		return new MyBook(id, "book " + id, 3, 5.0, 8.0, 2, "cover/" + id + ".png", 0, 4, "author " + id, "");
	}

	/**
	 * bookIds is the id list DAO stores, and books is the series' own list in that order; series
	 * 10 is built as "2,1" with books 2 then 1.
	 */
	private static MySeries series(int id, String bookIds, MyBook... books) {
		return new MySeries(id, "series " + id, 9, "intro " + id, "series/" + id + ".png", bookIds, 1, 3, 12.0, 18.0,
				"label", "", "channel/" + id + ".png", new ArrayList<>(Arrays.asList(books)), "thumb/" + id + ".png");
	}

	/**
	 * Built with an empty series list; only the covers are given, one per id in seriesIds.
	 */
	private static MyChannel channel(int id, String name, int type, int order, String seriesIds, String... covers) {
		return new MyChannel(id, name, type, order, seriesIds, 1, new ArrayList<>(), new ArrayList<>(Arrays.asList(covers)));
	}

	/** "id name type: series(books)@cover ..." per channel */
	private static List<String> describe(List<MyChannel> channels) {
		List<String> out = new ArrayList<>();
		for (MyChannel c : channels) {
			StringBuilder sb = new StringBuilder(c.id + " " + c.name + " type " + c.type + ":");
			// The cover at index i is printed beside the series at index i, so a channel needs at
			// least as many covers as series. For example, series 10 with books 2 and 1 and cover
			// c10 prints " 10[2, 1]@c10".
			for (int i = 0; i < c.mSeries.size(); i++) {
				List<Integer> ids = new ArrayList<>();
				c.mSeries.get(i).mBooks.forEach(b -> ids.add(b.id));
				sb.append(" ").append(c.mSeries.get(i).id).append(ids).append("@").append(c.seriesChannelCovers.get(i));
			}
			out.add(sb.toString());
		}
		return out;
	}

	@Test
	public void daoKeepsEachLocationsChannelsWithTheirSeriesAndBooksInOrder() throws Exception {
		DAO dao = DAO.getInstance();
		dao.putBookList(new ArrayList<>(Arrays.asList(book(1), book(2), book(3))));
		// Books and series are stored first, because a channel only gets the series, and the
		// series only get the books, that the DB already holds.
		dao.putSeriesList(new ArrayList<>(Arrays.asList(series(10, "2,1", book(2), book(1)), series(20, "3", book(3)))));

		// series in the channel's own order, books in the series' order, covers beside their series;
		// a series the DB does not hold drops out with its cover
		dao.putChannelList(new ArrayList<>(Arrays.asList(
				channel(2, "second", 4, 2, "20,10", "c20", "c10"),
				channel(1, "first", 1, 1, "10,99,20", "c10", "c99", "c20"))), 1);
		MyChannel rank = channel(5, "rank", 2, 1, "20", "r20");
		// The channel's location field is set as well as the location passed to putChannelList,
		// and getDisChannels returns the channels stored for location 2.
		rank.location = 2;
		dao.putChannelList(new ArrayList<>(Arrays.asList(rank)), 2);
		// Channel 1 lists 10,99,20, but series 99 is not stored, so it drops out along with c99.
		// Channels come back by their order value, 1 then 2, and each keeps its own series order,
		// such as 20 before 10 in "second".
		assertEquals(Arrays.asList("1 first type 1: 10[2, 1]@c10 20[3]@c20", "2 second type 4: 20[3]@c20 10[2, 1]@c10"),
				describe(dao.getRecData()));
		assertEquals(Arrays.asList("5 rank type 2: 20[3]@r20"), describe(dao.getDisChannels()));

		// a new list for a location replaces all of its channels, and only its own
		dao.putChannelList(new ArrayList<>(Arrays.asList(channel(3, "only", 3, 1, "10", "n10"))), 1);
		// After the new location-1 list, only channel 3 is left there, while location 2's rank
		// channel is unchanged.
		assertEquals(Arrays.asList("3 only type 3: 10[2, 1]@n10"), describe(dao.getRecData()));
		assertEquals(Arrays.asList("5 rank type 2: 20[3]@r20"), describe(dao.getDisChannels()));
	}

	@Test
	public void aPageWithBooksAsksForMoreAndAnEmptyOrFailedPageEndsTheList() throws Exception {
		// MoreFragment stops asking when the page's book ids come back empty; for a member who may
		// not preview, books not yet open leave the list but still count as a page
		MyApplication.member = new Member(1001, "Guest", "guest1001", "", "", "", 0, "", 0, 2, 1, 0, 2, 2, "");
		// parseSeriesBook appends every book id of the page to this builder, comma-separated,
		// whether or not the book stays in the list.
		StringBuilder ids = new StringBuilder();
		ArrayList<SeriesDetailBook> books = ResponseModel.parseSeriesBook("{\"status\":1,\"book\":[{\"book_id\":7,\"book_name\":\"a\"},"
				+ "{\"book_id\":9,\"book_name\":\"b\",\"book_open\":1}]}", ids);
		assertEquals("7,9", ids.toString());
		// Both ids are counted, but only book 7, which has no book_open field, stays in the list;
		// book 9 with book_open 1 is left out.
		assertEquals(1, books.size());
		assertEquals(7, books.get(0).id);
		// An empty book array, a missing one and status 0 each give an empty list and no ids, and
		// the empty ids are what end the paging.
		for (String last : new String[]{"{\"status\":1,\"book\":[]}", "{\"status\":1}", "{\"status\":0}"}) {
			ids = new StringBuilder();
			assertEquals(0, ResponseModel.parseSeriesBook(last, ids).size());
			assertEquals("", ids.toString());
		}
	}
}

/*
 * Drives the bookshop UI under Robolectric to check the bookshelf tab from end to end. Each test
 * starts the shop with ShopRunner and adds books from the detail pane. It then switches to the
 * shelf through the bottom bar and acts on shelf cells by click or long press. Results are checked
 * through visible text, started intents, the database, the download status and the book directory.
 * Views are found by the labels they show, and every wait polls with a timeout instead of sleeping
 * a fixed time.
 */
package com.bravano.vvportal.shop;

import android.content.Intent;
import android.view.View;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.BookshelfFragment;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.ThirdPartyLoginFragment;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static com.bravano.vvportal.shop.ShopScreens.fragment;
import static com.bravano.vvportal.shop.ShopScreens.tap;
import static com.bravano.vvportal.AppRunner.text;
import static com.bravano.vvportal.shop.ShopScreens.top;
import static com.bravano.vvportal.AppRunner.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bookshelf tab: what was added, open a book, long-press delete, download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class BookshelfTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	/**
	 * The topmost view in the aa_lyf_frag_container_rec container, where a tapped book's detail
	 * shows. Callers pass it to waitForText as a supplier, so each poll looks it up again after
	 * the detail changes.
	 */
	private static View detail(BookShopActivity shop) {
		return top(shop, R.id.aa_lyf_frag_container_rec);
	}

	/**
	 * Looked up fresh on each call, so it gives the BookshelfFragment's view as it is after the
	 * bottom bar switches tabs.
	 */
	private static View shelf(BookShopActivity shop) {
		return fragment(shop.getFragmentManager(), BookshelfFragment.class).getView();
	}

	/** The shelf cell showing the name. */
	private static View cell(BookShopActivity shop, String name) {
		View v = text(shelf(shop), name);
		// Climbs from the title's label to the direct child of the RecyclerView, which is the
		// whole cell. Clicks, long clicks and findViewById then act on the cell and not on the
		// label alone.
		while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Tapping the book opens its detail, and the author's name shows that the detail has loaded.
	 * The method waits for "On bookshelf" before switching tabs, so the shelf opens only after the
	 * add took effect. It returns with the shelf showing the book.
	 */
	private static BookShopActivity shopWithBookOnShelf(String book, String author) {
		BookShopActivity shop = ShopRunner.start();
		tap(shop.getWindow().getDecorView(), book);
		waitForText(() -> detail(shop), author);
		tap(detail(shop), "Add to bookshelf");
		waitForText(() -> detail(shop), "On bookshelf");
		tap(shop.findViewById(R.id.aa_lyf_bottom_bar), "Bookshelf");
		waitForText(() -> shelf(shop), book);
		return shop;
	}

	@Test
	public void shelfListsWhatWasAddedOpensItAndDeletesIt() throws Exception {
		BookShopActivity shop = shopWithBookOnShelf("The Little Fox", "Anna Berg");
		// A book just added and never opened shows "Not read yet".
		assertNotNull(text(shelf(shop), "Not read yet"));

		cell(shop, "The Little Fox").performClick();
		Intent[] started = new Intent[1];
		// Polls until an activity start is recorded. The one-element array carries the intent out
		// of the lambda, since a lambda cannot assign a local variable.
		assertTrue(AppRunner.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
		assertEquals(ViewerLoadingActivity.class.getName(), started[0].getComponent().getClassName());
		// 673 is The Little Fox's id, the same id later used for the collection check and the book
		// directory. The default -1 makes a missing extra fail.
		assertEquals(673, started[0].getIntExtra("bookId", -1));
		// The default true makes a missing shiDu extra fail, so the extra must be present and
		// false.
		assertFalse(started[0].getBooleanExtra("shiDu", true));

		cell(shop, "The Little Fox").performLongClick();
		// The cell is looked up again after each action rather than held as a view.
		View delete = cell(shop, "The Little Fox").findViewById(R.id.aa_lyf_btn_bs_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deletion completes asynchronously, so the test polls up to 5000 ms for the title to
		// leave the shelf.
		assertTrue(AppRunner.waitFor(() -> text(shelf(shop), "The Little Fox") == null, 5000));
		// The member's collection row for book 673 must be gone as well, not just the cell.
		assertFalse(WorkerDatabase.checkCollCount(MyApplication.member.id, 673, 1));
		// the detail still open under the recommend tab hears of it
		waitForText(() -> detail(shop), "Add to bookshelf");
	}

	@Test
	public void selectingTheShelfTakesTheMembersPurchasesFromTheServer() throws Exception {
		BookShopActivity shop = ShopRunner.start();
		tap(shop.getWindow().getDecorView(), "Owl at Night");
		waitForText(() -> detail(shop), "Log in to read");
		tap(detail(shop), "Log in to read");
		assertTrue(AppRunner.waitFor(() -> fragment(shop.getFragmentManager(), ThirdPartyLoginFragment.class) != null, 5000));
		AppRunner.logIn(shop, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		waitForText(() -> detail(shop), "Read");
		AppRunner.idleFor(1000);
		// Tapped from inside the open detail. Its "Read" label shows that the logged-in account
		// can read it.
		tap(detail(shop), "Rain in the Meadow");
		waitForText(() -> detail(shop), "Read");
		tap(detail(shop), "Add to bookshelf");
		waitForText(() -> detail(shop), "On bookshelf");

		// the shelf knows the book is bought only from consumptionRecord
		tap(shop.findViewById(R.id.aa_lyf_bottom_bar), "Bookshelf");
		waitForText(() -> shelf(shop), "Rain in the Meadow");
		// Checked within the cell itself, so another cell's label cannot satisfy it.
		waitForText(() -> cell(shop, "Rain in the Meadow"), "Not read yet");
		cell(shop, "Rain in the Meadow").performLongClick();
		// For a book the member owns, the long press offers Download rather than Buy.
		assertNotNull(text(cell(shop, "Rain in the Meadow"), "Download"));
	}

	/**
	 * The bottom button a long press shows, by charge, payment and download state, and where it
	 * leads; deleting a downloaded book takes its files and download record too.
	 */
	@Test
	public void bottomButtonFollowsChargeAndDownloadState() throws Exception {
		BookShopActivity shop = ShopRunner.start();
		tap(shop.getWindow().getDecorView(), "The Little Fox");
		waitForText(() -> detail(shop), "Anna Berg");
		tap(detail(shop), "Add to bookshelf");
		waitForText(() -> detail(shop), "On bookshelf");
		// Each pair holds a title and the label its detail shows once loaded. The three books
		// cover the free, guest-login and paid cases.
		for (String[] book : new String[][] {{"Owl at Night", "Log in to read"}, {"Rain in the Meadow", "Buy"}}) {
			AppRunner.idleFor(1000);
			tap(detail(shop), book[0]);
			waitForText(() -> detail(shop), book[1]);
			tap(detail(shop), "Add to bookshelf");
			waitForText(() -> detail(shop), "On bookshelf");
		}
		tap(shop.findViewById(R.id.aa_lyf_bottom_bar), "Bookshelf");
		waitForText(() -> shelf(shop), "Rain in the Meadow");
		// The paid, unbought cell shows its price.
		assertNotNull(text(cell(shop, "Rain in the Meadow"), "¥6.0"));

		// member-free book, guest: log in
		cell(shop, "Owl at Night").performLongClick();
		// aa_lyf_bs_bottom_bg is the bottom button; its label and target differ by case, as the
		// three cases below show.
		View login = cell(shop, "Owl at Night").findViewById(R.id.aa_lyf_bs_bottom_bg);
		assertNotNull(text(login, "Log in"));
		login.performClick();
		assertTrue(AppRunner.waitFor(() -> fragment(shop.getFragmentManager(), ThirdPartyLoginFragment.class) != null, 5000));
		// Closes the dialog so the shelf is on top again for the next case.
		ShopScreens.back(shop);

		// paid book, not bought: buy
		cell(shop, "Rain in the Meadow").performLongClick();
		View buy = cell(shop, "Rain in the Meadow").findViewById(R.id.aa_lyf_bs_bottom_bg);
		assertNotNull(text(buy, "Buy"));
		buy.performClick();
		assertTrue(AppRunner.waitFor(() -> fragment(shop.getFragmentManager(), PayFragment.class) != null, 5000));
		ShopScreens.back(shop);

		// free book: download, which runs to its end; then there is nothing left to download
		cell(shop, "The Little Fox").performLongClick();
		View download = cell(shop, "The Little Fox").findViewById(R.id.aa_lyf_bs_bottom_bg);
		assertNotNull(text(download, "Download"));
		download.performClick();
		// The progress bar turning GONE, within 20000 ms, marks the download as finished.
		assertTrue(AppRunner.waitFor(() -> cell(shop, "The Little Fox").findViewById(R.id.aa_lyf_bs_pb).getVisibility() == View.GONE, 20000));
		cell(shop, "The Little Fox").performLongClick();
		// Once the book is downloaded, a long press shows no bottom button at all.
		assertEquals(View.GONE, cell(shop, "The Little Fox").findViewById(R.id.aa_lyf_bs_bottom_bg).getVisibility());
		File files = new File(MyApplication.APP_BOOK_DIR, "673");
		assertTrue(files.isDirectory());
		// 3 is the status the test expects of a download that ran to its end. Further down, 0 is
		// expected once the record is gone.
		assertEquals(3, AppRunner.downloadStatus(673));

		// deleting it takes its files and its download with it
		cell(shop, "The Little Fox").findViewById(R.id.aa_lyf_btn_bs_delete).performClick();
		// The three conditions are polled together, because the cell, the directory and the record
		// may go at different moments.
		assertTrue(AppRunner.waitFor(() -> text(shelf(shop), "The Little Fox") == null && !files.exists() && AppRunner.downloadStatus(673) == 0, 5000));
	}

	/** A download stopped part way keeps its progress when it is started again from the shelf. */
	@Test
	public void restartedDownloadKeepsItsProgress() throws Exception {
		BookShopActivity shop = shopWithBookOnShelf("The Little Fox", "Anna Berg");
		// a partial file of the last page longer than the server's: the download stops there
		File partial = new File(MyApplication.APP_BOOK_DIR, "673/" + MD5.md5("files/pdf/b673/file/4") + ".pb.temp");
		// Creates the book directory if it is missing, so that the write below succeeds.
		partial.getParentFile().mkdirs();
		// 100000 zero bytes make this partial file longer than the server's copy, so the download
		// stops at this page.
		Files.write(partial.toPath(), new byte[100000]);
		cell(shop, "The Little Fox").performLongClick();
		cell(shop, "The Little Fox").findViewById(R.id.aa_lyf_bs_bottom_bg).performClick();
		// 2 is the status this test expects once the download stops at that page.
		assertTrue(AppRunner.waitFor(() -> AppRunner.downloadStatus(673) == 2, 20000));
		AppRunner.idleFor(1000);
		int progress = AppRunner.downloadInfo(673).dProgress;
		// A progress above 1 shows that earlier pages were counted before the stop.
		assertTrue("progress " + progress, progress > 1);

		// started again, and held before its first file
		synchronized (DownloadManager.getInstance().deleteLock) {
			// Holding DownloadManager's deleteLock holds the restarted download before its first
			// file. The progress read inside the block is therefore what the restart began from.
			cell(shop, "The Little Fox").performLongClick();
			cell(shop, "The Little Fox").findViewById(R.id.aa_lyf_bs_bottom_bg).performClick();
			assertTrue(AppRunner.waitFor(() -> AppRunner.downloadStatus(673) == 1, 20000));
			AppRunner.idleFor(1000);
			// The restart must keep the saved progress, not reset it.
			assertEquals(progress, AppRunner.downloadInfo(673).dProgress);
		}
		// it stops at the same file again
		assertTrue(AppRunner.waitFor(() -> AppRunner.downloadStatus(673) == 2, 20000));
		AppRunner.idleFor(1000);
	}
}

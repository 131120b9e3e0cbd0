/*
 * Exercises the book download pipeline end to end against the stub server on a faked wifi network.
 * Each test starts the app to the single-book home and drives downloads through ViewerModel and
 * DownloadManager. It then checks three things: the ordered local broadcasts captured by receiver,
 * the files under the book's folder, and rows in the download database. Several tests hold
 * DownloadManager.deleteLock while a download thread waits for its first file, so a stop, page
 * jump or second book lands at a fixed point.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.entity.ShelfItemContent;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.viewer.push.lcy.divide.PdfAnalytical;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.parser.TextXMLParser;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Books download from the stand-in server to page images and search XML; queue, stop, resume, errors, delete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The text each page's search XML of book 673 must hold, page 1 first.
	 */
	private static final String[] FOX_PAGES = {"The little fox woke up early in the forest.",
			"He followed the river to the old oak tree.", "An owl showed him the way over the hill.",
			"At night the little fox was home again."};

	/** "action:bookId" of every download broadcast, in the order the app sent them. */
	private final List<String> events = new ArrayList<>();
	/**
	 * bookId is recorded as -1 when the intent carries no keydownid.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			events.add(intent.getAction() + ":" + intent.getIntExtra("keydownid", -1));
		}
	};

	@Before
	public void setUp() {
		AppRunner.prepare();
		// The app stops downloads when the network is not wifi.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"adownwait", "adownstart", "adownok", "adownstop", "adownerror"}) {
			filter.addAction(a);
		}
		// Registered after prepare, which reset LocalBroadcastManager, so it reaches this test's
		// instance; tearDown unregisters it.
		BroadcastTool.registerLocalReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		BroadcastTool.unregisterLocalReceiver(receiver);
	}

	@Test
	public void readButtonDownloadsBookToPageImagesAndSearchXml() throws Exception {
		Activity home = startApp();
		ImageView read = home.findViewById(R.id.btn_single_book_buy_read);
		// Tapping only once the button shows btn_single_read ensures the click opens reading, not
		// another path.
		assertTrue(AppRunner.waitFor(() -> read.getDrawable() != null
				&& shadowOf(read.getDrawable()).getCreatedFromResId() == R.mipmap.btn_single_read, 10000));
		read.performClick();
		Activity loading = AppRunner.nextActivity(home, ViewerLoadingActivity.class, 10000).get();

		awaitEvent("adownok:673");
		assertTrue(events.indexOf("adownwait:673") < events.indexOf("adownstart:673"));
		assertFalse(events.contains("adownerror:673") || events.contains("adownstop:673"));
		for (int n = 1; n <= FOX_PAGES.length; n++) {
			// Each page needs both a non-empty .cdh and .cdhh file; a missing file also has length
			// 0 and fails here.
			assertTrue(book(673, "bookinfo/g_" + n + ".cdh").length() > 0);
			assertTrue(book(673, "bookinfo/g_" + n + ".cdhh").length() > 0);
			assertEquals(FOX_PAGES[n - 1], pageText(673, n));
		}
		// Status 3 after a finished download; the stopped cases below expect 2.
		assertEquals(3, AppRunner.downloadStatus(673));
		// the video comes as its pieces only, listed where the playlist reads them
		assertTrue(book(673, "673_3/piece_2.ts").exists());
		assertFalse(book(673, "673_3/river.m3u8").exists());
		// Two type-7 rows filed under DownloadConst.MAX_BOOK_PAGENO and two pieces with status 1
		// are expected for the book's video.
		assertEquals(2, count("select * from book_download_file where file_book_id = 673 and file_type = 7"
				+ " and file_pageno = " + DownloadConst.MAX_BOOK_PAGENO));
		assertEquals(2, count("select * from video_piece where piece_book_id = 673 and piece_load_status = 1"));
		// page 1 is there, so the loading screen hands over to the reader
		assertTrue(AppRunner.waitFor(loading::isFinishing, 10000));
	}

	@Test
	public void partialFileResumesAndStoppedBookRestarts() throws Exception {
		startApp();
		// a download cut short left the first bytes of the fox image
		String url = "files/pdf/b673/media/fox.png";
		// 32 bytes of recognisable content standing in the .temp file.
		byte[] partial = "PARTIAL-PARTIAL-PARTIAL-PARTIAL-".getBytes("UTF-8");
		// Files are stored under the MD5 of their relative URL inside the book folder, with .temp
		// while unfinished.
		File image = book(673, MD5.md5(url));
		image.getParentFile().mkdirs();
		Files.write(new File(image.getPath() + ".temp").toPath(), partial);
		ViewerModel.getInstance().downloadBook(673);
		awaitEvent("adownok:673");
		byte[] whole;
		// The whole file as served, fetched directly for the byte comparison.
		try (InputStream in = new URL("https://download.example/" + url + ".crypt").openStream()) {
			whole = readAll(in);
		}
		byte[] got = Files.readAllBytes(image.toPath());
		assertEquals(whole.length, got.length);
		// the file goes on from the partial file's last byte (Range: bytes=N-1-)
		assertArrayEquals(Arrays.copyOf(partial, partial.length - 1), Arrays.copyOf(got, partial.length - 1));
		assertArrayEquals(Arrays.copyOfRange(whole, partial.length - 1, whole.length),
				Arrays.copyOfRange(got, partial.length - 1, got.length));

		// stop while the thread waits for its first file, then start again
		synchronized (DownloadManager.getInstance().deleteLock) {
			ViewerModel.getInstance().downloadBook(679);
			awaitEvent("adownstart:679");
			ViewerModel.getInstance().stopDownloadById(679);
			awaitEvent("adownstop:679");
		}
		// A further second of looper time lets late posts run before the status is read.
		AppRunner.waitFor(() -> false, 1000);
		assertEquals(2, AppRunner.downloadStatus(679));
		assertFalse(book(679, "bookinfo/g_1.cdh").exists());
		// opened to read (not offline) and left before the reader showed: the download stops again
		synchronized (DownloadManager.getInstance().deleteLock) {
			events.clear();
			// Opening to read starts both the download and the loading screen; destroying the
			// screen before the reader shows must stop the download.
			ViewerModel.getInstance().openBookLoadingAct(679, true, false);
			ActivityController<ViewerLoadingActivity> loading = AppRunner.nextActivity(null, ViewerLoadingActivity.class, 10000);
			awaitEvent("adownstart:679");
			// Takes the loading screen down through its lifecycle while the lock still holds the
			// download.
			loading.pause().stop().destroy();
			awaitEvent("adownstop:679");
		}
		AppRunner.waitFor(() -> false, 1000);
		assertEquals(2, AppRunner.downloadStatus(679));
		// With the lock free, the third start runs to completion.
		ViewerModel.getInstance().downloadBook(679);
		awaitEvent("adownok:679");
		assertTrue(book(679, "bookinfo/g_3.cdhh").exists());
	}

	@Test
	public void errorStatusStopsBookWithOneError() throws Exception {
		startApp();
		// a partial file longer than the server's file: the server answers 416
		File body = book(674, MD5.md5("files/pdf/b674/file/1") + ".pb.temp");
		body.getParentFile().mkdirs();
		Files.write(body.toPath(), new byte[100000]);
		ViewerModel.getInstance().downloadBook(674);
		awaitEvent("adownstop:674");
		AppRunner.waitFor(() -> false, 1000);
		// Exactly one error broadcast is allowed; the event list is the failure message.
		assertEquals(events.toString(), 1, events.stream().filter("adownerror:674"::equals).count());
		assertFalse(events.contains("adownok:674"));
		assertEquals(2, AppRunner.downloadStatus(674));
	}

	@Test
	public void pageJumpFetchesThePagesToReadFirstAndTheBookStillCompletes() throws Exception {
		startApp();
		// Records the jump page and whether the images of pages 1 and 3 exist at the moment "over"
		// arrives.
		BroadcastReceiver jump = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add("over:" + intent.getIntExtra("jumpPageNo", -1) + ":" + CommonUtils.imageExists(673, 1)
						+ ":" + CommonUtils.imageExists(673, 3));
			}
		};
		BroadcastTool.registerLocalReceiver(jump, new IntentFilter("com.startia.yumenhu.viwer.push.downloadpdf.over"));
		// the reader of a 4-page book asks for page 3 while the download waits for its first file
		ConstantsSelf.allPageNo = 4;
		synchronized (DownloadManager.getInstance().deleteLock) {
			ViewerModel.getInstance().downloadBook(673);
			awaitEvent("adownstart:673");
			DownloadManager.getInstance().pdfJump(673, MyApplication.member.id, true, true, 3);
			AppRunner.waitFor(() -> false, 1000);
		}
		awaitEvent("adownok:673");
		BroadcastTool.unregisterLocalReceiver(jump);
		// "over:3:false:true" means page 3 was there before page 1, and it must come before the
		// book's ok; both indexOf checks together also require it to exist.
		assertTrue(events.toString(), events.indexOf("over:3:false:true") >= 0
				&& events.indexOf("over:3:false:true") < events.indexOf("adownok:673"));
		// Exactly one "over" broadcast, so the jump is not answered twice.
		assertEquals(1, events.stream().filter(e -> e.startsWith("over:")).count());
		for (int n = 1; n <= FOX_PAGES.length; n++) {
			assertEquals(FOX_PAGES[n - 1], pageText(673, n));
		}
	}

	@Test
	public void notWifiDialogStopsEveryQueuedBook() throws Exception {
		Activity home = startApp();
		// The lock holds both download threads at their first file, so neither can finish before
		// wifi leaves.
		synchronized (DownloadManager.getInstance().deleteLock) {
			ViewerModel.getInstance().downloadBook(673);
			awaitEvent("adownstart:673");
			ViewerModel.getInstance().downloadBook(679);
			awaitEvent("adownstart:679");
			// the phone leaves wifi; the user answers the dialog by stopping the downloads
			ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
			home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertTrue(AppRunner.waitFor(() -> home.getFragmentManager().findFragmentByTag("frag_not_wifi") != null
					&& home.getFragmentManager().findFragmentByTag("frag_not_wifi").getView() != null, 10000));
			// The negative button of the not-wifi dialog is the choice that stops the downloads.
			home.getFragmentManager().findFragmentByTag("frag_not_wifi").getView()
					.findViewById(R.id.aa_lyf_alert_dialog_btn_neg).performClick();
			awaitEvent("adownstop:673");
			awaitEvent("adownstop:679");
		}
		// 1.5 s more of looper time, so a late ok would be caught.
		AppRunner.waitFor(() -> false, 1500);
		assertFalse(events.contains("adownok:673") || events.contains("adownok:679"));
		assertEquals(2, AppRunner.downloadStatus(673));
		assertEquals(2, AppRunner.downloadStatus(679));
	}

	@Test
	public void newerBookTakesTheThreadAndTheOlderWaitsThenFinishes() throws Exception {
		startApp();
		synchronized (DownloadManager.getInstance().deleteLock) {
			ViewerModel.getInstance().downloadBook(673);
			awaitEvent("adownstart:673");
			ViewerModel.getInstance().downloadBook(679);
			awaitEvent("adownstart:679");
		}
		awaitEvent("adownok:673");
		assertTrue(events.contains("adownok:679"));
		List<String> order = new ArrayList<>();
		for (String e : events) {
			// Collapses runs of the same event, since wait and start can repeat back to back; only
			// the changes are compared.
			if (order.isEmpty() || !order.get(order.size() - 1).equals(e)) {
				order.add(e);
			}
		}
		// 679 takes the thread from 673: 673 goes back to waiting, 679 starts and finishes, then
		// 673 waits, starts again and completes.
		assertEquals(Arrays.asList("adownwait:673", "adownstart:673", "adownwait:679", "adownwait:673", "adownstart:679",
				"adownok:679", "adownwait:673", "adownstart:673", "adownok:673"), order);
	}

	@Test
	public void deleteRemovesRowsAndFiles() throws Exception {
		startApp();
		ViewerModel.getInstance().downloadBook(673);
		awaitEvent("adownok:673");

		// delete from the shelf, as the bookshelf does
		ShelfItem item = new ShelfItem(1, 0, 0, 2, 1, new ShelfItemContent(673, "The Little Fox", "", 1, 0, 0), 3, 100);
		// Same order as the shelf: stop the download, clear its rows, then delete its files.
		ViewerModel.getInstance().stopDownloadByItem(item);
		ViewerModel.getInstance().clearDownloadInfoByItem(item);
		WorkerDatabase.deleteFileByItem(item);
		String[] tables = {"book_download_file where file_book_id", "book_download_info where book_id",
				"book_viewer_info where book_id", "media_list where media_book_id", "video_piece where piece_book_id",
				"book_link where link_book_id", "book_menu where menu_book_id"};
		// book(673, "") is the book folder itself; deletion may finish later, so this waits up to
		// 10 s for the folder to go and for all seven tables to hold no row for 673.
		assertTrue(AppRunner.waitFor(() -> !book(673, "").exists()
				&& java.util.Arrays.stream(tables).allMatch(t -> count("select * from " + t + " = 673") == 0), 10000));
	}

	// ------------------------------------------------------------------ helpers

	private Activity startApp() {
		// Expects the single-book home, the build this class runs against.
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		return AppRunner.nextActivity(welcome, SingleBookActivity.class, 20000).get();
	}

	private void awaitEvent(String event) {
		// Up to 30 s; the failure message lists every event seen.
		boolean seen = AppRunner.waitFor(() -> events.contains(event), 30000);
		assertTrue(event + " not in " + events, seen);
	}

	private static File book(int bookId, String rel) {
		// Path of a file under the book's folder; an empty rel gives the folder itself.
		return new File(MyApplication.APP_BOOK_DIR + "/" + bookId + "/" + rel);
	}

	private static String pageText(int bookId, int page) throws Exception {
		// One search XML per page, numbered from 1.
		try (InputStream in = new FileInputStream(book(bookId, "searchXml/" + page + ".xml"))) {
			return new TextXMLParser().getPageContent(in);
		}
	}

	private static int count(String sql) {
		SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
		// Counts rows through the cursor; try-with-resources closes the cursor before finally
		// closes the database.
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.getCount();
		} finally {
			DownloadDBTool.getInstance().closeDatabase();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads to end of stream in 8 KB chunks.
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}

/*
 * Tests the EPUB reader FullscreenActivity on a small book that setUp writes to a zip. The book
 * has a mimetype entry, a container.xml that points at OEBPS/content.opf, a package with two spine
 * chapters, and an NCX table of contents. Each test starts the activity through readIntent and
 * open, then polls with AppRunner.waitFor while pages are laid out and drawn off the main flow.
 * Pages are read through the ViewPager's adapter and the position-keyed bitmap cache
 * MyApplication.mycache. tearDown deletes the file and its two parent folders so each test starts
 * from a fresh book.
 */
package com.fennovio.builder;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;

import cn.touchv.hdlg.b.R;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.fennovio.EPUBNativeClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The EPUB reader, started by an intent on the book at mnt/sdcard/1.epub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StaticLayout needs real text measuring to split pages
public class EpubReaderTest {
	/**
	 * A relative path, so the book lands under the test process's working directory.
	 */
	private final File book = new File("mnt/sdcard/1.epub");
	private FullscreenActivity reader;
	private ViewPager pager;

	@Before
	public void setUp() throws IOException {
		book.getParentFile().mkdirs();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(book));
		put(z, "mimetype", "application/epub+zip");
		// container.xml is how the reader finds the package document; its full-path must match the
		// OPF entry written next.
		put(z, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		// The spine lists c1 before c2, which fixes the section order; manifest hrefs are relative
		// to OEBPS.
		put(z, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Test Book</dc:title><dc:creator>Ann Author</dc:creator></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		// The second navPoint targets #start, the id that chapter gives each heading.
		put(z, "OEBPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
				+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"text/ch1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"text/ch2.xhtml#start\"/></navPoint>"
				+ "</navMap></ncx>");
		put(z, "OEBPS/text/ch1.xhtml", chapter("One", "First"));
		put(z, "OEBPS/text/ch2.xhtml", chapter("Two", "Second"));
		// Closing writes the zip's central directory; without it the file cannot be opened as a
		// zip.
		z.close();
	}

	@After
	public void tearDown() {
		// Deletes innermost first, because File.delete returns false, without throwing, on a
		// folder that still has entries.
		book.delete();
		book.getParentFile().delete();
		book.getParentFile().getParentFile().delete();
	}

	@Test
	public void readerOpensPagesIntoSecondSectionShowsTocAndBackTwiceExits() {
		open();
		// At open the pager holds only the first section, so its page count must equal
		// allSectionInfo.get(1). At least two pages are needed for the steps to firstSection - 2
		// below.
		int firstSection = ((ImagePagerAdapter) pager.getAdapter()).parser.allSectionInfo.get(1);
		assertEquals(firstSection, pager.getAdapter().getCount());
		assertTrue(firstSection > 1);
		// A page's bitmap enters the cache only after it is drawn, so null means not drawn yet.
		assertTrue(AppRunner.waitFor(() -> shown(0) != null, 10000));

		// Reaching the last page appends the second section; its first page differs from the book's first.
		// As a reader turns page by page, the pages before the last are drawn by then, so no page task
		// moves the engine's one current section while the next is appended.
		pager.setCurrentItem(firstSection - 2);
		assertTrue(AppRunner.waitFor(this::allPagesShown, 10000));
		pager.setCurrentItem(firstSection - 1);
		// Stepping onto the first section's last page makes the adapter append the second section,
		// so the count grows past firstSection.
		assertTrue(AppRunner.waitFor(() -> pager.getAdapter().getCount() > firstSection, 5000));
		// Position firstSection is the first page of the appended second section.
		pager.setCurrentItem(firstSection);
		assertTrue(AppRunner.waitFor(() -> shown(firstSection) != null, 10000));
		// sameAs compares the pixels, so this checks the second section's content, not just that a
		// bitmap exists.
		assertFalse(shown(firstSection).sameAs(shown(0)));

		reader.findViewById(R.id.epub_bottom_mue).performClick();
		EpubMueActivity toc = AppRunner.nextActivity(reader, EpubMueActivity.class, 5000).get();
		// The table-of-contents activity must be declared in the manifest, or resolveActivity
		// returns null.
		assertNotNull(resolve(toc.getIntent()));
		List<String> texts = AppRunner.texts(toc.getWindow().getDecorView());
		// The visible texts in order: the OPF title and creator, then each NCX label followed by
		// its number.
		assertEquals(Arrays.asList("Test Book", "Ann Author", "Chapter One", "1", "Chapter Two", "2"), texts);
		toc.finish();

		// The first back press only shows the exit toast compared below and keeps the reader open.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(reader.isFinishing());
		assertEquals("\u518d\u6309\u4e00\u6b21\u9000\u51fa\u9605\u8bfb", ShadowToast.getTextOfLatestToast());
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		// After the exit the EPUBNativeClass section count is back to 0.
		assertEquals(0, EPUBNativeClass.getEpubSectionSum());
	}

	@Test
	public void fontSizeLaysTheBookOutAgainFromAnySection() {
		open();
		int pages40 = pager.getAdapter().getCount();
		pager.setCurrentItem(pages40 - 1);
		// Moving to the last page appends section 2, so the font change below happens while a
		// later section is loaded.
		assertTrue(AppRunner.waitFor(() -> pager.getAdapter().getCount() > pages40, 5000));

		// Laid out again while reading section 2, the pages still map from section 1 on.
		reader.findViewById(R.id.font_size_a).performClick();
		assertTrue(AppRunner.waitFor(() -> pager.getAdapter().getCount() < pages40, 10000));
		assertTrue(AppRunner.waitFor(() -> shown(pager.getCurrentItem()) != null, 10000));
		reader.findViewById(R.id.font_size_e).performClick();
		assertTrue(AppRunner.waitFor(() -> pager.getAdapter().getCount() > pages40, 10000));
		assertTrue(AppRunner.waitFor(() -> shown(pager.getCurrentItem()) != null && allPagesShown(), 10000));

		// View_back finishes at once, unlike the back key, which needs two presses.
		reader.findViewById(R.id.View_back).performClick();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void missingBookShowsNoticeAndAnyKeyExits() {
		// Removed before start, so the activity finds no book and shows its notice instead of
		// pages.
		book.delete();
		reader = Robolectric.buildActivity(FullscreenActivity.class, readIntent()).setup().get();
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertTrue(shadowOf(notice).getMessage().toString().contains("mnt/sdcard/1.epub"));
		// Volume up stands for any key; the notice must close the reader on it.
		notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(reader.isFinishing());
	}

	/** The intent another app sends; the manifest must let it in. */
	private Intent readIntent() {
		// An explicit component intent, as another app would send it.
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), FullscreenActivity.class.getName());
		intent.putExtra("BOOKID", 1).putExtra("BOOKPATH", "/sdcard/other.epub");
		// Exported must be true for an intent from outside the app; if resolveActivity finds
		// nothing, this line throws NullPointerException.
		assertTrue(resolve(intent).activityInfo.exported);
		return intent;
	}

	private void open() {
		reader = Robolectric.buildActivity(FullscreenActivity.class, readIntent()).setup().get();
		pager = reader.findViewById(R.id.viewpager);
		// The adapter is set only after the book is parsed, so the pager is polled for up to 10 s
		// until it holds pages.
		assertTrue(AppRunner.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0, 10000));
	}

	/** The bitmap of the page at a position once it has been drawn (pages are cached by position). */
	private static Bitmap shown(int position) {
		return MyApplication.mycache.getBitmapFromCache(position);
	}

	/** Every page the pager holds shows its bitmap. */
	private boolean allPagesShown() {
		// Only the pages the pager currently keeps as children are checked; a page still waiting
		// for its bitmap has no BitmapDrawable.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (!(((ImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
				return false;
			}
		}
		// False for an empty pager, so waiting goes on until pages exist.
		return pager.getChildCount() > 0;
	}

	private static ResolveInfo resolve(Intent intent) {
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
	}

	private static String chapter(String title, String word) {
		// id "start" is the anchor the NCX's second navPoint points at.
		StringBuilder b = new StringBuilder("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1 id=\"start\">Chapter " + title + "</h1>");
		for (int i = 0; i < 6; i++) {
			// &amp; keeps the XHTML well formed; six long paragraphs make each chapter span more
			// than one page, which the first test asserts.
			b.append("<p>").append(word).append(" paragraph ").append(i).append(" with some words to fill a line &amp; more text here.</p>");
		}
		return b.append("</body></html>").toString();
	}

	private static void put(ZipOutputStream z, String name, String text) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}
}

/*
 * Turns the open book's downloaded, encrypted files into what the page views ask for: page sizes,
 * page bitmaps cut to a patch, text lines of words, and boxes of search hits. A 0-based page
 * argument becomes the 1-based file number in imagePath and openXml. Every file read passes the
 * device key from key(), which is read once and kept. getPageSize serves both the size table and
 * scaledRects, which turns the XML's character boxes into the units the bitmaps are drawn in, so
 * highlighted text lies over the image. The book itself and its page count come from the shared
 * state in ConstantsSelf.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.viewer.linkentity.BookMenu;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.parser.TextXMLParser;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.viewer.push.util.ViewerUtil;

import java.io.File;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The document of the open book (ConstantsSelf.bookId), read from what the download left on disk:
 * the encrypted page images bookinfo/g_N.cdh (fitted in 600x600) and g_N.cdhh (fitted in the
 * window), and the page text searchXml/N.xml (N 1-based). Page arguments are 0-based. Page units
 * are the pixels of the window-sized image g_N.cdhh; text boxes are scaled into them.
 */
public class ShiftCore
{
	private final Context mContext;
	/**
	 * Device key passed to every decrypt; read lazily by key() and left null when reading it
	 * threw.
	 */
	private String mKey;
	/**
	 * Set after the first read attempt whether or not it worked, so a failed read is not tried
	 * again.
	 */
	private boolean mKeyRead;
	// Sizes of pages whose image exists, by image path (the path names the book).
	private final Map<String, PointF> mPageSizes = new ConcurrentHashMap<String, PointF>();

	public ShiftCore(Context context) {
		mContext = context;
	}

	/**
	 * A trial read shows only the free pages.
	 */
	public int countPages() {
		return ConstantsSelf.isFreeRead ? ConstantsSelf.bookFreePages : ConstantsSelf.pdfTotalpages;
	}

	/**
	 * Size of the page's window-sized image. A page not downloaded yet gets the book's page size
	 * (book info) fitted in the window like the images are.
	 */
	public PointF getPageSize(int page) {
		// The small image's path is the cache key; the window-sized file is this path plus "h".
		String path = imagePath(page);
		PointF size = mPageSizes.get(path);
		// Only the window-sized file is checked, and only its bounds are decoded
		// (inJustDecodeBounds, no pixels). Only a positive size is cached, so a page that arrives
		// later is measured on a later call instead of keeping the book size.
		if (size == null && new File(path + "h").exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileCache.getBitmap(path, page + 1, key(), options, true);
			if (options.outWidth > 0 && options.outHeight > 0) {
				size = new PointF(options.outWidth, options.outHeight);
				mPageSizes.put(path, size);
			}
		}
		if (size == null)
			return bookPageSize();
		// A copy, so a caller that changes the returned point cannot change the cached size.
		return new PointF(size.x, size.y);
	}

	/**
	 * [page][0] width, [page][1] height of pages 0..count-1.
	 */
	public int[][] getPageSizes(int count) {
		// A count of 0 gives an empty array; each page may decode bounds once, then hits the
		// cache.
		int[][] sizes = new int[count][2];
		for (int i = 0; i < count; i++) {
			PointF size = getPageSize(i);
			sizes[i][0] = (int) size.x;
			sizes[i][1] = (int) size.y;
		}
		return sizes;
	}

	/**
	 * The page drawn at sizeX x sizeY, cut to the patch (patchX, patchY, patchW, patchH) of that;
	 * hd takes the window-sized image, else the small one. tag only names the caller. Null when
	 * the patch is empty or the page has no image (a missing page inside the book shows the blank
	 * page).
	 */
	public Bitmap drawPage(int tag, int page, int sizeX, int sizeY, int patchX, int patchY, int patchW, int patchH, boolean hd) {
		// A zero or negative size or patch would make createBitmap fail, so it is refused before
		// any file is read.
		if (sizeX <= 0 || sizeY <= 0 || patchW <= 0 || patchH <= 0)
			return null;
		Bitmap src = FileCache.getBitmap(imagePath(page), page + 1, key(), new BitmapFactory.Options(), hd);
		if (src == null)
			return null;
		Bitmap bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		// The image is stretched to sizeX x sizeY and then moved so the patch corner lands at
		// (0,0). Example: a 600x800 image, size 1200x1600 and patch (600, 800, 600, 800) gives
		// scale 2 and shift (-600, -800), so bm holds the lower right quarter.
		matrix.setScale(sizeX / (float) src.getWidth(), sizeY / (float) src.getHeight());
		matrix.postTranslate(-patchX, -patchY);
		new Canvas(bm).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		// Only bm leaves this method, so the decoded source is freed at once instead of waiting
		// for the collector.
		src.recycle();
		return bm;
	}

	/**
	 * Page images carry no forms or annotations, so an update leaves the drawing as it is: a copy
	 * of the held bitmap (null when none is held).
	 */
	public Bitmap updatePage(BitmapHolder h, int page, int sizeX, int sizeY, int patchX, int patchY, int patchW, int patchH) {
		Bitmap old = h.getBm();
		if (old == null || old.isRecycled())
			return null;
		return old.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * The page text as lines of words, in page units; no text gives no lines.
	 */
	public TextWord[][] textLines(int page) {
		// A page with no text XML content gives an empty array, not null.
		String content = new TextXMLParser().getPageContent(openXml(page));
		if (content == null)
			return new TextWord[0][];
		// Every character is asked for, by its 1-based position: "ab c" asks for sites 1, 2, 3 and
		// 4.
		ArrayList<Integer> sites = new ArrayList<Integer>();
		for (int i = 1; i <= content.length(); i++)
			sites.add(i);
		HashMap<Integer, RectF> rects = scaledRects(page, sites);

		ArrayList<TextWord[]> lines = new ArrayList<TextWord[]>();
		ArrayList<TextWord> line = new ArrayList<TextWord>();
		TextWord word = null;
		RectF prev = null;
		for (int i = 0; i < content.length(); i++) {
			// The map is keyed by the same 1-based site, hence i + 1.
			RectF box = rects.get(i + 1);
			char c = content.charAt(i);
			// A character off the previous one's line starts a new line.
			if (prev != null && box != null && !sameLine(prev, box)) {
				if (word != null)
					line.add(word);
				word = null;
				if (!line.isEmpty())
					lines.add(line.toArray(new TextWord[line.size()]));
				line.clear();
			}
			// Whitespace closes the current word even when it has no box; a non-space character
			// without a box joins no word and does not move prev, so it neither breaks a line nor
			// a word.
			if (Character.isWhitespace(c)) {
				if (word != null)
					line.add(word);
				word = null;
			} else if (box != null) {
				if (word == null)
					word = new TextWord();
				word.add(box, c);
			}
			if (box != null)
				prev = box;
		}
		// The last word and line are flushed here, since no later character triggers the break.
		if (word != null)
			line.add(word);
		if (!line.isEmpty())
			lines.add(line.toArray(new TextWord[line.size()]));
		return lines.toArray(new TextWord[lines.size()][]);
	}

	/**
	 * Boxes of the hits of text on the page (case ignored, as the full-text search does), one per
	 * hit and line, in page units. Null when the page has no text, empty when nothing is found.
	 */
	public RectF[] searchPage(int page, String text) {
		// An empty query gives null, the same answer as a page without text.
		if (text == null || text.length() == 0)
			return null;
		String content = new TextXMLParser().getPageContent(openXml(page));
		if (content == null)
			return null;
		ArrayList<int[]> hits = new ArrayList<int[]>();
		ArrayList<Integer> sites = new ArrayList<Integer>();
		// The query is quoted, so characters such as "." or "*" match themselves and not as a
		// pattern.
		Matcher m = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE).matcher(content);
		while (m.find()) {
			// Matcher.find resumes after the previous hit, so hits never overlap: "aa" in "aaa" is
			// found once.
			hits.add(new int[] { m.start(), m.end() });
			for (int i = m.start(); i < m.end(); i++)
				sites.add(i + 1);
		}
		if (hits.isEmpty())
			return new RectF[0];
		// The boxes of all hits are fetched in one parse of the XML.
		HashMap<Integer, RectF> rects = scaledRects(page, sites);
		ArrayList<RectF> boxes = new ArrayList<RectF>();
		for (int[] hit : hits) {
			RectF box = null;
			// Characters of one hit are united while they stay on the box's line. Example: a
			// 5-character hit whose last 2 characters wrap gives two boxes, one per line;
			// characters without a box are passed over.
			for (int i = hit[0]; i < hit[1]; i++) {
				RectF r = rects.get(i + 1);
				if (r == null)
					continue;
				if (box != null && sameLine(box, r)) {
					box.union(r);
				} else {
					if (box != null)
						boxes.add(box);
					box = new RectF(r);
				}
			}
			if (box != null)
				boxes.add(box);
		}
		return boxes.toArray(new RectF[boxes.size()]);
	}

	/**
	 * The book's menu from the server (data.zip menu.txt), shown only when the book says it has
	 * one; null when there is none.
	 */
	public OutlineItem[] getOutlineByServer() {
		ArrayList<BookMenu> menus = ConstantsSelf.bookMenuArray;
		if (!ConstantsSelf.isHavingOutLine || menus == null || menus.isEmpty())
			return null;
		OutlineItem[] items = new OutlineItem[menus.size()];
		for (int i = 0; i < items.length; i++) {
			BookMenu menu = menus.get(i);
			items[i] = new OutlineItem(menu.getMeunLevel(), menu.getMenuValue(), menu.getMenuPage());
		}
		return items;
	}

	/**
	 * Page images and their text carry no link annotations (the book's link boxes are shown by
	 * MediaManager), so no page has links.
	 */
	public LinkInfo[] getPageLinks(int page) {
		return null;
	}

	/**
	 * Forgets the page sizes read for the closing book.
	 */
	public void onDestroys() {
		mPageSizes.clear();
	}

	// Pages are images: no form widgets and no annotations.

	public boolean setFocusedWidgetText(int page, String text) {
		return true;
	}

	public void setFocusedWidgetChoiceSelected(String[] selected) {
	}

	public PassClickResult passClickEvent(int page, float x, float y) {
		return new PassClickResult(false);
	}

	public RectF[] getWidgetAreas(int page) {
		return new RectF[0];
	}

	public void addStrikeOutAnnotation(int page, RectF[] lines) {
	}

	/**
	 * Page 0 reads bookinfo/g_1.cdh of the book in ConstantsSelf.bookId.
	 */
	private static String imagePath(int page) {
		return MyApplication.APP_BOOK_DIR + "/" + ConstantsSelf.bookId + "/bookinfo/g_" + (page + 1) + ".cdh";
	}

	/**
	 * Decrypted anew on every call, so textLines and searchPage each read the XML twice: once for
	 * the content, once for the boxes.
	 */
	private InputStream openXml(int page) {
		return FileCache.decryptXml(DownloadTool.getSearchXmlPath(ConstantsSelf.bookId, page + 1), key());
	}

	/**
	 * Boxes of the characters at the 1-based sites, scaled from the XML's page size to page units.
	 */
	private HashMap<Integer, RectF> scaledRects(int page, ArrayList<Integer> sites) {
		Text text = new TextXMLParser().getSearchTextRects(openXml(page), sites, page + 1);
		HashMap<Integer, RectF> rects = text.getTextRects();
		RectF pageRect = text.getPageRect();
		// Boxes are scaled only against a non-empty XML page; otherwise they stay in XML units.
		// Example: an XML page of 595x842 and a page size of 1190x1684 give sx = sy = 2.
		if (pageRect.width() > 0 && pageRect.height() > 0) {
			PointF size = getPageSize(page);
			float sx = size.x / pageRect.width();
			float sy = size.y / pageRect.height();
			for (RectF r : rects.values())
				r.set(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy);
		}
		return rects;
	}

	/**
	 * b lies on a's line when its vertical centre is within a's height.
	 */
	private static boolean sameLine(RectF a, RectF b) {
		// Not symmetric: b's centre is tested against a's height only, so a tall a can take in a
		// short b but not the other way round.
		float cy = b.centerY();
		return cy >= a.top && cy <= a.bottom;
	}

	private PointF bookPageSize() {
		float boxW = MyApplication.mWindowWidthPixels;
		float boxH = MyApplication.mWindowHeightPixels;
		if (ConstantsSelf.pdfWidth <= 0 || ConstantsSelf.pdfHeight <= 0)
			return new PointF(boxW, boxH);
		// The book page is fitted inside the window keeping its shape. Example: window 1080x1920,
		// book 600x800: scale = min(1.8, 2.4) = 1.8, giving 1080x1440. Without book sizes the
		// whole window is used.
		float scale = Math.min(boxW / ConstantsSelf.pdfWidth, boxH / ConstantsSelf.pdfHeight);
		return new PointF((int) (ConstantsSelf.pdfWidth * scale), (int) (ConstantsSelf.pdfHeight * scale));
	}

	/**
	 * Synchronized, since page sizes, bitmaps and text may be asked from several threads and the
	 * key must be read only once.
	 */
	private synchronized String key() {
		if (!mKeyRead) {
			try {
				mKey = ViewerUtil.getDeviceId(mContext);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			mKeyRead = true;
		}
		return mKey;
	}
}

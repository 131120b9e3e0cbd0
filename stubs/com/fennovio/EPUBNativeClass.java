/*
 * Stand-in for the native EPUB typesetting engine (a JNI library that is not available here): a
 * plain Java renderer. It reads the EPUB it is given with java.util.zip (META-INF/container.xml,
 * the OPF's metadata, manifest and spine, the NCX or nav table of contents), strips each section's
 * XHTML to text, lays the text out with StaticLayout for the page size, font, spacing and borders
 * set, and draws pages as bitmaps in the colours set. Sections and pages are 1-based.
 */
package com.fennovio;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EPUBNativeClass {

	// Settings (kept across books)
	private static Typeface typeface = Typeface.DEFAULT;
	private static int fontSize = 40;
	private static int charSpace;
	private static int lineSpace;
	private static int borderUp;
	private static int borderDown;
	private static boolean parseLink;
	private static int backColor = Color.WHITE;
	private static int fontColor = Color.BLACK;

	// The open book
	private static ZipFile zip;
	/** Zip entry names of the spine items; section n is sections.get(n - 1). */
	private static final ArrayList<String> sections = new ArrayList<String>();
	/** Plain text of the sections read so far. */
	private static final Map<Integer, String> sectionText = new HashMap<Integer, String>();
	private static final ArrayList<EpubToc> toc = new ArrayList<EpubToc>();
	private static Metadata metadata = emptyMetadata();

	// The current section and its pages
	private static int section;
	private static int pageWidth, pageHeight;
	private static TextPaint paint;
	private static StaticLayout layout;
	/** First line of each page of the current section. */
	private static final ArrayList<Integer> pageLines = new ArrayList<Integer>();

	/** Loads the font used for the text from the app's assets. */
	public static synchronized void setFontFileData(String assetPath, AssetManager assets) {
		typeface = Typeface.createFromAsset(assets, assetPath);
	}

	/** Text size in pixels. */
	public static synchronized void setEpubFontSize(int size) {
		fontSize = size;
	}

	/** Extra space between characters in pixels. */
	public static synchronized void setEpubCharSpace(int space) {
		charSpace = space;
	}

	/** Extra space between lines in pixels. */
	public static synchronized void setEpubLineSpace(int space) {
		lineSpace = space;
	}

	/** Blank space above and below the text of a page, in pixels. */
	public static synchronized void setEpubBorder(int up, int down) {
		borderUp = up;
		borderDown = down;
	}

	/** Whether links are parsed; a text-only page has no link areas, so this is only kept. */
	public static synchronized void setEpubParseLink(boolean parse) {
		parseLink = parse;
	}

	public static synchronized void setEpubBackColor(int r, int g, int b, int a) {
		backColor = Color.argb(a, r, g, b);
	}

	public static synchronized void setEpubFontColor(int r, int g, int b, int a) {
		fontColor = Color.argb(a, r, g, b);
	}

	/** Opens the book at path; false if it is not a readable EPUB. */
	public static synchronized boolean openEpubFile(String path) {
		freeEpub();
		try {
			zip = new ZipFile(path);
			String opfPath = readRootFile(readEntry("META-INF/container.xml"));
			if (opfPath == null) {
				freeEpub();
				return false;
			}
			readOpf(opfPath, readEntry(opfPath));
			return true;
		} catch (IOException e) {
			freeEpub();
			return false;
		} catch (XmlPullParserException e) {
			freeEpub();
			return false;
		}
	}

	/** Number of sections (spine items). */
	public static synchronized int getEpubSectionSum() {
		return sections.size();
	}

	/** Makes section num (1-based) the current section; parseEpubPage lays it out. */
	public static synchronized void setEpubSectionNum(int num) {
		section = num;
		layout = null;
		pageLines.clear();
	}

	/** Lays the current section out in pages of w x h pixels. */
	public static synchronized void parseEpubPage(int w, int h) {
		layout = null;
		pageLines.clear();
		pageWidth = w;
		pageHeight = h;
		String text = getSectionText(section);
		if (text == null || w <= 0 || h <= 0) {
			return;
		}
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(fontSize);
		if (fontSize > 0) {
			paint.setLetterSpacing((float) charSpace / fontSize);
		}
		int textWidth = Math.max(1, w - 2 * sideMargin());
		layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL)
				.setLineSpacing(lineSpace, 1f)
				.setIncludePad(false)
				.build();
		// A page takes whole lines while they fit between the borders, and at least one line.
		int room = Math.max(1, h - borderUp - borderDown);
		int lines = layout.getLineCount();
		int first = 0;
		while (first < lines) {
			pageLines.add(first);
			int top = layout.getLineTop(first);
			int next = first + 1;
			while (next < lines && layout.getLineBottom(next) - top <= room) {
				next++;
			}
			first = next;
		}
	}

	/** Number of pages of the current section (0 before it is laid out). */
	public static synchronized int getEpubPageSum() {
		return pageLines.size();
	}

	/**
	 * Draws page (1-based) of the current section; the text is moved by offsetX, offsetY. Null when
	 * there is no such page.
	 */
	public static synchronized Bitmap getEpubBitmap(int page, int offsetX, int offsetY) {
		if (layout == null || page < 1 || page > pageLines.size()) {
			return null;
		}
		int first = pageLines.get(page - 1);
		int end = page < pageLines.size() ? pageLines.get(page) : layout.getLineCount();
		int top = layout.getLineTop(first);
		int bottom = layout.getLineTop(end);
		Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backColor);
		canvas.translate(sideMargin() + offsetX, borderUp + offsetY - top);
		canvas.clipRect(0, top, layout.getWidth(), bottom);
		paint.setColor(fontColor);
		layout.draw(canvas);
		return bitmap;
	}

	/** Closes the book and drops its sections, contents and pages. */
	public static synchronized void freeEpub() {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
				// nothing left to release
			}
			zip = null;
		}
		sections.clear();
		sectionText.clear();
		toc.clear();
		metadata = emptyMetadata();
		section = 0;
		layout = null;
		pageLines.clear();
	}

	/** The table of contents of the open book (empty when there is none). */
	public static synchronized ArrayList<EpubToc> getEpubTocList() {
		return new ArrayList<EpubToc>(toc);
	}

	/** Title and author of the open book (empty strings when absent). */
	public static synchronized Metadata getEpubMetadata() {
		Metadata m = new Metadata();
		m.title = metadata.title;
		m.author = metadata.author;
		return m;
	}

	private static Metadata emptyMetadata() {
		Metadata m = new Metadata();
		m.title = "";
		m.author = "";
		return m;
	}

	private static int sideMargin() {
		return pageWidth / 20;
	}

	private static String readEntry(String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			throw new IOException("missing " + name);
		}
		InputStream in = zip.getInputStream(entry);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static XmlPullParser parser(String xml) throws XmlPullParserException {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(xml));
		return p;
	}

	/** Element name without its namespace prefix. */
	private static String local(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	private static String attr(XmlPullParser p, String name) {
		for (int i = 0; i < p.getAttributeCount(); i++) {
			if (local(p.getAttributeName(i)).equals(name)) {
				return p.getAttributeValue(i);
			}
		}
		return null;
	}

	/** full-path of the first rootfile in container.xml. */
	private static String readRootFile(String container) throws XmlPullParserException, IOException {
		XmlPullParser p = parser(container);
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG && local(p.getName()).equals("rootfile")) {
				return attr(p, "full-path");
			}
		}
		return null;
	}

	/** Reads metadata, manifest and spine, then the table of contents. */
	private static void readOpf(String opfPath, String opf) throws XmlPullParserException, IOException {
		Map<String, String> hrefs = new HashMap<String, String>();
		Map<String, String> types = new HashMap<String, String>();
		String navId = null;
		String ncxId = null;
		ArrayList<String> spine = new ArrayList<String>();
		String title = null;
		String author = null;
		XmlPullParser p = parser(opf);
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev != XmlPullParser.START_TAG) {
				continue;
			}
			String name = local(p.getName());
			if (name.equals("title") && title == null) {
				title = p.nextText().trim();
			} else if (name.equals("creator") && author == null) {
				author = p.nextText().trim();
			} else if (name.equals("item")) {
				String id = attr(p, "id");
				hrefs.put(id, resolve(opfPath, attr(p, "href")));
				types.put(id, attr(p, "media-type"));
				String properties = attr(p, "properties");
				if (properties != null && (" " + properties + " ").contains(" nav ")) {
					navId = id;
				}
			} else if (name.equals("spine")) {
				ncxId = attr(p, "toc");
			} else if (name.equals("itemref")) {
				spine.add(attr(p, "idref"));
			}
		}
		metadata = new Metadata();
		metadata.title = title == null ? "" : title;
		metadata.author = author == null ? "" : author;
		for (String id : spine) {
			if (hrefs.get(id) != null) {
				sections.add(hrefs.get(id));
			}
		}
		if (ncxId == null) {
			for (Map.Entry<String, String> e : types.entrySet()) {
				if ("application/x-dtbncx+xml".equals(e.getValue())) {
					ncxId = e.getKey();
				}
			}
		}
		if (ncxId != null && hrefs.get(ncxId) != null && zip.getEntry(hrefs.get(ncxId)) != null) {
			readNcx(hrefs.get(ncxId));
		} else if (navId != null && zip.getEntry(hrefs.get(navId)) != null) {
			readNav(hrefs.get(navId));
		}
	}

	/** EPUB 2 table of contents: each navPoint's label and content src, in document order. */
	private static void readNcx(String ncxPath) throws XmlPullParserException, IOException {
		XmlPullParser p = parser(readEntry(ncxPath));
		boolean inNavMap = false;
		String label = "";
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				String name = local(p.getName());
				if (name.equals("navMap")) {
					inNavMap = true;
				} else if (inNavMap && name.equals("text")) {
					label = p.nextText().trim();
				} else if (inNavMap && name.equals("content")) {
					addToc(label, resolve(ncxPath, attr(p, "src")));
				}
			} else if (ev == XmlPullParser.END_TAG && local(p.getName()).equals("navMap")) {
				inNavMap = false;
			}
		}
	}

	/** EPUB 3 table of contents: the links of the nav document's toc nav. */
	private static void readNav(String navPath) throws IOException {
		String html = readEntry(navPath);
		Matcher nav = Pattern.compile("(?is)<nav\\b[^>]*type\\s*=\\s*[\"']toc[\"'][^>]*>(.*?)</nav>").matcher(html);
		if (!nav.find()) {
			nav = Pattern.compile("(?is)<nav\\b[^>]*>(.*?)</nav>").matcher(html);
			if (!nav.find()) {
				return;
			}
		}
		Matcher a = Pattern.compile("(?is)<a\\b[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>")
				.matcher(nav.group(1));
		while (a.find()) {
			addToc(toText(a.group(2)).replace('\n', ' '), resolve(navPath, a.group(1)));
		}
	}

	/** Adds an entry pointing at the section (1-based) of target, or 0 when it is not in the spine. */
	private static void addToc(String text, String target) {
		EpubToc entry = new EpubToc();
		entry.m_text = text;
		entry.m_nChapter = sections.indexOf(target) + 1;
		toc.add(entry);
	}

	/** Zip entry name of href (relative to the file at base), without its #fragment. */
	private static String resolve(String base, String href) {
		if (href == null) {
			return null;
		}
		int hash = href.indexOf('#');
		if (hash >= 0) {
			href = href.substring(0, hash);
		}
		href = Uri.decode(href);
		ArrayList<String> parts = new ArrayList<String>();
		int slash = base.lastIndexOf('/');
		if (slash >= 0 && !href.startsWith("/")) {
			for (String s : base.substring(0, slash).split("/")) {
				parts.add(s);
			}
		}
		for (String s : href.split("/")) {
			if (s.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else if (!s.isEmpty() && !s.equals(".")) {
				parts.add(s);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/** Text of section num, read from the book once; null when there is no such section. */
	private static String getSectionText(int num) {
		if (num < 1 || num > sections.size()) {
			return null;
		}
		String text = sectionText.get(num);
		if (text == null) {
			try {
				text = toText(readEntry(sections.get(num - 1)));
			} catch (IOException e) {
				text = "";
			}
			sectionText.put(num, text);
		}
		return text;
	}

	/** XHTML to plain text: one paragraph a line, no markup. */
	private static String toText(String html) {
		String s = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1\\s*>", "");
		s = s.replaceAll("(?s)<!--.*?-->", "");
		s = s.replaceAll("\\s+", " ");
		s = s.replaceAll("(?i)<br\\b[^>]*>|</?(p|div|h[1-6]|li|tr|dt|dd|blockquote|section|article|pre)\\b[^>]*>", "\n");
		s = s.replaceAll("<[^>]*>", "");
		s = decodeEntities(s);
		StringBuilder sb = new StringBuilder();
		for (String line : s.split("\n")) {
			line = line.trim();
			if (line.length() > 0) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
		}
		return sb.toString();
	}

	private static String decodeEntities(String s) {
		Matcher m = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x") || e.startsWith("#X")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			} else if (e.startsWith("#")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			} else if (e.equals("amp")) {
				r = "&";
			} else if (e.equals("lt")) {
				r = "<";
			} else if (e.equals("gt")) {
				r = ">";
			} else if (e.equals("quot")) {
				r = "\"";
			} else if (e.equals("apos")) {
				r = "'";
			} else if (e.equals("nbsp")) {
				r = "\u00a0";
			} else {
				r = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}

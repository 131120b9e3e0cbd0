// Stand-in for the PDF engine's com.stspdf.PDFDocument (native renderer, not served). It opens the
// stand-ins' own one-page page files (made by the stand-in server, bound to a device by
// com.SafetyFile, see DrmParts) instead of PDFs, and still enforces the DRM: open() refuses a page
// bound to another device token, or one whose rights do not name the user given to setFC. The page
// (size, font size, text) is drawn plainly, its text in black on white, and its characters with their
// boxes are written as search XML: <page width=".." height=".."> holding one
// <char x0=".." y0=".." x1=".." y1=".." c=".."/> per character, in reading order.
//
// Plain page: "%STUBPAGE 1\nsize <w> <h>\nfont <px>\nbook <id>\npage <n>\ntext\n<text lines>".
// Layout: margin 48, line height 1.5 x font, advance 0.55 x font (1 x font for wide characters), words
// wrapped at the right margin; a character's box is [x, lineTop, x + advance, lineTop + 1.2 x font].
package com.stspdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.SafetyFile.DrmParts;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class PDFDocument {
	public static final int OK = 0;
	public static final int ERR_FILE = 2;
	public static final int ERR_DEVICE = 3;
	public static final int ERR_RIGHTS = 4;
	public static final int ERR_NOT_OPEN = 5;

	private static final float MARGIN = 48f;

	private String fontPath;
	private String user = "";
	private String device = "";
	private String drmKey = "";
	private boolean open;
	private boolean extract;
	private float width;
	private float height;
	private float fontSize;
	private String text = "";
	private int openedPage;
	private List<Glyph> glyphs;
	private Typeface typeface;

	private static class Glyph {
		final String c;
		final float x0;
		final float y0;
		final float x1;
		final float y1;

		Glyph(String c, float x0, float y0, float x1, float y1) {
			this.c = c;
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
	}

	/** The folder of the book's fonts (fonts.conf: family=...). */
	public void setFontFilePath(String fontPath) {
		this.fontPath = fontPath;
	}

	/** The reader the page must be licensed to: user name, device token and DRM key. */
	public void setFC(String user, String device, String drmKey) {
		this.user = user == null ? "" : user;
		this.device = device == null ? "" : device;
		this.drmKey = drmKey == null ? "" : drmKey;
	}

	/**
	 * Opens a page file: 0 when it is bound to the device given to setFC and licensed to its user;
	 * ERR_DEVICE for a page bound to another device, ERR_RIGHTS when the user has no (current) right,
	 * ERR_FILE when it is no page file.
	 */
	public int open(String path) {
		free();
		byte[] data;
		try {
			data = Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return ERR_FILE;
		}
		byte[] magic = DrmParts.PAGE_MAGIC;
		if (data.length < magic.length + 4 || !new String(data, 0, magic.length, StandardCharsets.US_ASCII)
				.equals(new String(magic, StandardCharsets.US_ASCII))) {
			return ERR_FILE;
		}
		int repaLength = ByteBuffer.wrap(data, magic.length, 4).getInt();
		int repaStart = magic.length + 4;
		if (repaLength <= 0 || repaStart + repaLength > data.length) {
			return ERR_FILE;
		}
		JSONObject license;
		try {
			license = new JSONObject(new String(DrmParts.open(DrmParts.REAUTH_MAGIC, DrmParts.deviceKey(device),
					data, repaStart, repaStart + repaLength), StandardCharsets.UTF_8));
			if (!device.equals(license.optString("device"))) {
				return ERR_DEVICE;
			}
		} catch (Exception e) {
			return ERR_DEVICE;
		}
		long now = System.currentTimeMillis() / 1000L;
		long end = license.optLong("end");
		if (end != 0 && end < now) {
			return ERR_RIGHTS;
		}
		JSONObject right = null;
		JSONArray users = license.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			if (u != null && user.equals(u.optString("name")) && (u.optLong("time") == 0 || u.optLong("time") >= now)) {
				right = u;
			}
		}
		if (right == null) {
			return ERR_RIGHTS;
		}
		String page;
		try {
			byte[] key = Base64.getDecoder().decode(license.getString("key"));
			page = new String(DrmParts.open(DrmParts.BODY_MAGIC, key, data, repaStart + repaLength, data.length),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return ERR_FILE;
		}
		if (!readPage(page)) {
			return ERR_FILE;
		}
		extract = right.optBoolean("extract");
		open = true;
		return OK;
	}

	private boolean readPage(String page) {
		String[] lines = page.split("\n", -1);
		if (lines.length == 0 || !lines[0].startsWith("%STUBPAGE")) {
			return false;
		}
		int i = 1;
		try {
			for (; i < lines.length && !lines[i].equals("text"); i++) {
				String[] f = lines[i].split(" ");
				if (f[0].equals("size")) {
					width = Float.parseFloat(f[1]);
					height = Float.parseFloat(f[2]);
				} else if (f[0].equals("font")) {
					fontSize = Float.parseFloat(f[1]);
				}
			}
		} catch (RuntimeException e) {
			return false;
		}
		if (i >= lines.length || width <= 0 || height <= 0 || fontSize <= 0) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		for (int j = i + 1; j < lines.length; j++) {
			if (j > i + 1) {
				sb.append('\n');
			}
			sb.append(lines[j]);
		}
		text = sb.toString();
		return true;
	}

	/** The page needs no password: 0 once the page is open. */
	public int password(String password) {
		return open ? OK : ERR_NOT_OPEN;
	}

	public void free() {
		open = false;
		extract = false;
		width = 0;
		height = 0;
		fontSize = 0;
		text = "";
		openedPage = 0;
		glyphs = null;
		typeface = null;
	}

	/** A page file holds one page: page 1. */
	public float getPageWidth(int page) {
		return open && page == 1 ? width : 0;
	}

	public float getPageHeight(int page) {
		return open && page == 1 ? height : 0;
	}

	public int openPage(int page) {
		if (!open || page != 1) {
			return ERR_NOT_OPEN;
		}
		openedPage = page;
		return OK;
	}

	/** Lays out the opened page's text, ready for textToXMLFile. */
	public int extractTextXml(int page) {
		if (!open || openedPage != page) {
			return ERR_NOT_OPEN;
		}
		layout();
		return OK;
	}

	/** Writes the opened page's characters and boxes as search XML (see the top); 0 on success. */
	public int textToXMLFile(String path) {
		if (!open || openedPage == 0) {
			return ERR_NOT_OPEN;
		}
		if (!extract) {
			return ERR_RIGHTS;
		}
		List<Glyph> list = layout();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			String size = "<page width=\"" + width + "\" height=\"" + height + "\"";
			if (list.isEmpty()) {
				w.write(size + "/>\n");
				return OK;
			}
			w.write(size + ">\n");
			for (Glyph g : list) {
				w.write("  <char x0=\"" + g.x0 + "\" y0=\"" + g.y0 + "\" x1=\"" + g.x1 + "\" y1=\"" + g.y1
						+ "\" c=\"" + escape(g.c) + "\"/>\n");
			}
			w.write("</page>\n");
		} catch (Exception e) {
			return ERR_FILE;
		}
		return OK;
	}

	/**
	 * Draws page (1) at zoom into bitmap with the page's top-left corner at (x, y) of the bitmap:
	 * white page, black text.
	 */
	public int drawPage(int page, float zoom, int x, int y, Bitmap bitmap) {
		if (!open || page != 1 || bitmap == null) {
			return ERR_NOT_OPEN;
		}
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.translate(x, y);
		canvas.scale(zoom, zoom);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, width, height, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(fontSize);
		paint.setTypeface(typeface());
		for (Glyph g : layout()) {
			if (!g.c.equals(" ")) {
				// each character centred in its box
				float cx = g.x0 + (g.x1 - g.x0 - paint.measureText(g.c)) / 2f;
				canvas.drawText(g.c, cx, g.y0 + fontSize, paint);
			}
		}
		return OK;
	}

	/** Drops the cached layout and font. */
	public void enforcementClear() {
		glyphs = null;
		typeface = null;
	}

	private Typeface typeface() {
		if (typeface == null) {
			String family = "sans-serif";
			if (fontPath != null) {
				for (File conf : new File[] {new File(fontPath, "fonts.conf"), new File(fontPath, "fonts/fonts.conf")}) {
					try {
						for (String line : Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8)) {
							if (line.startsWith("family=")) {
								family = line.substring(7).trim();
							}
						}
						break;
					} catch (Exception e) {
						// no such file: try the next one
					}
				}
			}
			typeface = Typeface.create(family, Typeface.NORMAL);
		}
		return typeface;
	}

	private float advance(int codePoint) {
		boolean wide = codePoint >= 0x1100 && (codePoint <= 0x115f || codePoint >= 0x2e80);
		return fontSize * (wide ? 1f : 0.55f);
	}

	private List<Glyph> layout() {
		if (glyphs != null) {
			return glyphs;
		}
		List<Glyph> out = new ArrayList<>();
		float right = width - MARGIN;
		float lineHeight = fontSize * 1.5f;
		float boxHeight = fontSize * 1.2f;
		float[] pos = {MARGIN, MARGIN};
		String[] paragraphs = text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = paragraphs[p].split(" ", -1);
			for (int w = 0; w < words.length; w++) {
				String word = words[w];
				float wordWidth = 0;
				for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) {
					wordWidth += advance(word.codePointAt(i));
				}
				if (pos[0] > MARGIN && pos[0] + wordWidth > right) {
					pos[0] = MARGIN;
					pos[1] += lineHeight;
				}
				for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) {
					int cp = word.codePointAt(i);
					float a = advance(cp);
					if (pos[0] > MARGIN && pos[0] + a > right) {
						pos[0] = MARGIN;
						pos[1] += lineHeight;
					}
					out.add(new Glyph(new String(Character.toChars(cp)), pos[0], pos[1], pos[0] + a, pos[1] + boxHeight));
					pos[0] += a;
				}
				boolean lastOfPage = w == words.length - 1 && p == paragraphs.length - 1;
				if (!lastOfPage) {
					// a space between words, and at a line end where the text goes on
					float a = advance(' ');
					out.add(new Glyph(" ", pos[0], pos[1], pos[0] + a, pos[1] + boxHeight));
					pos[0] += a;
				}
			}
			if (p < paragraphs.length - 1) {
				pos[0] = MARGIN;
				pos[1] += lineHeight;
			}
		}
		glyphs = out;
		return out;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

// Part of the stand-in for the app's server (see StubServer): the editor API
// (/index.php/manager/editor/getBookInfo, getLinkSetting, getPageBgm; video_api/get_file), each
// book's data.zip and the book files under files/pdf/<book_file>/ served with Range requests,
// all made from the catalogue:
// - file/<n> and auth/<n>: the two DRM parts of page n (page file format below);
// - font.zip: the fonts folder the page renderer reads (fonts/fonts.conf);
// - <media_file>.crypt: media encrypted with AES/CBC/PKCS5, key MD5("MEDIA_PASSWORD_PLACEHOLDER"), zero IV;
// - video/<media>/piece_<k>.ts: video pieces (MPEG transport stream packets).
//
// Page files (shared with the com.SafetyFile and com.stspdf stand-ins):
// plain page = UTF-8 text "%STUBPAGE 1\nsize <w> <h>\nfont <px>\nbook <id>\npage <n>\ntext\n<text lines>";
// body part  = "STPB" + iv(16) + AES/CBC/PKCS5(pageKey, iv, plain page);
// auth part  = "STPA" + iv(16) + AES/CBC/PKCS5(MD5("STUB-DRM-PUBLISHER"), iv,
//              {"key": base64(pageKey), "book": id, "page": n}).
// FRCDocument turns the auth part into a device-bound part (.repa), FDCDocument merges it with the
// body ("STPG" + repa length + repa + body part) and PDFDocument opens the merged page only with that
// device token (com/SafetyFile/DrmParts.java).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class BookFiles {
	static final int PAGE_WIDTH = 600;
	static final int PAGE_HEIGHT = 800;
	static final int FONT_PX = 28;
	static final String PUBLISHER_KEY = "STUB-DRM-PUBLISHER";
	static final String MEDIA_KEY = "MEDIA_PASSWORD_PLACEHOLDER";
	static final String DECODE_KEY = "<decode-key>";
	static final int TS_PACKETS_PER_SECOND = 40;

	/** per-JVM secret the page keys derive from, so a page's two parts always match */
	private static final byte[] SECRET = new byte[16];

	static {
		StubServer.RANDOM.nextBytes(SECRET);
	}

	private final Catalogue catalogue;
	private final Map<String, byte[]> cache = new HashMap<>();

	BookFiles(Catalogue catalogue) {
		this.catalogue = catalogue;
	}

	// ---------------------------------------------------------------- editor API

	JSONObject editor(String name, Forms f) throws JSONException {
		int bookId = -1;
		String mediaIds = "";
		try {
			JSONObject post = new JSONObject(f.get("post", "{}"));
			bookId = post.optInt("book_id", -1);
			mediaIds = post.optString("media_id", "");
		} catch (JSONException e) {
			// bookId stays -1
		}
		Catalogue.Book b = catalogue.books.get(bookId);
		if (b == null) {
			return PortalApi.status(0);
		}
		JSONObject media = catalogue.media.optJSONObject(String.valueOf(bookId));
		switch (name) {
			case "editor/getBookInfo":
				return PortalApi.status(1).put("book_info", new JSONArray().put(bookInfo(b, media)));
			case "editor/getLinkSetting": {
				JSONArray arr = new JSONArray();
				JSONArray ls = media == null ? null : media.optJSONArray("link_settings");
				for (int i = 0; ls != null && i < ls.length(); i++) {
					JSONObject o = ls.getJSONObject(i);
					arr.put(new JSONObject()
							.put("link_setting_id", String.valueOf(o.getInt("id")))
							.put("link_book_id", String.valueOf(b.id))
							.put("link_type", String.valueOf(o.getInt("type")))
							.put("link_display", String.valueOf(o.getInt("display")))
							.put("link_blink", String.valueOf(o.getInt("blink")))
							.put("link_border_color", o.getString("border"))
							.put("link_fill_color", o.getString("fill"))
							.put("link_border_opacity", String.valueOf(o.getInt("border_opacity")))
							.put("link_fill_opacity", String.valueOf(o.getInt("fill_opacity"))));
				}
				return PortalApi.status(1).put("link_Setting", arr);
			}
			case "editor/getPageBgm": {
				JSONArray arr = new JSONArray();
				JSONArray bgm = media == null ? null : media.optJSONArray("bgm");
				for (int i = 0; bgm != null && i < bgm.length(); i++) {
					JSONObject o = bgm.getJSONObject(i);
					arr.put(new JSONObject()
							.put("bgm_id", String.valueOf(o.getInt("id")))
							.put("bgm_book_id", String.valueOf(b.id))
							.put("bgm_media_id", String.valueOf(o.getInt("media")))
							.put("bgm_start", o.getString("start"))
							.put("bgm_end", o.getString("end"))
							.put("bgm_book_page", String.valueOf(o.getInt("page"))));
				}
				return PortalApi.status(1).put("bgm_list", arr);
			}
			case "video_api/get_file": {
				JSONArray list = new JSONArray();
				for (String id : mediaIds.split(",")) {
					JSONObject m = mediaById(media, id.trim());
					if (m == null || m.getInt("type") != 2) {
						continue;
					}
					JSONArray pieces = new JSONArray();
					int count = m.getInt("pieces");
					float len = m.getInt("seconds") / (float) count;
					for (int k = 1; k <= count; k++) {
						pieces.put(new JSONObject()
								.put("piece_id", String.valueOf(m.getInt("id") * 100 + k))
								.put("piece_media_id", m.getInt("id"))
								.put("piece_file_size", piece(m, k).length)
								.put("piece_order_num", k)
								.put("piece_start_time", String.valueOf(len * (k - 1)))
								.put("piece_end_time", String.valueOf(len * k))
								.put("piece_time_length", String.valueOf(len))
								.put("piece_url", piecePath(m, k))
								.put("piece_file_name", "piece_" + k + ".ts"));
					}
					list.put(pieces);
				}
				return PortalApi.status(1).put("videoList", list);
			}
			default:
				return null;
		}
	}

	private JSONObject bookInfo(Catalogue.Book b, JSONObject media) throws JSONException {
		JSONObject bgm = b.bgm == 0 ? null : mediaById(media, String.valueOf(b.bgm));
		return new JSONObject()
				.put("book_id", String.valueOf(b.id))
				.put("book_name", b.name)
				.put("book_intr", b.intro)
				.put("book_cover", b.cover())
				.put("book_page", String.valueOf(b.pages.size()))
				.put("book_trial", String.valueOf(b.trial))
				.put("book_size", String.valueOf(bookSize(b)))
				.put("book_width", String.valueOf(PAGE_WIDTH))
				.put("book_height", String.valueOf(PAGE_HEIGHT))
				.put("book_bgm", String.valueOf(bgm == null ? 0 : b.bgm))
				.put("book_bgm_start", "0")
				.put("book_bgm_end", String.valueOf(bgm == null ? 0 : bgm.optInt("seconds")))
				.put("book_bgm_loop", "1")
				.put("book_page_bgm_loop", "1")
				.put("book_display", "1")
				.put("book_menu_visible", media != null && media.has("menu") ? "2" : "1")
				.put("book_file", b.file())
				.put("book_type", "1")
				.put("book_update_time", String.valueOf(b.update));
	}

	private static JSONObject mediaById(JSONObject media, String id) throws JSONException {
		JSONArray arr = media == null ? null : media.optJSONArray("media");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			if (String.valueOf(arr.getJSONObject(i).getInt("id")).equals(id)) {
				return arr.getJSONObject(i);
			}
		}
		return null;
	}

	/** Bytes of the book's files (font, both parts of every page, media). */
	synchronized long bookSize(Catalogue.Book b) {
		long size = 0;
		String base = "files/pdf/" + b.file() + "/";
		try {
			size += file(base + "font.zip").length;
			for (int n = 1; n <= b.pages.size(); n++) {
				size += file(base + "file/" + n).length + file(base + "auth/" + n).length;
			}
			JSONObject media = catalogue.media.optJSONObject(String.valueOf(b.id));
			JSONArray arr = media == null ? null : media.optJSONArray("media");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				size += mediaSize(b, arr.getJSONObject(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return size;
	}

	private long mediaSize(Catalogue.Book b, JSONObject m) throws Exception {
		String base = "files/pdf/" + b.file() + "/";
		if (m.getInt("type") == 2) {
			long n = 0;
			for (int k = 1; k <= m.getInt("pieces"); k++) {
				n += piece(m, k).length;
			}
			return n;
		}
		return file(base + m.getString("file") + ".crypt").length;
	}

	// ---------------------------------------------------------------- files

	/** GET files/pdf/<book_file>/...: data.zip whole, book files with "Range: bytes=N-". */
	void serveFile(HttpExchange ex, String path) throws IOException {
		byte[] data;
		try {
			synchronized (this) {
				data = file(path);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (data == null) {
			StubServer.send(ex, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.endsWith("/data.zip")) {
			StubServer.send(ex, 200, "application/zip", data);
			return;
		}
		// Only the open-ended form "bytes=N-" is read, and "bytes=0-" gets the whole file with
		// 200. A closed range such as "bytes=0-99", a suffix range such as "bytes=-500" or a list
		// of ranges gets 416 here. An HTTP server that supports those forms answers 206 with the
		// asked bytes, and one that ignores the Range header sends the whole file with 200.
		String range = ex.getRequestHeaders().getFirst("Range");
		long from = 0;
		if (range != null) {
			String r = range.trim();
			if (!r.startsWith("bytes=") || !r.endsWith("-")) {
				StubServer.send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			try {
				from = Long.parseLong(r.substring(6, r.length() - 1).trim());
			} catch (NumberFormatException e) {
				StubServer.send(ex, 416, "text/plain", new byte[0]);
				return;
			}
		}
		if (from == 0) {
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			StubServer.send(ex, 200, "application/octet-stream", data);
		} else if (from < data.length) {
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			StubServer.send(ex, 206, "application/octet-stream", Arrays.copyOfRange(data, (int) from, data.length));
		} else {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			StubServer.send(ex, 416, "text/plain", new byte[0]);
		}
	}

	/** The file at path ("files/pdf/<book_file>/<rest>"), or null when there is none. */
	private byte[] file(String path) throws Exception {
		byte[] cached = cache.get(path);
		if (cached != null) {
			return cached;
		}
		String[] parts = path.split("/", 4);
		if (parts.length < 4 || !parts[0].equals("files") || !parts[1].equals("pdf") || !parts[2].startsWith("b")) {
			return null;
		}
		Catalogue.Book b;
		try {
			b = catalogue.books.get(Integer.parseInt(parts[2].substring(1)));
		} catch (NumberFormatException e) {
			return null;
		}
		if (b == null) {
			return null;
		}
		byte[] data = make(b, parts[3]);
		if (data != null) {
			cache.put(path, data);
		}
		return data;
	}

	private byte[] make(Catalogue.Book b, String rest) throws Exception {
		JSONObject media = catalogue.media.optJSONObject(String.valueOf(b.id));
		if (rest.equals("font.zip")) {
			return zip(new String[] {"fonts/fonts.conf"},
					new byte[][] {("family=sans-serif\nsize=" + FONT_PX + "\n").getBytes(StandardCharsets.UTF_8)});
		}
		if (rest.equals("data.zip")) {
			return media == null ? null : dataZip(b, media);
		}
		if (rest.startsWith("file/") || rest.startsWith("auth/")) {
			int n;
			try {
				n = Integer.parseInt(rest.substring(5));
			} catch (NumberFormatException e) {
				return null;
			}
			if (n < 1 || n > b.pages.size()) {
				return null;
			}
			return rest.startsWith("file/") ? pageBody(b, n) : pageAuth(b, n);
		}
		JSONArray arr = media == null ? null : media.optJSONArray("media");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject m = arr.getJSONObject(i);
			String file = m.getString("file");
			if (rest.equals(file + ".crypt") && m.getInt("type") != 2) {
				return crypt(mediaPlain(b, m));
			}
			if (m.getInt("type") == 2) {
				for (int k = 1; k <= m.getInt("pieces"); k++) {
					if (rest.equals(piecePath(m, k))) {
						return piece(m, k);
					}
				}
			}
		}
		return null;
	}

	private byte[] mediaPlain(Catalogue.Book b, JSONObject m) throws JSONException {
		switch (m.getInt("type")) {
			case 1:
				return wav(m.optInt("seconds", 1));
			case 3:
				return Images.placeholder("media/" + b.id + "/" + m.getString("file"));
			default:
				return m.optString("text", m.getString("file")).getBytes(StandardCharsets.UTF_8);
		}
	}

	private static String piecePath(JSONObject m, int k) throws JSONException {
		return "video/" + m.getInt("id") + "/piece_" + k + ".ts";
	}

	/** A piece of MPEG transport stream: null packets for its share of the video's seconds. */
	private static byte[] piece(JSONObject m, int k) throws JSONException {
		int packets = Math.max(1, m.getInt("seconds") * TS_PACKETS_PER_SECOND / m.getInt("pieces"));
		byte[] out = new byte[packets * 188];
		for (int p = 0; p < packets; p++) {
			int o = p * 188;
			out[o] = 0x47;
			out[o + 1] = 0x1f;
			out[o + 2] = (byte) 0xff;
			out[o + 3] = (byte) (0x10 | ((p + k * packets) & 0x0f));
			Arrays.fill(out, o + 4, o + 188, (byte) 0xff);
		}
		return out;
	}

	/** A mono 16-bit 8 kHz WAV with a 440 Hz tone. */
	private static byte[] wav(int seconds) {
		int rate = 8000;
		int samples = rate * Math.max(1, seconds);
		ByteBuffer buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
				.put("WAVE".getBytes(StandardCharsets.US_ASCII))
				.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			buf.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
		}
		return buf.array();
	}

	private byte[] dataZip(Catalogue.Book b, JSONObject media) throws Exception {
		JSONArray menu = new JSONArray();
		JSONArray ms = media.optJSONArray("menu");
		for (int i = 0; ms != null && i < ms.length(); i++) {
			JSONObject o = ms.getJSONObject(i);
			menu.put(new JSONObject()
					.put("menu_id", String.valueOf(o.getInt("id")))
					.put("menu_book_id", String.valueOf(b.id))
					.put("menu_level", String.valueOf(o.getInt("level")))
					.put("menu_page", String.valueOf(o.getInt("page")))
					.put("menu_order", String.valueOf(i + 1))
					.put("menu_value", o.getString("title")));
		}
		JSONObject links = new JSONObject();
		JSONArray ls = media.optJSONArray("links");
		for (int i = 0; ls != null && i < ls.length(); i++) {
			JSONObject o = ls.getJSONObject(i);
			Object ev = o.opt("event_value");
			JSONObject l = new JSONObject()
					.put("link_id", o.getInt("id"))
					.put("link_book_id", b.id)
					.put("link_page", o.getInt("page"))
					// the app reads positions as millionths of the page's width / height
					.put("link_position_x", o.getInt("x") * 1000000L / PAGE_WIDTH)
					.put("link_position_y", o.getInt("y") * 1000000L / PAGE_HEIGHT)
					.put("link_position_w", o.getInt("w") * 1000000L / PAGE_WIDTH)
					.put("link_position_h", o.getInt("h") * 1000000L / PAGE_HEIGHT)
					.put("link_show_type", o.getInt("show_type"))
					.put("link_show_value", o.getString("show_value"))
					.put("link_event_type", o.getInt("event_type"))
					.put("link_font_color", "333333")
					.put("link_font_size", 16)
					.put("link_order", i + 1)
					.put("link_event_value", ev == null ? "" : ev.toString());
			String key = String.valueOf(o.getInt("show_type"));
			if (!links.has(key)) {
				links.put(key, new JSONArray());
			}
			links.getJSONArray(key).put(l);
		}
		JSONArray mediaList = new JSONArray();
		JSONArray arr = media.optJSONArray("media");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject m = arr.getJSONObject(i);
			mediaList.put(new JSONObject()
					.put("media_id", m.getInt("id"))
					.put("media_book_id", b.id)
					.put("media_type", m.getInt("type"))
					.put("media_size", mediaSize(b, m))
					.put("media_file", m.getString("file")));
		}
		return zip(new String[] {"menu.txt", "link.txt", "media.txt"}, new byte[][] {
				xor(menu.toString().getBytes(StandardCharsets.UTF_8)),
				links.toString().getBytes(StandardCharsets.UTF_8),
				xor(mediaList.toString().getBytes(StandardCharsets.UTF_8))});
	}

	/** data.zip's menu.txt and media.txt: each byte XOR-ed with the key's bytes, cycled from the first byte. */
	private static byte[] xor(byte[] data) {
		byte[] key = DECODE_KEY.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}

	private static byte[] zip(String[] names, byte[][] contents) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			for (int i = 0; i < names.length; i++) {
				zos.putNextEntry(new ZipEntry(names[i]));
				zos.write(contents[i]);
				zos.closeEntry();
			}
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- pages and DRM

	static String plainPage(Catalogue.Book b, int n) {
		return "%STUBPAGE 1\nsize " + PAGE_WIDTH + " " + PAGE_HEIGHT + "\nfont " + FONT_PX + "\nbook " + b.id
				+ "\npage " + n + "\ntext\n" + b.pages.get(n - 1);
	}

	private static byte[] derive(String what, int book, int page) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(SECRET);
		sha.update((what + "|" + book + "|" + page).getBytes(StandardCharsets.UTF_8));
		return Arrays.copyOf(sha.digest(), 16);
	}

	private static byte[] pageBody(Catalogue.Book b, int n) throws Exception {
		byte[] iv = derive("body-iv", b.id, n);
		byte[] cipher = aes(derive("page-key", b.id, n), iv, plainPage(b, n).getBytes(StandardCharsets.UTF_8));
		return concat("STPB".getBytes(StandardCharsets.US_ASCII), iv, cipher);
	}

	private static byte[] pageAuth(Catalogue.Book b, int n) throws Exception {
		byte[] iv = derive("auth-iv", b.id, n);
		JSONObject auth = new JSONObject()
				.put("key", Base64.getEncoder().encodeToString(derive("page-key", b.id, n)))
				.put("book", b.id)
				.put("page", n);
		byte[] key = MessageDigest.getInstance("MD5").digest(PUBLISHER_KEY.getBytes(StandardCharsets.UTF_8));
		byte[] cipher = aes(key, iv, auth.toString().getBytes(StandardCharsets.UTF_8));
		return concat("STPA".getBytes(StandardCharsets.US_ASCII), iv, cipher);
	}

	/** The .crypt media: AES/CBC/PKCS5, key MD5(MEDIA_PASSWORD_PLACEHOLDER), zero IV. */
	private static byte[] crypt(byte[] plain) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("MD5").digest(MEDIA_KEY.getBytes(StandardCharsets.UTF_8));
		return aes(key, new byte[16], plain);
	}

	private static byte[] aes(byte[] key, byte[] iv, byte[] plain) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(plain);
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] out = new byte[n];
		int o = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, o, p.length);
			o += p.length;
		}
		return out;
	}
}

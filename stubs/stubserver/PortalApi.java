// Part of the stand-in for the app's server (see StubServer): the portal API,
// /index.php/manager/data/<name>, answered from the catalogue and the server's state. Callers
// hold StubServer.LOCK.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PortalApi {
	static final int PAGE_SIZE = 20;

	/** An error answer the endpoint returns at once. */
	private static class Reply extends Exception {
		final JSONObject json;

		Reply(JSONObject json) {
			super(null, null, false, false);
			this.json = json;
		}
	}

	private static Catalogue cat() {
		return StubServer.catalogue;
	}

	private static State st() {
		return StubServer.state;
	}

	static JSONObject call(String name, Forms f) throws JSONException {
		try {
			switch (name) {
				case "setToken": return setToken(f);
				case "getUserId": return getUserId(f);
				case "getBookInfo": return getBookInfo(f);
				case "getHomeData": return channels(f, cat().recommend);
				case "getRankList": return channels(f, cat().rank);
				case "getIndex": return getIndex(f);
				case "getSeriesInfo": return getSeriesInfo(f);
				case "getSeriesBook": return getSeriesBook(f);
				case "getIndexBook": return getIndexBook(f, false);
				case "getParentBook": return getIndexBook(f, true);
				case "search": return search(f);
				case "getKeyword": return getKeyword(f);
				case "getBookIdBySeries": return getBookIdBySeries(f);
				case "consumptionRecord": return consumptionRecord(f);
				case "viewRecord": return viewRecord(f);
				case "favRecord": return favRecord(f);
				case "getUserInfo": return getUserInfo(f);
				case "getMessage": return getMessage(f);
				case "saveUserInfo": return saveUserInfo(f);
				case "logout": return logout(f);
				case "login": return login(f, false);
				case "releaseDevice": return login(f, true);
				case "getCode": return getCode(f);
				case "verify": return verify(f);
				case "regist": return regist(f);
				case "change": return change(f);
				case "bindPN": return bindPN(f);
				case "qqlogin": return qqlogin(f);
				case "alipay": return alipay(f);
				case "success": return success(f);
				case "notify": return alipayNotice(f);
				case "findUpdatedBook": return findUpdatedBook(f);
				default:
					return status(0).put("errorMessage", new JSONObject().put("no such endpoint: " + name, 0));
			}
		} catch (Reply r) {
			return r.json;
		}
	}

	// ---------------------------------------------------------------- helpers

	static JSONObject status(int status) throws JSONException {
		return new JSONObject().put("status", status).put("time", StubServer.now());
	}

	private static JSONObject error(String text, int code) throws JSONException {
		return status(0).put("errorMessage", new JSONObject().put(text, code));
	}

	private static Reply fail(String text, int code) throws JSONException {
		return new Reply(error(text, code));
	}

	private static String token(Forms f) throws JSONException, Reply {
		String token = f.get("token");
		if (token == null || token.isEmpty()) {
			throw fail("token missing", 0);
		}
		return token;
	}

	/**
	 * The caller of a userId + token call: a guest on its own device, or a member logged in on
	 * this device (else 1215: the account was taken over or logged out).
	 */
	private static State.User user(Forms f) throws JSONException, Reply {
		String token = token(f);
		State.User u = st().users.get(f.getInt("userId", -1));
		if (u == null) {
			throw fail("unknown user", 0);
		}
		if (!token.equals(u.device)) {
			if (u.type == 1) {
				throw new Reply(status(1215).put("errorMessage", new JSONObject().put("logged in on another device", 1215)));
			}
			throw fail("guest of another device", 0);
		}
		return u;
	}

	private static Catalogue.Book book(int id) throws JSONException, Reply {
		Catalogue.Book b = cat().books.get(id);
		if (b == null) {
			throw fail("no such book", 0);
		}
		return b;
	}

	private static Catalogue.Series series(int id) throws JSONException, Reply {
		Catalogue.Series s = cat().series.get(id);
		if (s == null) {
			throw fail("no such series", 0);
		}
		return s;
	}

	static JSONObject userJson(State.User u) throws JSONException {
		return new JSONObject()
				.put("user_id", u.id)
				.put("user_nickname", u.nickname)
				.put("user_account", u.account)
				.put("user_pn", u.pn)
				.put("user_mail", u.mail)
				.put("user_logo", u.logo)
				.put("wallet_yue", 0)
				.put("user_province", u.province)
				.put("user_birthday", u.birthday)
				.put("user_sex", u.sex)
				.put("user_type", u.type)
				.put("user_preview", u.preview)
				.put("user_qq", u.qq);
	}

	private static String indexText(Catalogue.Book b) {
		Catalogue.Category c = cat().categories.get(b.index);
		return c == null ? "" : c.name;
	}

	/** BOOK of the channel, series and related lists. */
	private static JSONObject bookJson(Catalogue.Book b) throws JSONException {
		return new JSONObject()
				.put("book_id", b.id)
				.put("book_name", b.name)
				.put("book_charge", b.charge)
				.put("book_real_price", b.price)
				.put("book_base_price", b.basePrice)
				.put("book_open", b.open)
				.put("book_cover", b.cover())
				.put("book_open_time", b.openTime)
				.put("book_page", b.pages.size())
				.put("book_author", b.author);
	}

	/** SBOOK of the paged lists and search. */
	private static JSONObject sbookJson(Catalogue.Book b) throws JSONException {
		return new JSONObject()
				.put("book_id", b.id)
				.put("book_name", b.name)
				.put("book_real_price", b.price)
				.put("book_base_price", b.basePrice)
				.put("book_cover", b.cover())
				.put("book_intr", b.intro)
				.put("book_author", b.author)
				.put("book_charge", b.charge)
				.put("book_open", b.open);
	}

	private static String joinIds(List<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(id);
		}
		return sb.toString();
	}

	private static JSONObject seriesJson(Catalogue.Series s, int channelId) throws JSONException {
		JSONArray books = new JSONArray();
		for (int id : s.books) {
			Catalogue.Book b = cat().books.get(id);
			if (b != null) {
				books.put(bookJson(b));
			}
		}
		return new JSONObject()
				.put("series_id", s.id)
				.put("series_name", s.name)
				.put("series_type", s.type)
				.put("series_intr", s.intro)
				.put("series_cover", s.cover())
				.put("series_use", s.use)
				.put("series_free", s.charge)
				.put("series_real_price", s.price)
				.put("series_base_price", s.basePrice)
				.put("series_label", s.label)
				.put("series_url", s.url)
				.put("cover", "channel/" + channelId + "_" + s.id + ".png")
				.put("book_all", joinIds(s.books))
				.put("series_thumbnail", s.thumbnail())
				.put("book", books);
	}

	private static JSONArray page(List<Catalogue.Book> books, int page) throws JSONException {
		JSONArray arr = new JSONArray();
		int from = Math.max(0, (page - 1) * PAGE_SIZE);
		for (int i = from; i < books.size() && i < from + PAGE_SIZE; i++) {
			arr.put(sbookJson(books.get(i)));
		}
		return arr;
	}

	// ---------------------------------------------------------------- device and guest

	private static JSONObject setToken(Forms f) throws JSONException, Reply {
		String token = token(f);
		State.Device d = st().devices.computeIfAbsent(token, k -> new State.Device());
		d.token = token;
		return status(1);
	}

	private static JSONObject getUserId(Forms f) throws JSONException, Reply {
		String token = token(f);
		State.Device d = st().devices.computeIfAbsent(token, k -> new State.Device());
		d.token = token;
		State.User g = st().guestOf(token);
		if (g == null) {
			g = st().newUser(2);
			g.nickname = "Guest";
			g.account = "guest" + g.id;
			g.device = token;
		}
		return status(1).put("user", userJson(g));
	}

	// ---------------------------------------------------------------- shop

	private static JSONObject getBookInfo(Forms f) throws JSONException, Reply {
		State.User u = user(f);
		Catalogue.Book b = book(f.getInt("bookId", -1));
		JSONObject book = new JSONObject()
				.put("book_id", b.id)
				.put("book_name", b.name)
				.put("book_author", b.author)
				.put("saled", b.saled + st().sales(1, b.id))
				.put("visited", b.visited + st().viewCount(1, b.id))
				.put("book_base_visited", b.visited)
				.put("book_base_price", b.basePrice)
				.put("book_real_price", b.price)
				.put("book_cover", b.cover())
				.put("book_intr", b.intro)
				.put("book_label", b.label)
				.put("book_copyright", b.copyright)
				.put("book_size", String.valueOf(StubServer.files.bookSize(b)))
				.put("book_isbn", b.isbn)
				.put("book_page", b.pages.size())
				.put("index_text", indexText(b))
				.put("index_id", b.index)
				.put("favorite", st().favourite(u.id, 1, b.id) ? 2 : 1)
				.put("payed", st().bookBought(cat(), u.id, b.id) ? 2 : 1)
				.put("book_charge", b.charge)
				.put("book_open", b.open)
				.put("book_open_time", b.openTime);
		// related: the other books of the same top category, most visited first
		Catalogue.Category own = cat().categories.get(b.index);
		int top = own == null ? b.index : (own.parent == 0 ? own.id : own.parent);
		List<Catalogue.Book> related = cat().booksOfCategory(top, true);
		related.removeIf(x -> x.id == b.id);
		related.sort(Comparator.comparingInt((Catalogue.Book x) -> -(x.visited + st().viewCount(1, x.id))));
		JSONArray visit = new JSONArray();
		for (int i = 0; i < related.size() && i < 6; i++) {
			visit.put(bookJson(related.get(i)));
		}
		return status(1).put("book", book).put("visit", visit);
	}

	private static JSONObject channels(Forms f, List<Catalogue.Channel> list) throws JSONException, Reply {
		user(f);
		JSONArray data = new JSONArray();
		for (Catalogue.Channel ch : list) {
			JSONArray ss = new JSONArray();
			List<Integer> ids = new ArrayList<>();
			for (int id : ch.series) {
				Catalogue.Series s = cat().series.get(id);
				if (s != null) {
					ss.put(seriesJson(s, ch.id));
					ids.add(id);
				}
			}
			data.put(new JSONObject()
					.put("channel_id", ch.id)
					.put("channel_name", ch.name)
					.put("channel_type", ch.type)
					.put("channel_order", ch.order)
					.put("channel_position", ch.position)
					.put("series_all", joinIds(ids))
					.put("series", ss));
		}
		return status(1).put("data", data);
	}

	private static int openCount(List<Catalogue.Book> books) {
		int n = 0;
		for (Catalogue.Book b : books) {
			if (b.open == 2) {
				n++;
			}
		}
		return n;
	}

	private static JSONObject getIndex(Forms f) throws JSONException, Reply {
		user(f);
		JSONArray index = new JSONArray();
		for (Catalogue.Category c : cat().topCategories) {
			JSONArray child = new JSONArray();
			for (Catalogue.Category ch : c.children) {
				List<Catalogue.Book> books = cat().booksOfCategory(ch.id, false);
				child.put(new JSONObject()
						.put("index_id", ch.id)
						.put("index_text", ch.name)
						.put("child_order", ch.order)
						.put("book_count", books.size())
						.put("open_book_count", openCount(books)));
			}
			List<Catalogue.Book> books = cat().booksOfCategory(c.id, true);
			index.put(new JSONObject()
					.put("index_id", c.id)
					.put("index_text", c.name)
					.put("index_order", c.order)
					.put("book_count", books.size())
					.put("open_book_count", openCount(books))
					.put("child", child));
		}
		return status(1).put("index", index);
	}

	private static JSONObject getSeriesInfo(Forms f) throws JSONException, Reply {
		State.User u = user(f);
		Catalogue.Series s = series(f.getInt("seriesId", -1));
		JSONObject series = new JSONObject()
				.put("series_id", s.id)
				.put("series_name", s.name)
				.put("series_free", s.charge)
				.put("series_base_price", s.basePrice)
				.put("series_real_price", s.price)
				.put("series_cover", s.cover())
				.put("series_use", s.use)
				// readable: bought, free, or free for members and a member asks
				.put("payed", st().bought(u.id, 2, s.id) || s.charge == 1 || (s.charge == 2 && u.type == 1) ? 2 : 1)
				.put("favorite", st().favourite(u.id, 2, s.id) ? 2 : 1)
				.put("series_intr", s.intro)
				.put("series_type", s.type)
				.put("series_label", s.label)
				.put("series_url", s.url)
				.put("series_thumbnail", s.thumbnail());
		JSONArray books = new JSONArray();
		for (int id : s.books) {
			Catalogue.Book b = cat().books.get(id);
			if (b != null) {
				books.put(sbookJson(b));
			}
		}
		return status(1).put("series", series).put("book", books);
	}

	private static JSONObject getSeriesBook(Forms f) throws JSONException, Reply {
		user(f);
		Catalogue.Series s = series(f.getInt("seriesId", -1));
		List<Catalogue.Book> books = new ArrayList<>();
		for (int id : s.books) {
			Catalogue.Book b = cat().books.get(id);
			if (b != null) {
				books.add(b);
			}
		}
		return status(1).put("book", page(books, f.getInt("page", 1)));
	}

	private static JSONObject getIndexBook(Forms f, boolean parent) throws JSONException, Reply {
		user(f);
		int id = f.getInt("indexId", -1);
		if (!cat().categories.containsKey(id)) {
			throw fail("no such category", 0);
		}
		return status(1).put("book", page(cat().booksOfCategory(id, parent), f.getInt("page", 1)));
	}

	private static JSONObject search(Forms f) throws JSONException, Reply {
		user(f);
		String keyword = f.get("keyword", "").trim();
		JSONArray arr = new JSONArray();
		if (!keyword.isEmpty()) {
			String k = keyword.toLowerCase(Locale.ROOT);
			for (Catalogue.Book b : cat().books.values()) {
				if (b.name.toLowerCase(Locale.ROOT).contains(k) || b.author.toLowerCase(Locale.ROOT).contains(k)
						|| b.label.toLowerCase(Locale.ROOT).contains(k)) {
					arr.put(sbookJson(b));
				}
			}
			if (arr.length() > 0) {
				st().searchedWords.merge(keyword, 1, Integer::sum);
			}
		}
		return status(1).put("book", arr);
	}

	/** The hot words: seed keywords and words that found books, most searched first. */
	private static JSONObject getKeyword(Forms f) throws JSONException, Reply {
		user(f);
		List<Map.Entry<String, Integer>> words = new ArrayList<>(st().searchedWords.entrySet());
		words.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray arr = new JSONArray();
		for (int i = 0; i < words.size() && i < 8; i++) {
			arr.put(new JSONObject().put("keyword_text", words.get(i).getKey()));
		}
		return status(1).put("keyword", arr);
	}

	private static JSONObject getBookIdBySeries(Forms f) throws JSONException, Reply {
		user(f);
		JSONArray ids;
		try {
			ids = new JSONObject(f.get("series", "{}")).getJSONArray("series");
		} catch (JSONException e) {
			throw fail("bad series list", 0);
		}
		JSONObject result = new JSONObject();
		for (int i = 0; i < ids.length(); i++) {
			Catalogue.Series s = cat().series.get(ids.optInt(i, -1));
			if (s == null) {
				continue;
			}
			JSONArray books = new JSONArray();
			for (int id : s.books) {
				books.put(String.valueOf(id));
			}
			result.put(String.valueOf(s.id), new JSONObject().put("id", books).put("thumbnail", s.thumbnail()));
		}
		return status(1).put("result", result);
	}

	private static JSONObject consumptionRecord(Forms f) throws JSONException, Reply {
		State.User u = user(f);
		JSONArray record = new JSONArray();
		List<State.Purchase> list = st().purchases.get(u.id);
		for (int i = 0; list != null && i < list.size(); i++) {
			State.Purchase p = list.get(i);
			JSONObject r = new JSONObject()
					.put("buy_item", p.item)
					.put("buy_item_id", p.itemId)
					.put("buy_time", p.time)
					.put("orderNo", p.orderNo);
			if (p.item == 1) {
				Catalogue.Book b = cat().books.get(p.itemId);
				r.put("item_name", b.name).put("item_cover", b.cover()).put("item_author", b.author)
						.put("item_index", indexText(b));
			} else {
				Catalogue.Series s = cat().series.get(p.itemId);
				r.put("item_name", s.name).put("item_cover", s.thumbnail()).put("item_author", "")
						.put("item_index", "");
			}
			record.put(r);
		}
		return status(1).put("record", record);
	}

	private static int[] item(Forms f) throws JSONException, Reply {
		int itemId = f.getInt("itemId", -1);
		int item = f.getInt("item", -1);
		if (item == 1) {
			book(itemId);
		} else if (item == 2) {
			series(itemId);
		} else {
			throw fail("bad item type", 0);
		}
		return new int[] {item, itemId};
	}

	private static JSONObject viewRecord(Forms f) throws JSONException, Reply {
		user(f);
		int[] it = item(f);
		st().views.add(new int[] {it[0], it[1], f.getInt("type", 1)});
		return status(1);
	}

	private static JSONObject favRecord(Forms f) throws JSONException, Reply {
		State.User u = user(f);
		int[] it = item(f);
		if (!st().favourite(u.id, it[0], it[1])) {
			st().favourites.computeIfAbsent(u.id, k -> new ArrayList<>()).add(it);
		}
		return status(1);
	}

	// ---------------------------------------------------------------- account

	private static JSONObject getUserInfo(Forms f) throws JSONException, Reply {
		return status(1).put("user", userJson(user(f)));
	}

	private static JSONObject getMessage(Forms f) throws JSONException, Reply {
		State.User u = user(f);
		long since = f.getLong("time", 0);
		int role = f.getInt("role", -u.type);
		long now = StubServer.now();
		JSONArray arr = new JSONArray();
		for (State.Message m : st().messages) {
			boolean mine = m.userId != 0 ? m.userId == u.id : (m.role == 0 || m.role == role);
			if (mine && m.time > since && m.time <= now) {
				arr.put(new JSONObject()
						.put("message_id", m.id)
						.put("message_title", m.title)
						.put("message_content", m.content)
						.put("message_time", m.time));
			}
		}
		// "time" is the version the app sends back next call; a message of this very second comes
		// again then (same message_id)
		return status(1).put("time", now - 1).put("message", arr);
	}

	private static State.User member(Forms f) throws JSONException, Reply {
		State.User u = user(f);
		if (u.type != 1) {
			throw fail("a guest has no profile", 1103);
		}
		return u;
	}

	private static JSONObject saveUserInfo(Forms f) throws JSONException, Reply {
		State.User u = member(f);
		boolean changed = false;
		byte[] logo = f.files.get("logo");
		if (logo != null && logo.length > 0) {
			String path = "logo/" + u.id + "_" + StubServer.now() + "_" + st().uploads.size() + ".png";
			st().uploads.put(path, logo);
			u.logo = path;
			changed = true;
		}
		if (f.get("nickname") != null) {
			String n = f.get("nickname").trim();
			if (n.isEmpty()) {
				throw fail("empty nickname", 1124);
			}
			u.nickname = n;
			changed = true;
		}
		if (f.get("sex") != null) {
			int sex = f.getInt("sex", -1);
			if (sex != 1 && sex != 2) {
				throw fail("bad sex", 1124);
			}
			u.sex = sex;
			changed = true;
		}
		if (f.get("birthday") != null) {
			u.birthday = f.getLong("birthday", u.birthday);
			changed = true;
		}
		if (f.get("province") != null) {
			u.province = f.get("province");
			changed = true;
		}
		if (!changed) {
			throw fail("nothing to save", 1124);
		}
		return status(1).put("user", userJson(u));
	}

	private static JSONObject logout(Forms f) throws JSONException, Reply {
		State.User u = member(f);
		if (!u.account.equals(f.get("account", ""))) {
			throw fail("account does not match", 1103);
		}
		u.device = null;
		return status(1);
	}

	private static boolean md5Hex(String s) {
		return s != null && s.matches("[0-9a-fA-F]{32}");
	}

	/** login and releaseDevice (which takes the account over from the other device). */
	private static JSONObject login(Forms f, boolean release) throws JSONException, Reply {
		String token = token(f);
		State.User u = st().byAccount(f.get("account"));
		String pwd = f.get("password", "");
		boolean ok = u != null && !u.password.isEmpty() && u.password.equalsIgnoreCase(pwd);
		if (!ok && release && u != null && pwd.isEmpty()) {
			// a QQ user with no password, on the device that was told 1216 by qqlogin
			Integer pending = st().pendingRelease.get(token);
			ok = pending != null && pending == u.id;
		}
		if (!ok) {
			throw fail("wrong account or password", 1110);
		}
		if (!release && u.device != null && !u.device.equals(token)) {
			return status(1216);
		}
		u.device = token;
		st().pendingRelease.remove(token);
		return status(1).put("user", userJson(u));
	}

	private static JSONObject getCode(Forms f) throws JSONException, Reply {
		String token = token(f);
		String account = f.get("account", "").trim();
		if (account.isEmpty()) {
			throw fail("empty account", 1102);
		}
		int action = f.getInt("action", 0);
		State.User u = st().byAccount(account);
		if (action == 1 && u != null) {
			throw fail("account exists", 1104);
		}
		if (action == 2 && u == null) {
			throw fail("no such account", 1103);
		}
		if (action != 1 && action != 2) {
			throw fail("bad action", 0);
		}
		st().sendCode(account, token);
		return status(1);
	}

	private static JSONObject verify(Forms f) throws JSONException, Reply {
		String token = token(f);
		State.Code c = st().codes.get(f.get("account", ""));
		if (c == null || !c.token.equals(token) || !c.code.equals(f.get("code", "").trim())) {
			throw fail("wrong code", 1105);
		}
		c.verified = true;
		return status(1);
	}

	private static State.Code verified(String account, String token) {
		State.Code c = st().codes.get(account);
		return c != null && c.verified && c.token.equals(token) ? c : null;
	}

	private static JSONObject regist(Forms f) throws JSONException, Reply {
		String token = token(f);
		String account = f.get("account", "");
		if (verified(account, token) == null) {
			throw fail("account not verified", 1105);
		}
		if (st().byAccount(account) != null) {
			throw fail("account exists", 1104);
		}
		String pwd = f.get("password");
		if (!md5Hex(pwd)) {
			throw fail("bad password", 1107);
		}
		State.User u = st().newUser(1);
		u.account = account;
		u.pn = account;
		u.nickname = account;
		u.password = pwd.toLowerCase(Locale.ROOT);
		st().codes.remove(account);
		st().addMessage(u.id, "Welcome", "Your account " + account + " is ready.");
		return status(1);
	}

	private static JSONObject change(Forms f) throws JSONException, Reply {
		String token = token(f);
		String account = f.get("account", "");
		String pwd = f.get("password");
		String old = f.get("old");
		State.User u = st().byAccount(account);
		if (old != null) {
			// modify password: the member logged in on this device
			if (u == null) {
				throw fail("no such account", 1103);
			}
			if (!token.equals(u.device)) {
				return status(1215);
			}
			if (!u.password.equalsIgnoreCase(old)) {
				throw fail("old password wrong", 1101);
			}
		} else {
			// reset password: after a verified code
			if (verified(account, token) == null) {
				throw fail("account not verified", 1105);
			}
			if (u == null) {
				throw fail("no such account", 1103);
			}
		}
		if (!md5Hex(pwd)) {
			throw fail("bad password", 1107);
		}
		if (pwd.equalsIgnoreCase(u.password)) {
			// the app reads 1120 as "the two passwords do not match", 1124 as "could not change"
			throw fail("new password same as the old one", 1124);
		}
		u.password = pwd.toLowerCase(Locale.ROOT);
		if (old == null) {
			st().codes.remove(account);
		}
		return status(1);
	}

	private static JSONObject bindPN(Forms f) throws JSONException, Reply {
		String token = token(f);
		State.User u = st().users.get(f.getInt("userId", -1));
		if (u == null || u.type != 1 || u.qq.isEmpty()) {
			throw fail("not a QQ user", 1124);
		}
		String pn = f.get("pn", "").trim();
		State.Code c = st().codes.get(pn);
		if (c == null || !c.token.equals(token) || !c.code.equals(f.get("code", "").trim())) {
			throw fail("wrong code", 1105);
		}
		State.User other = st().byAccount(pn);
		if (other != null && other != u) {
			throw fail("account exists", 1104);
		}
		u.account = pn;
		u.pn = pn;
		u.device = token;
		st().codes.remove(pn);
		return status(1).put("pn", pn);
	}

	private static JSONObject qqlogin(Forms f) throws JSONException, Reply {
		String token = token(f);
		String openId = f.get("openId", "");
		if (openId.isEmpty()) {
			throw fail("no openId", 0);
		}
		State.User u = st().byOpenId(openId);
		if (u == null) {
			u = st().newUser(1);
			u.qq = openId;
			u.nickname = f.get("nickname", "");
			u.province = f.get("province", "");
			u.sex = "1".equals(f.get("gender")) ? 1 : 2;
		}
		byte[] logo = f.files.get("logo");
		if (logo != null && logo.length > 0 && u.logo.isEmpty()) {
			String path = "logo/" + u.id + "_qq.png";
			st().uploads.put(path, logo);
			u.logo = path;
		}
		if (u.device != null && !u.device.equals(token) && !u.pn.isEmpty()) {
			st().pendingRelease.put(token, u.id);
			return status(1216).put("user", userJson(u));
		}
		u.device = token;
		return status(1).put("user", userJson(u));
	}

	// ---------------------------------------------------------------- pay

	private static JSONObject alipay(Forms f) throws JSONException, Reply {
		State.User u = user(f);
		int[] it = item(f);
		boolean bought = it[0] == 1 ? st().bookBought(cat(), u.id, it[1]) : st().bought(u.id, 2, it[1]);
		JSONObject r = status(1)
				.put("parterId", cat().partner)
				.put("sellerId", cat().seller)
				.put("notify", cat().notify)
				.put("itemId", it[1])
				.put("item", it[0])
				.put("payed", bought ? 2 : 1);
		double price;
		if (it[0] == 1) {
			Catalogue.Book b = cat().books.get(it[1]);
			price = b.price;
			r.put("name", b.name).put("intr", b.intro)
					.put("book", new JSONObject().put("book_name", b.name).put("index_text", indexText(b))
							.put("book_cover", b.cover()).put("book_author", b.author));
		} else {
			Catalogue.Series s = cat().series.get(it[1]);
			price = s.price;
			r.put("name", s.name).put("intr", s.intro)
					.put("series", new JSONObject().put("series_name", s.name).put("series_thumbnail", s.thumbnail()));
		}
		r.put("price", price);
		if (bought) {
			r.put("orderNo", "").put("pkcs8", "");
		} else {
			State.Order o = st().newOrder(u.id, it[0], it[1]);
			r.put("orderNo", o.orderNo).put("pkcs8", newPrivateKey());
		}
		return r;
	}

	/** A fresh RSA key pair for the order; the PKCS8 private key goes to the app to sign with. */
	private static String newPrivateKey() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024, StubServer.RANDOM);
			KeyPair kp = gen.generateKeyPair();
			return Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The app's report of a payment: accepted only for an order this server issued to this member for
	 * this item and that Alipay's notice marked paid.
	 */
	private static JSONObject success(Forms f) throws JSONException, Reply {
		State.User u = user(f);
		int[] it = item(f);
		State.Order o = st().orders.get(f.get("orderNo", ""));
		if (o == null || o.userId != u.id || o.item != it[0] || o.itemId != it[1]) {
			throw fail("no such order for this member", 0);
		}
		if (!o.paid) {
			throw fail("order not paid", 0);
		}
		return status(1);
	}

	/** Alipay's notice (to the order's notify URL) that order out_trade_no was paid. */
	private static JSONObject alipayNotice(Forms f) throws JSONException, Reply {
		State.Order o = st().orders.get(f.get("out_trade_no", ""));
		if (o == null) {
			throw fail("no such order", 0);
		}
		paid(o);
		return status(1);
	}

	/** Marks an order paid and records its purchase once (from Alipay's notice). */
	static void paid(State.Order o) {
		if (!o.paid) {
			o.paid = true;
			st().addPurchase(o.userId, o);
			String name = o.item == 1 ? cat().books.get(o.itemId).name : cat().series.get(o.itemId).name;
			st().addMessage(o.userId, "Purchase", "You bought " + name + " (order " + o.orderNo + ").");
		}
	}

	// ---------------------------------------------------------------- downloads

	private static JSONObject findUpdatedBook(Forms f) throws JSONException, Reply {
		user(f);
		JSONArray list;
		try {
			list = new JSONObject(f.get("list", "{}")).getJSONArray("list");
		} catch (JSONException e) {
			throw fail("bad list", 0);
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			Catalogue.Book b = o == null ? null : cat().books.get(o.optInt("bookId", -1));
			if (b != null && b.update > o.optLong("time", 0)) {
				out.put(b.id);
			}
		}
		return status(1).put("list", out);
	}
}

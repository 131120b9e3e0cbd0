// Part of the stand-in for the app's server (see StubServer): the seed catalogue, read from
// stubs/stubserver/catalogue.json (categories, books with their page texts, series, channels,
// hot keywords, seed messages and users, and one book's media, links and menu).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Catalogue {
	static final String PATH = "stubs/stubserver/catalogue.json";

	static class Category {
		int id;
		int parent;
		String name;
		int order;
		final List<Category> children = new ArrayList<>();
	}

	static class Book {
		int id;
		String name;
		String author;
		int index;
		int charge;
		double price;
		double basePrice;
		int open;
		long openTime;
		String label;
		String intro;
		String isbn;
		String copyright;
		int visited;
		int saled;
		int trial;
		long update;
		int bgm;
		final List<String> pages = new ArrayList<>();

		String file() {
			return "b" + id;
		}

		String cover() {
			return "cover/" + id + ".png";
		}
	}

	static class Series {
		int id;
		String name;
		int type;
		int charge;
		double price;
		double basePrice;
		int use;
		String label;
		String intro;
		String url;
		final List<Integer> books = new ArrayList<>();

		String cover() {
			return "series/" + id + ".png";
		}

		String thumbnail() {
			return "series/" + id + "_thumb.png";
		}
	}

	static class Channel {
		int id;
		String name;
		int type;
		int order;
		int position;
		final List<Integer> series = new ArrayList<>();
	}

	static class Message {
		int id;
		int role;
		long age;
		String title;
		String content;
	}

	String partner;
	String seller;
	String notify;
	final Map<Integer, Category> categories = new LinkedHashMap<>();
	final List<Category> topCategories = new ArrayList<>();
	final Map<Integer, Book> books = new LinkedHashMap<>();
	final Map<Integer, Series> series = new LinkedHashMap<>();
	final List<Channel> recommend = new ArrayList<>();
	final List<Channel> rank = new ArrayList<>();
	final List<String> keywords = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	JSONArray users;
	/** book id -> {media, links, menu, bgm, link_settings} */
	JSONObject media;

	static Catalogue load() throws IOException, JSONException {
		String path = System.getProperty("stubserver.catalogue", PATH);
		String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		JSONObject root = new JSONObject(text);
		Catalogue c = new Catalogue();
		JSONObject pay = root.getJSONObject("pay");
		c.partner = pay.getString("partner");
		c.seller = pay.getString("seller");
		c.notify = pay.getString("notify");
		JSONArray cats = root.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			JSONObject o = cats.getJSONObject(i);
			Category cat = category(o, 0);
			c.topCategories.add(cat);
			c.categories.put(cat.id, cat);
			JSONArray ch = o.optJSONArray("children");
			for (int j = 0; ch != null && j < ch.length(); j++) {
				Category child = category(ch.getJSONObject(j), cat.id);
				cat.children.add(child);
				c.categories.put(child.id, child);
			}
		}
		JSONArray bs = root.getJSONArray("books");
		// a book set: "count" books made from one "template", ids from its id on, "#" in its name
		// and isbn numbered 1, 2, ... (a list longer than a page without a long seed file)
		JSONArray sets = root.optJSONArray("book_sets");
		for (int i = 0; sets != null && i < sets.length(); i++) {
			JSONObject set = sets.getJSONObject(i);
			JSONObject t = set.getJSONObject("template");
			for (int n = 1; n <= set.getInt("count"); n++) {
				bs.put(new JSONObject(t.toString()).put("id", t.getInt("id") + n - 1)
						.put("name", t.getString("name").replace("#", String.valueOf(n)))
						.put("isbn", t.getString("isbn").replace("#", String.valueOf(n))));
			}
		}
		for (int i = 0; i < bs.length(); i++) {
			JSONObject o = bs.getJSONObject(i);
			Book b = new Book();
			b.id = o.getInt("id");
			b.name = o.getString("name");
			b.author = o.getString("author");
			b.index = o.getInt("index");
			b.charge = o.getInt("charge");
			b.price = o.getDouble("price");
			b.basePrice = o.getDouble("base_price");
			b.open = o.getInt("open");
			b.openTime = o.optLong("open_time", 0);
			b.label = o.getString("label");
			b.intro = o.getString("intro");
			b.isbn = o.getString("isbn");
			b.copyright = o.getString("copyright");
			b.visited = o.getInt("visited");
			b.saled = o.getInt("saled");
			b.trial = o.getInt("trial");
			b.update = o.getLong("update");
			b.bgm = o.optInt("bgm", 0);
			JSONArray pages = o.getJSONArray("pages");
			for (int j = 0; j < pages.length(); j++) {
				b.pages.add(pages.getString(j));
			}
			c.books.put(b.id, b);
		}
		JSONArray ss = root.getJSONArray("series");
		for (int i = 0; i < ss.length(); i++) {
			JSONObject o = ss.getJSONObject(i);
			Series s = new Series();
			s.id = o.getInt("id");
			s.name = o.getString("name");
			s.type = o.getInt("type");
			s.charge = o.getInt("charge");
			s.price = o.getDouble("price");
			s.basePrice = o.getDouble("base_price");
			s.use = o.getInt("use");
			s.label = o.getString("label");
			s.intro = o.getString("intro");
			s.url = o.optString("url", "");
			JSONArray ids = o.getJSONArray("books");
			for (int j = 0; j < ids.length(); j++) {
				s.books.add(ids.getInt(j));
			}
			c.series.put(s.id, s);
		}
		JSONObject channels = root.getJSONObject("channels");
		channels(channels.getJSONArray("recommend"), c.recommend);
		channels(channels.getJSONArray("rank"), c.rank);
		JSONArray kws = root.getJSONArray("keywords");
		for (int i = 0; i < kws.length(); i++) {
			c.keywords.add(kws.getString(i));
		}
		JSONArray ms = root.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject o = ms.getJSONObject(i);
			Message m = new Message();
			m.id = o.getInt("id");
			m.role = o.getInt("role");
			m.age = o.getLong("age");
			m.title = o.getString("title");
			m.content = o.getString("content");
			c.messages.add(m);
		}
		c.users = root.getJSONArray("users");
		c.media = root.getJSONObject("media");
		return c;
	}

	private static Category category(JSONObject o, int parent) throws JSONException {
		Category c = new Category();
		c.id = o.getInt("id");
		c.parent = parent;
		c.name = o.getString("name");
		c.order = o.getInt("order");
		return c;
	}

	private static void channels(JSONArray arr, List<Channel> out) throws JSONException {
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Channel ch = new Channel();
			ch.id = o.getInt("id");
			ch.name = o.getString("name");
			ch.type = o.getInt("type");
			ch.order = o.getInt("order");
			ch.position = o.getInt("position");
			JSONArray ids = o.getJSONArray("series");
			for (int j = 0; j < ids.length(); j++) {
				ch.series.add(ids.getInt(j));
			}
			out.add(ch);
		}
	}

	/** Books of a category: a child's own books, or for a top category those of all its children. */
	List<Book> booksOfCategory(int categoryId, boolean withChildren) {
		List<Book> out = new ArrayList<>();
		Category cat = categories.get(categoryId);
		if (cat == null) {
			return out;
		}
		for (Book b : books.values()) {
			if (b.index == categoryId) {
				out.add(b);
			} else if (withChildren) {
				Category own = categories.get(b.index);
				if (own != null && own.parent == categoryId) {
					out.add(b);
				}
			}
		}
		return out;
	}

	List<Series> seriesOfBook(int bookId) {
		List<Series> out = new ArrayList<>();
		for (Series s : series.values()) {
			if (s.books.contains(bookId)) {
				out.add(s);
			}
		}
		return out;
	}
}

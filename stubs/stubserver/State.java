// Part of the stand-in for the app's server (see StubServer): the server's state (devices, users
// keyed by account with md5 passwords as the app sends them, the device each member is logged in
// on, verification codes and the SMS outbox, messages, orders, purchases, favourites, views,
// searched words and uploaded logos), seeded from the catalogue.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class State {
	static class User {
		int id;
		String account = "";
		String password = "";
		String pn = "";
		String mail = "";
		String nickname = "";
		String logo = "";
		String province = "";
		long birthday;
		int sex = 2;
		int type;
		int preview = 1;
		String qq = "";
		/** the device a member is logged in on; for a guest the device it belongs to */
		String device;
	}

	static class Code {
		String account;
		String code;
		String token;
		boolean verified;
	}

	static class Message {
		int id;
		/** 0 every user, -1 members, -2 guests; for a user's own message its user id */
		int role;
		int userId;
		long time;
		String title;
		String content;
	}

	static class Order {
		String orderNo;
		int userId;
		int item;
		int itemId;
		/** Alipay's notice (or the seed) marked it paid; its purchase is then recorded */
		boolean paid;
	}

	static class Purchase {
		int item;
		int itemId;
		String orderNo;
		long time;
	}

	static class Device {
		String token;
	}

	final Map<String, Device> devices = new HashMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Code> codes = new HashMap<>();
	final List<String> outbox = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	final Map<String, Order> orders = new LinkedHashMap<>();
	final Map<Integer, List<Purchase>> purchases = new HashMap<>();
	final Map<Integer, List<int[]>> favourites = new HashMap<>();
	/** item type 1 book / 2 series, item id -> views; type of view 1 detail / 2 read */
	final List<int[]> views = new ArrayList<>();
	final Map<String, Integer> searchedWords = new LinkedHashMap<>();
	/** token -> user id that this device may take over (after a 1216 answer to qqlogin) */
	final Map<String, Integer> pendingRelease = new HashMap<>();
	/** image path -> uploaded bytes (logos) */
	final Map<String, byte[]> uploads = new HashMap<>();
	int nextUserId = 1000;
	int nextMessageId = 100;
	int orderSeq = 1;

	State(Catalogue c) throws JSONException {
		long now = StubServer.now();
		for (Catalogue.Message m : c.messages) {
			Message msg = new Message();
			msg.id = m.id;
			msg.role = m.role;
			msg.time = now - m.age;
			msg.title = m.title;
			msg.content = m.content;
			messages.add(msg);
			nextMessageId = Math.max(nextMessageId, m.id + 1);
		}
		for (String k : c.keywords) {
			searchedWords.put(k, 0);
		}
		for (int i = 0; i < c.users.length(); i++) {
			JSONObject o = c.users.getJSONObject(i);
			User u = newUser(1);
			u.account = o.getString("account");
			u.pn = u.account;
			u.password = md5(o.getString("password"));
			u.nickname = o.optString("nickname", u.account);
			u.province = o.optString("province", "");
			u.sex = o.optInt("sex", 2);
			u.birthday = o.optLong("birthday", 0);
			JSONArray bought = o.optJSONArray("purchases");
			for (int j = 0; bought != null && j < bought.length(); j++) {
				JSONArray p = bought.getJSONArray(j);
				Order order = newOrder(u.id, p.getInt(0), p.getInt(1));
				order.paid = true;
				addPurchase(u.id, order);
			}
		}
	}

	User newUser(int type) {
		User u = new User();
		u.id = nextUserId++;
		u.type = type;
		users.put(u.id, u);
		return u;
	}

	User byAccount(String account) {
		if (account == null || account.isEmpty()) {
			return null;
		}
		for (User u : users.values()) {
			if (u.type == 1 && account.equals(u.account)) {
				return u;
			}
		}
		return null;
	}

	User byOpenId(String openId) {
		for (User u : users.values()) {
			if (u.type == 1 && openId.equals(u.qq)) {
				return u;
			}
		}
		return null;
	}

	User guestOf(String token) {
		for (User u : users.values()) {
			if (u.type == 2 && token.equals(u.device)) {
				return u;
			}
		}
		return null;
	}

	Order newOrder(int userId, int item, int itemId) {
		Order o = new Order();
		o.orderNo = String.format("%d%06d", StubServer.now(), orderSeq++);
		o.userId = userId;
		o.item = item;
		o.itemId = itemId;
		orders.put(o.orderNo, o);
		return o;
	}

	void addPurchase(int userId, Order order) {
		Purchase p = new Purchase();
		p.item = order.item;
		p.itemId = order.itemId;
		p.orderNo = order.orderNo;
		p.time = StubServer.now();
		purchases.computeIfAbsent(userId, k -> new ArrayList<>()).add(p);
	}

	boolean bought(int userId, int item, int itemId) {
		List<Purchase> list = purchases.get(userId);
		if (list == null) {
			return false;
		}
		for (Purchase p : list) {
			if (p.item == item && p.itemId == itemId) {
				return true;
			}
		}
		return false;
	}

	/** A book counts as bought when it or a series holding it was bought. */
	boolean bookBought(Catalogue c, int userId, int bookId) {
		if (bought(userId, 1, bookId)) {
			return true;
		}
		for (Catalogue.Series s : c.seriesOfBook(bookId)) {
			if (bought(userId, 2, s.id)) {
				return true;
			}
		}
		return false;
	}

	int sales(int item, int itemId) {
		int n = 0;
		for (List<Purchase> list : purchases.values()) {
			for (Purchase p : list) {
				if (p.item == item && p.itemId == itemId) {
					n++;
				}
			}
		}
		return n;
	}

	int viewCount(int item, int itemId) {
		int n = 0;
		for (int[] v : views) {
			if (v[0] == item && v[1] == itemId) {
				n++;
			}
		}
		return n;
	}

	boolean favourite(int userId, int item, int itemId) {
		List<int[]> list = favourites.get(userId);
		if (list == null) {
			return false;
		}
		for (int[] f : list) {
			if (f[0] == item && f[1] == itemId) {
				return true;
			}
		}
		return false;
	}

	void addMessage(int userId, String title, String content) {
		Message m = new Message();
		m.id = nextMessageId++;
		m.role = 0;
		m.userId = userId;
		m.time = StubServer.now();
		m.title = title;
		m.content = content;
		messages.add(m);
	}

	/** Sends a verification code to the account's phone: kept in the outbox and printed. */
	Code sendCode(String account, String token) {
		Code c = new Code();
		c.account = account;
		c.code = String.format("%04d", StubServer.RANDOM.nextInt(10000));
		c.token = token;
		codes.put(account, c);
		String sms = "SMS to " + account + ": code " + c.code;
		outbox.add(sms);
		System.out.println(sms);
		return c;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

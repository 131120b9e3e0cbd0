// Stand-in for the app's server (portal API, editor API, book files, images), started in-process:
// it listens on 127.0.0.1:80 (HTTP) and :443 (HTTPS, key target/stubs.jks) and answers every host
// the app calls (portal.example, books.example, files.example, download.example, images.example,
// portal-host.example, share.example, apps.share.example, app-share.example) by path.
// Every reply is computed from the request, the server's state (State) and the seed catalogue
// (catalogue.json).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	static final SecureRandom RANDOM = new SecureRandom();
	/** guards catalogue and state */
	static final Object LOCK = new Object();

	/**
	 * The running server's control, registered with the platform MBean server: a JVM may load this
	 * class more than once (one Robolectric sandbox class loader each), but only one copy binds the
	 * ports and keeps the state; the others hand their calls on to it.
	 */
	private static final String CONTROL = "stubserver:type=StubServer";

	/** Operations of the running server (see CONTROL). */
	public interface ControlMBean {
		void reset();

		String lastCode(String account);

		/** "bookId charge" */
		void changeBookCharge(String idAndCharge);

		boolean alipayNotify(String orderNo);

		void failNext(String endpoint);
	}

	public static class Control implements ControlMBean {
		@Override
		public void reset() {
			control("reset", null);
		}

		@Override
		public String lastCode(String account) {
			return (String) control("lastCode", account);
		}

		@Override
		public void changeBookCharge(String idAndCharge) {
			control("changeBookCharge", idAndCharge);
		}

		@Override
		public boolean alipayNotify(String orderNo) {
			return (Boolean) control("alipayNotify", orderNo);
		}

		@Override
		public void failNext(String endpoint) {
			control("failNext", endpoint);
		}
	}

	private static HttpServer http;
	private static HttpsServer https;
	static Catalogue catalogue;
	static State state;
	static BookFiles files;
	/** portal API endpoints whose next call fails with HTTP 500 (failNext); reset clears them */
	private static final Set<String> FAIL_NEXT = new HashSet<>();

	/** Starts the server once per JVM; later calls return at once. */
	public static synchronized void start() {
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
		synchronized (beans) {
			if (http != null || beans.isRegistered(controlName())) {
				return;
			}
			try {
				System.setProperty("java.awt.headless", "true");
				seed();
				ExecutorService executor = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				});
				InetAddress local = InetAddress.getByName("127.0.0.1");
				HttpServer h = HttpServer.create(new InetSocketAddress(local, 80), 50);
				h.createContext("/", StubServer::handle);
				h.setExecutor(executor);
				HttpsServer hs = HttpsServer.create(new InetSocketAddress(local, 443), 50);
				hs.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				hs.createContext("/", StubServer::handle);
				hs.setExecutor(executor);
				// the servers' dispatcher threads inherit daemon from the thread that starts them,
				// so the server never keeps the JVM alive
				Exception[] failure = new Exception[1];
				Thread starter = new Thread(() -> {
					try {
						h.start();
						hs.start();
					} catch (Exception e) {
						failure[0] = e;
					}
				}, "stubserver-start");
				starter.setDaemon(true);
				starter.start();
				starter.join();
				if (failure[0] != null) {
					h.stop(0);
					hs.stop(0);
					throw failure[0];
				}
				http = h;
				https = hs;
				beans.registerMBean(new Control(), controlName());
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server failed to start", e);
			}
		}
	}

	/** Re-seeds the state (users, codes, orders, messages ...) from the catalogue. */
	public static synchronized void reset() {
		call("reset", null);
	}

	/** The last verification code sent to account, or null. */
	public static String lastCode(String account) {
		return (String) call("lastCode", account);
	}

	/** Test hook: sets a book's charge (1 free, 2 members, 3 paid) until the next reset(). */
	public static void setBookCharge(int bookId, int charge) {
		call("changeBookCharge", bookId + " " + charge);
	}

	/**
	 * Alipay's notice to the server that the order was paid (as after a payment the app saw only as
	 * "waiting for confirmation"): marks it paid and records its purchase. False when the server issued
	 * no such order.
	 */
	public static boolean alipayNotify(String orderNo) {
		return (Boolean) call("alipayNotify", orderNo);
	}

	/** The next call of the portal API endpoint (e.g. "getIndexBook") fails with HTTP 500. */
	public static void failNext(String endpoint) {
		call("failNext", endpoint);
	}

	private static Object call(String command, String arg) {
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
		if (http == null && beans.isRegistered(controlName())) {
			try {
				return arg == null
						? beans.invoke(controlName(), command, null, null)
						: beans.invoke(controlName(), command, new Object[] {arg}, new String[] {String.class.getName()});
			} catch (JMException e) {
				throw new IllegalStateException(e);
			}
		}
		return control(command, arg);
	}

	private static ObjectName controlName() {
		try {
			return new ObjectName(CONTROL);
		} catch (MalformedObjectNameException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object control(String command, String arg) {
		synchronized (LOCK) {
			if (state == null || "reset".equals(command)) {
				seed();
				FAIL_NEXT.clear();
			}
			if ("failNext".equals(command)) {
				FAIL_NEXT.add(arg);
			}
			if ("lastCode".equals(command)) {
				State.Code c = state.codes.get(arg);
				return c == null ? null : c.code;
			}
			if ("changeBookCharge".equals(command)) {
				String[] a = arg.split(" ");
				catalogue.books.get(Integer.parseInt(a[0])).charge = Integer.parseInt(a[1]);
			}
			if ("alipayNotify".equals(command)) {
				State.Order o = state.orders.get(arg);
				if (o != null) {
					PortalApi.paid(o);
				}
				return o != null;
			}
			return null;
		}
	}

	private static void seed() {
		try {
			synchronized (LOCK) {
				catalogue = Catalogue.load();
				state = new State(catalogue);
				files = new BookFiles(catalogue);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server could not read its catalogue", e);
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks");
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance(new File(path), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/image/")) {
				Images.serve(ex, path.substring("/files/image/".length()));
			} else if (path.matches("/index.php/manager/data/(login|releaseDevice|regist|change)") && !(ex instanceof HttpsExchange)) {
				// a password is taken over TLS only
				Forms.readAll(ex.getRequestBody());
				send(ex, 403, "text/plain", "over HTTPS only".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/index.php/manager/data/")) {
				Forms form = Forms.read(ex);
				String name = path.substring("/index.php/manager/data/".length());
				JSONObject reply = null;
				synchronized (LOCK) {
					if (!FAIL_NEXT.remove(name)) {
						reply = PortalApi.call(name, form);
					}
				}
				if (reply == null) {
					send(ex, 500, "text/plain", "failed as asked (failNext)".getBytes(StandardCharsets.UTF_8));
				} else {
					sendJson(ex, reply);
				}
			} else if (path.startsWith("/index.php/manager/editor/") || path.startsWith("/index.php/manager/video_api/")) {
				Forms form = Forms.read(ex);
				JSONObject reply;
				synchronized (LOCK) {
					reply = files.editor(path.substring("/index.php/manager/".length()), form);
				}
				if (reply == null) {
					send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
				} else {
					sendJson(ex, reply);
				}
			} else if (path.startsWith("/files/pdf/")) {
				Forms.readAll(ex.getRequestBody());
				files.serveFile(ex, path.substring(1));
			} else if (String.valueOf(ex.getRequestHeaders().getFirst("Host")).matches("(apps\\.|app-)?share\\.example(:\\d+)?")) {
				Forms.readAll(ex.getRequestBody());
				byte[] page;
				synchronized (LOCK) {
					page = sharePage(path);
				}
				send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? new byte[0] : page);
			} else {
				Forms.readAll(ex.getRequestBody());
				send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the client went away
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * share.example (and the Weibo shares' apps.share / app-share hosts): the app page the share
	 * links name, and the pages of the url series.
	 */
	private static byte[] sharePage(String path) {
		String title = null;
		List<Catalogue.Book> books = new ArrayList<>();
		if (path.equals("/portal/app.html")) {
			title = "Book portal";
			books.addAll(catalogue.books.values());
		} else {
			for (Catalogue.Series s : catalogue.series.values()) {
				if (!s.url.isEmpty() && s.url.equals("http://share.example" + path)) {
					title = s.name;
					for (int id : s.books) {
						books.add(catalogue.books.get(id));
					}
				}
			}
		}
		if (title == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(html(title)).append("</title></head><body><h1>").append(html(title)).append("</h1><ul>");
		for (Catalogue.Book b : books) {
			sb.append("<li><img src=\"http://images.example/files/image/").append(b.cover()).append("\" width=\"60\"> ")
					.append(html(b.name)).append(" - ").append(html(b.author)).append("</li>");
		}
		return sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}

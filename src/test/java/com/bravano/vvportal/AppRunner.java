package com.bravano.vvportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.entity.BSDownloadInfo;
import com.bravano.vvportal.worker.ViewerModel;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android would under Robolectric: the launcher activity, then each activity it
 * starts, with the main looper turned while Volley and the pool threads talk to the stand-in server.
 */
public class AppRunner {
	/** The seed's member (who bought book 675). */
	public static final String ACCOUNT = "13800000000";
	public static final String PASSWORD = "123456a";

	/** The message of the SecurityException that stands for a System.exit the app's code made. */
	public static final String APP_EXIT = "the app ends the process: System.exit(";

	// The app ends its process with System.exit, which would end the test JVM: an exit the app's
	// code makes throws instead, to whatever runs that code (the test turning the main looper);
	// any other exit (surefire's at the end) and every other permission go through.
	static {
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkPermission(Permission perm, Object context) {
				}

				@Override
				public void checkExit(int status) {
					for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
						String c = e.getClassName();
						if (!c.startsWith("java.") && !c.equals(getClass().getName())) {
							// the first frame past the JDK's exit and this check is the caller
							if ((c.startsWith("com.bravano.vvportal.") || c.startsWith("com.fennovio."))
									&& !String.valueOf(ClassLoader.getSystemResource(c.replaceAll("\\$.*", "").replace('.', '/')
									+ ".class")).contains("/test-classes/")) {
								throw new SecurityException(APP_EXIT + status + ")");
							}
							return;
						}
					}
				}
			});
		}
	}

	public static void prepare() {
		StubServer.start();
		StubServer.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		newProcess();
		String type = System.getProperty("app.type");
		if (type != null && !type.isEmpty()) {
			MyApplication.APP_TYPE = Integer.parseInt(type);
		}
	}

	private static ExecutorService lastPool;
	private static RequestQueue lastQueue;

	/**
	 * Robolectric keeps the app's classes, and so their statics, for all tests of a JVM; a test
	 * starts as a new process would: no member, token or viewer flags in memory, no threads of the
	 * last test posting to this one, singletons bound to this test's database and files.
	 */
	private static void newProcess() {
		if (lastPool != null && lastPool != MyApplication.threadPool) {
			lastPool.shutdownNow();
			lastQueue.stop();
			try {
				lastPool.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// and what they already posted is dropped, as a new process would never see it
			Shadow.<ShadowPausedMessageQueue>extract(Looper.getMainLooper().getQueue()).reset();
		}
		lastPool = MyApplication.threadPool;
		lastQueue = MyApplication.mRequestQueue;
		MyApplication.member = null;
		MyApplication.deviceToken = null;
		MyApplication.viewerLoginClickFlag = false;
		MyApplication.viewerLoginSuccess = false;
		MyApplication.viewerPayClickFlag = false;
		MyApplication.viewerPaySuccess = false;
		MyApplication.viewerPayId = -1;
		MyApplication.viewerCollBookSucess = false;
		MyApplication.viewerCollBookId = -1;
		String[] singletons = {"tools.dbtool.DBTool", "download.tool.DownloadDBTool", "worker.dbworker.DAO",
				"worker.dbworker.DAOBookshelf", "download.tool.DownloadDao", "download.DownloadManager",
				"download.tool.DownloadRequestManager", "download.tool.DownloadRequestModel", "worker.ViewerModel",
				"worker.WorkerRecommend", "worker.ShareModel", "viewer.push.lcy.controller.MediaManager",
				"viewer.push.lcy.model.MediaPlayerModel"};
		for (String name : singletons) {
			set("com.bravano.vvportal." + name, "instance", null);
		}
		// else the last test's receivers (its fragments are never destroyed) still answer
		set("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
		set("com.bravano.vvportal.worker.PrefsModel", "mPrefs", RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.bravano.vvportal", Context.MODE_PRIVATE));
	}

	private static void set(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the launcher activity with the intent Android's launcher sends. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The shop build (APP_TYPE 0) from its launcher, up to the shop home it opens. */
	public static ActivityController<BookShopActivity> startShop() {
		MyApplication.APP_TYPE = 0;
		Activity welcome = launch(WelcomeActivity.class).get();
		return nextActivity(welcome, BookShopActivity.class, 20000);
	}

	/** On the open log-in dialog: fills in the account and password and taps log in. */
	public static void submitLogin(Activity a, String account, String password) {
		((EditText) a.findViewById(R.id.aa_lyf_et_login_account)).setText(account);
		((EditText) a.findViewById(R.id.aa_lyf_et_login_password)).setText(password);
		a.findViewById(R.id.aa_lyf_btn_login_login).performClick();
		idleFor(600);
	}

	/** On the open third-party log-in dialog: the account log-in, until the member is logged in. */
	public static void logIn(Activity a, String account, String password) {
		a.findViewById(R.id.btn_third_party_login_vvp).performClick();
		assertTrue("no log-in dialog", waitFor(() -> a.findViewById(R.id.aa_lyf_et_login_account) != null, 5000));
		submitLogin(a, account, password);
		assertTrue("not logged in as " + account,
				waitFor(() -> MyApplication.member.type == 1 && account.equals(MyApplication.member.account), 10000));
	}

	/** Another device calling the portal API directly: returns the JSON answer. */
	public static JSONObject post(String endpoint, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/index.php/manager/data/" + endpoint).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The download status of a book in the download database. */
	public static int downloadStatus(int bookId) {
		return downloadInfo(bookId).dStatus;
	}

	/** The download status and progress of a book in the download database. */
	public static BSDownloadInfo downloadInfo(int bookId) {
		SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
		try {
			return ViewerModel.getInstance().getDownloadInfo(db, bookId);
		} finally {
			DownloadDBTool.getInstance().closeDatabase();
		}
	}

	/**
	 * Turns the main looper until the condition holds; false on time-out. Its clock moves on with
	 * the wall clock, so the app's delayed posts (Volley's image batch, retries) run as on a device.
	 */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idleFor(20);
			try {
				if (condition.call()) {
					return true;
				}
				Thread.sleep(20);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	/**
	 * Turns the main looper for up to timeoutMs and answers the message of the app's trapped
	 * System.exit that ends it, or null when the app made none.
	 */
	public static String exitWithin(long timeoutMs) {
		try {
			waitFor(() -> false, timeoutMs);
		} catch (SecurityException e) {
			return e.getMessage();
		}
		return null;
	}

	/** Lets the app's delayed posts run, as the clock would. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Waits for the next activity the app starts and brings it up as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> nextActivity(Activity from, Class<T> expected, long timeoutMs) {
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			idleFor(100);
			started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return started[0] != null;
		}, timeoutMs);
		if (started[0] == null || !expected.getName().equals(started[0].getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + started[0]);
		}
		return Robolectric.buildActivity(expected, started[0]).setup();
	}

	/** Scrolls the list of a pull-to-refresh view to its last row once it has rows, as a user would. */
	public static void scrollToEnd(Activity act, int pullRefreshId) {
		RecyclerView rv = (RecyclerView) ((PullRefreshRecyclerView) act.findViewById(pullRefreshId)).getRefreshView();
		waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1, 10000);
		rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
		idleFor(100);
	}

	/** Waits until root (looked up again each time) shows the text. */
	public static void waitForText(Supplier<View> root, String text) {
		boolean shown = waitFor(() -> text(root.get(), text) != null, 10000);
		assertTrue("\"" + text + "\" never shown: " + texts(root.get()), shown);
	}

	/** Taps the list row that shows the text, once it shows. */
	public static void tapRow(View root, String text) {
		waitForText(() -> root, text);
		View item = text(root, text);
		while (!(item.getParent() instanceof RecyclerView)) {
			item = (View) item.getParent();
		}
		item.performClick();
	}

	/** The first visible TextView under root showing exactly text, or null. */
	public static TextView text(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView found = text(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}

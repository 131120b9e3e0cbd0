/*
 * Helpers for the reader tests. prepare stops a download thread left running by an earlier test
 * and then resets the app. startHome makes the network look like wifi, launches WelcomeActivity
 * and follows it to the single-book home. open clicks through the loading screen into
 * GLRichActivity. frame and tapEdge call the curl view's renderer on the test thread with a GL10
 * that does nothing. The calls go in that order: home, then open, then curl, frame and tapEdge on
 * the reader it returns.
 */
package com.bravano.vvportal.viewer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichView;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the reader tests: the app opened as a user opens it, and the GL thread's calls. */
public class Reader {
	/** A GL10 that does nothing, for driving the renderer as the GL thread would. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
			(p, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? Boolean.FALSE : null);

	/** Makes the network look like wifi to the app. */
	public static void wifi() {
		// Both the active network and the TYPE_WIFI entry are set, so the app sees a connected
		// wifi whichever one it asks for.
		ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	/** Starts the app (the stand-in server reset) and returns the single-book home once its button is live. */
	public static Activity home() {
		prepare();
		return startHome();
	}

	/**
	 * AppRunner.prepare() after the download thread of an earlier test in this JVM is stopped, as the
	 * death of that test's process would stop it (else it writes into this test's book folder).
	 */
	public static void prepare() {
		try {
			// DownloadManager's instance and downloadThread fields are private, so they are read
			// by reflection.
			java.lang.reflect.Field f = com.bravano.vvportal.download.DownloadManager.class.getDeclaredField("instance");
			f.setAccessible(true);
			Object manager = f.get(null);
			if (manager != null) {
				java.lang.reflect.Field t = manager.getClass().getDeclaredField("downloadThread");
				t.setAccessible(true);
				Object thread = t.get(manager);
				// The download is stopped and then joined for up to 10 s, so the thread has ended
				// before AppRunner.prepare resets the app.
				if (thread != null) {
					((com.bravano.vvportal.download.DownloadThread) thread).stopDownload();
					((Thread) thread).join(10000);
				}
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			// Any reflection failure or interrupt fails the test at once.
			throw new IllegalStateException(e);
		}
		AppRunner.prepare();
	}

	/** Starts the app against the server as it is and returns the single-book home. */
	public static Activity startHome() {
		wifi();
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		// Follows the welcome screen to the single-book home, allowing 20 s for the start-up work
		// in between.
		Activity home = AppRunner.nextActivity(welcome, SingleBookActivity.class, 20000).get();
		// The read button is ready once its ImageView has a drawable. waitFor's result is not
		// checked here, so home is returned even after a timeout.
		AppRunner.waitFor(() -> home.findViewById(R.id.btn_single_book_buy_read) != null
				&& ((android.widget.ImageView) home.findViewById(R.id.btn_single_book_buy_read)).getDrawable() != null, 10000);
		return home;
	}

	/** Taps the read button on the home and follows the loading screen into the page-turn reader. */
	public static GLRichActivity open(Activity home) {
		home.findViewById(R.id.btn_single_book_buy_read).performClick();
		Activity loading = AppRunner.nextActivity(home, ViewerLoadingActivity.class, 5000).get();
		// The loading screen gets 60 s to download the first pages and start the reader.
		GLRichActivity reader = AppRunner.nextActivity(loading, GLRichActivity.class, 60000).get();
		frame(reader);
		// the rest of the book downloads on while the first pages are read
		AppRunner.waitFor(() -> com.bravano.vvportal.viewer.util.CommonUtils.imageExists(673, 4), 30000);
		return reader;
	}

	/** The reader's GL view. */
	public static GLRichView curl(Activity reader) {
		return find((ViewGroup) reader.findViewById(R.id.curl_layout), GLRichView.class);
	}

	/** Lets the GL thread create the surface once, then draw a frame. */
	public static void frame(Activity reader) {
		GLRichView v = curl(reader);
		// A tag under the curl_layout id marks that the surface was created, so onSurfaceCreated
		// and onSurfaceChanged run only once per view. The size falls back to 720x1280 while the
		// view has no layout.
		if (v.getTag(R.id.curl_layout) == null) {
			v.getRenderer().onSurfaceCreated(GL, null);
			v.getRenderer().onSurfaceChanged(GL, v.getWidth() > 0 ? v.getWidth() : 720, v.getHeight() > 0 ? v.getHeight() : 1280);
			v.setTag(R.id.curl_layout, Boolean.TRUE);
		}
		v.getRenderer().onDrawFrame(GL);
		AppRunner.idleFor(50);
	}

	/** Taps the page near its right (next) or left (previous) edge and lets the curl run to its end. */
	public static void tapEdge(Activity reader, boolean next) {
		GLRichView v = curl(reader);
		// The tap lands 5 px from the right edge for next and 5 px from the left edge for
		// previous.
		float x = next ? v.getWidth() - 5 : 5;
		tap(v, x, v.getHeight() / 2f);
		AppRunner.idleFor(400);
		// Draws frames for 1.5 s of wall-clock time, because the curl advances only as frames are
		// drawn.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			frame(reader);
		}
	}

	/** A finger's down and up at one point. */
	public static void tap(View v, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down at the same point, so the view sees a short tap and
		// not a drag.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The visible button with this text under a view. */
	public static View button(View root, String text) {
		// contentEquals compares the button's CharSequence with the text, whatever type that
		// CharSequence is.
		if (root instanceof android.widget.Button && text.contentEquals(((android.widget.Button) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View b = button(((ViewGroup) root).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(ViewGroup g, Class<T> cls) {
		// Depth-first over g's descendants; g itself is never checked.
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (cls.isInstance(c)) {
				return (T) c;
			}
			if (c instanceof ViewGroup) {
				T t = find((ViewGroup) c, cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}

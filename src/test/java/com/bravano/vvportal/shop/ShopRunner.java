/*
 * Helpers that start the shop and act on it as a finger would. start keeps the activity in screen
 * so that settle can draw its frames between polls. drag and swipe send whole touch gestures
 * through the decor view, and top, page, list and row find fragments and views. pull performs a
 * pull-to-refresh. startController must run before settle can draw anything, since screen stays
 * null until then.
 */
package com.bravano.vvportal.shop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.fragment.dialog.ThirdPartyLoginFragment;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Starts the book-shop build as a run does and finds what a user sees on its screens. */
class ShopRunner {
	/** APP_TYPE 0, then the launcher, then the shop home it opens. */
	static BookShopActivity start() {
		return startController().get();
	}

	static ActivityController<BookShopActivity> startController() {
		ActivityController<BookShopActivity> shop = AppRunner.startShop();
		// Kept in a static field so settle can reach it. It stays set after a test ends, which is
		// why settle checks isDestroyed.
		screen = shop.get();
		return shop;
	}

	/** The Me tab's log-in button, until the third-party log-in dialog is open. */
	static void openLogIn(Activity shop) {
		shop.findViewById(R.id.aa_lyf_btn_personal).performClick();
		// Gives the Me tab time to show before its log-in button is looked up and clicked.
		AppRunner.idleFor(600);
		shop.findViewById(R.id.aa_lyf_btn_personal_login).performClick();
		assertTrue(AppRunner.waitFor(() -> ShopScreens.fragment(shop.getFragmentManager(), ThirdPartyLoginFragment.class) != null, 5000));
	}

	/** The shop on the screen: settle draws its frames, which run its view animations and scrolls. */
	private static Activity screen;

	/** Turns the looper and lets the app's clock run while the workers and the server answer. */
	static boolean settle(Callable<Boolean> condition, long timeoutMs) {
		// Each poll turns the looper for 50 ms, draws the whole window into an offscreen bitmap
		// and only then checks the condition.
		return AppRunner.waitFor(() -> {
			AppRunner.idleFor(50);
			if (screen != null && !screen.isDestroyed()) {
				View decor = screen.getWindow().getDecorView();
				// Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a
				// zero size and the decor is 0x0 before its first layout.
				decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
			}
			return condition.call();
		}, timeoutMs);
	}
	/** A finger drag on the screen from (x0, y0) to (x1, y1), in window pixels, in about 200 ms. */
	static void drag(Activity act, float x0, float y0, float x1, float y1) {
		View decor = act.getWindow().getDecorView();
		// lets a page just opened be laid out first, as it is before a finger can reach it
		AppRunner.idleFor(100);
		// Every event carries this down time as the start of one gesture, so the views treat down,
		// moves and up as a single drag.
		long down = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten moves 20 ms apart, each a tenth further along. From x0 100 to x1 300, move 4 is at
		// 100 + 200 * 4 / 10 = 180.
		for (int i = 1; i <= 10; i++) {
			AppRunner.idleFor(20);
			decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
		// Leaves 600 ms after the finger lifts for the page or list to settle where the gesture
		// left it.
		AppRunner.idleFor(600);
	}

	/** A swipe across the middle of the view, to the left (next page) or to the right. */
	static void swipe(Activity act, View v, boolean toLeft) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The drag runs across the middle 70% of the view at half its height. For a view 720 px
		// wide at x 0, a swipe to the left goes from 612 to 108.
		float y = at[1] + v.getHeight() / 2f;
		float left = at[0] + v.getWidth() * 0.15f;
		float right = at[0] + v.getWidth() * 0.85f;
		drag(act, toLeft ? right : left, y, toLeft ? left : right, y);
	}

	/** The fragment on top of a page's own sub-page stack (its child fragments), or null. */
	static Fragment top(Fragment page, int containerId) {
		FragmentManager fm = page.getChildFragmentManager();
		// Runs pending transactions first, so a sub-page committed just before the call is already
		// in the container.
		fm.executePendingTransactions();
		return fm.findFragmentById(containerId);
	}

	/** The shop's tab page at position (0 recommend, 1 discover, 2 bookshelf, 3 personal). */
	static Fragment page(Activity shop, int position) {
		// This tag is how FragmentPagerAdapter names its pages: the pager's view id and the
		// position.
		return shop.getFragmentManager().findFragmentByTag(
				"android:switcher:" + com.bravano.vvportal.R.id.aa_lyf_pager_primary_fragment + ":" + position);
	}

	/** The list inside a pull-to-refresh view of a page. */
	static RecyclerView list(View page, int ptrId) {
		return (RecyclerView) ((PullRefreshRecyclerView) page.findViewById(ptrId)).getRefreshView();
	}

	/** Scrolls the list to a row, as a user would, and returns that row's view. */
	static View row(RecyclerView rv, int position) {
		// A view holder exists only for a row that is laid out, so the list is scrolled and idled
		// before the holder is fetched.
		rv.scrollToPosition(position);
		AppRunner.idleFor(100);
		return rv.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The texts a list row shows. */
	static List<String> rowTexts(RecyclerView rv, int position) {
		return AppRunner.texts(row(rv, position));
	}

	/**
	 * Pulls a list at its top down far enough to refresh. Robolectric runs the spinner's move to
	 * its place without calling the spinner view's onAnimationEnd, which is where the layout tells
	 * its listener to refresh; that one call is made here, as the end of that animation would.
	 */
	static void pull(Activity act, RecyclerView rv) throws Exception {
		int[] at = new int[2];
		rv.getLocationInWindow(at);
		// Starts 20 px below the list's top and drags down 80% of its height, far enough to start
		// a refresh.
		drag(act, at[0] + rv.getWidth() / 2f, at[1] + 20, at[0] + rv.getWidth() / 2f, at[1] + 20 + rv.getHeight() * 0.8f);
		SwipeRefreshLayout layout = (SwipeRefreshLayout) rv.getParent();
		// Only when the drag has put the layout into refreshing is the missing end call made. It
		// is reached by reflection on SwipeRefreshLayout's mCircleView and View's onAnimationEnd.
		if (layout.isRefreshing()) {
			Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
			circle.setAccessible(true);
			Method end = View.class.getDeclaredMethod("onAnimationEnd");
			end.setAccessible(true);
			end.invoke(circle.get(layout));
		}
	}

	/** The view a tap on v reaches: v or the nearest clickable view holding it. */
	static View tappable(View v) {
		// Climbs through the parents until one is clickable. Callers pass a view that sits inside
		// something clickable, because the loop has no other stop.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		return v;
	}
}

package com.bravano.vvportal.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Steps of the account screens as a user takes them in the single-book build. */
class Ui {
	/** Starts the app and opens the personal page from the menu. */
	static SingleBookActivity personalPage() {
		AppRunner.prepare();
		ActivityController<WelcomeActivity> welcome = AppRunner.launch(WelcomeActivity.class);
		ActivityController<SingleBookActivity> controller = AppRunner.nextActivity(welcome.get(), SingleBookActivity.class, 20000);
		homeController = controller;
		started.add(controller);
		started.add(welcome);
		SingleBookActivity home = controller.get();
		// the book page has its book (the read button shows) before the user goes on
		ImageView button = home.findViewById(R.id.btn_single_book_buy_read);
		assertTrue(AppRunner.waitFor(() -> button.getDrawable() != null, 10000));
		home.findViewById(R.id.btn_single_book_menu).performClick();
		AppRunner.idleFor(300);
		dialogClick(R.id.btn_single_menu_personal_page);
		return home;
	}

	/** Starts the shop build, whose Me tab is the personal page. */
	static ActivityController<BookShopActivity> shop() {
		AppRunner.prepare();
		ActivityController<BookShopActivity> shop = AppRunner.startShop();
		started.add(shop);
		return shop;
	}

	/** Starts the app, logs the seed member in on the personal page and opens his edit-info page. */
	static SingleBookActivity memberEditInfo() {
		SingleBookActivity a = personalPage();
		login(a, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		click(a, R.id.aa_lyf_layout_personal_edit_info);
		return a;
	}

	private static final List<ActivityController<?>> started = new ArrayList<>();

	/** The home activity of the last started single-book app, for the user leaving it. */
	static ActivityController<SingleBookActivity> homeController;

	/**
	 * Ends the test's activities as Android would, so their receivers leave the app's
	 * LocalBroadcastManager (a static), and its workers, so none writes the next test's member.
	 */
	static void close() {
		for (ActivityController<?> c : started) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		started.clear();
		// the app's workers of this test finish before the next test's app starts
		MyApplication.mRequestQueue.stop();
		MyApplication.threadPool.shutdown();
		try {
			MyApplication.threadPool.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("no view " + a.getResources().getResourceEntryName(id), v != null && v.isShown());
		v.performClick();
		AppRunner.idleFor(600);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The view of the topmost showing dialog (menu, alert, picker) that has it. */
	static View dialogView(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static void dialogClick(int id) {
		dialogView(id).performClick();
		AppRunner.idleFor(600);
	}

	static String dialogText(int id) {
		View v = dialogView(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	static boolean toastSays(int res) {
		return MyApplication.instance.getString(res).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Personal page login button -> third-party dialog -> account login. */
	static void openLogin(Activity a) {
		click(a, R.id.aa_lyf_btn_personal_login);
		click(a, R.id.btn_third_party_login_vvp);
	}

	static void login(Activity a, String account, String password) {
		click(a, R.id.aa_lyf_btn_personal_login);
		AppRunner.logIn(a, account, password);
		assertTrue(AppRunner.waitFor(() -> a.findViewById(R.id.aa_lyf_layout_personal_edit_info).isShown(), 10000));
	}
}

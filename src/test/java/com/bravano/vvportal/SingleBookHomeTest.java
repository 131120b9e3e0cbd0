/*
 * Drives the app from the welcome screen to the single-book home and checks which mipmap the
 * buy/read button shows for each charge the stub server gives the single book, and what a tap on
 * the cover sends to the viewer loading screen. startHome and button wait for the app's
 * asynchronous start and its book-info call. tapCover reads the next started activity from the
 * application shadow, so it must run only after the home is showing. When getBookInfo fails, the
 * home shows an error toast and then the process exits.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The single-book home shows book 673 from getBookInfo with the button its charge calls for. */
@RunWith(RobolectricTestRunner.class)
public class SingleBookHomeTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	private static Activity startHome() {
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		// The home opens only after the welcome screen has finished its start work, and
		// nextActivity waits up to 20000 ms for it.
		return AppRunner.nextActivity(welcome, SingleBookActivity.class, 20000).get();
	}

	/** Waits for the buy / login / read button and answers the mipmap it shows. */
	private static int button(Activity home) {
		ImageView button = home.findViewById(R.id.btn_single_book_buy_read);
		// The drawable is set only once book info arrives, so null means no answer has come yet,
		// and the test fails if that takes more than 10 s.
		assertTrue(AppRunner.waitFor(() -> button.getDrawable() != null, 10000));
		// The resource id the drawable was loaded from is compared with R.mipmap ids; a drawable
		// built any other way would match none of them.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Taps the cover and answers the viewer's intent (book id, trial flag). */
	private static Intent tapCover(Activity home) {
		View cover = home.findViewById(R.id.iv_single_book_cover);
		assertTrue(cover.performClick());
		// getNextStartedActivity removes the intent it returns, so a second tapCover on the same
		// home would not see this intent again.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ViewerLoadingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(MyApplication.SINGLE_BOOK_ID, started.getIntExtra("bookId", -1));
		return started;
	}

	@Test
	public void freeBookShowsReadAndCoverOpensBook() {
		Activity home = startHome();
		assertEquals(R.mipmap.btn_single_read, button(home));
		// The default is true, so a missing extra fails the assertion instead of passing it.
		assertFalse(tapCover(home).getBooleanExtra("shiDu", true));
	}

	@Test
	public void memberOnlyBookAsksGuestToLogIn() {
		StubServer.setBookCharge(MyApplication.SINGLE_BOOK_ID, 2);
		Activity home = startHome();
		assertEquals(R.mipmap.btn_single_login, button(home));
		// The default is false, so a missing extra fails here; with charge 2 the button asks for a
		// login, yet the cover still opens the viewer with shiDu set.
		assertTrue(tapCover(home).getBooleanExtra("shiDu", false));
	}

	@Test
	public void paidBookOffersBuyAndCoverOpensTrial() {
		StubServer.setBookCharge(MyApplication.SINGLE_BOOK_ID, 3);
		Activity home = startHome();
		assertEquals(R.mipmap.btn_single_buy, button(home));
		// A paid book, charge 3, gets the buy button, and the cover opens it with shiDu set to
		// true, the same as a member-only book.
		assertTrue(tapCover(home).getBooleanExtra("shiDu", false));
	}

	@Test
	public void failedBookInfoShowsErrorThenExits() {
		StubServer.failNext("getBookInfo");
		Activity home = startHome();
		String error = home.getString(R.string.app_error);
		// The toast must come first; only after it does the test wait, for up to 8 s, for the
		// exit.
		assertTrue(AppRunner.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(AppRunner.APP_EXIT + "0)", AppRunner.exitWithin(8000));
		ImageView button = home.findViewById(R.id.btn_single_book_buy_read);
		// A failed call never sets the button image.
		assertEquals(null, button.getDrawable());
	}
}

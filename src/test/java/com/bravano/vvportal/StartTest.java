/*
 * Runs the launcher against the stub server and checks what a normal start leaves behind.
 * MyApplication, the intent that opens the home and the DAO must all hold the same 32-character
 * device token, and the member must be a guest of type 2. A second test removes the network so the
 * guest can't be registered, then checks for the toast, the exit, a null member and no started
 * activity.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher registers the device and a guest, then opens the single-book home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	@Test
	public void startRegistersDeviceAndGuestThenOpensSingleBookHome() throws Exception {
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		Activity home = AppRunner.nextActivity(welcome, SingleBookActivity.class, 20000).get();

		// The welcome screen finishes itself once it has opened the home.
		assertTrue(welcome.isFinishing());
		assertEquals(32, MyApplication.deviceToken.length());
		// The home receives the device token as its "token" extra.
		assertEquals(MyApplication.deviceToken, home.getIntent().getStringExtra("token"));
		assertEquals(MyApplication.deviceToken, DAO.getInstance().getDeviceToken());
		assertNotNull(DAO.getInstance().getGuestMember());
		// Type 2 marks a guest, while the account tests expect 1 after a member logs in.
		assertEquals(2, MyApplication.member.type);
	}

	/** Without a network the guest can't be registered ("ainitnf"): a toast, then the process ends after 4 s. */
	@Test
	public void startWithoutNetworkToastsThenExits() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the app finds no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		String error = welcome.getString(R.string.error_text_net_error);
		assertTrue(AppRunner.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(AppRunner.APP_EXIT + "0)", AppRunner.exitWithin(8000));
		assertNull(MyApplication.member);
		// Null means no activity was started, so the home never opened.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}

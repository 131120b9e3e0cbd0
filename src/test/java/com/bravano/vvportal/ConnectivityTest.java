/*
 * Checks the single-book home's reaction to connectivity broadcasts using Robolectric's
 * connectivity shadow. It first removes wifi and reports mobile data as active, then expects a
 * showing dialog whose message is not_wifi_msg. It then reports no active network and expects a
 * toast with error_text_detail_error. Each change is announced by CONNECTIVITY_ACTION sent from
 * the activity, and waitFor turns the looper so the receiver, dialog and toast can run.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The single-book screen's GlobalReceiver warns on mobile data and on a lost network. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	@Test
	public void mobileDataShowsNotWifiDialogAndNoNetworkAToast() {
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		Activity home = AppRunner.nextActivity(welcome, SingleBookActivity.class, 20000).get();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE));

		// wifi gone, mobile data on
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The shadow only changes what queries return; this broadcast is what makes the app look
		// again.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The latest dialog could be one shown earlier, so it must also be showing now.
		assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.not_wifi_msg),
				((TextView) dialog.findViewById(R.id.aa_lyf_tv_alert_dialog_message)).getText().toString());

		// no network at all
		cm.setActiveNetworkInfo(null);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		String error = home.getString(R.string.error_text_detail_error);
		// Polled because the toast only appears once the looper has run the receiver.
		assertTrue(AppRunner.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}

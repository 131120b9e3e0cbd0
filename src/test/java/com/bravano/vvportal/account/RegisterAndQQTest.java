/*
 * Walks the account flows that need an SMS code in the single-book build. The new-number
 * registration and the seed member's password reset share codeAndPassword, which reads each code
 * from StubServer's outbox, so no real message is needed. The QQ test binds a phone to the account
 * the QQ login returns. Results are checked on screen and, for passwords, by posting login to the
 * server directly. tearDown's Ui.close keeps one test's activities and workers out of the next.
 */
package com.bravano.vvportal.account;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.tools.MD5;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Register and reset a password with the SMS code; QQ login binding a phone. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndQQTest {
	@After
	public void tearDown() {
		Ui.close();
	}

	/** Fills step one (account, the code from the SMS outbox) and step two (password twice). */
	private static void codeAndPassword(SingleBookActivity a, String account, String password) {
		Ui.type(a, R.id.aa_lyf_et_register_account, account);
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		// The code is only known once the server has recorded it for this account, so the outbox
		// is polled before it is read.
		assertTrue(AppRunner.waitFor(() -> StubServer.lastCode(account) != null, 10000));
		Ui.type(a, R.id.aa_lyf_et_register_code, StubServer.lastCode(account));
		Ui.click(a, R.id.aa_lyf_btn_register_register);
		// Step two exists only after the server accepts the code; its password field appearing is
		// the sign.
		assertTrue(AppRunner.waitFor(() -> a.findViewById(R.id.aa_lyf_et_register_password) != null, 10000));
		Ui.type(a, R.id.aa_lyf_et_register_password, password);
		Ui.type(a, R.id.aa_lyf_et_register_confirm_password, password);
		Ui.click(a, R.id.aa_lyf_btn_register_register_two);
		// Returns once the result page shows, marked by its login button, so callers can read the
		// result text at once.
		assertTrue(AppRunner.waitFor(() -> a.findViewById(R.id.aa_lyf_btn_register_lgoin) != null, 10000));
	}

	/** Register a new phone number (the server then takes its password); then reset the seed member's password and log in with it. */
	@Test
	public void registerThenResetPasswordAndLogin() throws Exception {
		SingleBookActivity a = Ui.personalPage();
		Ui.openLogin(a);
		Ui.click(a, R.id.aa_lyf_btn_login_register);
		codeAndPassword(a, "13900000001", "newpass1");
		// Registration of 13900000001 ends on the result page with error_text_1121.
		assertEquals(a.getString(R.string.error_text_1121), Ui.text(a, R.id.aa_lyf_tv_register_result_result));
		// Posts login as a different device with the MD5 of newpass1 and expects status 1, which
		// shows the server stored the new password.
		assertEquals(1, AppRunner.post("login", "token", "other-device", "account", "13900000001", "password", MD5.md5("newpass1")).getInt("status"));

		Ui.click(a, R.id.aa_lyf_btn_register_lgoin);
		// From the result page's login button into forgot password, which reuses the same two-step
		// form.
		Ui.click(a, R.id.aa_lyf_btn_login_forget_password);
		codeAndPassword(a, AppRunner.ACCOUNT, "reset123");
		// A reset ends with error_text_1123 instead of the registration message.
		assertEquals(a.getString(R.string.error_text_1123), Ui.text(a, R.id.aa_lyf_tv_register_result_result));
		Ui.click(a, R.id.aa_lyf_btn_register_lgoin);
		AppRunner.submitLogin(a, AppRunner.ACCOUNT, "reset123");
		// The personal page shows the seed member's name only after login with the reset password
		// succeeds.
		assertTrue(AppRunner.waitFor(() -> "Reader".equals(Ui.text(a, R.id.aa_lyf_personal_tv_name)), 10000));
	}

	/** The QQ account signs in, has no phone yet, binds one with the SMS code and is logged in. */
	@Test
	public void qqLoginBindsPhone() throws Exception {
		SingleBookActivity a = Ui.personalPage();
		Ui.click(a, R.id.aa_lyf_btn_personal_login);
		// The QQ button in the third-party dialog starts QQ login; with no phone on that account
		// the app opens the register form.
		Ui.click(a, R.id.btn_third_party_login_qq);
		assertTrue(AppRunner.waitFor(() -> a.findViewById(R.id.aa_lyf_et_register_account) != null, 10000));
		// The form is in bind mode: its step-one button reads bind_bind instead of its register
		// label.
		assertEquals(a.getString(R.string.bind_bind), Ui.text(a, R.id.aa_lyf_btn_register_register));
		Ui.type(a, R.id.aa_lyf_et_register_account, "13900000002");
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		assertTrue(AppRunner.waitFor(() -> StubServer.lastCode("13900000002") != null, 10000));
		Ui.type(a, R.id.aa_lyf_et_register_code, StubServer.lastCode("13900000002"));
		Ui.click(a, R.id.aa_lyf_btn_register_register);
		// Binding is done when the member is a logged-in type 1 and the personal page's edit-info
		// row is shown; both must hold together.
		assertTrue(AppRunner.waitFor(() -> MyApplication.member.type == 1
				&& a.findViewById(R.id.aa_lyf_layout_personal_edit_info).isShown(), 10000));
		// The member keeps the open id the Tencent class hands out and takes the bound number as
		// its account.
		assertEquals(Tencent.ACCOUNT_OPEN_ID, MyApplication.member.openId);
		assertEquals("13900000002", MyApplication.member.account);
		// the QQ profile: its nickname, and male as the app reads QQ's gender text
		assertEquals("QQ读者", Ui.text(a, R.id.aa_lyf_personal_tv_name));
		assertEquals(1, MyApplication.member.gender);
	}
}

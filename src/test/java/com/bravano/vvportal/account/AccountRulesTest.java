/*
 * Drives the single-book build's account screens through Ui and AppRunner against StubServer. It
 * checks three things: server error codes come back as the app's own message strings, the
 * modify-password dialog rejects bad input in a fixed order before any request leaves, and a
 * QQ-login reply carrying 1215 leaves the logged-in member in place. Each test starts the app
 * afresh through Ui.personalPage or Ui.memberEditInfo. tearDown must then run Ui.close, so that
 * activities and workers from one test cannot change the member of the next.
 */
package com.bravano.vvportal.account;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.ResponseModel;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the account jobs rest on: error codes, the password checks' order, QQ login's kick code. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	@After
	public void tearDown() {
		// Ui.close destroys the activities this test started and stops the app's request queue and
		// thread pool; skipping it would let a late worker or receiver write MyApplication.member
		// during the next test.
		Ui.close();
	}

	/**
	 * Polls for up to 10 s until view id shows string res; on timeout the failure message is the
	 * view's resource entry name, so the report names the alert that never changed.
	 */
	private static void waitText(SingleBookActivity a, int id, int res) {
		assertTrue(a.getResources().getResourceEntryName(id), AppRunner.waitFor(() -> a.getString(res).equals(Ui.text(a, id)), 10000));
	}

	/** The server's codes reach the user as the app's messages: 1104, 1105, 1103, 1124. */
	@Test
	public void errorCodesShowTheirMessages() throws Exception {
		SingleBookActivity a = Ui.personalPage();
		Ui.openLogin(a);
		Ui.click(a, R.id.aa_lyf_btn_login_register);
		Ui.type(a, R.id.aa_lyf_et_register_account, AppRunner.ACCOUNT);
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		// The seed account is the one every login in these tests uses, so asking for a register
		// code for it must put error_text_1104 under the account field.
		waitText(a, R.id.aa_lyf_tv_register_one_account_alert, R.string.error_text_1104);

		Ui.type(a, R.id.aa_lyf_et_register_account, "13900000003");
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		assertTrue(AppRunner.waitFor(() -> StubServer.lastCode("13900000003") != null, 10000));
		// Types a code sure to differ from the one StubServer recorded: if the outbox holds 0000
		// the test types 1111, otherwise it types 0000, so step one is answered with the
		// wrong-code message.
		Ui.type(a, R.id.aa_lyf_et_register_code, StubServer.lastCode("13900000003").equals("0000") ? "1111" : "0000");
		Ui.click(a, R.id.aa_lyf_btn_register_register);
		// The wrong code is reported under the code field, not the account field.
		waitText(a, R.id.aa_lyf_tv_register_one_code_alert, R.string.error_text_1105);

		Ui.click(a, R.id.aa_lyf_btn_register_one_return_back);
		Ui.click(a, R.id.aa_lyf_btn_login_forget_password);
		Ui.type(a, R.id.aa_lyf_et_register_account, "13900000004");
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		// Back on login, forgot password is chosen; a number no step here registered gets
		// error_text_1103 under the account field.
		waitText(a, R.id.aa_lyf_tv_register_one_account_alert, R.string.error_text_1103);

		// a reset to the password the account already has is refused
		Ui.type(a, R.id.aa_lyf_et_register_account, AppRunner.ACCOUNT);
		// Lets 61 s of idle time pass between the earlier get-code press on this form and the next
		// one; the request for the seed account relies on that gap.
		AppRunner.idleFor(61000);
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		assertTrue(AppRunner.waitFor(() -> StubServer.lastCode(AppRunner.ACCOUNT) != null, 10000));
		// This time the real code from the outbox is typed, so step one passes and the password
		// step must appear.
		Ui.type(a, R.id.aa_lyf_et_register_code, StubServer.lastCode(AppRunner.ACCOUNT));
		Ui.click(a, R.id.aa_lyf_btn_register_register);
		assertTrue(AppRunner.waitFor(() -> a.findViewById(R.id.aa_lyf_et_register_password) != null, 10000));
		Ui.type(a, R.id.aa_lyf_et_register_password, AppRunner.PASSWORD);
		Ui.type(a, R.id.aa_lyf_et_register_confirm_password, AppRunner.PASSWORD);
		Ui.click(a, R.id.aa_lyf_btn_register_register_two);
		// Resetting to the password the account already holds is answered with a toast of
		// error_text_1124, not an inline alert, which is why Ui.toastSays is polled here.
		assertTrue(AppRunner.waitFor(() -> Ui.toastSays(R.string.error_text_1124), 10000));
	}

	/** The modify-password dialog checks the old password, then the new one (empty, format, match), before it calls the server. */
	@Test
	public void passwordChecks() throws Exception {
		// Logs the seed member in and opens his edit-info page, where the modify-password row
		// lives.
		SingleBookActivity a = Ui.memberEditInfo();
		Ui.click(a, R.id.aa_lyf_rl_edit_info_modify_password);
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		// With every field empty, the first complaint is password_empty under the old-password
		// field.
		waitText(a, R.id.aa_lyf_tv_mod_alert, R.string.password_empty);
		Ui.type(a, R.id.aa_lyf_et_modify_old_password, "12");
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		// A two-character old password is refused with error_text_1101 before the new fields are
		// looked at.
		waitText(a, R.id.aa_lyf_tv_mod_alert, R.string.error_text_1101);
		Ui.type(a, R.id.aa_lyf_et_modify_old_password, AppRunner.PASSWORD);
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		// Once the old password is the member's real one, the check moves to the new field, still
		// empty, and error_text_1108 moves to the new-password alert.
		waitText(a, R.id.aa_lyf_tv_new_alert, R.string.error_text_1108);
		Ui.type(a, R.id.aa_lyf_et_modify_password_password, "ab-12345");
		Ui.type(a, R.id.aa_lyf_et_modify_password_confirm_password, "ab-12345");
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		// Both new fields match but hold a hyphen; the format rule gives error_text_1107.
		waitText(a, R.id.aa_lyf_tv_new_alert, R.string.error_text_1107);
		Ui.type(a, R.id.aa_lyf_et_modify_password_password, "ab123456");
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		// Only the first new field changes, so the confirm field still holds ab-12345 against
		// ab123456, and the mismatch gives error_text_1120.
		waitText(a, R.id.aa_lyf_tv_new_alert, R.string.error_text_1120);
		// none of these reached the server: the old password still logs in
		assertEquals(1216, AppRunner.post("login", "token", "other-device", "account", AppRunner.ACCOUNT, "password", MD5.md5(AppRunner.PASSWORD)).getInt("status"));
	}

	/** A 1215 answer to QQ login does not switch the member to the guest, as other calls do. */
	@Test
	public void qqLoginKeepsTheMemberOn1215() throws Exception {
		SingleBookActivity a = Ui.personalPage();
		Ui.login(a, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		// parseQQLogin returns an array whose index 1 is the reply's status, here 1215 read
		// straight from the JSON bytes.
		assertEquals(1215, ResponseModel.parseQQLogin("{\"status\":1215}".getBytes())[1]);
		// type 1 is what Ui.login leaves on the member, so the member is the same one after the
		// 1215 reply.
		assertEquals(1, MyApplication.member.type);
	}
}

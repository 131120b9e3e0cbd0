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

/** The rules the account jobs rest on: error codes, password checks, kick handling, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest
{
	@After
	public void tearDown()
	{
		Ui.close();
	}

	private static void waitText(SingleBookActivity a, int id, int res)
	{
		assertTrue(a.getResources().getResourceEntryName(id), AppRunner.waitFor(() -> a.getString(res).equals(Ui.text(a, id)), 10000));
	}

	/** The server's codes reach the user as the app's messages: 1104, 1105, 1103, 1124. */
	@Test
	public void errorCodesShowTheirMessages() throws Exception
	{
		SingleBookActivity a = Ui.personalPage();
		Ui.openLogin(a);
		Ui.click(a, R.id.aa_lyf_btn_login_register);
		Ui.type(a, R.id.aa_lyf_et_register_account, Ui.ACCOUNT);
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		waitText(a, R.id.aa_lyf_tv_register_one_account_alert, R.string.error_text_1104);

		Ui.type(a, R.id.aa_lyf_et_register_account, "13900000003");
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		assertTrue(AppRunner.waitFor(() -> StubServer.lastCode("13900000003") != null, 10000));
		Ui.type(a, R.id.aa_lyf_et_register_code, StubServer.lastCode("13900000003").equals("0000") ? "1111" : "0000");
		Ui.click(a, R.id.aa_lyf_btn_register_register);
		waitText(a, R.id.aa_lyf_tv_register_one_code_alert, R.string.error_text_1105);

		Ui.click(a, R.id.aa_lyf_btn_register_one_return_back);
		Ui.click(a, R.id.aa_lyf_btn_login_forget_password);
		Ui.type(a, R.id.aa_lyf_et_register_account, "13900000004");
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		waitText(a, R.id.aa_lyf_tv_register_one_account_alert, R.string.error_text_1103);

		// a reset to the password the account already has is refused
		Ui.type(a, R.id.aa_lyf_et_register_account, Ui.ACCOUNT);
		AppRunner.idleFor(61000);
		Ui.click(a, R.id.aa_lyf_tv_register_get_code);
		assertTrue(AppRunner.waitFor(() -> StubServer.lastCode(Ui.ACCOUNT) != null, 10000));
		Ui.type(a, R.id.aa_lyf_et_register_code, StubServer.lastCode(Ui.ACCOUNT));
		Ui.click(a, R.id.aa_lyf_btn_register_register);
		assertTrue(AppRunner.waitFor(() -> a.findViewById(R.id.aa_lyf_et_register_password) != null, 10000));
		Ui.type(a, R.id.aa_lyf_et_register_password, Ui.PASSWORD);
		Ui.type(a, R.id.aa_lyf_et_register_confirm_password, Ui.PASSWORD);
		Ui.click(a, R.id.aa_lyf_btn_register_register_two);
		assertTrue(AppRunner.waitFor(() -> Ui.toastSays(R.string.error_text_1124), 10000));
	}

	/** 6 to 16 letters or digits; the register and modify-password dialogs check in their order. */
	@Test
	public void passwordChecks() throws Exception
	{
		assertTrue(TextTool.checkPassword("12345a") && TextTool.checkPassword("abcdefgh12345678"));
		assertFalse(TextTool.checkPassword("12345") || TextTool.checkPassword("abcdefgh123456789")
				|| TextTool.checkPassword("abc 123") || TextTool.checkPassword("abc_123") || TextTool.checkPassword(null));

		SingleBookActivity a = Ui.personalPage();
		Ui.login(a, Ui.ACCOUNT, Ui.PASSWORD);
		Ui.click(a, R.id.aa_lyf_layout_personal_edit_info);
		Ui.click(a, R.id.aa_lyf_rl_edit_info_modify_password);
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		waitText(a, R.id.aa_lyf_tv_mod_alert, R.string.password_empty);
		Ui.type(a, R.id.aa_lyf_et_modify_old_password, "12");
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		waitText(a, R.id.aa_lyf_tv_mod_alert, R.string.error_text_1101);
		Ui.type(a, R.id.aa_lyf_et_modify_old_password, Ui.PASSWORD);
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		waitText(a, R.id.aa_lyf_tv_new_alert, R.string.error_text_1108);
		Ui.type(a, R.id.aa_lyf_et_modify_password_password, "ab-12345");
		Ui.type(a, R.id.aa_lyf_et_modify_password_confirm_password, "ab-12345");
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		waitText(a, R.id.aa_lyf_tv_new_alert, R.string.error_text_1107);
		Ui.type(a, R.id.aa_lyf_et_modify_password_password, "ab123456");
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		waitText(a, R.id.aa_lyf_tv_new_alert, R.string.error_text_1120);
		// none of these reached the server: the old password still logs in
		assertEquals(1216, Ui.post("login", "token", "other-device", "account", Ui.ACCOUNT, "password", MD5.md5(Ui.PASSWORD)).getInt("status"));
	}

	/** 1215 switches to the guest and tells the screens, except on the calls that must not (QQ login). */
	@Test
	public void kickHandling() throws Exception
	{
		SingleBookActivity a = Ui.personalPage();
		int guest = MyApplication.member.id;
		Ui.login(a, Ui.ACCOUNT, Ui.PASSWORD);
		assertEquals(1215, ResponseModel.parseQQLogin("{\"status\":1215}".getBytes())[1]);
		assertEquals(1, MyApplication.member.type);

		assertEquals(1215, ResponseModel.parseChange("{\"status\":1215}"));
		assertEquals(guest, MyApplication.member.id);
		assertTrue(AppRunner.waitFor(() -> a.getString(R.string.error_text_1215).equals(Ui.dialogText(R.id.aa_lyf_tv_alert_dialog_message))
				&& a.getString(R.string.user_name_guest).equals(Ui.text(a, R.id.aa_lyf_personal_tv_name)), 10000));
		assertEquals(guest, DAO.getInstance().getLastLoginMember().id);
	}

	/** Logging out returns to this device's guest (memory and DB) and frees the account on the server. */
	@Test
	public void logoutSwitchesToTheDeviceGuest() throws Exception
	{
		SingleBookActivity a = Ui.personalPage();
		int guest = MyApplication.member.id;
		Ui.login(a, Ui.ACCOUNT, Ui.PASSWORD);
		Ui.click(a, R.id.aa_lyf_layout_personal_edit_info);
		Ui.click(a, R.id.aa_lyf_rl_edit_info_quit);
		Ui.dialogClick(R.id.aa_lyf_alert_dialog_btn_pos);
		assertTrue(AppRunner.waitFor(() -> MyApplication.member.type == 2, 10000));
		assertEquals(guest, MyApplication.member.id);
		assertEquals(guest, DAO.getInstance().getLastLoginMember().id);
		assertTrue(AppRunner.waitFor(() -> Ui.toastSays(R.string.logout_success), 10000));
		assertEquals(1, Ui.post("login", "token", "other-device", "account", Ui.ACCOUNT, "password", MD5.md5(Ui.PASSWORD)).getInt("status"));
	}
}

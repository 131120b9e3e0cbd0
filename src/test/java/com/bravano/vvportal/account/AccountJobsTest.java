package com.bravano.vvportal.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.view.View;
import android.widget.DatePicker;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal page and its account screens, from the single-book menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	@After
	public void tearDown() {
		Ui.close();
	}

	/** A guest sees the login button and the unread count; a member his name and edit entry. */
	@Test
	public void personalPageShowsGuestThenMember() throws Exception {
		SingleBookActivity a = Ui.personalPage();
		assertEquals(a.getString(R.string.user_name_guest), Ui.text(a, R.id.aa_lyf_personal_tv_name));
		assertFalse(a.findViewById(R.id.aa_lyf_layout_personal_edit_info).isShown());
		// the guest's messages (for everyone and for guests) come from getMessage into the DB
		assertTrue(AppRunner.waitFor(() -> "2".equals(Ui.text(a, R.id.aa_lyf_tv_personal_my_message_count)), 10000));

		Ui.login(a, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		assertEquals("Reader", Ui.text(a, R.id.aa_lyf_personal_tv_name));
		assertTrue(a.findViewById(R.id.aa_lyf_layout_personal_edit_info).isShown());
		assertFalse(a.findViewById(R.id.aa_lyf_btn_personal_login).isShown());
		assertEquals(AppRunner.ACCOUNT, DAO.getInstance().getLastLoginMember().account);
	}

	/** Messages from the DB (filled by getMessage); opening one marks it read and lowers the count. */
	@Test
	public void messagesShowAndMarkRead() throws Exception {
		SingleBookActivity a = Ui.personalPage();
		assertTrue(AppRunner.waitFor(() -> "2".equals(Ui.text(a, R.id.aa_lyf_tv_personal_my_message_count)), 10000));
		Ui.click(a, R.id.aa_lyf_btn_personal_my_message);
		assertTrue(AppRunner.waitFor(() -> AppRunner.texts(a.getWindow().getDecorView()).contains("Sign up"), 10000));
		findRow(a, "Sign up").performClick();
		assertTrue(AppRunner.waitFor(() -> "1".equals(Ui.text(a, R.id.aa_lyf_tv_personal_my_message_count)), 10000));
		assertEquals(1, DAO.getInstance().getNotReadMsgCount());
		assertFalse(findRow(a, "Sign up").findViewById(R.id.aa_lyf_iv_my_message_icon).isShown());
	}

	/** Settings show the cache size, clear it through the alert, and open agreement and about. */
	@Test
	public void settingsClearCacheAndTextPages() throws Exception {
		SingleBookActivity a = Ui.personalPage();
		File junk = new File(MyApplication.APP_BOOK_DIR, "999/data.bin");
		junk.getParentFile().mkdirs();
		java.nio.file.Files.write(junk.toPath(), new byte[1024 * 1024]);
		Ui.click(a, R.id.aa_lyf_btn_setting_personal_phone);
		AppRunner.waitFor(() -> Ui.text(a, R.id.aa_lyf_tv_setting_cache_size).contains("1.00M"), 5000);
		assertTrue(Ui.text(a, R.id.aa_lyf_tv_setting_cache_size).contains("1.00M"));
		Ui.click(a, R.id.aa_lyf_tv_setting_cache_clear);
		assertEquals(a.getString(R.string.clear_cache_text), Ui.dialogText(R.id.aa_lyf_tv_alert_dialog_message));
		Ui.dialogClick(R.id.aa_lyf_alert_dialog_btn_pos);
		assertTrue(AppRunner.waitFor(() -> Ui.toastSays(R.string.clear_cache_success), 5000));
		assertFalse(junk.exists());
		assertTrue(Ui.text(a, R.id.aa_lyf_tv_setting_cache_size).contains("0.00M"));

		Ui.click(a, R.id.aa_lyf_rl_setting_agreement);
		assertEquals(a.getString(R.string.setting_agreement), Ui.text(a, R.id.aa_lyf_tv_personal_title_phone));
		Ui.click(a, R.id.aa_lyf_btn_return_personal_phone);
		Ui.click(a, R.id.aa_lyf_rl_setting_about_us);
		assertEquals(a.getString(R.string.setting_about_us), Ui.text(a, R.id.aa_lyf_tv_personal_title_phone));

		// cleared again and the app left before the clearing ends: its toast still comes
		Ui.click(a, R.id.aa_lyf_btn_return_personal_phone);
		Ui.click(a, R.id.aa_lyf_tv_setting_cache_clear);
		ShadowToast.reset();
		synchronized (DownloadManager.getInstance().deleteLock) {
			Ui.dialogView(R.id.aa_lyf_alert_dialog_btn_pos).performClick();
			Ui.homeController.pause().stop().destroy();
		}
		assertTrue(AppRunner.waitFor(() -> Ui.toastSays(R.string.clear_cache_success), 5000));
	}

	/** Nickname (refusing empty and long), gender, birthday, province, head image, then log out to the guest. */
	@Test
	public void editProfileThenLogout() throws Exception {
		SingleBookActivity a = Ui.memberEditInfo();
		int guest = DAO.getInstance().getGuestMember().id;
		assertEquals("Reader", Ui.text(a, R.id.aa_lyf_tv_edit_info_nick_name));

		Ui.click(a, R.id.aa_lyf_rl_edit_info_nick_name);
		Ui.type(a, R.id.aa_lyf_et_modify_nick_name, "two words");
		Ui.click(a, R.id.aa_lyf_btn_modify_nick_name_commit);
		assertTrue(Ui.toastSays(R.string.error_text_nick_empty));
		Ui.type(a, R.id.aa_lyf_et_modify_nick_name, new String(new char[43]).replace('\0', 'x'));
		Ui.click(a, R.id.aa_lyf_btn_modify_nick_name_commit);
		assertTrue(Ui.toastSays(R.string.error_text_nick_long));
		Ui.type(a, R.id.aa_lyf_et_modify_nick_name, "Bookworm");
		Ui.click(a, R.id.aa_lyf_btn_modify_nick_name_commit);
		assertTrue(AppRunner.waitFor(() -> "Bookworm".equals(Ui.text(a, R.id.aa_lyf_tv_edit_info_nick_name)), 10000));
		assertEquals("Bookworm", Ui.text(a, R.id.aa_lyf_personal_tv_name));

		Ui.click(a, R.id.aa_lyf_rl_edit_info_gender);
		Ui.dialogClick(R.id.aa_lyf_tv_gender_picker_title);
		assertTrue(AppRunner.waitFor(() -> a.getString(R.string.gender_male).equals(Ui.text(a, R.id.aa_lyf_tv_edit_info_gender)), 10000));

		Ui.click(a, R.id.aa_lyf_rl_edit_info_birthday);
		((DatePicker) Ui.dialogView(R.id.aa_lyf_datePicker)).updateDate(1995, 4, 7);
		Ui.dialogClick(R.id.aa_lyf_tv_date_picker_title);
		assertTrue(AppRunner.waitFor(() -> "1995-05-07".equals(Ui.text(a, R.id.aa_lyf_tv_edit_info_birthday)), 10000));

		Ui.click(a, R.id.aa_lyf_rl_edit_info_province);
		RecyclerView provinces = (RecyclerView) Ui.dialogView(R.id.aa_lyf_rv_province_picker);
		provinces.measure(0, 0);
		provinces.layout(0, 0, 600, 2000);
		provinces.getChildAt(1).performClick();
		AppRunner.idleFor(600);
		Ui.dialogClick(R.id.aa_lyf_tv_province_picker_title);
		assertTrue(AppRunner.waitFor(() -> "Tianjin".equals(Ui.text(a, R.id.aa_lyf_tv_edit_info_province)), 10000));
		assertEquals("Tianjin", MyApplication.member.province);
		assertEquals(1, MyApplication.member.gender);

		// head image from the camera, through the crop, uploaded and shown on the personal page
		Ui.click(a, R.id.aa_lyf_iv_edit_info_head);
		Ui.dialogClick(R.id.aa_lyf_btn_head_dialog_camera);
		answer(a, MediaStore.ACTION_IMAGE_CAPTURE, Color.RED);
		answer(a, "com.android.camera.action.CROP", Color.BLUE);
		assertTrue(AppRunner.waitFor(() -> MyApplication.member.logo.startsWith("logo/"), 10000));
		ImageView head = a.findViewById(R.id.aa_lyf_personal_iv_head);
		// the uploaded image, served back by the server (not the default head resource)
		assertTrue(AppRunner.waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap() != null
				&& shadowOf(head.getDrawable()).getCreatedFromResId() != R.mipmap.aa_lyf_member_head_img, 10000));

		// logging out returns to this device's guest (memory and DB) and frees the account on the server
		Ui.click(a, R.id.aa_lyf_rl_edit_info_quit);
		Ui.dialogClick(R.id.aa_lyf_alert_dialog_btn_pos);
		assertTrue(AppRunner.waitFor(() -> MyApplication.member.type == 2, 10000));
		assertEquals(guest, MyApplication.member.id);
		assertEquals(guest, DAO.getInstance().getLastLoginMember().id);
		assertTrue(AppRunner.waitFor(() -> Ui.toastSays(R.string.logout_success), 10000));
		assertTrue(AppRunner.waitFor(() -> a.getString(R.string.user_name_guest).equals(Ui.text(a, R.id.aa_lyf_personal_tv_name)), 10000));
		assertTrue(a.findViewById(R.id.aa_lyf_btn_personal_login).isShown());
		assertEquals(1, AppRunner.post("login", "token", "other-device", "account", AppRunner.ACCOUNT, "password", MD5.md5(AppRunner.PASSWORD)).getInt("status"));
	}

	/** A wrong old password is refused (1101); the right one changes the password for the next login. */
	@Test
	public void changePassword() throws Exception {
		SingleBookActivity a = Ui.memberEditInfo();
		Ui.click(a, R.id.aa_lyf_rl_edit_info_modify_password);
		Ui.type(a, R.id.aa_lyf_et_modify_old_password, "654321b");
		Ui.type(a, R.id.aa_lyf_et_modify_password_password, "abc12345");
		Ui.type(a, R.id.aa_lyf_et_modify_password_confirm_password, "abc12345");
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		assertTrue(AppRunner.waitFor(() -> a.getString(R.string.error_text_1101).equals(Ui.text(a, R.id.aa_lyf_tv_mod_alert)), 10000));

		Ui.type(a, R.id.aa_lyf_et_modify_old_password, AppRunner.PASSWORD);
		Ui.click(a, R.id.aa_lyf_btn_modify_password_commit);
		assertTrue(AppRunner.waitFor(() -> Ui.toastSays(R.string.error_text_1123), 10000));
		// the new password is the account's now: another device is told the account is in use
		assertEquals(1216, AppRunner.post("login", "token", "other-device", "account", AppRunner.ACCOUNT, "password", MD5.md5("abc12345")).getInt("status"));
	}

	/**
	 * Empty and wrong entries refused; an account held by another device gives the kick
	 * dialog and takes it over; taken over again from there, the app's next call turns it into the guest.
	 */
	@Test
	public void loginKickAndBeenKicked() throws Exception {
		SingleBookActivity a = Ui.personalPage();
		Ui.openLogin(a);
		AppRunner.submitLogin(a, AppRunner.ACCOUNT, "");
		assertEquals(a.getString(R.string.error_text_1110), Ui.text(a, R.id.aa_lyf_tv_lgoin_account_alert));
		AppRunner.idleFor(2000);
		AppRunner.submitLogin(a, AppRunner.ACCOUNT, "123456b");
		assertTrue(AppRunner.waitFor(() -> a.findViewById(R.id.aa_lyf_tv_lgoin_account_alert).isShown(), 10000));
		assertEquals(2, MyApplication.member.type);

		String pwd = MD5.md5(AppRunner.PASSWORD);
		assertEquals(1, AppRunner.post("login", "token", "second-device", "account", AppRunner.ACCOUNT, "password", pwd).getInt("status"));
		AppRunner.idleFor(2000);
		AppRunner.submitLogin(a, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		assertTrue(AppRunner.waitFor(() -> a.getString(R.string.error_text_1216).equals(Ui.dialogText(R.id.aa_lyf_tv_alert_dialog_message)), 10000));
		Ui.dialogClick(R.id.aa_lyf_alert_dialog_btn_pos);
		assertTrue(AppRunner.waitFor(() -> MyApplication.member.type == 1 && "Reader".equals(Ui.text(a, R.id.aa_lyf_personal_tv_name)), 10000));

		assertEquals(1216, AppRunner.post("login", "token", "second-device", "account", AppRunner.ACCOUNT, "password", pwd).getInt("status"));
		assertEquals(1, AppRunner.post("releaseDevice", "token", "second-device", "account", AppRunner.ACCOUNT, "password", pwd).getInt("status"));
		// back to the book page and to the personal page again: its user info call is answered 1215
		Ui.click(a, R.id.btn_single_book_menu);
		Ui.dialogClick(R.id.btn_single_menu_primary_page);
		Ui.click(a, R.id.btn_single_book_menu);
		Ui.dialogClick(R.id.btn_single_menu_personal_page);
		assertTrue(AppRunner.waitFor(() -> MyApplication.member.type == 2, 10000));
		assertTrue(AppRunner.waitFor(() -> a.getString(R.string.error_text_1215).equals(Ui.dialogText(R.id.aa_lyf_tv_alert_dialog_message)), 10000));
		assertEquals(a.getString(R.string.user_name_guest), Ui.text(a, R.id.aa_lyf_personal_tv_name));
		assertEquals(2, DAO.getInstance().getLastLoginMember().type);
	}

	/**
	 * The account taken over while the user has left the shop over the Me tab's settings page: on
	 * return the kick dialog shows and the Me tab is back at its base, for the guest.
	 */
	@Test
	public void beenKickedWhileAwayShowsOnReturn() throws Exception {
		ActivityController<BookShopActivity> controller = Ui.shop();
		BookShopActivity shop = controller.get();
		Ui.click(shop, R.id.aa_lyf_btn_personal);
		Ui.login(shop, AppRunner.ACCOUNT, AppRunner.PASSWORD);
		Ui.click(shop, R.id.aa_lyf_btn_setting_personal_phone);
		assertEquals(1, AppRunner.post("releaseDevice", "token", "second-device", "account", AppRunner.ACCOUNT,
				"password", MD5.md5(AppRunner.PASSWORD)).getInt("status"));
		// the bookshelf tab's calls are answered 1215 after the user has left the app
		shop.findViewById(R.id.aa_lyf_btn_bookshelf).performClick();
		controller.pause().stop().saveInstanceState(new Bundle());
		assertTrue(AppRunner.waitFor(() -> MyApplication.member.type == 2, 10000));
		AppRunner.idleFor(1000);

		controller.restart().resume();
		AppRunner.idleFor(600);
		assertEquals(shop.getString(R.string.error_text_1215), Ui.dialogText(R.id.aa_lyf_tv_alert_dialog_message));
		Ui.dialogClick(R.id.aa_lyf_alert_dialog_btn_pos);
		Ui.click(shop, R.id.aa_lyf_btn_personal);
		assertEquals(shop.getString(R.string.user_name_guest), Ui.text(shop, R.id.aa_lyf_personal_tv_name));
		assertNull(shop.findViewById(R.id.aa_lyf_tv_setting_cache_clear));
	}

	/** Acts as the camera or crop app: writes an image where asked and answers OK. */
	private static void answer(SingleBookActivity a, String action, int color) throws Exception {
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, req.intent.getAction());
		Bitmap bm = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		Uri out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream fos = new FileOutputStream(out.getPath())) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent());
		AppRunner.idleFor(600);
	}

	private static View findRow(SingleBookActivity a, String title) {
		RecyclerView rv = (RecyclerView) ((com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView)
				a.findViewById(R.id.aa_lyf_message_ptr)).getRefreshView();
		for (int i = 0; i < rv.getChildCount(); i++) {
			if (AppRunner.texts(rv.getChildAt(i)).contains(title)) {
				return rv.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}
}

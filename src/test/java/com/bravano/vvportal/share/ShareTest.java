/*
 * Shares "Rain in the Meadow" from its detail screen in the shop build, in three ways. WeChat chat
 * and WeChat timeline are checked through the last request WXAPIFactory kept. Weibo is checked
 * through the request WeiboShareSDK kept and through ShareActivity closing once Weibo's reply
 * intent reaches it. The share dialog fragment is found by tag with find, which also looks in
 * nested fragment managers. Each request is read right after its button is tapped, so the checks
 * follow the tap order.
 */
package com.bravano.vvportal.share;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.ShareActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share, in the shop build: from the detail of "Rain in the Meadow" to a WeChat chat, the
 * WeChat timeline and Weibo (stand-ins that keep what they were given to post).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {
	/**
	 * Title and intro as the server's book data gives them; the share messages are built from
	 * these texts.
	 */
	private static final String NAME = "Rain in the Meadow";
	private static final String INTRO = "Drops of rain tell the story of one summer day.";

	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	@Test
	public void bookIsSharedToWeChatAndWeibo() throws Exception {
		BookShopActivity shop = AppRunner.startShop().get();
		View root = shop.getWindow().getDecorView();
		AppRunner.scrollToEnd(shop, R.id.aa_lyf_recommend_ptr);
		AppRunner.tapRow(root, NAME);
		// The intro text shows only once the detail has loaded, so its presence marks the screen
		// as ready.
		assertTrue(AppRunner.waitFor(() -> AppRunner.text(root, INTRO) != null, 10000));

		shop.findViewById(R.id.aa_lyf_btn_share_book_detail).performClick();
		// The result is not asserted here; the cast below relies on the dialog having appeared
		// within 5 s.
		AppRunner.waitFor(() -> find(shop.getFragmentManager(), "share") != null, 5000);
		DialogFragment share = (DialogFragment) find(shop.getFragmentManager(), "share");
		// the thumbnail is the cover the detail screen loaded into the image cache
		String cover = share.getArguments().getString("cover");
		// The memory cache is keyed by the MD5 of the cover URL, so the thumbnail is ready once
		// that key holds a bitmap.
		assertTrue(AppRunner.waitFor(() -> MyApplication.mMemoryCache.getBitmapFromCahce(MD5.md5(cover)) != null, 10000));

		share.getDialog().findViewById(R.id.aa_lyf_btn_share_weixin_friend).performClick();
		SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
		// A chat share uses the session scene, the book name as title and the intro as
		// description.
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals(NAME, chat.message.title);
		assertEquals(INTRO, chat.message.description);
		assertEquals("http://share.example/portal/app.html", ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
		assertNotNull(chat.message.thumbData);
		// WeChat answers the app's WXEntryActivity, which shows the result and closes
		assertTrue(AppRunner.nextActivity(shop, WXEntryActivity.class, 5000).get().isFinishing());
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());

		share.getDialog().findViewById(R.id.aa_lyf_btn_share_weixin_group).performClick();
		SendMessageToWX.Req timeline = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
		// The timeline scene puts the intro in the title instead of the book name.
		assertEquals(INTRO, timeline.message.title);
		assertTrue(AppRunner.nextActivity(shop, WXEntryActivity.class, 5000).get().isFinishing());

		// Weibo: ShareActivity posts the intro, the link and the thumbnail, and closes on Weibo's reply
		share.getDialog().findViewById(R.id.aa_lyf_btn_share_weibo).performClick();
		ActivityController<ShareActivity> weibo = AppRunner.nextActivity(shop, ShareActivity.class, 5000);
		assertTrue(AppRunner.waitFor(() -> WeiboShareSDK.lastRequest != null, 5000));
		SendMultiMessageToWeiboRequest post = WeiboShareSDK.lastRequest;
		// The Weibo text is the intro with the share link appended directly, with no space between
		// them.
		assertEquals(INTRO + "http://apps.share.example/portal/app.html", post.multiMessage.textObject.text);
		assertNotNull(post.multiMessage.imageObject.imageData);
		// Weibo's reply comes back as an intent aimed at ShareActivity; the test takes it from the
		// started-activity queue.
		Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), reply.getComponent().getClassName());
		// ShareActivity stays open until the reply is delivered through newIntent, and closes only
		// then.
		assertFalse(weibo.get().isFinishing());
		weibo.newIntent(reply);
		assertTrue(weibo.get().isFinishing());
	}

	/**
	 * Depth-first: checks this manager's tag first, then each fragment's child manager in order,
	 * so a dialog shown from a nested fragment is still found.
	 */
	private static Fragment find(FragmentManager fm, String tag) {
		Fragment f = fm.findFragmentByTag(tag);
		if (f != null) {
			return f;
		}
		for (Fragment child : fm.getFragments()) {
			f = find(child.getChildFragmentManager(), tag);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}

/*
 * One smoke test that boots the app from its launcher against the stub server and follows
 * WelcomeActivity to the home of the current build: the shop when APP_TYPE is 0, the single book
 * otherwise. It lets the home load for four seconds, prints the visible texts and the resource
 * name of the buy/read button image, and writes a PNG of the decor view. Native graphics mode and
 * the fixed 360x640 dp xhdpi screen give the screenshot real pixels at a phone's size.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app as Android does (MyApplication, then the launcher
 * WelcomeActivity) against the stand-in server, waits for the home screen, prints what it shows and
 * saves a screenshot to target/home.png. -Dapp.type=0 starts the book-shop build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		AppRunner.prepare();
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		System.out.println("started " + welcome.getClass().getSimpleName() + ", device token " + MyApplication.deviceToken);
		// APP_TYPE is read after prepare, so -Dapp.type decides which home is expected.
		Class<? extends Activity> home = MyApplication.APP_TYPE == 0 ? BookShopActivity.class : SingleBookActivity.class;
		Activity act = AppRunner.nextActivity(welcome, home, 20000).get();
		// member is dereferenced directly, so the test fails with an NPE if start-up did not
		// create a member.
		System.out.println("member " + MyApplication.member.id + " (type " + MyApplication.member.type + ")");
		// Let the home screen fetch its data and images.
		AppRunner.waitFor(() -> false, 4000);
		View root = act.getWindow().getDecorView();
		System.out.println("home screen: " + act.getClass().getSimpleName());
		System.out.println("texts: " + AppRunner.texts(root));
		ImageView buy = act.findViewById(R.id.btn_single_book_buy_read);
		if (buy != null && buy.getDrawable() != null) {
			// A non-positive id means the drawable was not created from a resource, printed as
			// none.
			int res = shadowOf(buy.getDrawable()).getCreatedFromResId();
			System.out.println("button: " + (res > 0 ? act.getResources().getResourceEntryName(res) : "none"));
		}
		// Uses the decor view's laid-out size; 360x640 dp at xhdpi gives a 720x1280 pixel bitmap.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		// The relative path resolves against the JVM's working directory, and the folder is not
		// created here, so target must already exist.
		File out = new File("target/home.png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}
}

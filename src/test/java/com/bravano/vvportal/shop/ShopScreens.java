package com.bravano.vvportal.shop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the shop tests do as a user: start the shop build, find what the screen shows and tap it. */
final class ShopScreens
{
	private ShopScreens()
	{
	}

	/** Starts the book-shop build from its launcher and waits for the recommend page's books. */
	static BookShopActivity startShop()
	{
		AppRunner.prepare();
		MyApplication.APP_TYPE = 0;
		Activity welcome = AppRunner.launch(WelcomeActivity.class).get();
		BookShopActivity shop = AppRunner.nextActivity(welcome, BookShopActivity.class, 20000).get();
		assertTrue(AppRunner.waitFor(() -> AppRunner.text(shop.getWindow().getDecorView(), "The Little Fox") != null, 15000));
		return shop;
	}
	/** Taps the shown text: the click goes to the nearest view that listens for it. */
	static void tap(View root, String text)
	{
		View v = AppRunner.text(root, text);
		assertNotNull("no \"" + text + "\" on screen: " + AppRunner.texts(root), v);
		while (!v.hasOnClickListeners())
		{
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** On the open log-in dialog: logs in with the seed's member (who bought book 675). */
	static void logInAsMember(Activity act)
	{
		act.findViewById(com.bravano.vvportal.R.id.btn_third_party_login_vvp).performClick();
		assertTrue(AppRunner.waitFor(() -> act.findViewById(com.bravano.vvportal.R.id.aa_lyf_et_login_account) != null, 5000));
		((android.widget.EditText) act.findViewById(com.bravano.vvportal.R.id.aa_lyf_et_login_account)).setText("13800000000");
		((android.widget.EditText) act.findViewById(com.bravano.vvportal.R.id.aa_lyf_et_login_password)).setText("123456a");
		act.findViewById(com.bravano.vvportal.R.id.aa_lyf_btn_login_login).performClick();
		assertTrue(AppRunner.waitFor(() -> MyApplication.member.type == 1, 10000));
	}

	/** Presses back and lets the pages pop. */
	static void back(Activity act)
	{
		act.onBackPressed();
		AppRunner.idleFor(500);
	}

	/** The newest page in a container: the one the user sees on top. */
	static View top(Activity act, int containerId)
	{
		ViewGroup g = act.findViewById(containerId);
		return g.getChildAt(g.getChildCount() - 1);
	}

	/** Waits until root (looked up again each time) shows the text. */
	static void waitForText(java.util.function.Supplier<View> root, String text)
	{
		boolean shown = AppRunner.waitFor(() -> AppRunner.text(root.get(), text) != null, 10000);
		assertTrue("\"" + text + "\" never shown: " + AppRunner.texts(root.get()), shown);
	}

	/** The first added fragment of a class, looked for in every child manager too. */
	static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls)
	{
		for (Fragment f : fm.getFragments())
		{
			if (cls.isInstance(f))
			{
				return cls.cast(f);
			}
			T child = fragment(f.getChildFragmentManager(), cls);
			if (child != null)
			{
				return child;
			}
		}
		return null;
	}

	/** The first view of a class under root, or null. */
	static <T extends View> T view(View root, Class<T> cls)
	{
		if (cls.isInstance(root))
		{
			return cls.cast(root);
		}
		if (root instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				T found = view(g.getChildAt(i), cls);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}

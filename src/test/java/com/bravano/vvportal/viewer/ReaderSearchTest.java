/*
 * Opens the page-turn reader and types "owl" into the search popup found through Robolectric's
 * record of the latest PopupWindow. It submits the query as the keyboard's Done action and polls
 * the result list until it holds one row. It then clicks that row and checks the page counter.
 * Finally it reads the hit the viewer keeps in ViewerBaseActivity's private field
 * mSearchPageDrawText through reflection.
 */
package com.bravano.vvportal.viewer;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.pdfpaper.ViewerBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search popup finds a word of page 3 and the reader lands there with the word's box. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {
	@Test
	public void searchFindsAWordAndLandsOnItsPageWithItsBox() throws Exception {
		GLRichActivity reader = Reader.open(Reader.home());
		reader.findViewById(R.id.searchButton).performClick();
		PopupWindow popup = shadowOf(MyApplication.instance).getLatestPopupWindow();
		EditText field = popup.getContentView().findViewById(R.id.search_text_field);
		field.setText("owl");
		// Calling onEditorAction with IME_ACTION_DONE stands in for pressing Done on the soft
		// keyboard, which is what submits the query.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ListView list = popup.getContentView().findViewById(R.id.search_list_view);
		// Results arrive asynchronously, so the adapter is polled for up to 10 s until it holds
		// exactly one match.
		assertTrue(AppRunner.waitFor(() -> list.getAdapter().getCount() == 1, 10000));

		// getView builds a fresh row to pass along; performItemClick hands position 0 and id 0 to
		// the list's item click listener.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Reader.frame(reader);
		assertEquals("3/4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
		// The field is private and declared on ViewerBaseActivity, so it is looked up on that
		// class and opened with setAccessible; getDeclaredField on GLRichActivity itself would
		// throw NoSuchFieldException.
		Field f = ViewerBaseActivity.class.getDeclaredField("mSearchPageDrawText");
		f.setAccessible(true);
		Text hit = (Text) f.get(reader);
		assertEquals(3, hit.getPageNo());
		// "An owl ...": the boxes of characters 4 to 6
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(4, 5, 6)), hit.getTextRects().keySet());
	}
}

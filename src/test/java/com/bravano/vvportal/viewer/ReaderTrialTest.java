/*
 * Marks book 673 as charged in StubServer and opens it from the home screen's cover, through the
 * loading activity, into the page-turn reader. The test checks that the reader stops at the
 * trial's 2/2. It then sets the stub PayTask's next result status and presses pay in the frag_pay
 * fragment. Finally it waits for the page count to become 4, for page 4's image to exist on disk,
 * and for a page turn to reach 3/4.
 */
package com.bravano.vvportal.viewer;

import android.app.Activity;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A paid book's trial stops at its free pages; after a pay success the whole book opens. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTrialTest {
	@Test
	public void trialStopsAtFreePagesAndPaySuccessOpensTheBook() throws Exception {
		Reader.prepare();
		StubServer.setBookCharge(673, 3);
		Activity home = Reader.startHome();
		// a paid book's cover opens the trial
		home.findViewById(R.id.iv_single_book_cover).performClick();
		Activity loading = AppRunner.nextActivity(home, ViewerLoadingActivity.class, 5000).get();
		// Opening a book downloads and prepares it, so this wait is allowed up to 60 s, far longer
		// than the 5 s for the loading screen.
		GLRichActivity reader = AppRunner.nextActivity(loading, GLRichActivity.class, 60000).get();
		Reader.frame(reader);
		TextView number = reader.findViewById(R.id.pageNumber);
		assertEquals("1/2", number.getText().toString());
		// One tap reaches page 2 of the trial; the other two must not move past 2/2.
		Reader.tapEdge(reader, true);
		Reader.tapEdge(reader, true);
		Reader.tapEdge(reader, true);
		// the trial ends at its free pages
		assertEquals("2/2", number.getText().toString());

		PayTask.setNextResultStatus("9000");
		reader.findViewById(R.id.buyButton).performClick();
		// Gives the buy click time to add the pay fragment; if it is not there yet,
		// findFragmentByTag returns null and the next line throws NullPointerException.
		AppRunner.idleFor(500);
		android.app.Fragment pay = reader.getFragmentManager().findFragmentByTag("frag_pay");
		pay.getView().findViewById(R.id.btn_pay_item_pay).performClick();
		// The reader stays on page 2 while the total grows from 2 to 4.
		assertTrue(AppRunner.waitFor(() -> number.getText().toString().equals("2/4"), 15000));
		// the rest of the book downloads now
		assertTrue(AppRunner.waitFor(() -> CommonUtils.imageExists(673, 4), 30000));
		// the first tap after the page is shown again only arms the fast tap
		Reader.tapEdge(reader, true);
		// This second tap is the one that turns from page 2 to page 3.
		Reader.tapEdge(reader, true);
		assertEquals("3/4", number.getText().toString());
	}
}

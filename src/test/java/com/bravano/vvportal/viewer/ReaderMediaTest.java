package com.bravano.vvportal.viewer;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppRunner;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichView;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerService;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: the audio link box of page 4 (and only a tap inside it) starts the media player service with its clip. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMediaTest
{
	@Test
	public void audioLinkOfAPageStartsThePlayerService() throws Exception
	{
		GLRichActivity reader = Reader.open(Reader.home());
		for (int i = 0; i < 4; i++)
		{
			Reader.tapEdge(reader, true);
		}
		assertEquals("4/4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
		ViewGroup links = reader.findViewById(R.id.aa_lcy_main_rel);
		assertTrue(AppRunner.waitFor(() -> Reader.find(links, PageLinkBox.class) != null, 5000));
		PageLinkBox box = Reader.find(links, PageLinkBox.class);
		assertTrue(box.getWidth() > 0 && box.getHeight() > 0);
		// a tap on the page beside the box plays nothing; one on the box starts the player service
		GLRichView view = Reader.curl(reader);
		Reader.tap(view, view.getWidth() / 2f, box.getTop() - 30);
		AppRunner.idleFor(400);
		assertNull(shadowOf(MyApplication.instance).getNextStartedService());
		Reader.tap(box, box.getWidth() / 2f, box.getHeight() / 2f);
		AppRunner.waitFor(() -> false, 500);
		Intent service = shadowOf(MyApplication.instance).getNextStartedService();
		assertNotNull(service);
		assertEquals(MediaPlayerService.class.getName(), service.getComponent().getClassName());
		assertEquals(0, service.getIntExtra("audioUrlIndex", -1));
	}
}

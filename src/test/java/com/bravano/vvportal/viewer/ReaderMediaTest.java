/*
 * Two end-to-end tests on the book that Reader.open shows, each starting fresh through
 * Reader.home. The first turns to page 4 and checks that a tap on the page beside the audio link
 * box starts no service, while a tap inside the box starts MediaPlayerService. The second goes
 * through pages 1 to 3: it checks the image and text boxes, starts the music service by hand and
 * checks its decoded audio file, then taps the video box and checks the playlist it writes.
 */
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

import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkVideoBox;
import com.bravano.vvportal.download.tool.DownloadTool;

import android.media.MediaPlayer;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio link box of page 4 (and only a tap inside it) starts the media player service with its clip;
 * the links the page query selects (event type 2) show their picture, text and video in their boxes, the embedded
 * video plays the playlist of its pieces and the background music bar plays the page's music, decrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMediaTest {
	@Test
	public void audioLinkOfAPageStartsThePlayerService() throws Exception {
		GLRichActivity reader = Reader.open(Reader.home());
		for (int i = 0; i < 4; i++) {
			// Four taps on the right edge, after which the page counter must read 4/4.
			Reader.tapEdge(reader, true);
		}
		assertEquals("4/4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
		ViewGroup links = reader.findViewById(R.id.aa_lcy_main_rel);
		assertTrue(AppRunner.waitFor(() -> Reader.find(links, PageLinkBox.class) != null, 5000));
		PageLinkBox box = Reader.find(links, PageLinkBox.class);
		// The box has to be laid out with a real size before it can be tapped at its centre or
		// beside it.
		assertTrue(box.getWidth() > 0 && box.getHeight() > 0);
		// a tap on the page beside the box plays nothing; one on the box starts the player service
		GLRichView view = Reader.curl(reader);
		// This point is 30 px above the box inside the GL view, so the tap lands on the page and
		// not on the box.
		Reader.tap(view, view.getWidth() / 2f, box.getTop() - 30);
		AppRunner.idleFor(400);
		// null means no service was started by the tap beside the box.
		assertNull(shadowOf(MyApplication.instance).getNextStartedService());
		Reader.tap(box, box.getWidth() / 2f, box.getHeight() / 2f);
		// With a condition that is always false, waitFor simply idles for 500 ms.
		AppRunner.waitFor(() -> false, 500);
		Intent service = shadowOf(MyApplication.instance).getNextStartedService();
		assertNotNull(service);
		assertEquals(MediaPlayerService.class.getName(), service.getComponent().getClassName());
		// The service has to be given the page's first audio clip, index 0.
		assertEquals(0, service.getIntExtra("audioUrlIndex", -1));
	}

	@Test
	public void imageTextAndVideoLinksShowTheirMediaAndTheBackgroundMusicPlays() throws Exception {
		// Every media source reports 2000 ms of duration with no preparation delay, so the shadow
		// players can prepare and play at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		GLRichActivity reader = Reader.open(Reader.home());
		ViewGroup links = reader.findViewById(R.id.aa_lcy_main_rel);
		// page 1: the fox picture sits in its box
		assertTrue(AppRunner.waitFor(() -> Reader.find(links, PageLinkBox.class) != null, 5000));
		PageLinkBox image = Reader.find(links, PageLinkBox.class);
		assertTrue(AppRunner.waitFor(() -> Reader.find(image, ImageView.class).getDrawable() != null, 10000));

		// page 2: the text box shows the note; the page's background music plays from the music bar
		Reader.tapEdge(reader, true);
		Reader.tapEdge(reader, true);
		// Two more right-edge taps; the counter check confirms that page 2 was reached.
		assertEquals("2/4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
		assertTrue(AppRunner.waitFor(() -> Reader.find(links, PageLinkBox.class) != null, 5000));
		TextView note = Reader.find(Reader.find(links, PageLinkBox.class), TextView.class);
		assertTrue(AppRunner.waitFor(() -> note.getText().toString().contains("Foxes live in dens"), 5000));
		android.view.View bar = reader.findViewById(R.id.aa_lcy_page_backgrangd_music_bar);
		assertEquals(android.view.View.VISIBLE, bar.getVisibility());
		bar.performClick();
		AppRunner.idleFor(300);
		Intent music = shadowOf(MyApplication.instance).getNextStartedService();
		assertNotNull(music);
		// Robolectric only records a started service, so the service is built and its start
		// command run here with the recorded intent.
		Robolectric.buildService(MediaPlayerService.class, music).create().startCommand(0, 1);
		assertTrue(AppRunner.waitFor(() -> MediaPlayerModel.getInstance().audioPlayer.isPlaying(), 20000));
		MediaPlayer player = MediaPlayerModel.getInstance().audioPlayer;
		String decoded = MediaPlayerModel.getInstance().lastAudioCachePath;
		// The player has to be playing the cached file the model wrote, not the downloaded one.
		assertEquals(DataSource.toDataSource(decoded), shadowOf(player).getDataSource());
		// The cached file starts with the bytes RIFF, which shows it holds decoded audio rather
		// than the encrypted download.
		assertEquals("RIFF", new String(Files.readAllBytes(new File(decoded).toPath()), 0, 4, "US-ASCII"));

		// page 3: a tap on the embedded video plays the playlist of its two pieces
		Reader.tapEdge(reader, true);
		assertTrue(AppRunner.waitFor(() -> Reader.find(links, PageLinkVideoBox.class) != null, 5000));
		PageLinkBox over = Reader.find(links, PageLinkBox.class);
		// The tap goes to the links container at the box's centre, so normal touch dispatch has to
		// route it to the video box.
		Reader.tap(links, over.getLeft() + over.getWidth() / 2f, over.getTop() + over.getHeight() / 2f);
		// The playlist path for page 3 of book 673; the tap should make it appear within 5 s.
		File playlist = new File(DownloadTool.getM3U8LocalPath(673, 3));
		assertTrue(AppRunner.waitFor(() -> playlist.exists(), 5000));
		String m3u8 = new String(Files.readAllBytes(playlist.toPath()), "UTF-8");
		// The failure message prints the playlist, which must name both pieces and close with the
		// end-list tag.
		assertTrue(m3u8, m3u8.contains("piece_1.ts") && m3u8.contains("piece_2.ts") && m3u8.endsWith("#EXT-X-ENDLIST"));
	}
}

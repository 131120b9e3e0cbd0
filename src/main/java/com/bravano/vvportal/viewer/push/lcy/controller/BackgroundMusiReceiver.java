/*
 * Plays and pauses two looping background tracks in response to broadcasts: one for the current
 * page and one for the whole book. The book track is loaded once in the constructor from
 * ConstantsSelf.NOW_BOOK_BG_MUSIC_PATH. The page track is reloaded from
 * ConstantsSelf.NOW_PAGE_BG_MUSIC_PATH on each play broadcast. Starting page music pauses the book
 * track, and an empty page path falls back to the book track. Every start and pause updates the
 * shared ConstantsSelf.backgroundMusicPlaying flag and the toggle button's image.
 */
package com.bravano.vvportal.viewer.push.lcy.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ImageButton;

import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;

import java.io.IOException;

public class BackgroundMusiReceiver extends BroadcastReceiver {
	/**
	 * Kept so startPageBgMusic can resolve the page track's cache file.
	 */
	private Context context = null;
	private MediaPlayer pageBackgroundMusicPlayer;// 页背景音乐播放器

	private MediaPlayer bookBackgroundMusicPlayer;
	private ImageButton mBackgroundMusicBar;// 背景音乐开关控制器
	/**
	 * Set by pause_user and cleared by play_user; it blocks only the book-track fallback, not a
	 * page track with a real path.
	 */
	private boolean pauseUser = false;

	/**
	 * The book player ends up null when the path is null or empty or when any setup step throws,
	 * so later code null-checks it instead of catching errors.
	 */
	public BackgroundMusiReceiver(Context contex) {
		context = contex;
		pageBackgroundMusicPlayer = new MediaPlayer();
		if (ConstantsSelf.NOW_BOOK_BG_MUSIC_PATH != null
				&& !"".equals(ConstantsSelf.NOW_BOOK_BG_MUSIC_PATH)) {
			bookBackgroundMusicPlayer = new MediaPlayer();
			try {
				bookBackgroundMusicPlayer
						.setDataSource(ConstantsSelf.NOW_BOOK_BG_MUSIC_PATH);
				bookBackgroundMusicPlayer.prepare();
				bookBackgroundMusicPlayer.setLooping(true);
			} catch (IllegalArgumentException e) {
				bookBackgroundMusicPlayer = null;
				e.printStackTrace();
			} catch (SecurityException e) {
				bookBackgroundMusicPlayer = null;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				bookBackgroundMusicPlayer = null;
				e.printStackTrace();
			} catch (IOException e) {
				bookBackgroundMusicPlayer = null;
				e.printStackTrace();
			}
		} else {
			bookBackgroundMusicPlayer = null;
		}
	}

	/**
	 * Must be called before the first broadcast arrives, because every start and pause path calls
	 * setBackgroundResource on this button.
	 */
	public void updateImageButton(ImageButton mBackgroundMusicBar) {
		this.mBackgroundMusicBar = mBackgroundMusicBar;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.startia.yuemenhu.viewr.push.lcy.entity.play".equals(intent.getAction())) {
			// A plain play is skipped entirely while full-screen audio or video is showing, and it
			// does not touch pauseUser.
			if (!ConstantsSelf.isInFullScreeenAudioOrVideo) {// 全屏模式音视频播放时不起BGM
				startPageBgMusic(ConstantsSelf.NOW_PAGE_BG_MUSIC_PATH,
						ConstantsSelf.NOW_PAGE_BG_MUSIC_PATH_ID,
						ConstantsSelf.NOW_PAGE_BG_MUSIC_PATH_KEY);
			}
		}else if ("com.startia.yuemenhu.viewr.push.lcy.entity.play_user".equals(intent.getAction())) {
			pauseUser=false;
			startPageBgMusic(ConstantsSelf.NOW_PAGE_BG_MUSIC_PATH,
					ConstantsSelf.NOW_PAGE_BG_MUSIC_PATH_ID,
					ConstantsSelf.NOW_PAGE_BG_MUSIC_PATH_KEY);
		}  else if ("com.startia.yuemenhu.viewr.push.lcy.entity.pause".equals(intent.getAction())) {

			// A plain pause leaves pauseUser unchanged, so a later plain play can still fall back
			// to the book track.
			pauseBookBgMusic();
			pausePageBgMusic();
		}  else if ("com.startia.yuemenhu.viewr.push.lcy.entity.pause_user".equals(intent.getAction())) {
			pauseUser=true;
			pauseBookBgMusic();
			pausePageBgMusic();
		}
	}

	/**
	 * The shared flag is set and other video and music are paused before the track starts, so only
	 * one source plays.
	 */
	private void startBookBgMusic() {
		if (bookBackgroundMusicPlayer != null&&!pauseUser) {
			ConstantsSelf.backgroundMusicPlaying = true;
			ConstantsSelf.pauseAllVideo();
			ConstantsSelf.pauseAllMusic();
			mBackgroundMusicBar
					.setBackgroundResource(R.drawable.book_bg_music_stoping);
			bookBackgroundMusicPlayer.start();
		}
	}

	/**
	 * The flag and the button image are reset even when no book player exists.
	 */
	private void pauseBookBgMusic() {
		ConstantsSelf.backgroundMusicPlaying = false;
		mBackgroundMusicBar
				.setBackgroundResource(R.drawable.book_bg_music_playing);
		if (bookBackgroundMusicPlayer != null) {
			bookBackgroundMusicPlayer.pause();
		}
	}

	private void pausePageBgMusic() {
		ConstantsSelf.backgroundMusicPlaying = false;
		mBackgroundMusicBar
				.setBackgroundResource(R.drawable.book_bg_music_playing);
		if (pageBackgroundMusicPlayer != null) {
			pageBackgroundMusicPlayer.pause();
		}
	}

	/**
	 *根据本地路径播放本地音频
	 */
	public void startPageBgMusic(String path, int id, String key) {
		// Stopping and resetting returns the player to its idle state, so a new data source can be
		// set for the new page.
		pageBackgroundMusicPlayer.stop();
		pageBackgroundMusicPlayer.reset();
		// The button keeps this image if loading fails, because the "stoping" image is set only
		// after prepare succeeds.
		mBackgroundMusicBar
				.setBackgroundResource(R.drawable.book_bg_music_playing);
		if (path != null && !"".equals(path)) {
			try {
				pageBackgroundMusicPlayer.setDataSource(MyUtil.getCacheFile(
						context, path, DownloadConst.DL_MEDIA_PASSWORD));
				pageBackgroundMusicPlayer.setLooping(true);
				pageBackgroundMusicPlayer.prepare();
				// The book track is paused before the page track starts, so the two never overlap.
				pauseBookBgMusic();
				mBackgroundMusicBar
						.setBackgroundResource(R.drawable.book_bg_music_stoping);
				pageBackgroundMusicPlayer.start();
				ConstantsSelf.backgroundMusicPlaying = true;
				ConstantsSelf.pauseAllVideo();
				ConstantsSelf.pauseAllMusic();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// With no page path, the book track starts only if it loaded in the constructor and
			// pauseUser is false.
			startBookBgMusic();
		}

	}

}

/*
 * Shows one audio file in a full-screen dialog with a play/pause button, a seek bar and
 * elapsed/remaining times. show sets the shared ConstantsSelf flag, pauses other media, prepares
 * the MediaPlayer synchronously and starts playback. Progress comes from a Handler loop: message 0
 * repeats every 500 ms while needupdate is true. Dragging the seek bar clears the flag, and
 * releasing it seeks and restarts the loop. dismiss stops the loop, stops and resets the player,
 * and clears the flag.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FullScreenAudio extends Dialog implements Handler.Callback,
		MediaPlayer.OnCompletionListener, View.OnClickListener {
	/**
	 * Shows positions as minutes and seconds only, with no hour part.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.CHINA);

	private boolean needupdate;
	private View mRoot;
	private Context mContext;
	private Handler mHandler;
	private String audioPath;
	private ImageView videoPlayButton;
	private TextView currText;
	private TextView allText;
	private SeekBar videoBar;
	private MediaPlayer mMediaPlayer;
	/**
	 * temp holds the latest seek-bar progress in ms, which is applied only when the drag ends.
	 */
	private int allAudioTime, curAudioTime, temp;
	private int id;
	private String key;
	
	public FullScreenAudio(Context context, String audioPath,int id, String key) {
		this(context, R.style.aa_lcy_mydialog);
		this.audioPath = audioPath;
		this.id = id;
		this.key = key;
		// audioPath and key are stored here; show decrypts audioPath with key for the player before
		// prepare.
		mHandler = new Handler(this);
		// A single player is created here and reused; dismiss only stops and resets it.
		mMediaPlayer = new MediaPlayer();
	}

	public FullScreenAudio(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	private View getView() {
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.aa_lcy_fullscreen_audio, null);
		ImageView close = (ImageView) v
				.findViewById(R.id.aa_lcy_fullscreen_audio_close);
		videoPlayButton = (ImageView) v
				.findViewById(R.id.aa_lcy_fullscreen_audio_play);
		currText = (TextView) v
				.findViewById(R.id.aa_lcy_fullscreen_audio_curr_text);
		allText = (TextView) v
				.findViewById(R.id.aa_lcy_fullscreen_audio_all_text);
		videoBar = (SeekBar) v
				.findViewById(R.id.aa_lcy_fullscreen_audio_seekBar);

		close.setOnClickListener(this);
		videoPlayButton.setOnClickListener(this);
		videoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks to the dragged position, then sends a message at once so the labels resume
				// without waiting 500 ms.
				curAudioTime = temp;
				mMediaPlayer.seekTo(curAudioTime);
				needupdate = true;
				mHandler.sendEmptyMessage(0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				needupdate = false;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also fires for the Handler's setProgress calls, so the labels update either way.
				// For example, with a total of 180000 and progress of 45000 it shows "00:45" and
				// "- 02:15".
				temp = progress;
				currText.setText(millisToString(temp));
				allText.setText("- " + millisToString(allAudioTime - temp));
			}
		});
		return v;
	}

	@Override
	public void dismiss() {
		needupdate = false;
		// Drops the pending tick so handleMessage does not touch the player after closing.
		mHandler.removeMessages(0);
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
		ConstantsSelf.isInFullScreeenAudioOrVideo = false;
		super.dismiss();
	}

	@Override
	public void show() {
		ConstantsSelf.isInFullScreeenAudioOrVideo = true;
		ConstantsSelf.pauseAllVideo();
		ConstantsSelf.pauseAllMusic();
		// Dialog.show runs onStart, which builds the views that start() and onPrepared use, so it
		// must come before the player setup.
		super.show();
		try {
			BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yuemenhu.viewr.push.lcy.entity.pause"));
			mMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// The duration in ms becomes the bar maximum, so progress values match
							// player positions in ms.
							allAudioTime = mMediaPlayer.getDuration();
							videoBar.setMax(allAudioTime);
						}
					});
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setDataSource(MyUtil.getCacheFile(mContext, audioPath, key));
			mMediaPlayer.prepare();
			start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "播放失败！", Toast.LENGTH_LONG).show();
			dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mRoot == null) {
			mRoot = getView();
			setContentView(mRoot);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The loop reschedules itself only while needupdate is true, so pause, a drag or dismiss
		// ends it.
		if (mMediaPlayer != null && needupdate) {
			curAudioTime = mMediaPlayer.getCurrentPosition();
			currText.setText(millisToString(curAudioTime));
			allText.setText("- " + millisToString(allAudioTime - curAudioTime));
			videoBar.setProgress(curAudioTime);
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Rewinds to 0 and enters the paused state, so the button shows play again.
		mp.seekTo(0);
		videoBar.setProgress(0);
		pause();
	}

	private void start() {
		needupdate = true;
		mHandler.sendEmptyMessageDelayed(0, 500);
		videoPlayButton.setImageResource(R.drawable.fullscreen_sound_pause);
		mMediaPlayer.start();
	}

	private void pause() {
		needupdate = false;
		videoPlayButton.setImageResource(R.drawable.fullscreen_sound_play);
		mMediaPlayer.pause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aa_lcy_fullscreen_audio_close:
			dismiss();
			break;
		case R.id.aa_lcy_fullscreen_audio_play:
			if (mMediaPlayer.isPlaying()) {
				pause();
			} else {
				start();
			}
			break;
		default:
			break;
		}
	}

	public String millisToString(int millis) {
		Date date = new Date(millis);
		return sdf.format(date);
	}

}

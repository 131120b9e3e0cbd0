/*
 * Plays one video in a full-screen dialog with a control bar shown or hidden by tapping, a
 * play/pause button and a position label that refreshes every 100 ms. show() pauses other video
 * and audio and sets the shared ConstantsSelf full-screen flag. It then posts UPDATE_MEDIA from a
 * worker thread to a Handler bound to the constructing thread, and handling that message wires the
 * listeners and starts playback. UPDATE_TIME reposts itself until the app goes to the background
 * or a pause or close removes it. dismiss() stops the video and clears the flag.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.lcy.ui.MyVideoView;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FullScreenVideo extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Handler.Callback, MediaPlayer.OnCompletionListener, View.OnTouchListener {

    public interface OnConfirmListener{
        public void onConfirm(int pageNo, String opinion);
    }
    /**
     * Message codes for han: UPDATE_TIME is the repeating position refresh, UPDATE_MEDIA the
     * one-off setup after show().
     */
    private final int UPDATE_TIME=0;
    private final int UPDATE_MEDIA=1;

    private Context mContext;
    private View mRoot;

    private ImageView mSmallButton;
    private MyVideoView mVideoView;
    private LinearLayout mContreLinear;
    private ImageView mPlayButton;
    private TextView mCurrTime;
    private TextView mAllTime;
    private SeekBar mSeekBars;

    private String videoPath;//视频路径
    //获取当前音视频播放的时间
    private long curVideoTime;
    private long allVideoTime;
    /**
     * When false, getView hides the small-screen button, so the close button is the only way out.
     */
    private boolean fromUser;
    /**
     * Created with this as callback on the constructor's thread, so handleMessage runs there even
     * though show() posts from a worker thread.
     */
    private Handler han;


    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.CHINA);

    public FullScreenVideo(Context context, int themeResId) {
        super(context, themeResId);
        mContext=context;

    }

    public FullScreenVideo(Context context, String videoPath, boolean fromUser, int milin) {
        this(context, R.style.aa_lcy_mydialog);
        this.videoPath=videoPath;
        this.fromUser=fromUser;
        han = new Handler(this);


    }

    /**
     * Inflates the layout and caches the controls used elsewhere; only the close button gets its
     * listener here, the rest are wired in handleMessage.
     */
    private View getView(){
        View v = LayoutInflater.from(mContext).inflate(R.layout.aa_lcy_fullscreen_video, null);

        ImageView close = (ImageView)v.findViewById(R.id.aa_lcy_fullscreen_video_close);
        close.setOnClickListener(this);
        mVideoView = (MyVideoView)v.findViewById(R.id.aa_lcy_fullscreen_mvideoView);

        mContreLinear = (LinearLayout) v.findViewById(R.id.aa_lcy_fullscreen_contre_linear);
        mPlayButton = (ImageView) v.findViewById(R.id.aa_lcy_fullscreen_play_button);
        mCurrTime = (TextView) v.findViewById(R.id.aa_lcy_fullscreen_curr_time);
        mAllTime = (TextView) v.findViewById(R.id.aa_lcy_fullscreen_all_time);
        mSeekBars = (SeekBar) v.findViewById(R.id.aa_lcy_fullscreen_seekBar);
        mSmallButton = (ImageView) v.findViewById(R.id.aa_lcy_fullscreen_small_screen);
        if(!fromUser){
            mSmallButton.setVisibility(View.GONE);
        }
        return v;
    }


    @Override
    public void show() {
        // 暂停所有视频
        ConstantsSelf.pauseAllVideo();
        // 暂停所有音频
        ConstantsSelf.pauseAllMusic();
        BroadcastTool.sendLocalBroadcast(new Intent("com.startia.yuemenhu.viewr.push.lcy.entity.pause"));

        ConstantsSelf.isInFullScreeenAudioOrVideo = true;

        // super.show() runs onStart, which inflates the views handleMessage needs, so the
        // UPDATE_MEDIA post must follow it.
        super.show();

        new Thread(){
            @Override
            public void run() {
                han.sendEmptyMessage(UPDATE_MEDIA);
            }
        }.start();

    }



    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every show; the null check builds and sets the content view only the
        // first time.
        if (null == mRoot) {
            mRoot = getView();
            setContentView(mRoot);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case UPDATE_MEDIA:
                mVideoView.setOnTouchListener(this);
                mPlayButton.setOnClickListener(this);
                mSmallButton.setOnClickListener(this);

                startVideo();
                han.sendEmptyMessage(UPDATE_TIME);
                break;
            case UPDATE_TIME:
                curVideoTime = mVideoView.getCurrentPosition();
                mCurrTime.setText(millisToString(curVideoTime));// 显示当前进度
                // Polling ends on the first tick after the app goes to the background, pausing
                // playback; otherwise it reposts itself 100 ms later.
                if (ConstantsSelf.inBackground) {
                    pauseVideo();
                } else {
                    han.sendEmptyMessageDelayed(UPDATE_TIME, 100);
                }
                break;
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing by default.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.aa_lcy_fullscreen_play_button:
                if (mVideoView.isPlaying()) { // 正在播放为暂停状态
                    pauseVideo();
                } else { // 暂停时为播放状态
                    startVideo();
                }
                break;
            case R.id.aa_lcy_fullscreen_small_screen:
                // Pending ticks are removed before dismiss().
                han.removeMessages(UPDATE_TIME);
                dismiss();
                break;
            case R.id.aa_lcy_fullscreen_video_close:
                han.removeMessages(UPDATE_TIME);
                dismiss();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        curVideoTime = progress;
        mCurrTime.setText(millisToString(curVideoTime));
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Keeps the stored position at least one second short of the total, e.g. allVideoTime
        // 60000 and curVideoTime 60000 give 59000.
        if (curVideoTime >= allVideoTime) {
            curVideoTime = allVideoTime - 1000L;
        }
    }
    //开始播放视频
    private void startVideo(){
        han.sendEmptyMessage(UPDATE_TIME);
        // The path is handed to the view on every start, including when the play button resumes
        // after a pause.
        mVideoView.setMedia(videoPath);
        //开始播放
        mVideoView.play();

        // 设置按钮状态
        mPlayButton.setImageResource(R.drawable.fullscreen_video_button_pause);

    }

    //暂停视频播放
    private void pauseVideo(){
        // Removing pending ticks stops the label loop; startVideo restarts it.
        han.removeMessages(UPDATE_TIME);
        //停止播放
        mVideoView.paused();
        //设置按钮状态
        mPlayButton.setImageResource(R.drawable.fullscreen_video_button_play);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reloads the path and plays again, so completion loops the video.
        startVideo();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP toggles the control bar, and returning true consumes every touch on the
        // video view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mContreLinear.getVisibility() == View.GONE) {
                mContreLinear.setVisibility(View.VISIBLE);
            } else {
                mContreLinear.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Formats the millis as a Date in the default time zone; in a whole-hour zone 75000 gives
     * 01:15, and 3725000 gives 02:05 because hours are not shown.
     */
    public String millisToString(long millis) {
        Date date = new Date(millis);
        return this.sdf.format(date);
    }


    @Override
    public void dismiss() {

        // Stopping here ends playback whichever button closed the dialog, before the shared flag
        // is cleared.
        mVideoView.stop();

        ConstantsSelf.isInFullScreeenAudioOrVideo = false;

        super.dismiss();


    }
}

/*
 * Plays one audio clip at a time, described by a MediaBaseEntity and a URL index passed in the
 * start intent. onStartCommand reads the clip's file, play window, password and loop settings. If
 * the file is missing it asks DownloadManager for it; otherwise it decrypts the file on the app
 * thread pool. Success is announced as the local broadcast "audiodecodesuccess", which this
 * service's own receiver handles by loading the decoded file and preparing it. Prepare leads to a
 * seek to the start point, and seek completion starts playback and a 500 ms progress poll on
 * Handler message 0. The poll stops at the end point, and oncePlayEnd then loops the clip or
 * reports the end; the player, the handler and error and end reports all go through the
 * MediaPlayerModel singleton.
 */
package com.bravano.vvportal.viewer.push.lcy.model;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;

import java.io.File;
import java.util.HashMap;

public class MediaPlayerService extends Service {

    /**
     * Created once in onCreate and published as MediaPlayerModel.audioPlayer, so other code drives
     * the same instance until onDestroy releases it.
     */
    private MediaPlayer        player;
    private int                urlIndex;//当前播放的url地址index
    private String             audioDecodePath;//音频解码后 路径
    private String             audioSrcPath;//原始音频文件路径
    private String             audioPWD;//音频解码用密码
    private int                audioTotalTime;//audio 总长
    private int                audioStartTime;//audio 设定的开始播放点
    private int                audioEndTime;//audio 设定的结束播放点  为0时 表示播放到结尾
    private int                audioCurrentTime;//audio 当前播放时间
    /**
     * A value of 0 makes oncePlayEnd replay the clip without end, because the index is never
     * advanced.
     */
    private int                audioLoopCount;//audio 循环次数
    private int                audioLoopIndex;//audio 当前循环到第几次 表示执行次数
    /**
     * These three values identify the clip for the download request and are matched against the
     * download-over broadcast.
     */
    private int                audioObjId;
    private int                audioEventType;
    private int                audioMediaId;
    private MediaPlayerReceiver mReceiver;
    private Handler            mHandler;
    /**
     * Set by the lifecycle broadcast; when true, clips whose event type is not 8 end after one
     * pass whatever their loop count.
     */
    private boolean isBackGroundPlay;
    private MediaBaseEntity playerDataObj;
    /**
     * Captured each time playback starts, so the end report names the clip that was actually
     * playing.
     */
    private int playLinkObjId;


    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; callers control it only through start intents and local
        // broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing message 0 first stops the progress poll from touching the player after it is
        // released below.
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }

        if (player != null) {
            player.stop();
            player.release();
            // Clearing the shared reference keeps other code from using the released player.
            MediaPlayerModel.getInstance().audioPlayer = null;
            player = null;
        }

        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Message 0 is the progress poll handled by MediaPlayCallBack; the handler is also shared
        // through MediaPlayerModel.
        mHandler = new Handler(new MediaPlayCallBack());

        if (player == null) {
            player = new MediaPlayer();
            MediaPlayerModel.getInstance().audioPlayer = player;
            MediaPlayerModel.getInstance().audioHandler = mHandler;
            initAudioListener();
        }

        initReceiver();
    }

    private void initReceiver() {
        mReceiver = new MediaPlayerReceiver();
        IntentFilter filter = new IntentFilter();
        // The decode-success action is sent by this service itself after decryption, so setup of
        // the player happens in the receiver, not on the worker thread.
        filter.addAction("com.startia.yumenhu.viwer.push.downloadmedia.over");
        filter.addAction("audioPlayPause");
        filter.addAction("audiodecodesuccess");
        filter.addAction("audichangeprogressvolumeplay");
        filter.addAction("mediaPlayerLifeCycleChange");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    private void initAudioListener() {
        if (player != null) {

            //PREPARY事件
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                /**
                 * PERPARY事件触发的时候触发
                 */
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Kept only so getAudioInfo can report the total length.
                    audioTotalTime = player.getDuration();

                    // Playback always begins through a seek, even when the start point is 0; the
                    // player starts in onSeekComplete.
                    audioStartPlay(audioStartTime);
                }
            });

            //SEEKCOMPLIED事件
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                /**
                 * SEEKCOMPLIED事件触发的时候触发
                 */
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    LogTool.logMedia("-----------> onSeekComplete " + player.getCurrentPosition());
                    // Every finished seek starts playback and posts another poll, including seeks
                    // for loop restarts and for progress changes.
                    audioStartPlayHandler();//开始播放音频
                }
            });

            //COMPLETION事件
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                /**
                 * COMPLITION事件触发的时候触发
                 */
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogTool.logMedia(">>> oncePlayEnd Event");
                    // Fires at the natural end of the file, which is the only end signal when
                    // audioEndTime is 0.
                    oncePlayEnd();
                }
            });

            //错误事件
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    playError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // ----- 接收传过来的音频数据对象
            LogTool.logMedia("==onStartCommand== intent=" + intent);
            LogTool.logMedia("==onStartCommand== playerDataObj=" + intent.getSerializableExtra("audioEntiry"));

            // Each start command replaces the current clip data; a null intent leaves everything
            // as it was.
            playerDataObj = (MediaBaseEntity) intent.getSerializableExtra("audioEntiry");
            urlIndex = intent.getIntExtra("audioUrlIndex", 0);

            // A missing entity or an out-of-range index is reported as a play error and the player
            // is left untouched.
            if (!getPlayParamsWithIntent()) {
                playError();
            } else {

                File audioFile = new File(audioSrcPath);
                if (!audioFile.exists()) {
                    // Playback resumes later when a download-over broadcast with the same object
                    // id and event type arrives.
                    jumpDownloadAudioFile();
                } else {
                    decodeMedia();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 从播放对象获取播放参数
     */
    private boolean getPlayParamsWithIntent() {
        boolean returnValue = false;

        if (playerDataObj != null && playerDataObj.eventAudioUrlArray != null) {

            // Valid indexes run from 0 to size minus 1; anything else leaves the fields unchanged
            // and returns false.
            if (urlIndex > -1 && urlIndex < playerDataObj.eventAudioUrlArray.size()) {
                HashMap<String, String> audioMap = playerDataObj.eventAudioUrlArray.get(urlIndex);
                String audioName = audioMap.get("fileName");
                audioSrcPath = DownloadTool.getFileLocalPath(ConstantsSelf.bookId, audioName);//audio 原文件路径
                // Cleared here and filled in by decodeMedia once decryption has run.
                audioDecodePath = "";//audio 解码后路径

                // Values are parsed as floats and truncated, so "1500.7" gives 1500, which is then
                // used as a MediaPlayer position in milliseconds.
                Float startFloat = Float.parseFloat(audioMap.get("st"));
                audioStartTime = startFloat.intValue();
                Float endFloat = Float.parseFloat(audioMap.get("et"));
                audioEndTime = endFloat.intValue();//audio 设定的结束播放点
                audioCurrentTime = audioStartTime;//audio 当前播放时间
                audioPWD = audioMap.get("media_pwd");

                // Only event types 8 and 9 read loop_count; every other type plays once.
                if (9 == playerDataObj.eventType || 8 == playerDataObj.eventType) {
                    audioLoopCount = Integer.parseInt(audioMap.get("loop_count"));
                } else {
                    audioLoopCount = 1;
                }

                // Reset so the loops of a new clip are counted from zero.
                audioLoopIndex = 0;

                audioObjId = playerDataObj.objId;
                audioEventType = playerDataObj.eventType;
                audioMediaId = Integer.parseInt(audioMap.get("media_id"));

                returnValue = true;
            }
        }
        return returnValue;
    }

    private void jumpDownloadAudioFile() {
        DownloadManager.getInstance().mediaJump(ConstantsSelf.bookId, ConstantsSelf.userId, ConstantsSelf.isOffLineRead
                , ConstantsSelf.isFreeRead, audioObjId, audioEventType, audioMediaId, 0);
    }

    private void decodeMedia() {

        // Decryption runs on the shared thread pool; the path it stores is read later by the
        // receiver when the success broadcast arrives.
        MyApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                audioDecodePath = MyUtil.getCacheFile(MyApplication.instance, audioSrcPath, audioPWD);
                File decodeFile = new File(audioDecodePath);
                boolean isExist = decodeFile.exists();

                // The existence of the decoded file is the only test of success.
                if (true == isExist) {
                    MediaPlayerModel.getInstance().lastAudioCachePath = audioDecodePath;
                    sendDecodeSuccess();
                } else {
                    playError();
                }
            }
        });

    }

    private void sendDecodeSuccess() {
        Intent i = new Intent("audiodecodesuccess");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void audioStartPlay(int time) {
        LogTool.logMedia("-----------> seekTo" + time);
        // seekTo returns at once; playback continues in the seek-complete listener.
        player.seekTo(time);
    }

    /**
     * 开始播放音频处理
     */
    private void audioStartPlayHandler() {
        try {
            //开始播放
            player.start();
            LogTool.logMedia(">>> player  start=" + audioStartTime + " crt=" + player.getCurrentPosition() + "  end=" +
                    audioEndTime);

            playLinkObjId = playerDataObj.objId;

            // The first progress check runs 500 ms after start.
            mHandler.sendEmptyMessageDelayed(0, 500);
        } catch (Exception e) {
            e.printStackTrace();
            playError();
        }
    }

    /**
     * 暂停音频执行处理
     */
    private void pauseAudioHandler() {
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }

        if (player != null) {
            // Reset after pause puts the player back in the idle state, so playing again needs a
            // new data source and prepare, which comes from a new decode-success broadcast.
            player.pause();
            player.reset();
        }
    }

    private void oncePlayEnd() {
        // Example with loop count 3: the index goes to 1 and then 2, replaying each time, and on
        // the third end it becomes 3 and the end is reported, giving three passes.
        if (8 != audioEventType && isBackGroundPlay) {
            urlPlayEnd();
        } else {
            if (audioLoopCount == 0) {
                audioStartPlay(audioStartTime);
            } else {
                audioLoopIndex++;
                if (audioLoopIndex < audioLoopCount) {
                    audioStartPlay(audioStartTime);
                } else {
                    urlPlayEnd();
                }
            }
        }
    }


    private void urlPlayEnd() {
        // Reports the id captured at the last start rather than the current entity.
        MediaPlayerModel.getInstance().audioUrlPlayEnd(playLinkObjId);
    }


    /**
     * handler dealer
     */
    class MediaPlayCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    audioCurrentTime = player.getCurrentPosition();
                    LogTool.logMedia("-----------> progress" + audioCurrentTime);
                    // An end point of 0 turns this check off, leaving the end of the file to the
                    // completion listener.
                    if (audioEndTime > 0 && audioCurrentTime >= audioEndTime) {
                        // The player is only paused here, so the later seekTo in oncePlayEnd can
                        // restart the loop without preparing it again.
                        mHandler.removeMessages(0);
                        player.pause();
                        LogTool.logMedia(">>> oncePlayEnd TimeTo  start=" + audioStartTime + " crt=" + audioCurrentTime +
                                "  end=" + audioEndTime);
                        oncePlayEnd();
                    } else {
                        // The poll keeps rescheduling itself until the end point is reached or
                        // pause or destroy removes message 0.
                        mHandler.sendEmptyMessageDelayed(0, 500);
                    }
                    break;
            }
            return false;
        }

    }

    private void playError() {
        MediaPlayerModel.getInstance().audioPlayError();
    }

    private void seekToPlayHandler(int currentTime, float volume) {
        // Volume and position changes apply only while playing; requests made while paused or idle
        // are ignored.
        if (player != null && player.isPlaying()) {
            player.setVolume(volume, volume);
            player.seekTo(currentTime);
        }
    }


    /**
     * 获取disPlay时 需要的数据
     *
     * @return result[0]:CurrentTime result[1]:TotalTime result[2]:Volume result[3]:当前audio的ID result[4]:当前url的index
     */
    public String[] getAudioInfo() {
        // When not playing, the last polled position is used instead; numbers are turned into
        // float strings, so 1500 becomes "1500.0".
        float currentTime = player.isPlaying() ? player.getCurrentPosition() : audioCurrentTime;
        float totalTime = audioTotalTime;

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // This is the system music stream volume level, not the player's 0 to 1 volume set by
        // seekToPlayHandler.
        float volumeValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int linkId = playerDataObj.objId;

        String result[] = {String.valueOf(currentTime), String.valueOf(totalTime), String.valueOf(volumeValue),
                String.valueOf(linkId), String.valueOf(urlIndex)};

        return result;
    }

    /**
     * Receiver IntentFilter
     */
    class MediaPlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Downloads for other clips are ignored; only the current object id and event type
                // trigger decryption.
                case "com.startia.yumenhu.viwer.push.downloadmedia.over":
                    int prmLinkId = intent.getIntExtra("jumpLinkId", 0);
                    int prmEventType = intent.getIntExtra("jumpEventType", 0);
                    if (prmLinkId == audioObjId && prmEventType == audioEventType) {
                        decodeMedia();
                    }
                    break;
                case "audioPlayPause":
                    pauseAudioHandler();
                    break;
                case "audiodecodesuccess":
                    try {
                        // Stop and reset return the player to idle, discarding any earlier clip,
                        // before a new data source can be set.
                        player.stop();
                        player.reset();
                        player.setDataSource(audioDecodePath);//解密路径
                        player.prepareAsync();

                    } catch (Exception e) {
                        e.printStackTrace();
                        playError();
                    }

                    break;
                case "audichangeprogressvolumeplay":
                    // When extras are missing, the last polled position and full volume are used.
                    int currentTime = intent.getIntExtra("audioCurrentTime", audioCurrentTime);
                    float volume = intent.getFloatExtra("audioVolume", 1.0f);
                    seekToPlayHandler(currentTime, volume);
                    break;
                case "mediaPlayerLifeCycleChange":
                    // A missing extra counts as foreground play.
                    isBackGroundPlay = intent.getBooleanExtra("mediaPlayerLifeCycleIsBackGround", false);
                    break;
            }
        }
    }

}

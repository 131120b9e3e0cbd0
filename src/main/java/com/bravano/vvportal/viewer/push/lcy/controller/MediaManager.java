/*
 * Runs the viewer's page audio and its tap-to-play link audio through one shared instance. Mode
 * changes are posted to a Handler that init creates. audioPlayModeChangeByHandler then pauses
 * whatever conflicts, starts the matching MediaPlayerModel playlist and redraws the three music
 * buttons. A second chain drives ConstantsSelf.linkMusicPlayer by messages: playOneLink or
 * playLink picks a link, playMusics picks one of its audio blocks, playOneMusics keeps that
 * block's path and times, and message 4 plays the span. Messages 0, 1 and 2 then move to the next
 * block, move to the next link, or pause. init must run first, since it binds the buttons and
 * builds the Handler; changePageMedia rebuilds the link boxes on each page change.
 */
package com.bravano.vvportal.viewer.push.lcy.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichRenderer;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaLink;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.lcy.ui.PageBox;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkBox;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkMusicBox;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkVideoBox;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaManager extends MediaManagerInterface implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile MediaManager instance;

    private MediaManager() {

    }

    /**
     * The first null check skips the lock once the instance exists. The second check, made under
     * the class lock, stops two threads that both saw null from each building a manager.
     */
    public static MediaManager getInstance() {
        if (instance == null) {
            synchronized (MediaManager.class) {
                if (instance == null) {
                    instance = new MediaManager();
                }
            }
        }
        return instance;
    }

    // ======定义global
    private GLRichActivity mGlRichActivity;
    private GLRichRenderer mGlRichRenderer;

    /**
     * Read here only for mPageCount, the highest page number the auto-advance in playAudioMedia
     * may turn to.
     */
    private ViewerState mState;

    // 页面视图
    private RelativeLayout mMainLayout;

    // 音乐图标
    private ImageButton mPageImageMusicBar;
    private ImageButton mBackgroundMusicBar;
    private ImageButton mPageLinkMusicBar;

    // 该页所有的link
    private List<PageBox> mPageAllBox;

    // link的音乐
    private PageLinkMusicBox mPageLinkMusicBox;

    // =====用于播放link音乐
    // 该页link的数量
    private int nowPlayLinkMaxCount;
    // 正在play的是第几个audio block
    private int nowPlayMusicIndex;
    // 正在播放的link
    private MediaLink nowPlayMusicMedia;
    // 正在播放的link的audio block数量
    private int nowPlayMusicMaxCount;
    // 正在播放的link是否在右页
    private boolean isInRight;

    // =====执行link播放
    private int startTime;
    /**
     * startTime, endTime and cacheFilePath are written by playOneMusics and read when message 4 is
     * handled. A second playOneMusics call made before that message runs replaces the clip that
     * will play.
     */
    private int endTime;
    private String cacheFilePath;

    // =========定义handler消息
    private static final int AUDIO_MODE_CHANGE_MESSAGE = 1001;


    @Override
    public void clearDataSource() {

    }

    /**
     * Sets the three buttons' visibility from the current mode and the page's audio arrays. In
     * changePageMedia, refrashAudioButtonIcon runs right after and sets the image button's
     * visibility again from the mode alone.
     */
    private void isShowAudioButton() {
        // 是否显示按钮
        if (audioPlayMode == 6 || audioPlayMode == 11) {
            mPageImageMusicBar.setVisibility(View.VISIBLE);
        } else {
            mPageImageMusicBar.setVisibility(View.INVISIBLE);
        }

        // The link button is shown only when the page has ordered link audio; the music button
        // appears when either the page or the book has background tracks.
        if (orderAudioArray.size() > 0 ) {
            mPageLinkMusicBar.setVisibility(View.VISIBLE);
        } else {

            mPageLinkMusicBar.setVisibility(View.INVISIBLE);

        }

        if (pageBgmAudioArray.size() > 0 || bookBgmAudioArray.size() > 0) {
            mBackgroundMusicBar.setVisibility(View.VISIBLE);
        } else {
            mBackgroundMusicBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The mode is posted rather than applied, so the change runs after the message now being
     * handled. Before init has created linkHandler, the request is dropped.
     */
    @Override
    public void changeAudioPlayMode(int playMode) {
        if (linkHandler != null) {
            Message msg = Message.obtain();
            msg.what = AUDIO_MODE_CHANGE_MESSAGE;
            msg.arg1 = playMode;
            linkHandler.sendMessage(msg);
        }
    }

    /**
     * Each case reads audioPlayMode before the superclass's changeAudioPlayMode runs, so it
     * compares the new mode with the one being left. The icons are redrawn last.
     */
    public void audioPlayModeChangeByHandler(int playMode) {
        switch (playMode) {
            case 0: // 停止
                playAudioLinkIndex = 0;
                pauseAllAudioVideo();
                break;
            case 1: // 音乐播放
                // Nothing happens if the mode is already 1, 3 or 8, so choosing link music again
                // does not restart it. Otherwise playback resumes at playAudioLinkIndex through
                // the mode 8 branch of playAudioMedia.
                if (audioPlayMode != 1 && audioPlayMode != 3 && audioPlayMode != 8) {
                    pauseAllAudioVideo();
                    playAudioMedia(8, playAudioLinkIndex);
                }
                break;
            case 2: // service 媒体播放
            case 3: // embed 媒体播放
                // Embedded video keeps playing only when leaving mode 7; every other mode pauses
                // it.
                if (audioPlayMode != 7) {
                    pauseEmbedVideo();
                }
                break;
            case 4: // 背景音乐
                // Both music modes restart from the first track of their list.
                pauseAllAudioVideo();
                playAudioLinkIndex = 0;
                playAudioMedia(4, playAudioLinkIndex);
                break;
            case 5: // 装帧音乐
                pauseAllAudioVideo();
                playAudioLinkIndex = 0;
                playAudioMedia(5, playAudioLinkIndex);
                break;
            case 6: // 图片播放
                if (audioPlayMode != 11) {
                    pauseAllAudioVideo();
                }
                break;
        }

        super.changeAudioPlayMode(playMode);
        refrashAudioButtonIcon();
    }

    // 刷新button图标
    private void refrashAudioButtonIcon() {
        // Only modes 1, 4, 5 and 6 highlight a button. Modes 0, 2, 3 and 7 to 11 fall to 0, which
        // shows every button idle and hides the image button.
        int highLightedValue = 0;
        switch (audioPlayMode) {
            case 1:
                highLightedValue = 2;
                break;
            case 4:
            case 5:
                highLightedValue = 3;
                break;
            case 6:
                highLightedValue = 1;
                break;
        }

        switch (highLightedValue) {
            case 0: {// 所有都是play状态
                mPageLinkMusicBar.setBackgroundResource(R.drawable.page_link_music_pause_btn);
                mPageImageMusicBar.setVisibility(View.INVISIBLE);
                mBackgroundMusicBar.setBackgroundResource(R.drawable.book_bg_music_stoping);
                break;
            }
            case 1: {// 图片第一
                mPageImageMusicBar.setVisibility(View.VISIBLE);
                mPageLinkMusicBar.setBackgroundResource(R.drawable.page_link_music_pause_btn);
                mBackgroundMusicBar.setBackgroundResource(R.drawable.book_bg_music_stoping);
                break;
            }
            case 2: {// link第一
                mPageLinkMusicBar.setBackgroundResource(R.drawable.page_link_music_play_btn);
                mPageImageMusicBar.setVisibility(View.INVISIBLE);
                mBackgroundMusicBar.setBackgroundResource(R.drawable.book_bg_music_stoping);
                break;
            }
            case 3: {// bgm第一
                mBackgroundMusicBar.setBackgroundResource(R.drawable.book_bg_music_playing);
                mPageImageMusicBar.setVisibility(View.INVISIBLE);
                mPageLinkMusicBar.setBackgroundResource(R.drawable.page_link_music_pause_btn);
                break;
            }
        }
    }

    // 暂停所有能暂停的动作（音频 视频）
    protected void pauseAllAudioVideo() {
        // Clears currentPlayMeidaData, hides the link box, pauses every embedded video and pauses
        // the MediaPlayerModel player. ConstantsSelf.linkMusicPlayer is not touched here.
        currentPlayMeidaData = null;
        hideAnimAudioRect();
        pauseEmbedVideo();
        MediaPlayerModel.getInstance().pauseAudioPlay();
    }

    // 翻页时的media停止
    protected void pauseMediaAtTurnPage() {
        currentPlayMeidaData = null;
        hideAnimAudioRect();
        pauseEmbedVideo();

        // Modes 4 and 6 leave the MediaPlayerModel player running across the page turn. Modes 1
        // and 5 pause it, and modes 2 and 3 queue a full stop.
        if (audioPlayMode == 4 || audioPlayMode == 6) {
            // do nothing for music
        } else if (audioPlayMode == 1 || audioPlayMode == 5) {
            MediaPlayerModel.getInstance().pauseAudioPlay();
        } else if (audioPlayMode == 2 || audioPlayMode == 3) {
            changeAudioPlayMode(0);
        }
    }


    @Override
    public void pauseEmbedVideo() {
        // Goes over every PageLinkVideoBox registered in ConstantsSelf.allMrxsPVB, not only those
        // on the visible page.
        for (PageLinkVideoBox pvb : ConstantsSelf.allMrxsPVB) {
            pvb.pauses();
        }
    }

    // 播放audio的一个index的media
    private void getAudioPlayModeAndPlay(ArrayList<MediaBaseEntity> audioArray, int index) {
        // An empty array or an index at or past the end does nothing, with no stop and no page
        // turn; callers such as playAudioMedia handle running off the end themselves.
        if (audioArray.size() > 0 && index < audioArray.size()) {
            playAudioLinkIndex = index;
            MediaBaseEntity mMediaEntiry = audioArray.get(index);
            currentPlayMeidaData = mMediaEntiry;
            MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
            // The entity goes to the shared MediaPlayerModel before startPlayAudio, so the player
            // starts on this item.
            audioPlayerModel.setAudioLinkParam(mMediaEntiry);
            audioPlayerModel.startPlayAudio();
        }
    }


    // 播放页item media的方法
    private void playAudioMedia(int audioMode, int index) {
        // A negative index is clamped to 0 before any branch reads it.
        if (index < 0) {
            index = 0;
        }

        switch (audioMode) {
            case 1:
                // Ordered link audio wraps around. With 3 items, index 3 becomes 0 and the list
                // plays again.
                if (index >= orderAudioArray.size()) {
                    index = 0;
                }
                getAudioPlayModeAndPlay(orderAudioArray, index);
                break;
            case 2:
            case 3:
                changeAudioPlayMode(0);
                break;
            case 4:
            case 5:
                // Page background tracks take priority. Only when the page has none does the
                // book-wide list play, and running off the end of either list stops all audio.
                if (pageBgmAudioArray.size() > 0) {
                    if (index < pageBgmAudioArray.size()) {
                        getAudioPlayModeAndPlay(pageBgmAudioArray, index);
                    } else {
                        changeAudioPlayMode(0);
                    }
                } else if (bookBgmAudioArray.size() > 0) {
                    if (index < bookBgmAudioArray.size()) {
                        // Book music forces mode 4 and starts only when nothing is playing. A
                        // track that is already running therefore carries on across the page turn
                        // rather than restarting at index 0.
                        audioPlayMode = 4;
                        playAudioLinkIndex = index;
                        if (!MediaPlayerModel.getInstance().isAudioPlaying()) {
                            getAudioPlayModeAndPlay(bookBgmAudioArray, index);
                        }
                    } else {
                        changeAudioPlayMode(0);
                    }
                }
                break;
            case 6:
                changeAudioPlayMode(0);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
                ArrayList<MediaBaseEntity> tmpAudioArray;
                // The list is chosen by the audioPlayMode field, not by the audioMode argument: 10
                // uses page background tracks, 11 uses image audio, and the rest use ordered link
                // audio.
                if (audioPlayMode == 10) {
                    if (pageBgmAudioArray.size() > 0) {
                        tmpAudioArray = pageBgmAudioArray;
                    } else {
                        tmpAudioArray = new ArrayList<>();
                    }
                } else if (audioPlayMode == 11) {
                    tmpAudioArray = imageAudioArray;
                } else {
                    tmpAudioArray = orderAudioArray;
                }
                if (index < tmpAudioArray.size()) {
                    getAudioPlayModeAndPlay(tmpAudioArray, index);
                } else {
                    // 本页播放完毕，翻到下一页
                    playAudioLinkIndex = 0;
                    // At the end of the list the viewer turns the page itself. In portrait, page 5
                    // goes to 6. In landscape, the left page 4 goes to 6, the next spread. Past
                    // mPageCount, all audio stops.
                    if (false == ConstantsSelf.isLand) {
                        int tempPageno = ConstantsSelf.nowPageNo + 1;
                        if (tempPageno <= mState.mPageCount) {
                            mGlRichActivity.performItemClick(tempPageno,
                                    true);
                        } else {
                            changeAudioPlayMode(0);
                        }
                    } else {
                        int willLeftPageno = ConstantsSelf.lastPageNo + 2;
                        if (willLeftPageno <= mState.mPageCount) {
                            mGlRichActivity.performItemClick(willLeftPageno,
                                    true);
                        } else {
                            changeAudioPlayMode(0);
                        }
                    }
                }

                break;
            case 9:
                if (index < bookBgmAudioArray.size()) {
                    playAudioLinkIndex = index;
                    getAudioPlayModeAndPlay(bookBgmAudioArray, index);
                } else {
                    changeAudioPlayMode(0);
                }
                break;
        }
    }

    // 单个audio播放完毕
    public void audioLinkPlayFinished(MediaBaseEntity mediaModelObj) {
        // Steps to the next item under the current mode. Past the list's end, playAudioMedia
        // decides whether to wrap, turn the page or stop.
        playAudioLinkIndex++;
        playAudioMedia(audioPlayMode, playAudioLinkIndex);

    }


    // 屏幕熄灭时
    @Override
    public void screenOff() {
        // Switches the mode to its background form, then broadcasts mediaPlayerLifeCycleChange
        // with the background flag true and pauses all video.
        audioModelChangeToBackground();
        Intent i = new Intent("mediaPlayerLifeCycleChange");
        i.putExtra("mediaPlayerLifeCycleIsBackGround", true);
        BroadcastTool.sendLocalBroadcast(i);
        ConstantsSelf.pauseAllVideo();

    }

    // 屏幕点亮时
    @Override
    public void screenOn() {
        // Switches the mode back to its foreground form and broadcasts the flag as false. Nothing
        // is resumed here.
        audioModelChangeToForeground();
        Intent i = new Intent("mediaPlayerLifeCycleChange");
        i.putExtra("mediaPlayerLifeCycleIsBackGround", false);
        BroadcastTool.sendLocalBroadcast(i);
    }

    // 从前台切换到后台
    private void audioModelChangeToBackground() {
        // Maps foreground to background modes: 1 to 8, 3 to 7, 4 to 9, 5 to 10 and 6 to 11. Mode 2
        // drops straight to 0, and 0 queues a stop.
        switch (audioPlayMode) {
            case 0:
                changeAudioPlayMode(0);
                break;
            case 1:
                audioPlayMode = 8;
                break;
            case 2: // service调用视频
                audioPlayMode = 0;
                break;
            case 3:
                audioPlayMode = 7;
                break;
            case 4:
                audioPlayMode = 9;
                break; // 书籍背景音乐
            case 5:
                audioPlayMode = 10;
                break; // 装帧
            case 6:
                audioPlayMode = 11;
                break; // 图片
        }
    }

    // 从后台切换到前台
    private void audioModelChangeToForeground() {
        // Maps background modes back: 7 to 3, 8 to 1, 9 and 10 to 5, and 11 to 6.
        switch (audioPlayMode) {
            case 0:
                changeAudioPlayMode(0);
            case 7:
                audioPlayMode = 3;
                break;
            case 8:
                audioPlayMode = 1;
                break;
            case 9:
                audioPlayMode = 5;
                break;
            case 10:
                audioPlayMode = 5;
                break;
            case 11:
                audioPlayMode = 6;
                break;
        }
    }

    @Override
    public void onPause() {
        // Only video is paused when the activity pauses; audio players keep their state.
        ConstantsSelf.pauseAllVideo();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestory() {
        ConstantsSelf.pauseAllVideo();
    }

    @Override
    public void init(GLRichActivity mGlRichActivity, GLRichRenderer mGlRichRenderer, RelativeLayout mMainLayout,
                     ImageButton mPageImageMusicBar, ImageButton mPageLinkMusicBar, ImageButton mPageBackgrundMusicBar,
                     PageLinkMusicBox mPageLinkMusicBox, ViewerState mState) {

        // The view references can be replaced later by onScreenChange when the layout is rebuilt.
        this.mPageImageMusicBar = mPageImageMusicBar;
        this.mPageLinkMusicBar = mPageLinkMusicBar;
        this.mBackgroundMusicBar = mPageBackgrundMusicBar;
        this.mMainLayout = mMainLayout;

        this.mGlRichActivity = mGlRichActivity;
        this.mGlRichRenderer = mGlRichRenderer;

        this.mPageLinkMusicBox = mPageLinkMusicBox;
        this.mState = mState;

        // Completion of a link clip posts message 0, the same message the end-time timer sends, so
        // a clip shorter than its span still advances.
        ConstantsSelf.linkMusicPlayer.setOnCompletionListener(this);
        // Handler(Callback) binds to the looper of the calling thread, so init must run on a
        // looper thread. Every message below is handled there, including the blocking prepare in
        // message 4.
        linkHandler = new Handler(new LinkCallBack());

        initListener();
    }

    @Override
    public void onScreenChange(Configuration mConfiguration,
                               GLRichRenderer mGlRichRenderer, RelativeLayout mMainLayout, ImageButton mPageImageMusicBar, ImageButton mPageLinkMusicBar, ImageButton mPageBackgrundMusicBar,
                               PageLinkMusicBox mPageLinkMusicBox) {
        this.mPageImageMusicBar = mPageImageMusicBar;
        this.mPageLinkMusicBar = mPageLinkMusicBar;
        this.mBackgroundMusicBar = mPageBackgrundMusicBar;
        this.mMainLayout = mMainLayout;
        this.mGlRichRenderer = mGlRichRenderer;

        this.mPageLinkMusicBox = mPageLinkMusicBox;


        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE. Landscape shows a two-page
        // spread, and every left-or-right test in this class reads this flag.
        ConstantsSelf.isLand = mConfiguration.orientation == 2;

        initListener();
        // The spread layout changes with orientation, so the boxes and playback are rebuilt as on
        // a page change.
        changePageMedia();

    }

    private void initListener() {
        // A single onClick serves all three buttons and tells them apart by view id.
        mPageImageMusicBar.setOnClickListener(this);
        mBackgroundMusicBar.setOnClickListener(this);
        mPageLinkMusicBar.setOnClickListener(this);
    }

    @Override
    public void hideAnimAudioRect() {
        mPageLinkMusicBox.hide();

    }

    @Override
    public void showAnimAudioRect() {
        // The box is drawn from whatever entity and URL index MediaPlayerModel holds; with no
        // entity, nothing is shown.
        MediaPlayerModel model = MediaPlayerModel.getInstance();
        int urlIdx = model.urlIndex;
        MediaBaseEntity entity = model.mediaModelObj;
        if (entity != null) {
            boolean inRight = false;
            // In landscape, an entity whose page is not lastPageNo, the left page, is drawn on the
            // right page.
            if ((ConstantsSelf.isLand) && (entity != null) && (entity.pageNo != ConstantsSelf.lastPageNo)) {
                inRight = true;
            }


            mPageLinkMusicBox.setParamAndShow(entity, inRight, urlIdx);

        }
    }

    @Override
    public void showLink() {
        // Message 3 shows the link music box and every page box on the handler's thread. This
        // needs init to have run, because linkHandler is used without a null check.
        linkHandler.sendEmptyMessage(3);

    }

    /**
     * 当页码改变
     */
    @Override
    public void changePageMedia() {
        // Order matters: the old page's media is stopped before the boxes are rebuilt, and
        // playback restarts only after the new page's data and layout are in place.
        pauseMediaAtTurnPage();
        isShowAudioButton();
        refrashAudioButtonIcon();

        // 生成数据
        initMediaData();
        mMainLayout.setVisibility(View.VISIBLE);
        pageChangePlayMedia();

    }

    private void pageChangePlayMedia() {
        // Each playing or backgrounded music mode restarts from index 0 on the new page. Mode 2 is
        // stopped, and modes 0, 3 and 6 start nothing.
        switch (audioPlayMode) {
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                playAudioLinkIndex = 0;
                playAudioMedia(audioPlayMode, playAudioLinkIndex);
                break;
            case 2: // 影响视频播放
                changeAudioPlayMode(0);
                break;

        }

    }

    // =========================以下使用link音乐上======================
    private void initMediaData() {
        // 初始化
        if (mPageAllBox != null) {
            // Old boxes stop blinking before their views are removed.
            for (PageBox pb : mPageAllBox) {
                pb.stopBlink();
            }
        }

        // The layout is cleared and the list replaced on every call, so the boxes never pile up
        // across page changes.
        mMainLayout.removeAllViews();
        mPageAllBox = new ArrayList<PageBox>();
        for (int i = 0; i < pageAllLinkList.size(); i++) {
            MediaBaseEntity entity = pageAllLinkList.get(i);
            if (entity != null) {
                PageLinkBox pb = new PageLinkBox(mGlRichActivity, this);
                boolean isRight;
                // In landscape, an entity whose page differs from the left page number is placed
                // on the right page; in portrait everything sits on the one page.
                if ((entity.pageNo != ConstantsSelf.lastPageNo) && (ConstantsSelf.isLand)) {
                    isRight = true;
                } else {
                    isRight = false;
                }
                pb.inits(mMainLayout, entity, mGlRichActivity, mGlRichRenderer, isRight);
                mPageAllBox.add(pb);
                mMainLayout.addView(pb);
            }
        }

        // Blinking starts only after every box has been created and added.
        for (PageBox pb : mPageAllBox) {
            pb.startBlink();
        }

    }

    private void playAuto() {
        playAudioLinkIndex = 0;
        nowPlayMusicIndex = 0;
        nowPlayLinkMaxCount = 0;
        nowPlayMusicMaxCount = 0;
        playLink();

    }

    // 播放一个音频
    @Override
    public void playOneLink(MediaLink mLink) {
        // The player is stopped and pending messages 0, 1 and 2 are removed first, so an end timer
        // from the previous clip cannot advance the new one.
        ConstantsSelf.linkMusicPlayer.pause();
        ConstantsSelf.linkMusicPlayer.reset();
        linkHandler.removeMessages(2);
        linkHandler.removeMessages(1);
        linkHandler.removeMessages(0);

        if (ConstantsSelf.isLand) {
            // 先查左页是否有此音频
            if (ConstantsSelf.lastPageAllQYCFMusic != null) {
                int i = 0;
                // Search is by linkId and the last match wins. In landscape the right page is
                // searched second, so a match there overrides one on the left.
                for (MediaLink mls : ConstantsSelf.lastPageAllQYCFMusic) {
                    if (mls.linkId == mLink.linkId) {
                        isInRight = false;
                        playAudioLinkIndex = i;
                    }
                    i++;
                }
            }
            // 再查右页是否有此音频
            if (ConstantsSelf.nowPageAllQYCFMusic != null) {
                int i = 0;
                for (MediaLink mls : ConstantsSelf.nowPageAllQYCFMusic) {
                    if (mls.linkId == mLink.linkId) {
                        isInRight = true;
                        playAudioLinkIndex = i;
                    }
                    i++;
                }
            }

        } else {
            // 直接查当前页是否有此音频
            if (ConstantsSelf.nowPageAllQYCFMusic != null) {
                int i = 0;
                for (MediaLink mls : ConstantsSelf.nowPageAllQYCFMusic) {
                    if (mls.linkId == mLink.linkId) {
                        isInRight = false;
                        playAudioLinkIndex = i;
                    }
                    i++;
                }
            }
        }

        // The first tap on a link plays it from its first block through playLink, which starts at
        // the index found above.
        if (nowPlayMusicMedia == null) {
            nowPlayMusicMedia = mLink;
            nowPlayMusicMaxCount = nowPlayMusicMedia.mediaPath.length;// 该Font link的音频block数量
            playLink();
        } else {// 不为空， 则判断现在所播放的音频的id是否相同

            // Tapping the link that is already playing moves to its next block and wraps. With 3
            // blocks, taps play 0, 1, 2, then 0.
            if (nowPlayMusicMedia.linkId == mLink.linkId) {// 同一个
                nowPlayMusicIndex++;
                if (nowPlayMusicIndex >= nowPlayMusicMaxCount) {
                    nowPlayMusicIndex = 0;
                }
                // 播放
                playMusics();
            } else {// id不一样
                nowPlayMusicMedia = mLink;
                nowPlayMusicMaxCount = nowPlayMusicMedia.mediaPath.length;// 该Font
                // link的音频block数量
                playLink();
            }

        }

    }

    /**
     * 播放第playAudioLinkIndex+1个link的音乐
     */
    private void playLink() {
        nowPlayMusicIndex = 0;
        // In landscape the right page's list is used only when the left page's list is null,
        // because these are if and else-if branches.
        if (ConstantsSelf.isLand) {
            // 先查左页是否有音频
            if (ConstantsSelf.lastPageAllQYCFMusic != null) {
                isInRight = false;
                nowPlayLinkMaxCount = ConstantsSelf.lastPageAllQYCFMusic.size();// 该页link数量
                if (playAudioLinkIndex < nowPlayLinkMaxCount) {
                    nowPlayMusicMedia = ConstantsSelf.lastPageAllQYCFMusic
                            .get(playAudioLinkIndex);// 该页正在播放的link
                }
            }
            // 再查右页是否有音频
            else if (ConstantsSelf.nowPageAllQYCFMusic != null) {
                isInRight = true;
                nowPlayLinkMaxCount = ConstantsSelf.nowPageAllQYCFMusic.size();
                if (playAudioLinkIndex < nowPlayLinkMaxCount) {
                    nowPlayMusicMedia = ConstantsSelf.nowPageAllQYCFMusic
                            .get(playAudioLinkIndex);
                }
            }

        } else {
            // 直接查本页是否有音频
            if (ConstantsSelf.nowPageAllQYCFMusic != null) {
                isInRight = false;
                nowPlayLinkMaxCount = ConstantsSelf.nowPageAllQYCFMusic.size();
                if (playAudioLinkIndex < nowPlayLinkMaxCount) {
                    nowPlayMusicMedia = ConstantsSelf.nowPageAllQYCFMusic
                            .get(playAudioLinkIndex);
                }
            }

        }

        // On a valid index the block count is taken from mediaPath, and the pause broadcast goes
        // out after playMusics has queued the clip. Past the last link, message 2 pauses the
        // player.
        if (playAudioLinkIndex < nowPlayLinkMaxCount) {
            nowPlayMusicMaxCount = nowPlayMusicMedia.mediaPath.length;
            playMusics();
            BroadcastTool.sendLocalBroadcast(new Intent(
                    "com.startia.yuemenhu.viewr.push.lcy.entity.pause"));
        } else {
            // 当前页link音频播放完毕
            linkHandler.sendEmptyMessage(2);
            // 发送一个link播放完毕消息
        }
    }

    /**
     * 播放nowPlayMusicIndex+1个音乐
     */
    private void playMusics() {

        // Each block plays the span from startTime to endTime at the same index in its arrays.
        // Once the blocks are done, message 1 moves on to the next link.
        if (nowPlayMusicMedia != null && nowPlayMusicIndex < nowPlayMusicMaxCount) {
            int start = nowPlayMusicMedia.startTime[nowPlayMusicIndex];
            int end = nowPlayMusicMedia.endTime[nowPlayMusicIndex];

            playOneMusics(nowPlayMusicMedia.mediaPath[nowPlayMusicIndex],
                    start, end, 0, null);
        } else {
            // 发送一个本页link播放完毕
            linkHandler.sendEmptyMessage(1);
        }
    }

    /**
     * 播放music
     *
     * @param path
     * @param startTime
     * @param endTime
     */
    private void playOneMusics(String path, int startTime, int endTime,
                               int id, final String key) {
        // A null or empty path posts message 0, so that block is skipped and the next one tried.
        if (!"".equals(path) && path != null) {

            if (ConstantsSelf.linkMusicPlayer.isPlaying()) {
                ConstantsSelf.linkMusicPlayer.pause();
                ConstantsSelf.linkMusicPlayer.reset();
            }
            this.startTime = startTime;
            this.endTime = endTime;
            this.cacheFilePath = path;
            // The thread only posts message 4. The player is still set up and started on the
            // handler's looper thread.
            new Thread() {
                @Override
                public void run() {
                    linkHandler.sendEmptyMessage(4);
                }
            }.start();

        } else {
            linkHandler.sendEmptyMessage(0);
        }

    }

    /**
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // modelValue starts at 0, so any other view id sends a stop.
        int modelValue = 0;
        switch (v.getId()) {
            case R.id.aa_lcy_page_image_music_bar: {// 置为图片音频播放模式
                // Both branches leave 0, so the image button only ever stops audio.
                if (audioPlayMode == 6) {
                    modelValue = 0;
                }
                break;
            }
            case R.id.aa_lcy_page_link_music_bar: {// 置为分页面音频播放模式
                // The link button toggles between mode 1 and stop.
                if (audioPlayMode == 1) {
                    modelValue = 0;
                } else {
                    modelValue = 1;
                }
                break;
            }
            case R.id.aa_lcy_page_backgrangd_music_bar: {
                // While mode 4 or 5 is active, the background button stops audio. Otherwise it
                // selects mode 5, which plays page tracks and falls back to book tracks.
                if (audioPlayMode == 4 || audioPlayMode == 5) {
                    modelValue = 0;
                } else {
                    modelValue = 5;
                }
                break;
            }

        }
        changeAudioPlayMode(modelValue);
    }

    /**
     * Reached when linkMusicPlayer plays to the end of its file before the end-time timer fires.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // 发送一个link播放完毕
        linkHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean playMusicForClick(MotionEvent e) {
        // Only reports whether the touch hit a link. The lookup does stop and reset the link
        // player, but no playback starts here.
        MediaLink mLink = findMediaLinkByClick(e);
        return mLink != null;
    }

    private MediaLink findMediaLinkByClick(MotionEvent me) {
        MediaLink ml = null;
        if (ConstantsSelf.isLand) {// 横屏
            if (ConstantsSelf.lastPageAllQYCFMusic != null) {// 先查左页是否有链接
                int i = 0;
                for (MediaLink mLink : ConstantsSelf.lastPageAllQYCFMusic) {
                    // For every hit the link player is stopped and reset. The last hit wins, and
                    // in landscape a right-page hit overrides a left-page one.
                    if (isClicked(mLink, me.getX(), me.getY(), false)) {
                        ConstantsSelf.linkMusicPlayer.pause();
                        ConstantsSelf.linkMusicPlayer.reset();
                        ml = mLink;
                        isInRight = false;
                        playAudioLinkIndex = i;
                    }
                    i++;
                }

            }
            if (ConstantsSelf.nowPageAllQYCFMusic != null) {// 再查右页是否有链接
                int i = 0;
                for (MediaLink mLink : ConstantsSelf.nowPageAllQYCFMusic) {
                    if (isClicked(mLink, me.getX(), me.getY(), true)) {
                        ConstantsSelf.linkMusicPlayer.pause();
                        ConstantsSelf.linkMusicPlayer.reset();
                        ml = mLink;
                        isInRight = true;
                        playAudioLinkIndex = i;
                    }
                    i++;
                }
            }

        } else {// 竖屏
            // 直接查本页是否有链接
            if (ConstantsSelf.nowPageAllQYCFMusic != null) {
                int i = 0;
                for (MediaLink mLink : ConstantsSelf.nowPageAllQYCFMusic) {
                    if (isClicked(mLink, me.getX(), me.getY(), false)) {
                        ConstantsSelf.linkMusicPlayer.pause();
                        ConstantsSelf.linkMusicPlayer.reset();
                        ml = mLink;
                        isInRight = false;
                        playAudioLinkIndex = i;
                    }
                    i++;
                }
            }
        }

        return ml;

    }

    /**
     * 判断此次触控是否在link范围内
     *
     * @param mediaLink
     * @param touchX
     * @param touchY
     * @param thePageInRight
     * @return
     */
    private boolean isClicked(MediaLink mediaLink, float touchX, float touchY, boolean thePageInRight) {

        // Link positions and sizes are fractions of the page size and are turned into screen
        // pixels below.
        float xRate = mediaLink.positionX;
        float yRate = mediaLink.positionY;
        float widthRate = mediaLink.positionW;
        float heightRate = mediaLink.positionH;


        Point margin = mGlRichRenderer.getMargin();// 页面偏移量
        Point pageSizePx = mGlRichRenderer.getPageSizePx();// 页面尺寸

        // Example: with a page of 800 by 1200 px, margin.x 40, positionX 0.25 and positionW 0.1,
        // left is 240 and boxWidth 80. On the right page, left becomes 240 + 800 = 1040.
        int boxWidth = (int) (pageSizePx.x * widthRate); // 宽
        int boxHeight = (int) (pageSizePx.y * heightRate); // 高

        int left;
        int top;
        if (thePageInRight == false) {
            left = (int) ((pageSizePx.x * xRate) + margin.x); // 左
            top = (int) ((pageSizePx.y * yRate) + margin.y); // 上
        } else {
            left = (int) ((pageSizePx.x * xRate) + margin.x + pageSizePx.x); // 左
            top = (int) ((pageSizePx.y * yRate) + margin.y); // 上
        }
        // The bounds are strict, so a touch exactly on an edge does not count as a hit.
        return touchX > left && touchX < left + boxWidth && touchY > top
                && touchY < top + boxHeight;
    }


    // ======handler
    private Handler linkHandler;

    /**
     * Handles every link-audio and mode message on the looper thread that init used.
     */
    class LinkCallBack implements Handler.Callback {

        /**
         * Messages 0, 1, 2 and 4 run the link audio (a clip ended, a link's blocks ended, the
         * page's links ended, start the kept clip), 3 shows the boxes and AUDIO_MODE_CHANGE_MESSAGE
         * changes the mode. Returning false lets the Handler fall through to its own
         * handleMessage, which for a Handler built only from this callback does nothing further.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A clip ended, at its end time or the file's end: the link's next block.
                    linkHandler.removeMessages(0);
                    nowPlayMusicIndex++;
                    playMusics();
                    break;
                case 1:
                    // The link's blocks are done: the page's next link.
                    playAudioLinkIndex++;
                    playLink();
                    break;
                case 2:
                    // The page's links are done. The player is paused and no further message is
                    // queued, so link audio waits for the next tap or playOneLink.
                    if (ConstantsSelf.linkMusicPlayer.isPlaying()) {
                        ConstantsSelf.linkMusicPlayer.pause();
                    }
                    break;
                case 4:
                    // The clip kept by playOneMusics plays from its start time to its end time; one
                    // that cannot be read is skipped, as an empty path is.
                    try {
                        // The reset comes before setDataSource because the player may still hold
                        // the last clip. prepare runs synchronously on this thread.
                        ConstantsSelf.linkMusicPlayer.reset();
                        ConstantsSelf.linkMusicPlayer.setDataSource(cacheFilePath);
                        ConstantsSelf.linkMusicPlayer.prepare();
                        ConstantsSelf.linkMusicPlayer.seekTo(startTime);
                        ConstantsSelf.linkMusicPlayer.start();
                        // Timer in milliseconds until the end of the span. With startTime 2000 and
                        // endTime 5000, message 0 arrives 3000 ms after start.
                        linkHandler.sendEmptyMessageDelayed(0, endTime - startTime);
                    } catch (IOException e) {
                        linkHandler.sendEmptyMessage(0);
                    }
                    break;
                case 3:
                    // Also shows each page box, skipping null entries; no boxes exist until
                    // initMediaData has run.
                    mPageLinkMusicBox.shows();
                    if (mPageAllBox != null) {
                        for (PageBox pb : mPageAllBox) {
                            if (pb != null) {
                                pb.show();
                            }
                        }
                    }
                    break;
                case AUDIO_MODE_CHANGE_MESSAGE:
                    audioPlayModeChangeByHandler(msg.arg1);
                    break;

            }
            return false;
        }
    }

}

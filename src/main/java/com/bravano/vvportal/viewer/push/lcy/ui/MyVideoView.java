/*
 * Thin VideoView wrapper that skips reloading the same path, so calling setMedia again with the
 * same path does not restart a paused video.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that remembers its source: setMedia with the source already loaded keeps the player,
 * so play() after paused() resumes where it stopped; stop() releases it and forgets the source.
 */
public class MyVideoView extends VideoView {

    private String mMediaPath;

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMedia(String path) {
        // Null never matches, so setMedia(null) always goes on to setVideoPath.
        if (path != null && path.equals(mMediaPath)) {
            return;
        }
        mMediaPath = path;
        setVideoPath(path);
    }

    public void play() {
        start();
    }

    public void paused() {
        pause();
    }

    public void stop() {
        stopPlayback();
        // Cleared so that setMedia with the same path loads the video again after a stop.
        mMediaPath = null;
    }
}

/*
 * Shows an inline video player at a page-relative position, with a play icon and background
 * displayed while it is idle. inits stores the entity and renderer. shows, called on every draw,
 * sizes the player, background and icon from the renderer's page geometry. Touches on the player
 * and background feed a gesture detector: a confirmed single tap toggles between start and pauses,
 * and a double tap pauses and opens a full-screen player. start pauses other media and posts
 * message 0; handleMessage then builds an HLS playlist from the downloaded pieces in the database,
 * writes it to a local file and plays it.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.glrich.GLRichRenderer;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenVideo;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

public class PageLinkVideoBox extends RelativeLayout implements View.OnTouchListener, Handler.Callback {
    private GestureDetector mGestureDetector;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private View mView;
    /**
     * 播放按钮图片
     */
    private ImageView videoIcon;
    /**
     * 内部视频播放器
     */
    private MyVideoView mVideoView;
    /**
     * 全屏
     */
    private ImageView mToFullScreen;
    /**
     * 播放暂停按钮
     */
    private ImageView mPlayOrPauseButton;

    private RelativeLayout mVideoBg;

    /**
     * 视频媒体Id
     */
    private String videoPath;

    /**
     * 用来缓存
     */
    private String videoPathCache;

    //基本属性
    private MediaBaseEntity mediaEntity;

    private GLRichRenderer renderer;

    private int left = 0;
    private int top = 0;

    private int boxWidth;

    private int boxHeight;

    private float xRate;
    private float yRate;
    private float widthRate;
    private float heightRate;

    private boolean isPlayRight;

    private boolean isError;

    /**
     * onDown returning true makes onTouch claim ACTION_DOWN, so the rest of the gesture is
     * delivered and the taps below can be recognised.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            //单击 播放或暂停
            if (mVideoView.isPlaying()) {
                pauses();
            } else {
                start();
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            pauses();
            //双击小视频 跳转全屏
            FullScreenVideo fsv = new FullScreenVideo(mContext, getVideoPath(), true, 0);
            fsv.show();
            return false;
        }
    };

    public PageLinkVideoBox(Context context) {
        this(context, null);
    }

    public PageLinkVideoBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageLinkVideoBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        //初始化View
        mLayoutInflater = LayoutInflater.from(mContext);
        // The view is inflated without a parent and added in initView, so the XML root's layout
        // params are dropped in favour of this layout's defaults.
        mView = mLayoutInflater.inflate(R.layout.aa_lcy_small_video_layout, null);
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        initView();
    }

    private void initView() {
        videoIcon = (ImageView) mView.findViewById(R.id.aalcy_image);
        mVideoBg = (RelativeLayout) mView.findViewById(R.id.aalcy_videobg_w);
        mVideoView = (MyVideoView) mView.findViewById(R.id.aa_lcy_videoview);
        mVideoView.setOnTouchListener(this);
        mVideoBg.setOnTouchListener(this);
        // Both z-order calls run in the constructor, before the view is attached to a window,
        // which SurfaceView requires for them to take effect.
        mVideoView.setZOrderOnTop(true);
        this.addView(mView);
        mVideoView.setZOrderMediaOverlay(true);
    }

    /**
     * This must be called before the first draw, because onDraw calls shows, which reads renderer.
     * showValue serves as the media id in both database queries and, parsed as an integer, in the
     * playlist file path.
     */
    public void inits(MediaBaseEntity mediaEntity, GLRichRenderer renderer, boolean isPlayRight) {
        this.mediaEntity = mediaEntity;
        this.renderer = renderer;
        videoPath = mediaEntity.showValue;
        xRate = mediaEntity.positionX;
        yRate = mediaEntity.positionY;
        widthRate = mediaEntity.positionW;
        heightRate = mediaEntity.positionH;
        this.isPlayRight = isPlayRight;
    }

    public MyVideoView getVideoView() {
        return mVideoView;
    }

    /**
     * 根据页面尺寸设定视频和图标位置
     */
    public void shows() {
        Point margin = renderer.getMargin();
        Point pageSizePx = renderer.getPageSizePx();
        boxWidth = (int) (widthRate * pageSizePx.x);
        boxHeight = (int) (heightRate * pageSizePx.y);
        Configuration configuration = mContext.getResources().getConfiguration();
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: //竖屏
                left = (int) (margin.x + xRate * pageSizePx.x);
                top = (int) (margin.y + yRate * pageSizePx.y);
                break;
            case Configuration.ORIENTATION_LANDSCAPE: //横屏
                if (isPlayRight) {
                    left = (int) (xRate * pageSizePx.x + margin.x + pageSizePx.x);
                    top = (int) (yRate * pageSizePx.y + margin.y);
                } else {
                    left = (int) (xRate * pageSizePx.x + margin.x);
                    top = (int) (yRate * pageSizePx.y + margin.y);
                }
                break;
        }

        // The player and its background share one params object, so they cover exactly the same
        // rectangle.
        LayoutParams params = new LayoutParams(boxWidth, boxHeight);
        params.setMargins(left, top, 0, 0);
        mVideoView.setLayoutParams(params);
        mVideoBg.setLayoutParams(params);

        // The icon is a square half the length of the shorter side; for example, a 400x200 box
        // gives a 100px icon at left+150, top+50, centred in the box.
        if (boxWidth >= boxHeight) {
            LayoutParams params4 = new LayoutParams(boxHeight / 2, boxHeight / 2);
            params4.setMargins(left + boxWidth / 2 - boxHeight / 4, top + boxHeight / 4, 0, 0);
            videoIcon.setLayoutParams(params4);
        } else {
            // For a taller box, for example 200x400, the icon is 100px, placed 50px from the left
            // edge and 100px from the top.
            LayoutParams params4 = new LayoutParams(boxWidth / 2, boxWidth / 2);
            params4.setMargins(left + boxWidth / 4, top + boxHeight / 2 - boxHeight / 4, 0, 0);
            videoIcon.setLayoutParams(params4);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Placement is recomputed on each draw from the renderer's current page size and margin.
        shows();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example, 10.3dp at density 2
     * gives 20.6 + 0.5 = 21.1, so 21.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Hides the player and shows the play icon and background, so the box looks idle.
     */
    public void pauses() {
        mVideoView.paused();
        mVideoView.setVisibility(View.GONE);
        videoIcon.setVisibility(View.VISIBLE);
        mVideoBg.setVisibility(View.VISIBLE);
    }

    public void stop() {
        mVideoView.stop();
        mVideoView.setVisibility(View.GONE);
        videoIcon.setVisibility(View.VISIBLE);
        mVideoBg.setVisibility(View.VISIBLE);
    }

    public void start() {
        //暂停所有的多媒体
        Intent i = new Intent("com.startia.yuemenhu.viewr.push.lcy.entity.pause");
        BroadcastTool.sendLocalBroadcast(i);

        ConstantsSelf.pauseAllVideo();
        ConstantsSelf.pauseAllMusic();

        videoIcon.setVisibility(View.INVISIBLE);
        mVideoBg.setVisibility(View.INVISIBLE);
        mVideoView.setVisibility(View.VISIBLE);
        videoPathCache = videoPath;
        // Loading and playback are posted instead of run here, so they happen on the handler's
        // looper after this call returns.
        han.sendEmptyMessage(0);
    }

    /**
     * Every visibility change is copied to the player. GONE also runs pauses, which hides the
     * player again and shows the icon and background.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        mVideoView.setVisibility(visibility);
        if (View.GONE == visibility) {
            pauses();
        }
    }

    /**
     * Only the background is shown again; the icon and player keep their current visibility.
     */
    public void onResom() {
        mVideoBg.setVisibility(View.VISIBLE);
    }

    /**
     * Only the player and background forward touches here, and the detector's result decides
     * whether the view consumes the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * 从pieces表找到资源然后拼接m3u8文件并返回路径
     *
     * @return 文件路径
     */
    private String getVideoPath() {
        // The path stays empty unless a download row matches, so callers get an empty path when
        // nothing is downloaded or an exception occurs.
        String path = "";//m3u8文件的路径
        StringBuilder sb = new StringBuilder();
        /* 头格式 */
        sb.append("#EXTM3U").append("\n")
                .append("#EXT-X-VERSION:3").append("\n")
                .append("#EXT-X-MEDIA-SEQUENCE:0").append("\n")
                .append("#EXT-X-ALLOW-CACHE:YES").append("\n")
                .append("#EXT-X-TARGETDURATION:");
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            // Selects finished downloads (status 1) of this media with file_pageno 9999999,
            // ordered by file_order_num so the playlist keeps the pieces in order.
            Cursor mCursor = db.query("book_download_file"
                    , null
                    , "file_media_id = " + videoPath
                            + " AND download_status = 1"
                            + " AND file_pageno = 9999999",
                    null
                    , null
                    , null
                    , "file_order_num");
            if (mCursor != null) {
                int count = mCursor.getCount();
                // TARGETDURATION is filled in after the pieces are read, as the longest piece rounded up.
                StringBuilder pieces = new StringBuilder();
                float maxDuration = 0;
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        mCursor.moveToPosition(i);
                        int order = mCursor.getInt(mCursor.getColumnIndex("file_order_num"));
                        // Each download's order number is matched to its video_piece row for the
                        // file name and length; a download with no piece row is left out of the
                        // playlist.
                        Cursor videoCursor = db.query("video_piece"
                                , null
                                , "piece_media_id = " + videoPath
                                        + " AND piece_order_num = " + order
                                , null
                                , null
                                , null
                                , null);
                        if (videoCursor != null) {
                            if (videoCursor.getCount() > 0) {
                                videoCursor.moveToPosition(0);
                                String filename = videoCursor.getString(videoCursor.getColumnIndex("piece_file_name"));
                                float duration = videoCursor.getFloat(videoCursor.getColumnIndex("piece_time_length"));
                                maxDuration = Math.max(maxDuration, duration);
                                // Each piece adds an EXTINF line with its length in seconds,
                                // followed by its file name; for example, a 4.5-second piece gives
                                // '#EXTINF:4.5,'.
                                pieces.append("#EXTINF:")
                                        .append(duration)
                                        .append(",\n");
                                pieces.append(filename).append("\n");
                            }
                            videoCursor.close();
                        }
                    }
                    // Example: piece lengths 4.5 and 6.2 give TARGETDURATION 7.
                    sb.append((int) Math.ceil(maxDuration)).append("\n").append(pieces);
                    sb.append("#EXT-X-ENDLIST"); //完结
                    path = writeAndGetFilePath(sb);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The database is closed in finally, so it is released even when a query throws.
            DownloadDBTool.getInstance().closeDatabase();
        }
        return path;
    }

    /**
     * 将生成的m3u8的String写入文件, 并返回这个文件的路径
     *
     * @param sb String
     * @return 文件路径
     */
    private String writeAndGetFilePath(StringBuilder sb) {
        // The file name comes from the current book id and the media id as an integer. A
        // non-numeric id throws NumberFormatException, which getVideoPath's catch absorbs.
        File file = new File(DownloadTool.getM3U8LocalPath(ConstantsSelf.bookId, Integer.parseInt(videoPath)));
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // FileOutputStream truncates the file, so each call replaces the previous playlist.
            // The bytes use the platform default charset.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(sb.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned even when creating or writing the file failed.
        return file.getAbsolutePath();
    }

    /**
     * Field initialisers run before the constructor body, so the handler exists before any start
     * call. It binds to the looper of the thread that constructed the view.
     */
    private Handler han = new Handler(this);

    /**
     * Message 0 from start builds the playlist, hands it to the player with a white background and
     * starts playback; other codes are ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                mVideoView.setMedia(getVideoPath());
                mVideoView.setBackgroundColor(Color.WHITE);
                mVideoView.play();
                break;
        }
        return false;
    }
}

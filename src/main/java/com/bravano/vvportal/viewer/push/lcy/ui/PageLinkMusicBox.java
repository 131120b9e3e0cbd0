/*
 * Positions and styles a rectangular link overlay on a rendered page. setRenderer supplies the
 * source of page geometry and creates the handler. setParamAndShow then copies the entity's
 * fractional position and size, styles the background from a link setting, posts a show message
 * and lays the box out through shows. Visibility codes 0 (GONE, from hide) and 1 (VISIBLE) go
 * through the handler's queue and run on the looper of the thread that called setRenderer.
 * setRenderer must be called before setParamAndShow, hide or shows, because the handler and
 * renderer are null until then.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.linkentity.LinkSetting;
import com.bravano.vvportal.viewer.push.glrich.GLRichRenderer;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;

public class PageLinkMusicBox extends RelativeLayout implements Handler.Callback {

    private Handler han;

    private GLRichRenderer renderer;

    private int left = 0;
    private int top = 0;

    private int boxWidth;

    private int boxHeight;

    /**
     * Position and size are fractions of the page's pixel size, and shows multiplies them out; for
     * example, widthRate 0.5 on a 1000px page gives a 500px box.
     */
    private float xRate;
    private float yRate;
    private float widthRate;
    private float heightRate;

    /**
     * In landscape, true shifts the box right by one page width, onto the second page of the pair.
     */
    private boolean isPlayRight;

    /**
     * Only event type 2 gets a styled, visible background; any other value makes the box
     * invisible.
     */
    private int evtType;

    public PageLinkMusicBox(Context context) {
        super(context);
    }

    public PageLinkMusicBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageLinkMusicBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRenderer(GLRichRenderer renderer) {
        this.renderer = renderer;
        han = new Handler(this);
    }

    public void setParamAndShow(MediaBaseEntity mediaEntity, boolean isPlayRight, int index) {
        xRate = mediaEntity.positionX;
        yRate = mediaEntity.positionY;
        widthRate = mediaEntity.positionW;
        heightRate = mediaEntity.positionH;
        this.isPlayRight = isPlayRight;
        evtType = mediaEntity.eventType;
        //外部畫面設定
        settingDrawableByUrlIndex(index);
        // This is handled later on the handler's looper, where code 1 sets VISIBLE.
        han.sendEmptyMessage(1);
        shows();
    }

    /**
     * 根據屬性設定外部畫面
     */
    private void settingDrawableByUrlIndex(int idx) {
        if (evtType == 2) {
            int linkFormat = 4;
            // Index 1 selects format 5; index 0 and every other index keep format 4.
            switch (idx) {
                case 0:
                    linkFormat = 4;
                    break;
                case 1:
                    linkFormat = 5;
                    break;
            }
            LinkSetting setting = ConstantsSelf.getLinkFormat(linkFormat);
            // With no setting for the format, visibility and background are left as they were.
            if (setting != null) {
                if (setting.getLinkDisplay() == 1) {
                    setVisibility(View.VISIBLE);
                    // Color.parseColor needs six or eight hex digits after the added '#' and
                    // throws IllegalArgumentException otherwise.
                    int tempBorderColor = Color.parseColor("#" + setting.getLinkBorderColor());
                    int borderRed = Color.red(tempBorderColor);
                    int borderGreen = Color.green(tempBorderColor);
                    int borderBlue = Color.blue(tempBorderColor);
                    // Opacity is a percentage scaled to 0..255 and truncated; for example, 50
                    // gives 127.5, stored as 127. This alpha replaces the parsed colour's own
                    // alpha.
                    int borderAlpha = (int) (setting.getLinkBorderOpacity() / 100f * 255f);
                    int borderColor = Color.argb(borderAlpha, borderRed, borderGreen, borderBlue);

                    int tempFillColor = Color.parseColor("#" + setting.getLinkFillColor());
                    int fillRed = Color.red(tempFillColor);
                    int fillGreen = Color.green(tempFillColor);
                    int fillBlue = Color.blue(tempFillColor);
                    int fillAlpha = (int) (setting.getLinkFillOpacity() / 100f * 255f);
                    int fillColor = Color.argb(fillAlpha, fillRed, fillGreen, fillBlue);

                    int strokeWidth = 2;
                    // The corner radius is 4dp converted with the app's stored density, while the
                    // stroke stays 2 raw pixels.
                    int roundRadius = (int) (4f * MyApplication.mDensity);

                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(fillColor);
                    gd.setCornerRadius(roundRadius);
                    gd.setStroke(strokeWidth, borderColor);
                    setBackground(gd);
                } else {
                    setVisibility(View.INVISIBLE);
                }
            }
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 根据页面尺寸设定位置
     */
    public void shows() {
        Point margin = renderer.getMargin();
        Point pageSizePx = renderer.getPageSizePx();
        boxWidth = (int) (widthRate * pageSizePx.x);
        boxHeight = (int) (heightRate * pageSizePx.y);
        Configuration configuration = getContext().getResources().getConfiguration();
        // Orientations other than portrait and landscape keep the previous left and top, which are
        // 0 on the first call.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: //竖屏
                left = (int) (margin.x + xRate * pageSizePx.x);
                top = (int) (margin.y + yRate * pageSizePx.y);
                break;
            case Configuration.ORIENTATION_LANDSCAPE: //横屏
                if (isPlayRight) {
                    // Example: xRate 0.1, page width 1000 and margin.x 20 give left = 100 + 20 +
                    // 1000 = 1120.
                    left = (int) (xRate * pageSizePx.x + margin.x + pageSizePx.x);
                    top = (int) (yRate * pageSizePx.y + margin.y);
                } else {
                    left = (int) (xRate * pageSizePx.x + margin.x);
                    top = (int) (yRate * pageSizePx.y + margin.y);
                }
                break;
        }
        // The box grows by 4px and moves 2px up and left, so the 2px stroke lies around the linked
        // area instead of covering it.
        LayoutParams params1 = new LayoutParams(boxWidth + 4, boxHeight + 4);
        params1.setMargins(left - 2, top - 2, 0, 0);
        setLayoutParams(params1);
    }

    public void hide() {
        han.sendEmptyMessage(0);
    }

    /**
     * Returning false lets the Handler also run its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // 0: 隐藏, 1: 显示
        switch (msg.what) {
            case 0:
                setVisibility(View.GONE);
                break;
            case 1:
                setVisibility(View.VISIBLE);
                break;
        }
        return false;
    }
}

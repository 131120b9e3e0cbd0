/*
 * Draws a rounded bar in one colour whose width is progress divided by max, times the view width.
 * The size is read in onSizeChanged, so the bar has no size before the first layout. Colour and
 * progress changes redraw at once through invalidate.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravano.vvportal.R;

public class MyProgressBar extends View {
    private Paint paint = new Paint();

    //默认的绘制进度（不能为0）
    private final int defProgress = 20;

    //进度条的进度
    private float progress = 0;

    //进度条的颜色
    private int progressColor = getResources().getColor(R.color.lyf_bs_progress_default);

    //进度的最大值
    private int max = 100;

    //View的高度
    private int viewHeight;

    private int viewWidth;

    private RectF rect = new RectF();

    public MyProgressBar(Context context){
        this(context, null);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: progress 30, max 100 and width 400 give p 0.3 and a bar 120 px wide.
        float p = progress / max;

        paint.setColor(progressColor);
        paint.setAntiAlias(true);//抗锯齿
        paint.setStyle(Paint.Style.FILL);

        // Zero progress still draws a visible stub instead of an empty bar.
        if(progress == 0){
            rect.set(0, 0 , defProgress , viewHeight );
        }else{
            rect.set(0, 0 , viewWidth * p , viewHeight );
        }

        // Corners are rounded with a 5 px radius on both axes.
        canvas.drawRoundRect(rect , 5 , 5 , paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewHeight = h;
        viewWidth = w;
    }

    public synchronized void setMax(int max) {
        if(max < 0){
            throw new IllegalArgumentException("max not less than 0");
        }
        // Does not invalidate or clamp the current progress again, so the new max only shows at
        // the next redraw.
        this.max = max;
    }

    public synchronized void setProgressColor(int color){
        progressColor = color;

        invalidate();
    }

    public synchronized void setProgress(float progress) {
        if(progress < 0){
            throw new IllegalArgumentException("progress not less than 0");
        }
        // Clamps to max. Example: with max 100, setProgress(150) stores 100 and fills the full
        // width.
        this.progress = progress > max ? max : progress;

        invalidate();
    }
}

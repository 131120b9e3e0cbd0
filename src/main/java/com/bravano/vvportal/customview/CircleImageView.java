/*
 * Replaces ImageView's drawing. onDraw gets a bitmap for the current drawable, uses a shader
 * matrix to scale it so it covers the padded box, and fills a circle with it whose diameter is the
 * box's shorter side.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image center-cropped into a circle (the head image).
 */
public class CircleImageView extends ImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int w = getWidth() - left - getPaddingRight();
        int h = getHeight() - top - getPaddingBottom();
        Bitmap bm = getBitmap(getDrawable(), w, h);
        // super.onDraw is never called, so with no bitmap nothing at all is drawn.
        if (bm == null) {
            return;
        }
        // Taking the larger ratio covers the whole box. Example: a 200x100 bitmap in a 100x100 box
        // scales by 1.0 (the larger of 0.5 and 1.0), and the translate moves it left by 50 so its
        // middle is centred.
        float scale = Math.max(w / (float) bm.getWidth(), h / (float) bm.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(left + (w - bm.getWidth() * scale) / 2f, top + (h - bm.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        // The radius is half the shorter side, centred in the padded box.
        canvas.drawCircle(left + w / 2f, top + h / 2f, Math.min(w, h) / 2f, mPaint);
    }

    /**
     * The drawable's bitmap, or the drawable drawn into a new bitmap (at its own size, else at
     * the view's). Null when there is nothing to draw.
     */
    private static Bitmap getBitmap(Drawable drawable, int w, int h) {
        if (drawable == null || w <= 0 || h <= 0) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size, such as a plain colour, is drawn at the view's padded
        // size.
        int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
        int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
        Bitmap bm = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, bw, bh);
        drawable.draw(canvas);
        return bm;
    }
}

/*
 * Makes a blurred copy of a bitmap cheaply by working at a reduced size. doBlur shrinks the image,
 * reads its pixels into an int array, runs boxBlur four times (rows, columns, rows, columns) and
 * enlarges the result back. boxBlur transposes as it writes, so swapping the two arrays and the
 * width and height covers both directions.
 */
package com.bravano.vvportal.tools;

import android.graphics.Bitmap;

/**
 * Image helpers; doBlur does plain pixel work and is meant for a worker thread.
 */
public class ImageTool {
    private static final int SCALE = 4;
    private static final int RADIUS = 8;

    /**
     * Returns a new, blurred copy of bm (used as a page background): the image is scaled down,
     * box-blurred twice in each direction and scaled back up to its size. bm is left unchanged.
     */
    public static Bitmap doBlur(Bitmap bm) {
        int srcW = bm.getWidth();
        int srcH = bm.getHeight();
        // Each side is divided by SCALE, so 1080x1920 becomes 270x480; max(1, ...) keeps a side
        // under 4 pixels from giving a zero-size bitmap.
        int w = Math.max(1, srcW / SCALE);
        int h = Math.max(1, srcH / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(bm, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // createScaledBitmap may return bm itself when the size is unchanged, and the caller's
        // bitmap must not be recycled.
        if (small != bm) {
            small.recycle();
        }

        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, tmp, w, h, RADIUS);
            // tmp holds the image transposed, so this call blurs the original columns and writes
            // back in the original layout. Two such passes make a smoother, closer to Gaussian
            // blur.
            boxBlur(tmp, pixels, h, w, RADIUS);
        }

        Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        Bitmap result = Bitmap.createScaledBitmap(blurred, srcW, srcH, true);
        if (result != blurred) {
            blurred.recycle();
        }
        return result;
    }

    /**
     * Blurs each row of in (w by h) with a moving box of 2 * radius + 1 pixels and writes the rows
     * as columns of out (h by w), so a second call with w and h swapped blurs the columns.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius) {
        // With RADIUS 8 each output is the mean of 17 pixels, and integer division truncates: a
        // red sum of 2000 gives 117.
        int div = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + clamp(i, w)];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // The window slides one step by dropping the pixel at x - radius and adding the
                // one at x + radius + 1. clamp repeats the edge pixels, so every sum always covers
                // exactly div values.
                int pOut = in[row + clamp(x - radius, w)];
                int pIn = in[row + clamp(x + radius + 1, w)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }
}

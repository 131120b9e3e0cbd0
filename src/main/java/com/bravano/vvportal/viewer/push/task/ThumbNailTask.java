/*
 * Loads one page thumbnail on a pooled thread at lowest priority. It reads the image bounds
 * through FileCache and derives a height that keeps the aspect ratio at the requested width. It
 * then decodes a downsampled RGB_565 bitmap and stores it in the application's memory cache under
 * cacheKey. The bitmap, target view and height are reported through CallBack. When decoding yields
 * nothing, the shared default image from the memory cache is reported instead.
 */
package com.bravano.vvportal.viewer.push.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.push.util.FileCache;

public class ThumbNailTask extends ThreadPoolTask {

    /**
     * Receives the finished thumbnail together with its cache key, target view and the height to
     * lay it out at.
     */
    public static interface CallBack {
        void onSetImageBitmap(String key, Bitmap bitmap, ImageView thumbnailView, int viewHeight);
    }

    private String mKey;
    private ImageView mThumbnailView;
    private int mReqWidth;
    private int mReqHeight;
    private int mHeight;
    private CallBack mCallBack;
    /**
     * Key for the in-memory cache and the callback, separate from mKey, which FileCache uses to
     * locate the file.
     */
    private final String cacheKey;


    public ThumbNailTask(CallBack callback, String url, int pageNo, ImageView imageView, int reqWidth, int reqHeight, String key, String cacheKey) {
        super(url, pageNo);
        mCallBack = callback;
        mThumbnailView = imageView;
        mReqWidth = reqWidth;
        mReqHeight = reqHeight;
        mKey = key;
        this.cacheKey = cacheKey;
    }

    @Override
    public void run() {
        // Lowest priority keeps thumbnail decoding from competing with page rendering and the UI
        // thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        // 获取宽和高
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels; those sizes
        // drive the sample size and height below.
        opts.inJustDecodeBounds = true;
        FileCache.getBitmap(url, pageNo, mKey, opts, false);
        // Scales the source height to the requested width: a 600x800 image at width 200 gives
        // (200/600)*800 = 266.
        mHeight = (int) (((float) mReqWidth / opts.outWidth) * opts.outHeight);
        Bitmap bitmap = decodeSampledBitmapFromResource(url, opts.outWidth, opts.outHeight, mReqWidth, mHeight);
        if (mCallBack != null) {
            // A non-positive height, for example when no bounds could be read, is replaced by the
            // caller's requested height.
            if(mHeight <= 0)
                mHeight = mReqHeight;
            mCallBack.onSetImageBitmap(cacheKey, bitmap ,mThumbnailView, mHeight);
        }
    }

    // 根据需求的宽和高以及图片实际的宽和高计算SampleSize
    private Bitmap decodeSampledBitmapFromResource(String url, int bitW, int bitH, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = FileCache.calculateInSampleSize(bitW, bitH, reqWidth, reqHeight);
        Bitmap bitmap = FileCache.getThumbnail(url, pageNo, mKey, options);
        // The default image is taken from the memory cache under "default_img_key" and is not
        // re-added under this thumbnail's key.
        if (bitmap == null) {
            bitmap = MyApplication.mMemoryCache.getBitmapFromCahce("default_img_key");
        } else {
            MyApplication.mMemoryCache.addToLruCache(cacheKey, bitmap);
        }
        return bitmap;
    }

}

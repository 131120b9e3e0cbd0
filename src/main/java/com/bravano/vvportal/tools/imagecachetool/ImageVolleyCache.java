/*
 * Gives Volley's ImageLoader a two-level cache backed by the shared memory and disk caches in
 * MyApplication. Lookups and stores both cut the key down to its URL and hash it with MD5, so the
 * same image gets the same name in memory and on disk. getBitmap checks memory first, then disk,
 * and copies a disk hit into memory. putBitmap hands both stores to the thread pool.
 */
package com.bravano.vvportal.tools.imagecachetool;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.MD5;

public class ImageVolleyCache implements ImageLoader.ImageCache {

    @Override
    public Bitmap getBitmap(String address) {
        String realUrl = getRealUrl(address);
        String fileName = MD5.md5(realUrl);
        Bitmap bitmap = MyApplication.mMemoryCache.getBitmapFromCahce(fileName);
        if (bitmap == null) {
            bitmap = MyApplication.mDiskCache.getImage(fileName);
            if (bitmap != null) {
                // Copying the disk hit into memory lets the next lookup for this key skip file
                // decoding.
                addToCache(bitmap, fileName);
            }
        }
        return bitmap;
    }

    private void addToCache(Bitmap bitmap, String fileName) {
        MyApplication.mMemoryCache.addToLruCache(fileName, bitmap);
    }

    @Override
    public void putBitmap(final String url, final Bitmap bitmap) {
        // The store runs off the caller's thread, so a getBitmap right after this call can still
        // miss until the task has run. Exceptions are logged, not thrown.
        MyApplication.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (bitmap != null) {
                        String realurl = getRealUrl(url);
                        String filename = MD5.md5(realurl);
                        MyApplication.mMemoryCache.addToLruCache(filename, bitmap);
                        MyApplication.mDiskCache.putBitmap(bitmap, filename);
                    }
                } catch (Exception e) {
                    LogTool.logE(e);
                }
            }
        });

    }

    // Strips the cache-key prefix that precedes the actual URL
    private String getRealUrl(String url) {
        if (!url.startsWith("http")) {
            url = url.substring(url.indexOf("http"));
        }
        return url;
    }
}

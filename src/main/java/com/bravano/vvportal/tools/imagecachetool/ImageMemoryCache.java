/*
 * Holds recently used bitmaps in memory with an LruCache. Both its capacity and each entry's size
 * are counted in kilobytes, and the capacity is one eighth of the VM's maximum heap. Gets and puts
 * lock on the cache object.
 */
package com.bravano.vvportal.tools.imagecachetool;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.bravano.vvportal.tools.LogTool;

public class ImageMemoryCache {

	private static final int CACHE_SIZE = 8;

	/**
	 * bitmap 内存cache
	 */
	private final LruCache<String, Bitmap> mLruCache;

	public ImageMemoryCache() {
		// Example: a 256 MB heap limit gives 262144 KB and a capacity of 32768 KB. LruCache evicts
		// least recently used entries once the summed sizeOf values pass that capacity.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		LogTool.logI("内存最大为" + maxMemory);
		int cacheSize = maxMemory / CACHE_SIZE;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Must use the same unit as the capacity. Integer division makes a bitmap under 1
				// KB count as 0.
				return value.getByteCount() / 1024;
			}
		};
	}

	/**
	 * 从缓存中获取Bitmap
	 */
	public Bitmap getBitmapFromCahce(String key) {
		synchronized (mLruCache) {
			return mLruCache.get(key);
		}
	}

	public void addToLruCache(String key, Bitmap bitmap) {
		// An existing entry under the same key is kept rather than replaced.
		if (getBitmapFromCahce(key) == null) {
			synchronized (mLruCache) {
				mLruCache.put(key, bitmap);
			}
		}
	}
}

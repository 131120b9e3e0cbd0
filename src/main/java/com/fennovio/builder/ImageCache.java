/*
 * Holds page bitmaps keyed by page position in a LinkedHashMap of about 12 entries, evicting the
 * oldest insertion.
 */
package com.fennovio.builder;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** 使用集合做图片缓存 */
public class ImageCache {

	private static LinkedHashMap<Integer, Bitmap> mCache;

	public ImageCache() {
		mCache = new LinkedHashMap<Integer, Bitmap>();
	}

	// 从缓存中取出对应的图片
	public Bitmap getBitmapFromCache(int pos) {
		synchronized (mCache) {
			return mCache.get(pos);
		}
	}

	/** 增加到缓存，满12张时移除最早加入的一张 */
	public void addBitmapToCache(int pos, Bitmap bitmap) {
		// Below 12 entries a put just adds or replaces.
		if (mCache.size() < 12) {
			synchronized (mCache) {
				mCache.put(pos, bitmap);
			}
		} else {
			synchronized (mCache) {
				// The first key in insertion order is the oldest.
				Iterator<Integer> iter = mCache.keySet().iterator();
				int i=iter.next();
				mCache.remove(i);
				mCache.remove(i);
				mCache.remove(i);
				mCache.put(pos, bitmap);
			}
		}
	}

	public void clearCache(){
		mCache.clear();
	}
}

/*
 * Stores bitmaps as JPEG files in the app's image cache directory, keyed by file name, and reads
 * them back only when FileTool reports that storage is usable. Reads and writes hold mLock, so
 * within this cache a file is not read while it is being written. A successful read updates the
 * file's modified time. Construction starts a background trim on MyApplication.threadPool that
 * deletes the least recently touched files once the directory passes the size limit, which makes
 * the trim behave as least-recently-used eviction.
 */
package com.bravano.vvportal.tools.imagecachetool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class ImageDiskCache {

	private final Object mLock;

	public ImageDiskCache(final Context context) {
		this.context = context;
		mLock = new Object();
		MyApplication.threadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Runs once per instance, off the calling thread. An exception here is only
					// printed, and the cache still works without the trim.
					removeCache(new File(FileTool.getImgCacheDir(context)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * With CACHE_SIZE this sets the trim threshold: 50 * 1048576 = 52,428,800 bytes.
	 */
	private static final int MB = 1048576;

	private static final int CACHE_SIZE = 50;

	private final Context context;

	private final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;

	/**
	 * path is a file name relative to the cache directory. The method returns null when storage is
	 * unusable, the directory is empty, or the file is missing or cannot be decoded.
	 */
	public Bitmap getImage(String path) {
		Bitmap bitmap = null;
		if (FileTool.sdCardIsOk()) {
			String dir = FileTool.getImgCacheDir(context);
			if (TextUtils.isEmpty(dir)) {
				return null;
			}
			synchronized (mLock) {
				File file = new File(dir, path);
				if (file.exists()) {
					String filePath = file.getAbsolutePath();
					if (!TextUtils.isEmpty(filePath)) {
						bitmap = BitmapFactory.decodeFile(filePath);
					}
				}
				// A file that fails to decode is deleted, so later requests do not keep trying it.
				// On success, the fresh modified time moves the file to the back of the trim
				// order.
				if (bitmap == null) {
					file.delete();
				} else {
					updateFileTime(file.getAbsolutePath());
				}
			}
		}
		return bitmap;
	}

	private void updateFileTime(String path) {
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	/**
	 * url is used directly as the file name, and an existing file with that name is overwritten.
	 * ImageVolleyCache passes an MD5 string here.
	 */
	public void putBitmap(Bitmap bm, String url) {
		if (bm == null) {
			return;
		}
		if (FileTool.sdCardIsOk()) {
			String cacheDir = FileTool.getImgCacheDir(context);
			if (TextUtils.isEmpty(cacheDir)) {
				return;
			}
			synchronized (mLock) {
				File file = new File(cacheDir, url);
				FileOutputStream stream = null;
				try {
					stream = new FileOutputStream(file.getAbsolutePath());
					// JPEG at quality 80 stores no alpha channel, so transparent areas do not
					// survive a round trip through the disk cache.
					bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					stream.flush();
				} catch (IOException error) {
					LogTool.logE(error);
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException error) {
							LogTool.logE(error);
						}
					}
				}
			}
		}

	}

	/**
	 * Returns true when the directory cannot be listed, and false when storage is unusable. Files
	 * are deleted only when their summed length passes CACHE_SIZE * MB.
	 */
	private boolean removeCache(File dirPath) {
		File[] files = dirPath.listFiles();
		boolean flag = true;
		if (files == null) {
			return flag;
		} else if (!FileTool.sdCardIsOk()) {
			return false;
		}
		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			dirSize += files[i].length();
		}
		if (dirSize > CACHE_SIZE * MB) {
			// Drop the oldest 40% of cached files
			int removeFactor = (int) ((0.4 * files.length) + 1);
			// The ascending sort puts the oldest files first. Example: 10 files over the limit
			// give (int)(0.4 * 10 + 1) = 5 deletions, and a single file gives 1.
			Arrays.sort(files, new FileLastModifSort());
			for (int i = 0; i < removeFactor; i++) {
				files[i].delete();
			}
		}
		return flag;
	}

	/**
	 * Orders files by ascending last-modified time. It compares with branches rather than
	 * subtracting the two long values.
	 */
	private class FileLastModifSort implements Comparator<File> {
		@Override
		public int compare(File arg0, File arg1) {
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {

				return 0;
			} else {
				return -1;
			}
		}
	}
}

/*
 * Keeps page bitmaps as PNG files in a "pictures" folder under the app's external files directory,
 * and works only while external storage is mounted. getImage decodes a named file and, on success,
 * bumps its modified time so recently read files sort as newest. removeCache uses that time to
 * delete the oldest files first. saveBitmap writes only when enough space is free, and
 * freeSpaceOnSd and getDirectory supply those checks.
 */
package com.fennovio.builder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.bravano.vvportal.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileCache {
	/**
	 * Minimum free space in MB, compared with freeSpaceOnSd's whole-MB result before saving or
	 * trimming.
	 */
	private final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;
	private static final int MB = 1024 * 1024;
	/**
	 * Cache ceiling in MB; removeCache multiplies it by MB to compare it with the summed file
	 * bytes.
	 */
	private static final int CACHE_SIZE = 50;

	public Bitmap getImage(String filename) {
		final String pathName;
		Bitmap bitmap = null;
		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return bitmap;
		final File dir = getDirectory();
		if (dir == null)
			return bitmap;
		final File file = new File(dir, filename);
		pathName = file.getAbsolutePath();
		// 判断文件夹中是否存在指定文件，存在即取得该文件
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				Log.w("ImageFileCache", "FileNotFoundException");
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.w("ImageFileCache", "FileNotCloseException");
					}
				}
			}
			// A file that does not decode is deleted, so later reads fall back to a fresh render
			// and save instead of failing again.
			if (bitmap != null)
				updateFileTime(pathName);
			else
				file.delete();
		}
		return bitmap;
	}

	public void updateFileTime(String pathName) {
		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return;
		File file = new File(pathName);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	public void saveBitmap(Bitmap bm, String filename) {
		if (bm == null)
			return;
		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return;
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd())// 判断sd卡中剩余空间
			return;
		final File dir = getDirectory();
		if (dir == null)
			return;
		final File file = new File(dir, filename);
		FileOutputStream fos = null;
		try {
			// 将bitmap转换为图片存入到sd卡中
			fos = new FileOutputStream(file.getAbsolutePath());
			// PNG is lossless, so the quality argument 80 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG, 80, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			Log.w("ImageFileCache", "FileNotFoundException");
		} catch (IOException e) {
			Log.w("ImageFileCache", "IOException");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.w("ImageFileCache", "FileNotCloseException");
				}
			}
		}
	}

	// 缓存超过CACHE_SIZE MB或sd卡剩余空间不足时，按最后修改时间删除最旧的约40%文件
	private boolean removeCache(File dir) {
		// 得到该文件夹中的文件
		File[] files = dir.listFiles();
		if (files == null)
			return true;
		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return false;
		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			dirSize += files[i].length();
		}
		if (dirSize > CACHE_SIZE * MB || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			// Deletes about 40% of the files plus one: 10 files give (int)(4.0 + 1) = 5 deletions,
			// and a single file gives 1.
			int removeFactor = (int) ((0.4 * files.length) + 1);
			// Sorting by ascending modified time puts the oldest, least recently read files first,
			// so the loop removes those.
			Arrays.sort(files, new FileLastModifSort());
			for (int i = 0; i < removeFactor; i++) {
				files[i].delete();
			}
		}
		// Returns false when free space is still at most CACHE_SIZE MB after trimming.
		if (freeSpaceOnSd() <= CACHE_SIZE) {
			return false;
		}
		return true;
	}

	// 根据文件的最后修改时间进行排序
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

	// 计算sd卡中剩余空间
	public static int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Available bytes converted to MB and truncated: 2560 free blocks of 4096 bytes give
		// 10485760 / 1048576 = 10.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	// 得到缓存文件夹
	public static File getDirectory() {
		File dir = null;
		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return dir;
		// Creates the folder on first use so File objects built from it can be read and written.
		dir = MyApplication.instance.getExternalFilesDir("pictures");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}

/*
 * Resolves storage directories and deletes directory trees. The directory getters use app-specific
 * external storage when sdCardIsOk reports mounted, non-removable storage; otherwise they fall
 * back to internal cache or private directories, and they return null if the system gives no
 * directory. Deletion renames a directory with a suffix and then deletes the renamed copy
 * recursively. For the shared roots it then recreates the original path empty, so later writes go
 * to a fresh directory. Book deletion holds DownloadManager's deleteLock, so it never overlaps
 * other code that takes the same lock.
 */
package com.bravano.vvportal.tools;

import android.content.Context;
import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;

import java.io.File;

public class FileTool {

    public final static String TOKEN_FILE_NAME = "systeminfo";  // 存储token文件名
    public final static String TOKEN_FILE_PATH = "/Android/system";      // 文件夹

    public static boolean  sdCardIsOk() {
        // Removable storage counts as not ready, so only mounted, non-removable external storage
        // is used.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)&&!Environment.isExternalStorageRemovable();
    }

    /**
     * Gives the same result as initImgCacheDir. The fallback is the cache root itself, not an
     * imgcache subfolder.
     */
    public static String getImgCacheDir(Context context){
        String cachePath = null;
        if(FileTool.sdCardIsOk()){
            File pic = context.getExternalFilesDir("imgcache");
            if(pic != null)
                cachePath = pic.getPath();
        } else {
            File pic = context.getCacheDir();
            if(pic != null)
                cachePath = pic.getPath();
        }
        return cachePath;
    }

    public static String initImgCacheDir(Context context){
        String cachePath = null;
        if(FileTool.sdCardIsOk()){
            File pic = context.getExternalFilesDir("imgcache");
            if(pic != null)
                cachePath = pic.getPath();
        } else {
            File pic = context.getCacheDir();
            if(pic != null)
                cachePath = pic.getPath();
        }
        return cachePath;
    }

    public static String getHeadImgDir(Context context){
        String cachePath = null;
        if(FileTool.sdCardIsOk()){
            // The fallback is the same cache root that the image cache uses.
            File pic = context.getExternalFilesDir("headimg");
            if(pic != null)
                cachePath = pic.getPath();
        } else {
            File pic = context.getCacheDir();
            if(pic != null)
                cachePath = pic.getPath();
        }
        return cachePath;
    }

    public static String getBookDir(Context context){
        String cachePath = null;
        if(FileTool.sdCardIsOk()){
            File pic = context.getExternalFilesDir("book");
            if(pic != null)
                cachePath = pic.getPath();
        } else {
            // getDir makes a private directory in internal storage, so books are still kept apart
            // from the cache when no external storage is usable.
            File pic = context.getDir("book", Context.MODE_PRIVATE);
            if(pic != null)
                cachePath = pic.getPath();
        }
        return cachePath;
    }

    public static File getHeadImgFile() {
        // Needs MyApplication.member to be set. The name includes the member id, so id 12 gives
        // head_img12.
        return new File(MyApplication.APP_HEAD_IMG_DIR, "head_img" + MyApplication.member.id);
    }

    public static File getTokenFile() {
        // The folder sits at the external storage root, outside the app-specific directories used
        // above, and is created on first use.
        File fpath = new File(Environment.getExternalStorageDirectory() + TOKEN_FILE_PATH);
        if(!fpath.exists())
            fpath.mkdirs();
        return new File(fpath, TOKEN_FILE_NAME);
    }

    /**
     * Adds up file lengths through all subfolders, and a path that does not exist gives 0.
     */
    public static long getSize(File file){
        long size = 0;
        if(file.exists()){
            File[] files = file.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    size = size + getSize(f);
                } else {
                    size = size + f.length();
                }
            }
        }
        return size;
    }

    public static void deleteHeadImgDir() {
        File apk_dir = new File(MyApplication.APP_HEAD_IMG_DIR);
        // Renaming first detaches the tree, so the mkdirs below can bring back an empty directory
        // at the original path.
        File rename_apk_dir = new File(apk_dir.getAbsolutePath() + "_delete");
        apk_dir.renameTo(rename_apk_dir);
        deleteDir(rename_apk_dir);
        apk_dir.mkdirs();
    }

    public static int deleteBookDir() {
        int ts = 0;
        // Only the book tree is deleted under deleteLock, and the image cache is cleared after the
        // lock is released. The result is deleteDir's 1 or 0.
        synchronized (DownloadManager.getInstance().deleteLock) {
            File apk_dir = new File(MyApplication.APP_BOOK_DIR);
            File rename_apk_dir = new File(apk_dir.getAbsolutePath() + "_delete");
            apk_dir.renameTo(rename_apk_dir);
            ts = deleteDir(rename_apk_dir);
            apk_dir.mkdirs();
        }
        deleteImageCache();
        return ts;
    }

    private static void deleteImageCache() {
        File apk_dir = new File(FileTool.getImgCacheDir(MyApplication.instance));
        File rename_apk_dir = new File(apk_dir.getAbsolutePath() + "_delete");
        apk_dir.renameTo(rename_apk_dir);
        deleteDir(rename_apk_dir);
        apk_dir.mkdirs();
    }

    public static void deleteBookById(int id) {
        synchronized (DownloadManager.getInstance().deleteLock) {
            // Unlike deleteBookDir, this does not recreate the book's folder afterwards.
            File apk_dir = new File(MyApplication.APP_BOOK_DIR + "/" + id);
            File rename_apk_dir = new File(apk_dir.getAbsolutePath() + "_delete");
            apk_dir.renameTo(rename_apk_dir);
            deleteDir(rename_apk_dir);
        }
    }

    public static File checkDir(String fileSavePath) {
        // Keeps everything before the last "/", so "/a/b/c.txt" gives "/a/b". A path with no "/"
        // makes substring throw StringIndexOutOfBoundsException.
        File fpath =new File(fileSavePath.substring(0,fileSavePath.lastIndexOf("/")));
        if(!fpath.exists())
            fpath.mkdirs();
        return fpath;
    }

    public static int renameAndDeleteDir(String dirPath) {
        int ts = 0;
        File apk_dir = new File(dirPath);
        // A directory that does not exist counts as deleted and returns 1. The millisecond suffix
        // keeps rename targets from clashing across calls.
        if(!apk_dir.exists())
            return 1;
        File rename_apk_dir = new File(dirPath + "_rename_" + System.currentTimeMillis());
        apk_dir.renameTo(rename_apk_dir);
        ts = deleteDir(rename_apk_dir);
        return ts;
    }

    /**
     * Deletes children first, since File.delete removes only empty directories. A child that
     * returns 0 stops the walk at once and 0 is passed up, while a path that does not exist counts
     * as 1.
     */
    public static int deleteDir(File dir) {
        int ts = 0;
        if (dir.exists()) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (String aChildren : children) {
                    ts = deleteDir(new File(dir, aChildren));
                    if(ts == 0) {
                        return ts;
                    }
                }
            }
            // Each entry is renamed with the current milliseconds appended, and then the renamed
            // path is deleted.
            File apk_file = new File(dir.getAbsolutePath() + System.currentTimeMillis());
            dir.renameTo(apk_file);
            if(apk_file.delete())
                ts = 1;
        }
        else {
            ts = 1;
        }
        return ts;
    }
}

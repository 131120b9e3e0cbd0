/*
 * Builds the local file paths for one book's downloaded resources by joining
 * MyApplication.APP_BOOK_DIR, the book id and a folder or fixed name for each kind of resource.
 * Every method only concatenates strings and never touches the file system, so nothing here checks
 * or creates a directory.
 */
package com.bravano.vvportal.download.tool;

import com.bravano.vvportal.MyApplication;

public class DownloadTool {

    /**
     * The url is appended as given, with no check. Any slashes inside it become further subfolders
     * under the book's folder.
     */
    public static String getFileLocalPath(int bid, String url) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/" + url;
    }

    /**
     * Example: bid 12 and pageId 3 give APP_BOOK_DIR + "/12/searchXml/3.xml".
     */
    public static String getSearchXmlPath(int bid, int pageId) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/searchXml/" + pageId + ".xml";
    }

    /**
     * Unlike the other paths, this one ends with a slash, so a file name can be appended to it
     * directly.
     */
    public static String getMediaCachePath(int bid) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/mediaCache/";
    }

    public static String getAudioLocalPath(int bid, String url) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/audio/" + url;
    }

    public static String getFontLocalPath(int bid) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/font.zip";
    }

    public static String getImageLocalPath(int bid, String url) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/img/" + url;
    }

    public static String getPDFLocalPath(int bid, String url) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/pdf/" + url;
    }

    public static String getAuthLocalPath(int bid, String url) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/auth/" + url;
    }

    public static String getTextLocalPath(int bid, String url) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/text/" + url;
    }

    /**
     * The id adds one more folder level, so each video of a book gets its own subfolder, as in
     * "/12/video/7/" + url.
     */
    public static String getVideoLocalPath(int bid, int id, String url) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/video/" + id + "/" + url;
    }

    /**
     * The folder the video's pieces are saved in (bid + "_" + id), with the fixed name "m" as the
     * last segment, so the playlist's bare piece names resolve beside it.
     */
    public static String getM3U8LocalPath(int bid, int id) {
        return MyApplication.APP_BOOK_DIR
                + "/" + bid + "/" + bid + "_" + id + "/m";
    }
}

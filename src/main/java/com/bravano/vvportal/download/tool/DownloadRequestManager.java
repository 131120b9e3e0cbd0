/*
 * Downloads a book's metadata as a chain of asynchronous requests and stores each result through
 * DownloadDao before starting the next one. The main path goes book info, link settings, page
 * background music, then one zip response that holds the menu, link list and media list, then
 * video pieces, and finally DownloadManager.requestFinish. A second path fetches the menu, link
 * list and media list one request at a time, then joins the main path at the video-piece step.
 * Each network callback hands the response to MyApplication.threadPool for parsing. A non-success
 * status, a network error or any parse or database exception ends the chain through requestError.
 * getUpdateInfo is a separate single request that reports whether a book has an update.
 */
package com.bravano.vvportal.download.tool;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.interfaces.ITypeRequestListener;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.viewer.linkentity.BookDownloadInfo;
import com.bravano.vvportal.viewer.linkentity.BookInfo;
import com.bravano.vvportal.viewer.linkentity.BookLinkInfo;
import com.bravano.vvportal.viewer.linkentity.BookMedia;
import com.bravano.vvportal.viewer.linkentity.BookMenu;
import com.bravano.vvportal.viewer.linkentity.LinkSetting;
import com.bravano.vvportal.viewer.linkentity.PageBGM;
import com.bravano.vvportal.viewer.linkentity.VideoPiece;
import com.bravano.vvportal.worker.ResponseModel;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRequestManager {

    /**
     * The lazily created singleton, built in getInstance; volatile so a thread that sees it
     * non-null also sees it fully constructed.
     */
    private static volatile DownloadRequestManager instance = null;

    public static DownloadRequestManager getInstance() {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the second check inside the lock stops two threads that both saw null from
        // each creating one.
        if (instance == null)
            synchronized (DownloadRequestManager.class) {
                if (instance == null)
                    instance = new DownloadRequestManager();
            }

        return instance;
    }

    private DownloadRequestManager() {
    }

    /**
     * Gate checked before every step of the chain. When DownloadManager says this item is not the
     * last item, no request is sent and the chain stops quietly: neither requestError nor
     * requestFinish is called.
     */
    private boolean wetherSendRequest(BookDownloadInfo item) {
        return DownloadManager.getInstance().isLastItem(item);
    }

    /**
     * Entry point of the main chain. On success it continues through parseBookViewInfo into
     * getLinkSetting, so calling this one method drives the whole download of the book's data.
     */
    public void getBookViewInfo(final BookDownloadInfo item) {
        if (wetherSendRequest(item)) {
            // The listener runs when the request completes; onResponse only schedules the parse,
            // so the JSON and database work happens on the application thread pool, not on the
            // thread that delivered the response.
            DownloadRequestModel.getInstance().getBookViewInfo(item.bookId, new VVPRequestListener() {
                public void onResponse(final String response) {
                    MyApplication.threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                parseBookViewInfo(response, item);
                            } catch (Exception e) {
                                // Any failure while parsing or saving, including
                                // NumberFormatException from a missing numeric field, stops the
                                // download of this book instead of leaving it half processed.
                                requestError(item.bookId, item.memberId);
                                LogTool.logE(e);
                            }
                        }
                    });
                }

                // A network-level failure ends the chain the same way a bad response does, but it
                // runs directly on the callback's thread.
                public void onError() {
                    requestError(item.bookId, item.memberId);
                }
            });
        }
    }


    /**
     * Parses the book_info response, saves the book row and starts the link-setting step. Only the
     * first element of book_info is read.
     */
    private void parseBookViewInfo(String response, BookDownloadInfo item) throws JSONException, SQLException {

        JSONObject json = new JSONObject(response);
        // optInt gives 0 when status is absent or not a number, so any response without status 1
        // is treated as a failure.
        if (json.optInt("status") == 1) {
            JSONArray bookInfoArr = json.optJSONArray("book_info");
            // Stays null when book_info is missing, and that null is passed down the chain. If the
            // array exists but its first element is not an object, an empty BookInfo is passed on
            // and nothing is saved.
            BookInfo bookInfo = null;
            if (bookInfoArr != null) {
                bookInfo = new BookInfo();
                JSONObject jsonObj = bookInfoArr.optJSONObject(0);
                if (jsonObj != null) {
                    // optString returns an empty string for a missing key, and
                    // Integer.parseInt("") throws, so each numeric field here must be present and
                    // a valid integer, or the whole download fails.
                    bookInfo.setBookId(Integer.parseInt(jsonObj.optString("book_id")));
                    bookInfo.setBookName(jsonObj.optString("book_name"));
                    bookInfo.setBookIntr(jsonObj.optString("book_intr"));
                    bookInfo.setBookCover(jsonObj.optString("book_cover"));
                    // The local file name of the cover is the MD5 of its URL string, so the same
                    // cover URL always maps to the same cached file.
                    bookInfo.setBookCoverLocalPath(MD5.md5(jsonObj.optString("book_cover")));
                    bookInfo.setBookPage(Integer.parseInt(jsonObj.optString("book_page")));
                    bookInfo.setBookFreePage(Integer.parseInt(jsonObj.optString("book_trial")));
                    bookInfo.setBookSize(Long.parseLong(jsonObj.optString("book_size")));
                    bookInfo.setBookWidth(Integer.parseInt(jsonObj.optString("book_width")));
                    bookInfo.setBookHeight(Integer.parseInt(jsonObj.optString("book_height")));
                    bookInfo.setBookBGM(Integer.parseInt(jsonObj.optString("book_bgm")));
                    bookInfo.setBookBgmStart(jsonObj.optString("book_bgm_start"));
                    bookInfo.setBookBgmEnd(jsonObj.optString("book_bgm_end"));
                    bookInfo.setBookBgmLoop(Integer.parseInt(jsonObj.optString("book_bgm_loop")));
                    bookInfo.setPageBgmLoop(Integer.parseInt(jsonObj.optString("book_page_bgm_loop")));
                    bookInfo.setBookDisplay(Integer.parseInt(jsonObj.optString("book_display")));
                    bookInfo.setBookMenuVisible(Integer.parseInt(jsonObj.optString("book_menu_visible")));
                    // Relative paths built from book_file; for example a book_file of "abc" gives
                    // "files/pdf/abc" and the font archive "files/pdf/abc/font.zip".
                    // mediaListParseFromZip and parseMediaList later read this value back to build
                    // each media URL.
                    bookInfo.setBookFileUrl("files/pdf/" + jsonObj.optString("book_file"));
                    bookInfo.setBookFontUrl("files/pdf/" + jsonObj.optString("book_file") + "/font.zip");
                    bookInfo.setBookType(Integer.parseInt(jsonObj.optString("book_type")));
                    bookInfo.setBookUpdateTime(Long.parseLong(jsonObj.optString("book_update_time")));

                    // Saved before the next request because the media-list parsers read the book's
                    // file URL back from the database, not from the bookInfo object.
                    DownloadDao.getInstance().addBookInfo(bookInfo);
                }
            }

            // Reached even when book_info was absent, so a status-1 response without book data
            // still continues the chain.
            getLinkSetting(item, bookInfo);

        } else {
            // A status other than 1 stops the chain here; no later step is requested.
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Second step of the main chain; bookInfo is only carried along so getBookJsonZip can use it.
     */
    public void getLinkSetting(final BookDownloadInfo item, final BookInfo bookInfo) {
        if (wetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getLinkSetting(item.bookId, new VVPRequestListener() {
                public void onResponse(final String response) {
                    MyApplication.threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                parseLinkSetting(response, item, bookInfo);
                            } catch (Exception e) {
                                requestError(item.bookId, item.memberId);
                                LogTool.logE(e);
                            }
                        }
                    });
                }

                public void onError() {
                    requestError(item.bookId, item.memberId);
                }
            });
        }
    }

    /**
     * Replaces the stored link settings for this book with those in the response, then requests
     * the page background music.
     */
    private void parseLinkSetting(String response, BookDownloadInfo item, BookInfo bookInfo) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") == 1) {
            JSONArray jsonArray = json.optJSONArray("link_Setting");
            // Deletion comes before the null check, so a status-1 response with no link_Setting
            // array clears the book's stored settings and stores none.
            DownloadDao.getInstance().deleteLinkSetting(item.bookId);
            if (null != jsonArray) {
                ArrayList<LinkSetting> settingArr = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        LinkSetting ls = new LinkSetting();
                        // Each numeric field goes through Integer.parseInt on optString, so a
                        // missing or non-numeric value throws and ends the download; array
                        // elements that are not objects are skipped.
                        ls.setLinkSettingId(Integer.parseInt(jsonObj.optString("link_setting_id")));
                        ls.setLinkBookId(Integer.parseInt(jsonObj.optString("link_book_id")));
                        ls.setLinkType(Integer.parseInt(jsonObj.optString("link_type")));
                        ls.setLinkDisplay(Integer.parseInt(jsonObj.optString("link_display")));
                        ls.setLinkBlink(Integer.parseInt(jsonObj.optString("link_blink")));
                        ls.setLinkBorderColor(jsonObj.optString("link_border_color"));
                        ls.setLinkFillColor(jsonObj.optString("link_fill_color"));
                        ls.setLinkBorderOpacity(Integer.parseInt(jsonObj.optString("link_border_opacity")));
                        ls.setLinkFillOpacity(Integer.parseInt(jsonObj.optString("link_fill_opacity")));
                        settingArr.add(ls);
                    }
                }
                DownloadDao.getInstance().addLinkSetting(settingArr);
            }
            // Continues the chain only after the settings are saved, so a failure in the save
            // stops it.
            getBookPageBgm(item, bookInfo);
        } else {
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Third step of the main chain, with the same gating, threading and error handling as the
     * steps before it.
     */
    private void getBookPageBgm(final BookDownloadInfo item, BookInfo bookInfo) {
        if (wetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getBookBgm(item.bookId, new VVPRequestListener() {
                public void onResponse(final String response) {
                    MyApplication.threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                parseBookPageBgm(response, item, bookInfo);
                            } catch (Exception e) {
                                requestError(item.bookId, item.memberId);
                                LogTool.logE(e);
                            }
                        }
                    });
                }

                public void onError() {
                    requestError(item.bookId, item.memberId);
                }
            });
        }
    }

    /**
     * Replaces the stored page background music for the book and then moves on to the zip step.
     */
    private void parseBookPageBgm(String response, BookDownloadInfo item, BookInfo bookInfo) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") == 1) {
            // As with link settings, the old rows are removed even when the response has no
            // bgm_list, leaving the book with no page background music.
            DownloadDao.getInstance().deletePageBGM(item.bookId);

            JSONArray jsonArray = json.optJSONArray("bgm_list");
            if (null != jsonArray) {
                ArrayList<PageBGM> pageBgmArr = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        PageBGM pb = new PageBGM();
                        pb.setBgmId(Integer.parseInt(jsonObj.optString("bgm_id")));
                        pb.setBgmBookId(Integer.parseInt(jsonObj.optString("bgm_book_id")));
                        pb.setBgmMediaId(Integer.parseInt(jsonObj.optString("bgm_media_id")));
                        pb.setBgmStart(jsonObj.optString("bgm_start"));
                        pb.setBgmEnd(jsonObj.optString("bgm_end"));
                        pb.setBgmBookPage(Integer.parseInt(jsonObj.optString("bgm_book_page")));
                        pageBgmArr.add(pb);
                    }
                }

                DownloadDao.getInstance().addPageBGM(pageBgmArr);
            }

            // bookInfo may still be null here when the first step had no book_info.
            getBookJsonZip(item, bookInfo);
        } else {
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Fourth step: a single request that returns three JSON strings, which are parsed in turn
     * before the video-piece step.
     */
    private void getBookJsonZip(final BookDownloadInfo item, BookInfo bookInfo) {
        if (wetherSendRequest(item)) {
            // Unlike the other steps, this request also receives the BookInfo parsed in the first
            // step.
            DownloadRequestModel.getInstance().getBookJsonZip(bookInfo, item.bookId, new ITypeRequestListener() {
                public void onResponse(final String[] responseArr) {
                    MyApplication.threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                // Array positions are fixed: index 0 is the menu, 1 the link list
                                // and 2 the media list. An exception in any parser skips the rest,
                                // including the video-piece request.
                                bookMenuParseFromZip(responseArr[0], item);
                                linkListParseFromZip(responseArr[1], item);
                                mediaListParseFromZip(responseArr[2], item);
                                // Must run after mediaListParseFromZip, because getBookVideoPiece
                                // reads the media ids that were just saved from the database.
                                getBookVideoPiece(item);
                            } catch (Exception e) {
                                requestError(item.bookId, item.memberId);
                                LogTool.logE(e);
                            }
                        }
                    });
                }

                public void onError() {
                    requestError(item.bookId, item.memberId);
                }
            });
        }
    }

    /**
     * Same field mapping as parseLinkList, but the input is raw JSON from the zip with no status
     * wrapper. Stored links are deleted first, so a null or empty string leaves the book with no
     * links.
     */
    private void linkListParseFromZip(String response, BookDownloadInfo item) throws JSONException, SQLException {
        DownloadDao.getInstance().deleteBookLinkInfo(item.bookId);
        // Returns after the delete when the zip held no link data, storing nothing and throwing
        // nothing.
        if (response != null && !response.equals("")) {
            JSONObject json = new JSONObject(response);
            ArrayList<BookLinkInfo> linkArr = new ArrayList<>();
            // Links are grouped under the string keys "1" to "6"; keys outside that range are
            // ignored and missing ones are skipped.
            for (int i = 1; i <= 6; i++) {
                JSONArray jsonArray = json.optJSONArray(String.valueOf(i));
                if (null != jsonArray) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        // getJSONObject throws if an element is not an object, so one malformed
                        // entry fails the whole download instead of being skipped.
                        JSONObject jsonObj = jsonArray.getJSONObject(j);
                        BookLinkInfo bookLink = new BookLinkInfo();
                        bookLink.setLinkId(jsonObj.optInt("link_id"));
                        bookLink.setLinkBookId(jsonObj.optInt("link_book_id"));
                        bookLink.setLinkPage(jsonObj.optInt("link_page"));
                        bookLink.setLinkPositionX(jsonObj.optInt("link_position_x"));
                        bookLink.setLinkPositionY(jsonObj.optInt("link_position_y"));
                        bookLink.setLinkPositionW(jsonObj.optInt("link_position_w"));
                        bookLink.setLinkPositionH(jsonObj.optInt("link_position_h"));
                        bookLink.setLinkShowType(jsonObj.optInt("link_show_type"));
                        bookLink.setLinkShowValue(jsonObj.optString("link_show_value"));
                        bookLink.setLinkEventType(jsonObj.optInt("link_event_type"));
                        // One font color and one font size are copied into both the show and event
                        // fields of the link.
                        String linkFontColor = jsonObj.optString("link_font_color");
                        bookLink.setLinkShowFontColor(linkFontColor);
                        bookLink.setLinkEventFontColor(linkFontColor);
                        int linkFontSize = jsonObj.optInt("link_font_size");
                        bookLink.setLinkShowFontSize(linkFontSize);
                        bookLink.setLinkEventFontSize(linkFontSize);
                        bookLink.setLinkAudioOrder(jsonObj.optInt("link_order"));
                        // Must follow setLinkEventType, because getEventValue decides how to parse
                        // the value from the event type already stored on bookLink.
                        String eventValueStr = getEventValue(jsonObj.optString("link_event_value"), bookLink);
                        bookLink.setLinkEventValue(eventValueStr);
                        linkArr.add(bookLink);
                    }
                }
            }
            DownloadDao.getInstance().addBookLinkInfo(linkArr);
        }
    }

    /**
     * Parses the zip's menu JSON, a bare array with no status wrapper, replacing the book's stored
     * menu. An empty or null string just clears the menu.
     */
    private void bookMenuParseFromZip(String response, BookDownloadInfo item) throws JSONException, SQLException {
        DownloadDao.getInstance().deleteBookMenu(item.bookId);
        if (response != null && !response.equals("")) {
            JSONArray jsonArray = new JSONArray(response);
            if (null != jsonArray) {
                ArrayList<BookMenu> menuArr = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        BookMenu bm = new BookMenu();
                        bm.setMenuId(Integer.parseInt(jsonObj.optString("menu_id")));
                        bm.setMenuBookId(Integer.parseInt(jsonObj.optString("menu_book_id")));
                        bm.setMeunLevel(Integer.parseInt(jsonObj.optString("menu_level")));
                        bm.setMenuPage(Integer.parseInt(jsonObj.optString("menu_page")));
                        bm.setMenuOrder(Integer.parseInt(jsonObj.optString("menu_order")));
                        bm.setMenuValue(jsonObj.optString("menu_value"));
                        menuArr.add(bm);
                    }
                }
                DownloadDao.getInstance().addBookMenu(menuArr);
            }
        }
    }

    /**
     * Builds and stores the media rows from the zip's media JSON, replacing those already stored;
     * paths are built as in parseMediaList.
     */
    private void mediaListParseFromZip(String response, BookDownloadInfo item) throws JSONException, SQLException {
        DownloadDao.getInstance().deleteMedia(item.bookId);

        if (response != null && !response.equals("")) {
            JSONArray jsonArray = new JSONArray(response);
            if (null != jsonArray) {
                ArrayList<BookMedia> mediaArr = new ArrayList<>();
                // If no book row was stored, the base stays empty and every media URL becomes "/"
                // plus the media file.
                String bookFileUrl = "";
                BookInfo bkInfo = DownloadDao.getInstance().getBookInfo(item.bookId);
                if (bkInfo != null) {
                    bookFileUrl = bkInfo.getBookFileUrl();
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        BookMedia bm = new BookMedia();
                        int mediaBookId = jsonObj.optInt("media_book_id");
                        int mediaId = jsonObj.optInt("media_id");
                        String mediaFile = jsonObj.optString("media_file");
                        bm.setMediaId(mediaId);
                        bm.setMediaType(jsonObj.optInt("media_type"));
                        bm.setMediaBookId(mediaBookId);
                        bm.setMediaFileSize(jsonObj.optLong("media_size"));
                        // For example a base of "files/pdf/abc" and a media_file of
                        // "video/intro.mp4" gives the URL "files/pdf/abc/video/intro.mp4".
                        bm.setMediaUrl(bookFileUrl + "/" + mediaFile);
                        // Media type 2 gets a folder and playlist path instead of a hashed file
                        // name.
                        if (2 == bm.getMediaType()) {
                            String videoPath = mediaBookId + "_" + mediaId;
                            String srcVieoName = mediaFile;
                            // Keeps only the text after the last slash; with no slash, lastIndexOf
                            // gives -1 and the whole name is kept.
                            srcVieoName = srcVieoName.substring(srcVieoName.lastIndexOf("/") + 1);
                            // Drops the extension, so media_book_id 12, media_id 7 and
                            // "video/intro.mp4" give "12_7/intro.m3u8". A name without a dot makes
                            // lastIndexOf return -1, substring throws, and the download fails.
                            srcVieoName = srcVieoName.substring(0, srcVieoName.lastIndexOf("."));
                            bm.setMediaLocalPath(videoPath + "/" + srcVieoName + ".m3u8");
                        } else {
                            // Other media types are stored under the MD5 of their full URL, so
                            // equal URLs share one local file.
                            bm.setMediaLocalPath(MD5.md5(bm.getMediaUrl()));
                        }

                        bm.setMediaFile(mediaFile);
                        // Every media row is saved with an empty key.
                        bm.setMediaKey("");
                        mediaArr.add(bm);
                    }
                }

                DownloadDao.getInstance().addMedia(mediaArr);
            }
        }
    }

    /**
     * First step of the alternative chain, which fetches menu, links and media separately and then
     * joins the main chain at getBookVideoPiece.
     */
    private void getBookMenu(final BookDownloadInfo item) {
        if (wetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getBookMenu(item.bookId, new VVPRequestListener() {
                public void onResponse(final String response) {

                    MyApplication.threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                parseBookMenu(response, item);
                            } catch (Exception e) {
                                requestError(item.bookId, item.memberId);
                                LogTool.logE(e);
                            }
                        }
                    });
                }

                public void onError() {
                    requestError(item.bookId, item.memberId);
                }
            });
        }

    }

    /**
     * Replaces the stored menu with menu_list and then requests the link list. The old menu is
     * removed even when menu_list is missing.
     */
    private void parseBookMenu(String response, BookDownloadInfo item) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") == 1) {
            DownloadDao.getInstance().deleteBookMenu(item.bookId);

            JSONArray jsonArray = json.optJSONArray("menu_list");
            if (null != jsonArray) {
                ArrayList<BookMenu> menuArr = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        BookMenu bm = new BookMenu();
                        bm.setMenuId(Integer.parseInt(jsonObj.optString("menu_id")));
                        bm.setMenuBookId(Integer.parseInt(jsonObj.optString("menu_book_id")));
                        bm.setMeunLevel(Integer.parseInt(jsonObj.optString("menu_level")));
                        bm.setMenuPage(Integer.parseInt(jsonObj.optString("menu_page")));
                        bm.setMenuOrder(Integer.parseInt(jsonObj.optString("menu_order")));
                        bm.setMenuValue(jsonObj.optString("menu_value"));
                        menuArr.add(bm);
                    }
                }
                DownloadDao.getInstance().addBookMenu(menuArr);
            }

            // The link list is requested only after the menu has been saved.
            getBookLinkList(item);
        } else {
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Second step of the alternative chain, with the same gating and error handling.
     */
    private void getBookLinkList(final BookDownloadInfo item) {
        if (wetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getBookLinkList(item.bookId, new VVPRequestListener() {
                public void onResponse(final String response) {
                    MyApplication.threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                parseLinkList(response, item);
                            } catch (Exception e) {
                                requestError(item.bookId, item.memberId);
                                LogTool.logE(e);
                            }
                        }
                    });
                }

                public void onError() {
                    requestError(item.bookId, item.memberId);
                }
            });
        }
    }

    /**
     * Parses a status-wrapped link list with the same grouping under keys "1" to "6" and the same
     * field mapping as linkListParseFromZip, then requests the media list.
     */
    private void parseLinkList(String response, BookDownloadInfo item) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        if (json.optInt("status") == 1) {
            DownloadDao.getInstance().deleteBookLinkInfo(item.bookId);
            ArrayList<BookLinkInfo> linkArr = new ArrayList<>();
            // Each key holds an array of link objects; all groups are merged into one list saved
            // in a single call.
            for (int i = 1; i <= 6; i++) {
                JSONArray jsonArray = json.optJSONArray(String.valueOf(i));
                if (null != jsonArray) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(j);
                        BookLinkInfo bookLink = new BookLinkInfo();
                        bookLink.setLinkId(jsonObj.optInt("link_id"));
                        bookLink.setLinkBookId(jsonObj.optInt("link_book_id"));
                        bookLink.setLinkPage(jsonObj.optInt("link_page"));
                        bookLink.setLinkPositionX(jsonObj.optInt("link_position_x"));
                        bookLink.setLinkPositionY(jsonObj.optInt("link_position_y"));
                        bookLink.setLinkPositionW(jsonObj.optInt("link_position_w"));
                        bookLink.setLinkPositionH(jsonObj.optInt("link_position_h"));
                        bookLink.setLinkShowType(jsonObj.optInt("link_show_type"));
                        bookLink.setLinkShowValue(jsonObj.optString("link_show_value"));
                        bookLink.setLinkEventType(jsonObj.optInt("link_event_type"));
                        String linkFontColor = jsonObj.optString("link_font_color");
                        bookLink.setLinkShowFontColor(linkFontColor);
                        bookLink.setLinkEventFontColor(linkFontColor);
                        int linkFontSize = jsonObj.optInt("link_font_size");
                        bookLink.setLinkShowFontSize(linkFontSize);
                        bookLink.setLinkEventFontSize(linkFontSize);
                        bookLink.setLinkAudioOrder(jsonObj.optInt("link_order"));
                        String eventValueStr = getEventValue(jsonObj.optString("link_event_value"), bookLink);
                        bookLink.setLinkEventValue(eventValueStr);
                        linkArr.add(bookLink);
                    }
                }
            }

            DownloadDao.getInstance().addBookLinkInfo(linkArr);

            // The media list is requested only after all links have been saved.
            getMediaList(item);

        } else {
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Returns the value to store for a link's event. For event type 2 the JSON array of media
     * segments is flattened; every other type keeps the raw string.
     */
    private String getEventValue(String valueJson, BookLinkInfo bookLink) throws JSONException {
        String eventValueStr = "";
        // Relies on bookLink already holding its event type; for type 2 a value that is not a JSON
        // array, including an empty string, throws JSONException and fails the download.
        if (bookLink.getLinkEventType() == 2) {
            JSONArray jsonArr = new JSONArray(valueJson);
            int arrCount = jsonArr.length();
            for (int k = 0; k < arrCount; k++) {
                JSONObject obj = jsonArr.getJSONObject(k);
                String mediaIdStr = obj.optString("media_id");
                String startStr = obj.optString("start");
                String endStr = obj.optString("end");
                // Each element becomes media_id, start and end joined by "_", with "|" between
                // elements; for example two entries (5, 1.0, 3.5) and (6, 0, 2) give
                // "5_1.0_3.5|6_0_2". An empty array gives "".
                eventValueStr = eventValueStr + mediaIdStr + "_" + startStr + "_" + endStr;
                if (k < arrCount - 1) {
                    eventValueStr = eventValueStr + "|";
                }
            }
        } else {
            // Non-type-2 values are returned unchanged, including an empty string when the key was
            // missing.
            eventValueStr = valueJson;
        }

        return eventValueStr;
    }

    /**
     * Third step of the alternative chain; on success its parser moves on to the video-piece step.
     */
    private void getMediaList(final BookDownloadInfo item) {
        if (wetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getMediaList(item.bookId, new VVPRequestListener() {
                public void onResponse(final String response) {
                    MyApplication.threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                parseMediaList(response, item);
                            } catch (Exception e) {
                                requestError(item.bookId, item.memberId);
                                LogTool.logE(e);
                            }
                        }
                    });
                }

                public void onError() {
                    requestError(item.bookId, item.memberId);
                }
            });
        }
    }

    /**
     * Replaces the stored media with media_list, building URLs and local paths the same way as
     * mediaListParseFromZip.
     */
    private void parseMediaList(String response, BookDownloadInfo item) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        int status = json.optInt("status");
        if (status == 1) {
            DownloadDao.getInstance().deleteMedia(item.bookId);

            JSONArray jsonArray = json.optJSONArray("media_list");
            if (null != jsonArray) {
                ArrayList<BookMedia> mediaArr = new ArrayList<>();
                String bookFileUrl = "";
                // Reads the book row saved by parseBookViewInfo to get the base file path for
                // media URLs.
                BookInfo bkInfo = DownloadDao.getInstance().getBookInfo(item.bookId);
                if (bkInfo != null) {
                    bookFileUrl = bkInfo.getBookFileUrl();
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (jsonObj != null) {
                        BookMedia bm = new BookMedia();
                        int mediaBookId = jsonObj.optInt("media_book_id");
                        int mediaId = jsonObj.optInt("media_id");
                        String mediaFile = jsonObj.optString("media_file");
                        bm.setMediaId(mediaId);
                        bm.setMediaType(jsonObj.optInt("media_type"));
                        bm.setMediaBookId(mediaBookId);
                        bm.setMediaFileSize(jsonObj.optLong("media_size"));
                        bm.setMediaUrl(bookFileUrl + "/" + mediaFile);
                        // Type 2 media get "bookId_mediaId/name.m3u8" paths; the others get the
                        // MD5 of their URL.
                        if (2 == bm.getMediaType()) {
                            String videoPath = mediaBookId + "_" + mediaId;
                            String srcVieoName = mediaFile;
                            srcVieoName = srcVieoName.substring(srcVieoName.lastIndexOf("/") + 1);
                            srcVieoName = srcVieoName.substring(0, srcVieoName.lastIndexOf("."));
                            bm.setMediaLocalPath(videoPath + "/" + srcVieoName + ".m3u8");
                        } else {
                            bm.setMediaLocalPath(MD5.md5(bm.getMediaUrl()));
                        }

                        bm.setMediaFile(mediaFile);
                        bm.setMediaKey("");
                        mediaArr.add(bm);
                    }
                }

                DownloadDao.getInstance().addMedia(mediaArr);
            }
            // Called only after the media rows are saved, because the video-piece request is built
            // from the stored media ids.
            getBookVideoPiece(item);
        } else {
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Last network step of both chains. It asks for video pieces of every stored media id of the
     * book, or finishes at once if there are none to ask about.
     */
    private void getBookVideoPiece(final BookDownloadInfo item) throws SQLException {
        if (wetherSendRequest(item)) {
            // The ids come from the database rather than from the parsed response, so they reflect
            // what the earlier step just saved.
            int[] allMediaId = DownloadDao.getInstance().getAllBookMediaId(item.bookId);
            if (allMediaId != null) {
                DownloadRequestModel.getInstance().getBookVideoPiece(item.bookId, allMediaId, new VVPRequestListener() {
                    public void onResponse(final String response) {
                        MyApplication.threadPool.execute(new Runnable() {
                            public void run() {
                                try {
                                    parseBookVideoPiece(response, item);
                                } catch (Exception e) {
                                    requestError(item.bookId, item.memberId);
                                    LogTool.logE(e);
                                }
                            }
                        });
                    }

                    public void onError() {
                        requestError(item.bookId, item.memberId);
                    }
                });
            } else {
                // With no media ids the download is reported finished without a video-piece
                // request, and stored video pieces are left as they are.
                requestFinish(item);
            }
        }
    }

    /**
     * Replaces the stored video pieces for the book and reports the download finished; this is the
     * only place besides getBookVideoPiece that calls requestFinish.
     */
    private void parseBookVideoPiece(String response, BookDownloadInfo item) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        // getInt, unlike the optInt used elsewhere, throws when status is missing or not numeric,
        // which the caller turns into requestError.
        if (json.getInt("status") == 1) {
            DownloadDao.getInstance().deleteVideoPiece(item.bookId);
            JSONArray jsonArray = json.optJSONArray("videoList");
            if (null != jsonArray) {
                ArrayList<VideoPiece> pieceArr = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // videoList is an array of arrays, one inner array of piece objects per group;
                    // getJSONArray throws if an element is not an array.
                    JSONArray jsonArray2 = jsonArray.getJSONArray(i);
                    if (jsonArray2 != null) {
                        for (int j = 0; j < jsonArray2.length(); j++) {
                            JSONObject jsonObj = jsonArray2.getJSONObject(j);
                            if (jsonObj != null) {
                                VideoPiece vp = new VideoPiece();
                                vp.setPieceId(Integer.parseInt(jsonObj.getString("piece_id")));
                                // The piece's book id is taken from the download item, not from
                                // the JSON.
                                vp.setPieceBookId(item.bookId);
                                vp.setPieceMediaId(jsonObj.optInt("piece_media_id"));
                                vp.setPieceFileSize(jsonObj.optLong("piece_file_size"));
                                vp.setPieceOrderNum(jsonObj.optInt("piece_order_num"));
                                vp.setPieceStartTime(Float.parseFloat(jsonObj.getString("piece_start_time")));
                                vp.setPieceEndTime(Float.parseFloat(jsonObj.getString("piece_end_time")));
                                vp.setPieceTimeLenth(Float.parseFloat(jsonObj.getString("piece_time_length")));
                                vp.setPieceUrl(jsonObj.getString("piece_url"));
                                vp.setPieceFileName(jsonObj.getString("piece_file_name"));
                                // For example book 12, piece media id 7 and file "seg0.ts" give
                                // "12_7/seg0.ts", the same folder as the media's m3u8 path when
                                // its media_book_id equals the book id.
                                String localPath = String.valueOf(item.bookId) + "_" + vp.getPieceMediaId() + "/" + vp.getPieceFileName();
                                vp.setPieceLocalPath(localPath);
                                pieceArr.add(vp);
                            }
                        }
                    }
                }
                DownloadDao.getInstance().addVideoPiece(pieceArr);
            }

            // Runs only after all pieces are saved; a save failure throws before this and ends in
            // requestError.
            requestFinish(item);
        } else {
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Asks whether a book changed since its download time and reports the answer to
     * DownloadManager. It is not gated by wetherSendRequest and never calls requestError.
     */
    public void getUpdateInfo(final BookDownloadInfo downloadInfo) {
        DownloadRequestModel.getInstance().getUpdateList(downloadInfo.bookId, downloadInfo.downloadTime, new VVPRequestListener() {
            public void onResponse(final String response) {
                MyApplication.threadPool.execute(new Runnable() {
                    public void run() {
                        try {
                            int updateId = ResponseModel.parseUpdateInfo(response);
                            // An update exists only when the parsed id equals this book's id; any
                            // other value counts as no update.
                            if (updateId == downloadInfo.bookId) {
                                DownloadManager.getInstance().updateCheckUpdate(downloadInfo);
                            } else {
                                DownloadManager.getInstance().updateCheckNoUpdate(downloadInfo);
                            }
                        } catch (Exception e) {
                            // Parse failures and network errors are both reported as no update, so
                            // the check never ends in an error state.
                            DownloadManager.getInstance().updateCheckNoUpdate(downloadInfo);
                            LogTool.logE(e);
                        }
                    }
                });

            }

            public void onError() {
                DownloadManager.getInstance().updateCheckNoUpdate(downloadInfo);
            }
        });
    }

    /**
     * The failure path of every chain step: it broadcasts the error for the book and then stops
     * its download. Callers pass the item's memberId as userId.
     */
    private void requestError(int bookId, int userId) {
        BroadcastTool.sendAddBookError(bookId);
        DownloadManager.getInstance().stopDownloadBookById(bookId, userId);
    }

    /**
     * Reached only after the last step, from getBookVideoPiece with no media ids or from
     * parseBookVideoPiece after saving the pieces.
     */
    private void requestFinish(BookDownloadInfo item) {
        DownloadManager.getInstance().requestFinish(item);
    }
}

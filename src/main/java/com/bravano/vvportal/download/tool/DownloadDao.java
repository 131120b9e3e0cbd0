/*
 * Stores and reads a book's download and viewer data in an SQLCipher database reached through
 * DownloadDBTool. Book metadata goes into per-book tables: display info, links, link display
 * settings, menu, page music, media list and video pieces. addBookDownloadFile and
 * addMediaDownloadFile then turn that metadata into a per-file queue in book_download_file.
 * Pending rows are read back, marked done, and counted into a progress figure and a completeness
 * check, while per-member status rows in book_download_info track each book. Methods that take a
 * SQLiteDatabase argument leave opening, closing and transactions to the caller; the others open
 * and close the database through DownloadDBTool themselves.
 */
package com.bravano.vvportal.download.tool;

import android.content.ContentValues;
import android.util.SparseArray;

import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.viewer.linkentity.BookDownloadInfo;
import com.bravano.vvportal.viewer.linkentity.BookFileDownloadInfo;
import com.bravano.vvportal.viewer.linkentity.BookInfo;
import com.bravano.vvportal.viewer.linkentity.BookLinkInfo;
import com.bravano.vvportal.viewer.linkentity.BookMedia;
import com.bravano.vvportal.viewer.linkentity.BookMenu;
import com.bravano.vvportal.viewer.linkentity.LinkSetting;
import com.bravano.vvportal.viewer.linkentity.PageBGM;
import com.bravano.vvportal.viewer.linkentity.VideoPiece;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds no data beyond the table names, so one shared instance serves every caller, and each
 * method borrows the database only for its own call. Failures in the throwing methods reach
 * callers as java.sql.SQLException with the original exception as the cause; the select* viewer
 * queries print the error and return what they have.
 */
public class DownloadDao {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object, so a
     * thread that sees a non-null value never sees a half-built one.
     */
    private static volatile DownloadDao instance;

    /**
     * These names are used by the delete, insert, update and query calls. The raw SQL strings
     * further down spell the same table names literally, so changing a field's value alone would
     * leave those queries pointing at the old table.
     */
    private String TABLE_BOOK_INFO = "book_viewer_info";// 书本显示信息表
    private String TABLE_DOWN_FILE = "book_download_file";// 下载书本文件表
    private String TABLE_DOWN_INFO = "book_download_info";// 下载书本内容表
    private String TABLE_MEDIA_LIST = "media_list";// 媒体文件信息表
    private String TABLE_VIDEO_PIECE = "video_piece";// 视频碎片信息表
    private String TABLE_BOOK_LINK = "book_link";// 绘本链接信息表
    private String TABLE_BOOK_LINK_SETTING = "book_link_setting";// 绘本链接默认显示选项信息表
    private String TABLE_BOOK_MENU = "book_menu";// 绘本目录信息表
    private String TABLE_BOOK_PAGE_BGM = "book_page_bgm";// 绘本页面音乐信息表

    private DownloadDao() {
    }

    /**
     * The first null check skips locking once the instance exists. The second check inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static DownloadDao getInstance() {
        if (instance == null) {
            synchronized (DownloadDao.class) {
                if (instance == null) {
                    instance = new DownloadDao();
                }
            }
        }
        return instance;
    }

    /********************** 增、删、改、查书本显示信息 开始 **********************/

    /**
     * 添加书本显示信息到数据库
     */
    public void addBookInfo(BookInfo mBookInfo) throws SQLException {
        // A null argument does nothing, and no database is opened.
        if (mBookInfo != null) {

            ContentValues cv = new ContentValues();
            cv.put("book_id", mBookInfo.getBookId());
            cv.put("book_name", mBookInfo.getBookName());
            cv.put("book_intr", mBookInfo.getBookIntr());
            cv.put("book_cover", mBookInfo.getBookCover());
            cv.put("book_cover_local_path",
                    mBookInfo.getBookCoverLocalPath());
            cv.put("book_page", mBookInfo.getBookPage());
            cv.put("book_free_page", mBookInfo.getBookFreePage());
            cv.put("book_size", mBookInfo.getBookSize());
            cv.put("book_width", mBookInfo.getBookWidth());
            cv.put("book_height", mBookInfo.getBookHeight());
            cv.put("book_bgm", mBookInfo.getBookBGM());
            cv.put("book_bgm_start", mBookInfo.getBookBgmStart());
            cv.put("book_bgm_end", mBookInfo.getBookBgmEnd());
            cv.put("book_bgm_loop", mBookInfo.getBookBgmLoop());
            cv.put("book_page_bgm_loop",
                    mBookInfo.getPageBgmLoop());
            cv.put("book_display", mBookInfo.getBookDisplay());
            cv.put("book_menu_visible",
                    mBookInfo.getBookMenuVisible());
            cv.put("book_file_url", mBookInfo.getBookFileUrl());
            cv.put("book_font_url", mBookInfo.getBookFontUrl());
            cv.put("book_type", mBookInfo.getBookType());
            cv.put("book_update_time",
                    mBookInfo.getBookUpdateTime());
            // Any existing row for this book id is deleted first, so adding a book again replaces
            // its display row rather than adding a second one. getBookInfo reads only the first
            // matching row.
            SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
            try {
                db.delete(TABLE_BOOK_INFO, "book_id = "
                        + mBookInfo.getBookId(), null);
            } catch (Exception e) {
                // When the delete fails, the exception is wrapped and the insert below is never
                // reached, so the old row stays.
                throw new SQLException("remove bookinfo data error", e);
            } finally {
                DownloadDBTool.getInstance().closeDatabase();
            }
            // The insert runs through the tool's own insert after the delete's database handle has
            // been closed, so it is not part of the delete's try block.
            DownloadDBTool.getInstance().insert(TABLE_BOOK_INFO, null, cv);
        }
    }

    /********************** 增、删、改、查书本显示信息 结束 **********************/

    /********************** 增、删、改、查绘本链接默认显示信息 开始 **********************/

    /**
     * 删除绘本链接默认显示设置
     */
    public void deleteLinkSetting(int bookId) throws SQLException {
        // The add* methods never remove earlier rows themselves. Callers clear a book's rows with
        // the matching delete* method before adding the new set, so a second add without a delete
        // keeps both sets.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            db.delete(TABLE_BOOK_LINK_SETTING,
                    "link_book_id = " + bookId, null);
        } catch (Exception e) {
            throw new SQLException("remove book link setting data error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 添加绘本链接默认显示设置
     */
    public void addLinkSetting(ArrayList settingArr) throws SQLException {
        // A null or empty list returns at once without opening the database or starting a
        // transaction.
        if (settingArr != null && !settingArr.isEmpty()) {
            SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            // All settings go in as one transaction. setTransactionSuccessful runs only after the
            // whole loop, so an exception from any insert, or a ClassCastException from an element
            // that is not a LinkSetting, makes endTransaction roll back every row of this call.
            db.beginTransaction();
            try {
                for (int i = 0; i < settingArr.size(); i++) {
                    LinkSetting ls = (LinkSetting) settingArr.get(i);
                    // One ContentValues is reused for every row. Clearing it first keeps a value
                    // from the previous setting out of this row.
                    cv.clear();
                    cv.put("link_setting_id",
                            ls.getLinkSettingId());
                    cv.put("link_book_id", ls.getLinkBookId());
                    cv.put("link_type", ls.getLinkType());
                    cv.put("link_display", ls.getLinkDisplay());
                    cv.put("link_border_color",
                            ls.getLinkBorderColor());
                    cv.put("link_fill_color",
                            ls.getLinkFillColor());
                    cv.put("link_border_opacity",
                            ls.getLinkBorderOpacity());
                    cv.put("link_fill_opacity",
                            ls.getLinkFillOpacity());
                    cv.put("link_blink", ls.getLinkBlink());
                    db.insert(TABLE_BOOK_LINK_SETTING, null, cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("fail to insert link setting", e);
            } finally {
                // endTransaction runs before closeDatabase. The transaction is finished on the
                // still-open handle, whether it is committed or rolled back.
                db.endTransaction();
                DownloadDBTool.getInstance().closeDatabase();
            }
        }
    }

    /********************** 增、删、改、查绘本链接默认显示信息 结束 **********************/

    /********************** 增、删、改、查绘本目录 开始 **********************/

    /**
     * 删除绘本目录信息
     */
    public void deleteBookMenu(int bookId) throws SQLException {
        // Removes every menu entry of the book; addBookMenu does not replace entries by itself.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            db.delete(TABLE_BOOK_MENU,
                    "menu_book_id = " + bookId, null);
        } catch (Exception e) {
            throw new SQLException("remove book menu data error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 添加绘本目录信息
     */
    public void addBookMenu(ArrayList menuArr) throws SQLException {
        // Same all-or-nothing transaction as addLinkSetting. menu_order is what selectBookMenu
        // sorts on, and menu_book_id is what it filters on.
        if (menuArr != null && !menuArr.isEmpty()) {
            SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            try {
                for (int i = 0; i < menuArr.size(); i++) {
                    BookMenu bm = (BookMenu) menuArr.get(i);
                    cv.clear();
                    cv.put("menu_id", bm.getMenuId());
                    cv.put("menu_book_id", bm.getMenuBookId());
                    cv.put("menu_level", bm.getMeunLevel());
                    cv.put("menu_page", bm.getMenuPage());
                    cv.put("menu_order", bm.getMenuOrder());
                    cv.put("menu_value", bm.getMenuValue());
                    db.insert(TABLE_BOOK_MENU, null, cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("fail to insert book menu", e);
            } finally {
                db.endTransaction();
                DownloadDBTool.getInstance().closeDatabase();
            }
        }
    }

    /********************** 增、删、改、查绘本目录 结束 **********************/

    /********************** 增、删、改、查绘本页面音乐 开始 **********************/

    /**
     * 删除绘本页面音乐
     */
    public void deletePageBGM(int bookId) throws SQLException {
        // Removes all page-music rows for the book, across every page.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            db.delete(TABLE_BOOK_PAGE_BGM,
                    "bgm_book_id = " + bookId, null);
        } catch (Exception e) {
            throw new SQLException("remove page bgm data error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 添加绘本页面音乐
     */
    public void addPageBGM(ArrayList pageBgmArr) throws SQLException {
        // Each row links one page (bgm_book_page) to a media id. selectPageBgm finds the file only
        // when bgm_media_id matches a media_list row of the same book, so media rows must exist
        // for the music to resolve.
        if (pageBgmArr != null && !pageBgmArr.isEmpty()) {
            SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            db.beginTransaction();
            try {
                for (int i = 0; i < pageBgmArr.size(); i++) {
                    PageBGM pb = (PageBGM) pageBgmArr.get(i);
                    cv.clear();
                    cv.put("bgm_id", pb.getBgmId());
                    cv.put("bgm_book_id", pb.getBgmBookId());
                    cv.put("bgm_book_page", pb.getBgmBookPage());
                    cv.put("bgm_media_id", pb.getBgmMediaId());
                    cv.put("bgm_start", pb.getBgmStart());
                    cv.put("bgm_end", pb.getBgmEnd());
                    db.insert(TABLE_BOOK_PAGE_BGM, null, cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("fail to insert page bgm", e);
            } finally {
                db.endTransaction();
                DownloadDBTool.getInstance().closeDatabase();
            }
        }
    }

    /********************** 增、删、改、查绘本页面音乐 结束 **********************/

    /********************** 增、删、改、查绘本链接信息 开始 **********************/

    /**
     * 删除绘本链接信息
     */
    public void deleteBookLinkInfo(int bookId) throws SQLException {
        // Deleting links also removes the rows that insertDownloadImgTxtFile and
        // selectBookLinkData read, so they should be re-added before the download queue is
        // rebuilt.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            db.delete(TABLE_BOOK_LINK,
                    "link_book_id = " + bookId, null);
        } catch (Exception e) {
            throw new SQLException("remove book link info data error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 添加绘本链接信息
     */
    public void addBookLinkInfo(ArrayList linkArr) throws SQLException {
        // The show/event type and value columns written here drive two readers.
        // insertDownloadImgTxtFile turns links into download rows, and selectBookLinkData turns
        // them into on-page media entities. The whole list is inserted in one transaction.
        if (linkArr != null && !linkArr.isEmpty()) {
            SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            db.beginTransaction();
            try {
                for (int i = 0; i < linkArr.size(); i++) {
                    BookLinkInfo bookLinkInfo = (BookLinkInfo) linkArr.get(i);
                    cv.clear();
                    cv.put("link_id", bookLinkInfo.getLinkId());
                    cv.put("link_book_id",
                            bookLinkInfo.getLinkBookId());
                    cv.put("link_page", bookLinkInfo.getLinkPage());
                    cv.put("link_position_x",
                            bookLinkInfo.getLinkPositionX());
                    cv.put("link_position_y",
                            bookLinkInfo.getLinkPositionY());
                    cv.put("link_position_w",
                            bookLinkInfo.getLinkPositionW());
                    cv.put("link_position_h",
                            bookLinkInfo.getLinkPositionH());
                    cv.put("link_show_type",
                            bookLinkInfo.getLinkShowType());
                    cv.put("link_show_value",
                            bookLinkInfo.getLinkShowValue());
                    cv.put("link_event_type",
                            bookLinkInfo.getLinkEventType());
                    cv.put("link_event_value",
                            bookLinkInfo.getLinkEventValue());
                    cv.put("link_show_font_color",
                            bookLinkInfo.getLinkShowFontColor());
                    cv.put("link_show_font_size",
                            bookLinkInfo.getLinkShowFontSize());
                    cv.put("link_event_font_color",
                            bookLinkInfo.getLinkEventFontColor());
                    cv.put("link_event_font_size",
                            bookLinkInfo.getLinkEventFontSize());
                    // link_audio_order is the second sort key in selectBookLinkData. It fixes the
                    // order of links on the same page.
                    cv.put("link_audio_order",
                            bookLinkInfo.getLinkAudioOrder());
                    db.insert(TABLE_BOOK_LINK, null, cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("fail to insert book link info", e);
            } finally {
                db.endTransaction();
                DownloadDBTool.getInstance().closeDatabase();
            }
        }
    }

    /********************** 增、删、改、查绘本链接信息 结束 **********************/

    /********************** 增、删、改、查媒体文件信息 开始 **********************/

    /**
     * 删除媒体文件信息
     */
    public void deleteMedia(int bookId) throws SQLException {
        // Media rows are what download rows, link lookups and both music queries join against, so
        // deleting them makes those lookups come back empty.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            db.delete(TABLE_MEDIA_LIST, "media_book_id = "
                    + bookId, null);
        } catch (Exception e) {
            throw new SQLException("remove media list data error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 添加媒体文件信息
     */
    public void addMedia(ArrayList mediaArr) throws SQLException {
        // media_type decides which download rows are built. Type 1 becomes a background-audio row,
        // and types 3 and 4, when a link references them, become file types 4 and 5.
        // media_local_path is copied into the download rows and the viewer lookups.
        if (mediaArr != null && !mediaArr.isEmpty()) {
            SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            db.beginTransaction();
            try {
                for (int i = 0; i < mediaArr.size(); i++) {
                    BookMedia bm = (BookMedia) mediaArr.get(i);
                    cv.clear();
                    cv.put("media_id", bm.getMediaId());
                    cv.put("media_type", bm.getMediaType());
                    cv.put("media_book_id", bm.getMediaBookId());
                    cv.put("media_file_size",
                            bm.getMediaFileSize());
                    cv.put("media_url", bm.getMediaUrl());
                    cv.put("media_key", bm.getMediaKey());
                    cv.put("media_local_path",
                            bm.getMediaLocalPath());
                    db.insert(TABLE_MEDIA_LIST, null, cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("fail to insert media", e);
            } finally {
                db.endTransaction();
                DownloadDBTool.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 获取该绘本媒体类型为2的所有媒体id
     */
    public int[] getAllBookMediaId(int bookId) throws SQLException {
        // Returns null, not an empty array, when the book has no media of type 2, so callers must
        // check for null before reading the length.
        int[] allMediaId = null;
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            Cursor mCursor = db.query(TABLE_MEDIA_LIST, null,
                    "media_book_id = " + bookId + " AND media_type = 2",
                    null, null, null, null);
            if (mCursor != null) {
                int count = mCursor.getCount();
                if (count > 0) {
                    // The array is sized to the cursor's row count, and each position is read with
                    // moveToPosition, so the ids keep the cursor's row order.
                    allMediaId = new int[count];
                    for (int i = 0; i < count; i++) {
                        mCursor.moveToPosition(i);
                        allMediaId[i] = mCursor.getInt(mCursor
                                .getColumnIndex("media_id"));
                    }
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get all book media id error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return allMediaId;
    }

    /********************** 增、删、改、查媒体文件信息 结束 **********************/

    /********************** 增、删、改、查视频碎片信息 开始 **********************/

    /**
     * 删除视频碎片信息
     */
    public void deleteVideoPiece(int bookId) throws SQLException {
        // Removes every video piece row of the book. Download rows already built from those pieces
        // stay in book_download_file until deleteDownLoadFile or removeBookDataById runs.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            db.delete(TABLE_VIDEO_PIECE, "piece_book_id = "
                    + bookId, null);
        } catch (Exception e) {
            throw new SQLException("remove media list data error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 添加视频碎片信息
     */
    public void addVideoPiece(ArrayList pieceArr) throws SQLException {
        // piece_url is stored as a relative path. insertDownloadVideoPieceFile puts the book's
        // base URL in front of it, and changeFileDownloadStatusOk matches it again from the full
        // URL.
        if (pieceArr != null && !pieceArr.isEmpty()) {
            SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            db.beginTransaction();
            try {
                for (int i = 0; i < pieceArr.size(); i++) {
                    VideoPiece vp = (VideoPiece) pieceArr.get(i);
                    cv.clear();
                    cv.put("piece_id", vp.getPieceId());
                    cv.put("piece_book_id", vp.getPieceBookId());
                    cv.put("piece_media_id", vp.getPieceMediaId());
                    cv.put("piece_file_size",
                            vp.getPieceFileSize());
                    cv.put("piece_order_num",
                            vp.getPieceOrderNum());
                    cv.put("piece_start_time",
                            vp.getPieceStartTime());
                    cv.put("piece_end_time", vp.getPieceEndTime());
                    cv.put("piece_time_length",
                            vp.getPieceTimeLenth());
                    cv.put("piece_file_name",
                            vp.getPieceFileName());
                    cv.put("piece_url", vp.getPieceUrl());
                    cv.put("piece_local_path",
                            vp.getPieceLocalPath());
                    db.insert(TABLE_VIDEO_PIECE, null, cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("add video piece error", e);
            } finally {
                db.endTransaction();
                DownloadDBTool.getInstance().closeDatabase();
            }
        }
    }

    /********************** 增、删、改、查视频碎片信息 结束 **********************/

    /********************** 增、删、改、查书本下载文件信息 开始 **********************/

    /**
     * 删除书本下载文件信息表数据
     */
    public void deleteDownLoadFile(int bookId) throws SQLException {
        // Removes the book's whole download queue, every file type and status together.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            db.delete(TABLE_DOWN_FILE, "file_book_id = "
                    + bookId, null);
        } catch (Exception e) {
            throw new SQLException("remove down load file data error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * pdf添加文件下载记录
     */
    public void addBookDownloadFile(int bookId, int bookPageNum, String bookFile) throws SQLException {
        // Rebuilds the book's page queue. For bookPageNum 2 and bookFile "B" it writes B/font.zip
        // (type 1, page 0), then B/file/1 (type 2) and B/auth/1 (type 3) for page 1, then the same
        // pair for page 2: 1 + 2 × 2 = 5 rows. A page count of 0 writes only the font row.
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        db.beginTransaction();
        try {
            // The delete sits inside the same transaction as the inserts, so a failed rebuild
            // keeps the old queue. It also removes media rows of types 4 to 7, so
            // addMediaDownloadFile must run after this method, not before.
            db.delete(TABLE_DOWN_FILE, "file_book_id = " + bookId, null);

            // 插入字体下载
            String fontUrlStr = bookFile + "/font.zip";
            // The local file name is the MD5 of the download URL, so the same URL always maps to
            // the same file name.
            String fontLocalPath = MD5.md5(fontUrlStr);
            // The font row gets page 0 and order 0. That puts it first in getAllDownloadFile's
            // page-then-type ordering and at key 0 in getLocalPdfFilePath.
            setBookDownloadFileContentValues(cv, bookId, 1, 0, fontUrlStr, fontLocalPath, 0, 0L, 0, 0);
            db.insert(TABLE_DOWN_FILE, null, cv);
            // 插入书籍内容下载
            for (int i = 0; i < bookPageNum; i++) {
                //pdf文件
                String pdfBodyUrlStr = bookFile + "/file/" + (i + 1);
                // Page numbers in URLs and rows are 1-based: loop index i becomes page i + 1.
                String pdfLocalPath = MD5.md5(pdfBodyUrlStr);
                setBookDownloadFileContentValues(cv, bookId, 2, i + 1, pdfBodyUrlStr, pdfLocalPath, 0, 0L, 0, i + 1);
                db.insert(TABLE_DOWN_FILE, null, cv);

                // pdf auth
                String pdfAuthUrlStr = bookFile + "/auth/" + (i + 1);
                // The auth row reuses pdfLocalPath, the MD5 of the page's file URL, not the MD5 of
                // its own auth URL. Both rows of a page therefore name the same local path, while
                // their different URLs keep them apart in changeFileDownloadStatusOk.
                setBookDownloadFileContentValues(cv, bookId, 3, i + 1, pdfAuthUrlStr, pdfLocalPath, 0, 0L, 0, i + 1);
                db.insert(TABLE_DOWN_FILE, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("add pdf file download info error", e);
        } finally {
            db.endTransaction();
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * Clears the passed ContentValues and refills all nine download-file columns, then returns the
     * same object. The caller can insert it directly and reuse it for the next row.
     */
    private ContentValues setBookDownloadFileContentValues(ContentValues cv, int bookId, int type, int pageno, String fileUrl, String fileLocalPath, int status, long size, int mediaId, int orderNum) {
        cv.clear();
        cv.put("file_book_id", bookId);
        cv.put("file_type", type);
        cv.put("file_pageno", pageno);
        cv.put("file_url", fileUrl);
        cv.put("file_local_path", fileLocalPath);
        cv.put("download_status", status);
        cv.put("file_size", size);
        cv.put("file_media_id", mediaId);
        cv.put("file_order_num", orderNum);
        return cv;
    }

    /**
     * 添加所有的媒体资源下载信息
     */
    public void addMediaDownloadFile(int bookId, int totalPage, String bookFile) throws SQLException {
        // The three media inserts share one transaction on this handle, so the book gets either
        // all of its media download rows or none. The insert helpers do not open or close the
        // database; they use the handle passed to them.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        db.beginTransaction();
        try {
            // 添加普通图文音频下载信息
            insertDownloadImgTxtFile(db, bookId);
            // 添加背景音频下载信息
            insertDownloadAudioFile(db, bookId, totalPage);
            // 添加视频碎片下载信息
            insertDownloadVideoPieceFile(db, bookId, bookFile, totalPage);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("add media download file error", e);
        } finally {
            db.endTransaction();
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 添加普通图文音频下载信息
     */
    public void insertDownloadImgTxtFile(SQLiteDatabase db, int bookId) {
        // The inner union gathers (book, page, media id) from links in two ways: by the show value
        // where the show type matches, and by the event value where the event type matches. UNION
        // drops duplicate triples, so a media used both ways on one page is queued once. The join
        // keeps only ids found in media_list for the same book.
        String sql = "select lk.link_book_id, lk.link_page, ml.media_id, ml.media_type, ml.media_file_size, ml.media_url, ml.media_local_path from (select link_book_id, link_page, link_show_value as link_media_id from book_link where (link_show_type = ? or link_show_type = ?) and link_book_id = ? union select link_book_id, link_page, link_event_value as link_media_id from book_link where (link_event_type = ? or link_event_type = ?) and link_book_id = ?) as lk inner join media_list ml on ml.media_id =lk.link_media_id and ml.media_book_id = lk.link_book_id where lk.link_book_id = ?";
        // The parameters follow the placeholders in order: show types 4 or 5, the book id, event
        // types 5 or 6, the book id again, and the book id for the outer filter.
        String[] paramArr = new String[]{String.valueOf(4), String.valueOf(5), String.valueOf(bookId), String.valueOf(5), String.valueOf(6), String.valueOf(bookId), String.valueOf(bookId)};
        Cursor c = db.rawQuery(sql, paramArr);
        if (c != null) {
            ContentValues cv = new ContentValues();
            // The SQL has no ORDER BY, so rows are inserted in whatever order the join returns;
            // getAllDownloadFile sorts them later.
            while (c.moveToNext()) {
                cv.clear();
                cv.put("file_book_id", c.getString(c.getColumnIndex("link_book_id")));
                cv.put("file_pageno", c.getString(c.getColumnIndex("link_page")));
                cv.put("file_media_id", c.getString(c.getColumnIndex("media_id")));
                int mediaType = c.getInt(c.getColumnIndex("media_type"));
                // Media type 3 becomes file type 4 and media type 4 becomes file type 5. Any other
                // media type inserts a row with no file_type value, which getDownloadProgress
                // leaves out of both of its sums.
                if (3 == mediaType) {
                    cv.put("file_type", String.valueOf(4));
                } else if (4 == mediaType) {
                    cv.put("file_type", String.valueOf(5));
                }
                cv.put("file_size", c.getLong(c.getColumnIndex("media_file_size")));
                cv.put("file_url", c.getString(c.getColumnIndex("media_url")));
                cv.put("file_local_path", c.getString(c.getColumnIndex("media_local_path")));
                cv.put("download_status", 0);
                db.insert(TABLE_DOWN_FILE, null, cv);
            }
            c.close();
        }
    }

    /**
     * 添加背景音频下载信息
     */
    public void insertDownloadAudioFile(SQLiteDatabase db, int bookId,
                                        int totalPage) {
        // Every type-1 media of the book becomes a type-6 download row, whether or not any page
        // refers to it.
        String sql = "select ml.media_book_id, ml.media_id, ml.media_type, ml.media_file_size, ml.media_url, ml.media_local_path from media_list ml where ml.media_type = ? and ml.media_book_id = ?";
        String[] paramArr = new String[]{String.valueOf(1),
                String.valueOf(bookId)};
        Cursor mCursor = db.rawQuery(sql, paramArr);
        if (mCursor != null) {
            ContentValues fInfo = new ContentValues();
            int count = mCursor.getCount();
            for (int i = 0; i < count; i++) {
                mCursor.moveToPosition(i);
                fInfo.clear();
                fInfo.put("file_book_id",
                        mCursor.getString(mCursor
                                .getColumnIndex("media_book_id")));
                fInfo.put("file_type", 6);
                // The page number is one past the last page. With totalPage 20 the rows get page
                // 21, so the page-ordered queue reaches them only after every page's own files.
                fInfo.put("file_pageno", totalPage + 1);
                fInfo.put("file_media_id",
                        mCursor.getString(mCursor
                                .getColumnIndex("media_id")));
                fInfo.put("file_size", mCursor.getLong(mCursor
                        .getColumnIndex("media_file_size")));
                fInfo.put("file_url",
                        mCursor.getString(mCursor
                                .getColumnIndex("media_url")));
                fInfo.put("file_local_path",
                        mCursor.getString(mCursor
                                .getColumnIndex("media_local_path")));
                fInfo.put("download_status", 0);
                db.insert(TABLE_DOWN_FILE, null, fInfo);
            }
            mCursor.close();
        }
    }

    /**
     * 添加视频碎片下载信息
     */
    public void insertDownloadVideoPieceFile(SQLiteDatabase db, int bookId,
                                             String baseUrl, int totalPage) {
        // The pieces are read without ordering, and each becomes a type-7 row. The piece's order
        // number goes into file_order_num.
        String sql = "select vp.piece_book_id, vp.piece_url, vp.piece_local_path, vp.piece_media_id, vp.piece_file_size, vp.piece_order_num from video_piece vp where vp.piece_book_id = ?";
        String[] paramArr = new String[]{String.valueOf(bookId)};
        Cursor mCursor = db.rawQuery(sql, paramArr);
        if (mCursor != null) {
            ContentValues cv = new ContentValues();
            // The ContentValues is not cleared between rows. Every key is put again on each pass,
            // so each inserted row carries only its own piece's values.
            while (mCursor.moveToNext()) {
                cv.put("file_book_id",
                        mCursor.getString(mCursor
                                .getColumnIndex("piece_book_id")));
                cv.put("file_type", 7);
                // Pieces use page DownloadConst.MAX_BOOK_PAGENO, where the video playlist reads
                // them, so they download after the pages. file_order_num keeps the order of the
                // pieces within one media.
                cv.put("file_pageno", DownloadConst.MAX_BOOK_PAGENO);
                cv.put("file_media_id",
                        mCursor.getString(mCursor
                                .getColumnIndex("piece_media_id")));
                cv.put("file_size", mCursor.getLong(mCursor
                        .getColumnIndex("piece_file_size")));
                // The full URL is baseUrl, a slash, then the relative piece_url. With baseUrl
                // "files/pdf/abc" and piece_url "v/1.ts" this gives "files/pdf/abc/v/1.ts".
                // split("/", 4) on that URL returns "v/1.ts" at index 3, which
                // changeFileDownloadStatusOk uses to find the piece row again.
                String fileUrlStr = baseUrl
                        + "/"
                        + mCursor.getString(mCursor
                        .getColumnIndex("piece_url"));
                cv.put("file_url", fileUrlStr);
                cv.put("file_local_path",
                        mCursor.getString(mCursor
                                .getColumnIndex("piece_local_path")));
                cv.put("file_order_num",
                        mCursor.getString(mCursor
                                .getColumnIndex("piece_order_num")));
                cv.put("download_status", 0);
                db.insert(TABLE_DOWN_FILE, null, cv);
            }
            mCursor.close();
        }
    }

    /**
     * 查询出需要下载的文件信息
     */
    public ArrayList<BookFileDownloadInfo> getAllDownloadFile(SQLiteDatabase db, int bookId) throws SQLException {
        // Returns only rows still at download_status 0, as an empty list rather than null when
        // nothing is pending. It does not open or close the database; the caller's handle is used
        // as-is.
        ArrayList<BookFileDownloadInfo> fileArr = new ArrayList<BookFileDownloadInfo>();
        // Sorting by page, then type, gives the download order: the font at page 0, then for each
        // page its file (2), auth (3) and linked media (4, 5), then background audio at totalPage
        // + 1, then video pieces at their fixed page.
        String sql = "select df.file_book_id, df.file_type, df.file_pageno, df.file_media_id, df.file_size, df.file_url, df.file_local_path , df.file_order_num from book_download_file df where df.download_status = ? AND df.file_book_id = ? order by df.file_pageno, df.file_type";
        String[] paramArr = new String[]{String.valueOf(0), String.valueOf(bookId)};
        Cursor mCursor = db.rawQuery(sql, paramArr);
        if (mCursor != null) {
            int count = mCursor.getCount();
            for (int i = 0; i < count; i++) {
                mCursor.moveToPosition(i);
                BookFileDownloadInfo bookFileDownloadInfo = createBookFileDownloadInfo(mCursor);
                fileArr.add(bookFileDownloadInfo);
            }
            mCursor.close();
        }
        return fileArr;
    }

    /**
     * pdf跳页查询信息
     */
    public ArrayList<BookFileDownloadInfo> getPdfJumpFile(int bookId,
                                                          ArrayList pageArr) throws SQLException {
        // Builds an OR filter from pageArr. [3, 4, 5] becomes " and (df.file_pageno = 3 or
        // df.file_pageno = 4 or df.file_pageno = 5) ". The elements are concatenated with their
        // toString, and an empty list adds no filter, which returns every file row of the book.
        String pages = "";
        int arrLen = pageArr.size();
        if (arrLen == 1) {
            // A single page needs no parentheses and gives " and df.file_pageno =3" for [3].
            pages = " and df.file_pageno =" + pageArr.get(0);
        } else {
            for (int i = 0; i < arrLen; i++) {
                if (i == 0) {
                    pages += " and (df.file_pageno = " + pageArr.get(i);
                } else if (i == arrLen - 1) {
                    pages += " or df.file_pageno = " + pageArr.get(i) + ") ";
                } else {
                    pages += " or df.file_pageno = " + pageArr.get(i);
                }
            }
        }

        ArrayList<BookFileDownloadInfo> fileArr = new ArrayList<BookFileDownloadInfo>();
        // Unlike getAllDownloadFile and getMediaJumpFile, this query does not filter on
        // download_status. Files already marked done are returned too.
        String sql = "select df.file_book_id, df.file_type, df.file_pageno, df.file_media_id, df.file_size, df.file_url, df.file_local_path, df.file_order_num from book_download_file df where df.file_book_id = ? "
                + pages + " order by df.file_pageno, df.file_type";
        String[] paramArr = new String[]{String.valueOf(bookId)};
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            Cursor mCursor = db.rawQuery(sql, paramArr);
            if (mCursor != null) {
                int count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    BookFileDownloadInfo mBookFileDownloadInfo = createBookFileDownloadInfo(mCursor);
                    fileArr.add(mBookFileDownloadInfo);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get pdf jump file error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return fileArr;
    }

    /**
     * Copies the eight download-file columns from the cursor's current row into a new object. The
     * cursor must be positioned already, and its query must select all eight columns, including
     * file_order_num.
     */
    private BookFileDownloadInfo createBookFileDownloadInfo(
            Cursor mCursor) {
        BookFileDownloadInfo mBookFileDownloadInfo = new BookFileDownloadInfo();
        mBookFileDownloadInfo.bookId = mCursor.getInt(mCursor
                .getColumnIndex("file_book_id"));
        mBookFileDownloadInfo.fileType = mCursor.getInt(mCursor
                .getColumnIndex("file_type"));
        mBookFileDownloadInfo.pageNo = mCursor.getInt(mCursor
                .getColumnIndex("file_pageno"));
        mBookFileDownloadInfo.mediaId = mCursor.getInt(mCursor
                .getColumnIndex("file_media_id"));
        mBookFileDownloadInfo.fileSize = mCursor.getLong(mCursor
                .getColumnIndex("file_size"));
        mBookFileDownloadInfo.fileUrl = mCursor.getString(mCursor
                .getColumnIndex("file_url"));
        mBookFileDownloadInfo.fileLocalPath = mCursor.getString(mCursor
                .getColumnIndex("file_local_path"));
        mBookFileDownloadInfo.pieceOrder = mCursor.getInt(mCursor
                .getColumnIndex("file_order_num"));
        return mBookFileDownloadInfo;
    }

    /**
     * 媒体跳页查询信息
     */
    public ArrayList<BookFileDownloadInfo> getMediaJumpFile(int bookId,
                                                            int mediaId) throws SQLException {
        // Returns the pending rows for one media id in page-then-type order. All pieces of a video
        // share their media id, so they come back together.
        ArrayList<BookFileDownloadInfo> fileArr = new ArrayList<BookFileDownloadInfo>();
        String sql = "select df.file_book_id, df.file_type, df.file_pageno, df.file_media_id, df.file_size, df.file_url, df.file_local_path, df.file_order_num from book_download_file df where df.download_status = 0 and df.file_book_id = ? and df.file_media_id = ? order by df.file_pageno, df.file_type";
        String[] paramArr = new String[]{String.valueOf(bookId),
                String.valueOf(mediaId)};
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            Cursor mCursor = db.rawQuery(sql, paramArr);
            if (mCursor != null) {
                int count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    BookFileDownloadInfo mBookFileDownloadInfo = createBookFileDownloadInfo(mCursor);
                    fileArr.add(mBookFileDownloadInfo);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get media jump file error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return fileArr;
    }

    /**
     * 获取绘本对应pdf的本地路径
     */
    public SparseArray<String> getLocalPdfFilePath(int bookId) throws SQLException {
        // Maps page number to local path for file types 1 and 2, so the font sits at key 0 and
        // page files at keys 1 to N. Auth rows (type 3) are left out.
        SparseArray<String> fileArr = new SparseArray<>();
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            String sql = "select file_pageno,file_local_path from book_download_file where file_book_id = ? and (file_type = ? or file_type = ?) order by file_pageno";
            String[] paramArr = new String[]{String.valueOf(bookId), String.valueOf(2), String.valueOf(1)};
            Cursor mCursor = db.rawQuery(sql, paramArr);
            if (mCursor != null) {
                int count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    int pageNo = mCursor.getInt(mCursor.getColumnIndex("file_pageno"));
                    String localpath = mCursor.getString(mCursor.getColumnIndex("file_local_path"));
                    // A null path is stored as an empty string, so callers can read any key
                    // present without a null check on the value.
                    if (localpath == null) {
                        localpath = "";
                    }
                    // SparseArray.put replaces an existing key, so if one page had two rows, the
                    // later one in page order wins.
                    fileArr.put(pageNo, localpath);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get local pdf file path error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return fileArr;
    }

    /**
     * Returns null when the book has no display row. Only the first matching row is read, which
     * addBookInfo's delete-then-insert keeps unique.
     */
    public BookInfo getBookInfo(int bookId) throws SQLException {
        BookInfo bi = null;
        try {
            // The cursor comes from the tool's query helper rather than an openDatabase call here;
            // closeDatabase still runs in finally whether the read succeeds or fails.
            Cursor mCursor = DownloadDBTool.getInstance().query(TABLE_BOOK_INFO,
                    null, "book_id = " + bookId, null, null,
                    null, null);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    bi = new BookInfo();
                    mCursor.moveToPosition(0);
                    bi.setBookId(mCursor.getInt(mCursor
                            .getColumnIndex("book_id")));
                    bi.setBookName(mCursor.getString(mCursor
                            .getColumnIndex("book_name")));
                    bi.setBookIntr(mCursor.getString(mCursor
                            .getColumnIndex("book_intr")));
                    bi.setBookBGM(mCursor.getInt(mCursor
                            .getColumnIndex("book_bgm")));
                    bi.setBookCover(mCursor.getString(mCursor
                            .getColumnIndex("book_cover")));
                    bi.setBookCoverLocalPath(mCursor.getString(mCursor
                            .getColumnIndex("book_cover_local_path")));
                    bi.setBookPage(mCursor.getInt(mCursor
                            .getColumnIndex("book_page")));
                    bi.setBookFreePage(mCursor.getInt(mCursor
                            .getColumnIndex("book_free_page")));
                    bi.setBookSize(mCursor.getLong(mCursor
                            .getColumnIndex("book_size")));
                    bi.setBookWidth(mCursor.getInt(mCursor
                            .getColumnIndex("book_width")));
                    bi.setBookHeight(mCursor.getInt(mCursor
                            .getColumnIndex("book_height")));
                    bi.setBookBGM(mCursor.getInt(mCursor
                            .getColumnIndex("book_bgm")));
                    bi.setBookBgmStart(mCursor.getString(mCursor
                            .getColumnIndex("book_bgm_start")));
                    bi.setBookBgmEnd(mCursor.getString(mCursor
                            .getColumnIndex("book_bgm_end")));
                    bi.setBookBgmLoop(mCursor.getInt(mCursor
                            .getColumnIndex("book_bgm_loop")));
                    bi.setPageBgmLoop(mCursor.getInt(mCursor
                            .getColumnIndex("book_page_bgm_loop")));
                    bi.setBookDisplay(mCursor.getInt(mCursor
                            .getColumnIndex("book_display")));
                    bi.setBookMenuVisible(mCursor.getInt(mCursor
                            .getColumnIndex("book_menu_visible")));
                    bi.setBookFileUrl(mCursor.getString(mCursor
                            .getColumnIndex("book_file_url")));
                    bi.setBookFontUrl(mCursor.getString(mCursor
                            .getColumnIndex("book_font_url")));
                    bi.setBookType(mCursor.getInt(mCursor
                            .getColumnIndex("book_type")));
                    bi.setBookUpdateTime(mCursor.getLong(mCursor
                            .getColumnIndex("book_update_time")));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get book info error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return bi;
    }

    /**
     * 查询绘本背景音乐
     */
    public MediaBaseEntity selectBookBgm(int bookId) {
        // Returns null when the book has no row, when book_bgm names no media row of the same
        // book, or when the query fails. Exceptions are printed, not thrown.
        MediaBaseEntity bookBgmMedia = null;
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            // The implicit inner join means a book whose book_bgm has no matching media_list row
            // gives no result, even though its display row exists.
            String sql = "select vi.book_id, vi.book_bgm, vi.book_bgm_start, vi.book_bgm_end, vi.book_bgm_loop, ml.media_local_path,ml.media_id from book_viewer_info vi , media_list ml where  ml.media_id = vi.book_bgm and ml.media_book_id = vi.book_id and vi.book_id = ?";
            String[] paramArr = new String[]{String.valueOf(bookId)};
            Cursor mCursor = db.rawQuery(sql, paramArr);
            if (mCursor != null) {
                int count = mCursor.getCount();
                if (count > 0) {
                    mCursor.moveToPosition(0);
                    bookBgmMedia = new MediaBaseEntity();
                    // objId is the book id here, while selectPageBgm puts the bgm row id in the
                    // same field.
                    bookBgmMedia.objId = bookId;
                    bookBgmMedia.eventAudioUrlArray = new ArrayList<>();
                    HashMap<String, String> audioDic = new HashMap<String, String>();
                    audioDic.put("media_id",
                            mCursor.getString(mCursor
                                    .getColumnIndex("book_bgm")));
                    audioDic.put("fileName",
                            mCursor.getString(mCursor
                                    .getColumnIndex("media_local_path")));
                    // The same fixed string under media_pwd is also put into selectPageBgm's entry
                    // and into the second slot of selectBookLinkData's media map.
                    audioDic.put("media_pwd", "MEDIA_PASSWORD_PLACEHOLDER");
                    audioDic.put("st",
                            mCursor.getString(mCursor
                                    .getColumnIndex("book_bgm_start")));
                    audioDic.put("et",
                            mCursor.getString(mCursor
                                    .getColumnIndex("book_bgm_end")));
                    audioDic.put("loop_count",
                            mCursor.getString(mCursor
                                    .getColumnIndex("book_bgm_loop")));
                    bookBgmMedia.eventAudioUrlArray.add(audioDic);
                    // Event type 8 marks book-wide background music; selectPageBgm uses 9 for page
                    // music. eventValue holds the media id, which the join makes equal to
                    // book_bgm.
                    bookBgmMedia.eventType = 8;
                    bookBgmMedia.eventValue = mCursor.getString(mCursor
                            .getColumnIndex("media_id"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return bookBgmMedia;
    }

    /**
     * 查询绘本页面音乐
     */
    public MediaBaseEntity selectPageBgm(int bookId, int pageNo) {
        // Returns null when the page has no music row, when its media or the book's display row is
        // missing from the join, or when the query fails. Only the first matching row is used.
        MediaBaseEntity pageBgmMedia = null;
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            String sql = "select bi.book_page_bgm_loop, pb.*, ml.media_local_path from book_viewer_info bi, book_page_bgm pb , media_list ml where bi.book_id = pb.bgm_book_id and ml.media_id = pb.bgm_media_id and ml.media_book_id = pb.bgm_book_id and pb.bgm_book_id = ? and pb.bgm_book_page = ?";
            String[] paramArr = new String[]{String.valueOf(bookId),
                    String.valueOf(pageNo)};
            Cursor mCursor = db.rawQuery(sql, paramArr);
            if (mCursor != null) {
                int count = mCursor.getCount();
                if (count > 0) {
                    mCursor.moveToPosition(0);
                    pageBgmMedia = new MediaBaseEntity();
                    pageBgmMedia.objId = mCursor.getInt(mCursor
                            .getColumnIndex("bgm_id"));
                    pageBgmMedia.pageNo = mCursor.getInt(mCursor
                            .getColumnIndex("bgm_book_page"));
                    pageBgmMedia.eventAudioUrlArray = new ArrayList<>();
                    HashMap<String, String> audioDic = new HashMap<String, String>();
                    audioDic.put("media_id",
                            mCursor.getString(mCursor
                                    .getColumnIndex("bgm_media_id")));
                    audioDic.put("fileName",
                            mCursor.getString(mCursor
                                    .getColumnIndex("media_local_path")));
                    audioDic.put("media_pwd", "MEDIA_PASSWORD_PLACEHOLDER");
                    audioDic.put("st",
                            mCursor.getString(mCursor
                                    .getColumnIndex("bgm_start")));
                    audioDic.put("et",
                            mCursor.getString(mCursor
                                    .getColumnIndex("bgm_end")));
                    // The loop count comes from the book's display row (book_page_bgm_loop), not
                    // from the page-music row, so every page of a book shares it.
                    audioDic.put("loop_count",
                            mCursor.getString(mCursor
                                    .getColumnIndex("book_page_bgm_loop")));
                    pageBgmMedia.eventAudioUrlArray.add(audioDic);
                    // Event type 9 marks page music. The audio entry uses bgm_start and bgm_end as
                    // st and et.
                    pageBgmMedia.eventType = 9;
                    pageBgmMedia.eventValue = mCursor.getString(mCursor
                            .getColumnIndex("bgm_media_id"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return pageBgmMedia;
    }

    /********************** 其他信息查询 开始 **********************/

    /**
     * 查询绘本链接默认显示信息
     */
    public SparseArray<LinkSetting> selectLinkSetting(int bookId) throws SQLException {
        // The result is keyed by link type, so each type has at most one setting. If two rows
        // share a type, the later row in cursor order replaces the earlier one.
        SparseArray<LinkSetting> resultArr = new SparseArray<>();
        try {
            Cursor mCursor = DownloadDBTool.getInstance().query(TABLE_BOOK_LINK_SETTING, null, "link_book_id = " + bookId, null, null, null, null);
            if (mCursor != null) {
                int resultCount = mCursor.getCount();
                if (resultCount > 0) {
                    for (int i = 0; i < resultCount; i++) {
                        mCursor.moveToPosition(i);
                        LinkSetting ls = new LinkSetting();
                        ls.setLinkSettingId(mCursor.getInt(mCursor.getColumnIndex("link_setting_id")));
                        ls.setLinkBlink(mCursor.getInt(mCursor.getColumnIndex("link_blink")));
                        ls.setLinkBookId(mCursor.getInt(mCursor.getColumnIndex("link_book_id")));
                        ls.setLinkType(mCursor.getInt(mCursor.getColumnIndex("link_type")));
                        ls.setLinkDisplay(mCursor.getInt(mCursor.getColumnIndex("link_display")));
                        ls.setLinkBorderColor(mCursor.getString(mCursor.getColumnIndex("link_border_color")));
                        ls.setLinkFillColor(mCursor.getString(mCursor.getColumnIndex("link_fill_color")));
                        ls.setLinkBorderOpacity(mCursor.getInt(mCursor.getColumnIndex("link_border_opacity")));
                        ls.setLinkFillOpacity(mCursor.getInt(mCursor.getColumnIndex("link_fill_opacity")));
                        resultArr.put(ls.getLinkType(), ls);
                    }
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get link setting error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return resultArr;
    }

    /**
     * 查询绘本指定页面上的链接媒体信息
     */
    public ArrayList<MediaBaseEntity> selectBookLinkData(int bookId, int pageno) {
        // Builds the on-page media list in two steps. It first loads the book's whole media map,
        // then turns each matching link on the page into a MediaBaseEntity through
        // additionalMediaInfo.
        ArrayList<MediaBaseEntity> resultArr = new ArrayList<MediaBaseEntity>();
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            // Maps media id (as a string) to a two-element list: the local path, then the fixed
            // string used as the decrypt key. additionalMediaInfo relies on exactly two elements
            // and skips lookups whose list has a different size.
            HashMap<String, ArrayList<String>> mediaMap = new HashMap<String, ArrayList<String>>();

            String sql = "select media_id,media_local_path from media_list where media_book_id = ?";
            String[] paramArr = new String[]{String.valueOf(bookId)};
            Cursor mCursor = db.rawQuery(sql, paramArr);
            if (mCursor != null) {
                int count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    ArrayList<String> mediaInfo = new ArrayList<String>();
                    mediaInfo.add(mCursor.getString(mCursor.getColumnIndex("media_local_path")));
                    mediaInfo.add("MEDIA_PASSWORD_PLACEHOLDER");
                    String mId = mCursor.getString(mCursor.getColumnIndex("media_id"));
                    mediaMap.put(mId, mediaInfo);
                }
                mCursor.close();

            }

            // A link is kept when its show type is 1 and its event type is 1 or 7, or when its
            // event type is 2, whatever its show type. Rows come back in link_audio_order within
            // the page.
            String sqlLink = "select * from book_link where link_book_id = ? and link_page = ? and ((link_show_type = ? and (link_event_type = ? or link_event_type = ?)) or (link_event_type = ?)) order by link_page, link_audio_order";
            String[] linkParamArr = new String[]{String.valueOf(bookId), String.valueOf(pageno), String.valueOf(1), String.valueOf(1), String.valueOf(7), String.valueOf(2)};
            Cursor mc = db.rawQuery(sqlLink, linkParamArr);
            if (mc != null) {
                int count = mc.getCount();
                for (int i = 0; i < count; i++) {
                    mc.moveToPosition(i);
                    MediaBaseEntity mediaBase = additionalMediaInfo(mediaMap, mc);
                    resultArr.add(mediaBase);
                }
                mc.close();
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed. The list is still returned and may hold only
            // the links converted before the failure.
            e.printStackTrace();
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return resultArr;
    }

    /**
     * Fills position, show and event fields from the link row, then resolves file paths through
     * mediaMap: by showValue for show types 3 to 5, and by eventValue or by each audio segment for
     * the event types. A media id missing from the map leaves the path and key fields unset rather
     * than failing.
     */
    private MediaBaseEntity additionalMediaInfo(HashMap<String, ArrayList<String>> mediaMap, Cursor mc) {
        MediaBaseEntity mediaBase = new MediaBaseEntity();
        mediaBase.objId = mc.getInt(mc.getColumnIndex("link_id"));
        mediaBase.pageNo = mc.getInt(mc.getColumnIndex("link_page"));
        mediaBase.positionX = mc.getFloat(mc.getColumnIndex("link_position_x"));
        mediaBase.positionY = mc.getFloat(mc.getColumnIndex("link_position_y"));
        mediaBase.positionW = mc.getFloat(mc.getColumnIndex("link_position_w"));
        mediaBase.positionH = mc.getFloat(mc.getColumnIndex("link_position_h"));
        mediaBase.showType = mc.getInt(mc.getColumnIndex("link_show_type"));
        mediaBase.showValue = mc.getString(mc.getColumnIndex("link_show_value"));
        mediaBase.eventType = mc.getInt(mc.getColumnIndex("link_event_type"));
        mediaBase.eventValue = mc.getString(mc.getColumnIndex("link_event_value"));

        // Show types 3, 4 and 5 carry a media id in showValue. Type 5 also reads the show font
        // colour and size.
        if (3 == mediaBase.showType || 4 == mediaBase.showType || 5 == mediaBase.showType) {
            ArrayList<String> valueArr = mediaMap.get(mediaBase.showValue);
            if (valueArr != null && valueArr.size() == 2) {
                mediaBase.showFilePath = valueArr.get(0);
                mediaBase.mediaDecryptKey = valueArr.get(1);
            }
            if (5 == mediaBase.showType) {
                mediaBase.showFontColor = mc.getString(mc.getColumnIndex("link_show_font_color"));
                mediaBase.showFontSize = mc.getInt(mc.getColumnIndex("link_show_font_size"));
            }
        }

        // Event type 2 holds several audio segments. "12_0_5|13_2_8" yields two entries: media_id
        // 12 with st 0 and et 5, then media_id 13 with st 2 and et 8. Each entry also gets a
        // fileName and media_pwd when its id is in mediaMap.
        if (2 == mediaBase.eventType) {
            mediaBase.eventAudioOrder = mc.getInt(mc.getColumnIndex("link_audio_order"));
            mediaBase.eventAudioUrlArray = new ArrayList<>();
            // 多段音频以"|"分隔，每段格式为 媒体id_开始_结束
            String[] evtValueArr = mc.getString(mc.getColumnIndex("link_event_value")).split("\\u007c");
            for (String value : evtValueArr) {
                HashMap<String, String> audioInfo = new HashMap<>();
                String[] audioValueArr = value.split("_");
                String meidaId = "";
                // A segment that does not split into exactly three parts gets no media_id, st or
                // et.
                if (audioValueArr.length == 3) {
                    meidaId = String.valueOf(audioValueArr[0]);
                    audioInfo.put("media_id", meidaId);
                    audioInfo.put("st", String.valueOf(audioValueArr[1]));
                    audioInfo.put("et", String.valueOf(audioValueArr[2]));
                }
                ArrayList<String> valueArr = mediaMap.get(meidaId);
                if (valueArr != null && valueArr.size() == 2) {
                    audioInfo.put("fileName", String.valueOf(valueArr.get(0)));
                    audioInfo.put("media_pwd", String.valueOf(valueArr.get(1)));
                }
                // Every segment adds an entry, even when its media was not found, so the list
                // keeps one entry per segment in the stored order.
                mediaBase.eventAudioUrlArray.add(audioInfo);

            }
        } else if (3 == mediaBase.eventType) {
            // Event type 3 is a single whole audio file, with st and et set to "0". The entry is
            // added only when the media id is found, so the list can be empty.
            mediaBase.eventAudioUrlArray = new ArrayList<>();
            HashMap<String, String> audioInfo = new HashMap<String, String>();
            ArrayList<String> valueArr = mediaMap.get(mediaBase.eventValue);
            if (valueArr != null && valueArr.size() == 2) {
                audioInfo.put("media_id", mediaBase.eventValue);
                audioInfo.put("st", "0");
                audioInfo.put("et", "0");
                audioInfo.put("fileName", String.valueOf(valueArr.get(0)));
                audioInfo.put("media_pwd", String.valueOf(valueArr.get(1)));
                mediaBase.eventAudioUrlArray.add(audioInfo);
            }
        } else if (4 == mediaBase.eventType || 5 == mediaBase.eventType || 6 == mediaBase.eventType) {
            // Event types 4, 5 and 6 resolve eventValue to a file path and decrypt key. When the
            // show side also set a key, this one replaces it.
            ArrayList<String> valueArr = mediaMap.get(mediaBase.eventValue);
            if (valueArr != null && valueArr.size() == 2) {
                mediaBase.eventFilePath = String.valueOf(valueArr.get(0));
                mediaBase.mediaDecryptKey = String.valueOf(valueArr.get(1));
            }
            // Event type 6 also carries its own font colour and size, read from the link's event
            // font columns.
            if (6 == mediaBase.eventType) {
                mediaBase.eventFontColor = mc.getString(mc.getColumnIndex("link_event_font_color"));
                mediaBase.eventFontSize = mc.getInt(mc.getColumnIndex("link_event_font_size"));
            }
        }
        return mediaBase;
    }

    /**
     * 查询绘本目录
     */
    public ArrayList<BookMenu> selectBookMenu(int bookId) {
        ArrayList<BookMenu> menuList = new ArrayList<BookMenu>();
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            String sql = "select * from book_menu where menu_book_id = ? order by menu_order";
            String[] paramArr = new String[]{String.valueOf(bookId)};
            Cursor mCursor = db.rawQuery(sql, paramArr);
            if (mCursor != null) {
                int count = mCursor.getCount();
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    BookMenu bookMenu = new BookMenu();
                    bookMenu.setMenuId(mCursor.getInt(mCursor.getColumnIndex("menu_id")));
                    bookMenu.setMenuOrder(mCursor.getInt(mCursor.getColumnIndex("menu_order")));
                    bookMenu.setMeunLevel(mCursor.getInt(mCursor.getColumnIndex("menu_level")));
                    bookMenu.setMenuPage(mCursor.getInt(mCursor.getColumnIndex("menu_page")));
                    bookMenu.setMenuValue(mCursor.getString(mCursor.getColumnIndex("menu_value")));
                    menuList.add(bookMenu);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return menuList;
    }

    /********************** 其他信息查询 结束 **********************/

    /********************** 下载状态变更操作 开始 **********************/

    /**
     * 修改书本下载状态
     */
    public void changeBookDownloadStatus(int bookId, int userId, int status)
            throws SQLException {
        // Sets only pdf_status for one book and one member, through the tool's own update helper.
        // No database handle is opened here.
        LogTool.logDown("修改下载状态：" + bookId + "下载状态：" + status);
        ContentValues cv = new ContentValues();
        cv.put("pdf_status", status);
        DownloadDBTool.getInstance().update(
                TABLE_DOWN_INFO,
                cv,
                "book_id = " + bookId + " AND member_id = " + userId, null);
    }

    /**
     * 修改书本下载状态
     */
    public void changeBookDownloadStatusWithDb(SQLiteDatabase db, int bookId,
                                               int userId, int status) throws SQLException {
        // Same update on the caller's handle, so it joins whatever transaction the caller has
        // open, and nothing is opened or closed here.
        LogTool.logDown("修改下载状态：" + bookId + "下载状态：" + status);
        ContentValues cv = new ContentValues();
        cv.put("pdf_status", status);
        db.update(
                TABLE_DOWN_INFO,
                cv,
                "book_id = " + bookId + " AND member_id = " + userId, null);

    }

    /**
     * 批量修改书籍下载状态
     */
    public void changeBookDownloadStatusByList(
            Vector<BookDownloadInfo> items, int status) throws SQLException {
        // Each item is updated on its own, with no transaction around the loop. If one update
        // throws, items already updated keep the new status and the rest keep the old one.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("pdf_status", status);
            // The same ContentValues, holding only pdf_status, is used for every row. Only the
            // where clause changes per item.
            for (BookDownloadInfo item : items) {
                db.update(
                        TABLE_DOWN_INFO,
                        cv,
                        "book_id = " + item.bookId + " AND member_id = "
                                + item.memberId, null);
            }
        } catch (Exception e) {
            throw new SQLException("fail to change book download status by list", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }

    }

    /**
     * 进度修改
     */
    public void changeBookDownloadProgress(int bookId, int userId,
                                           int progress) throws SQLException {
        // Writes only pdf_progress for one book and member. The status columns are left alone.
        ContentValues cv = new ContentValues();
        cv.put("pdf_progress", progress);
        DownloadDBTool.getInstance().update(
                TABLE_DOWN_INFO,
                cv,
                "book_id = " + bookId + " AND member_id = " + userId, null);
    }

    /**
     * 进度修改
     */
    public void changeBookDownloadProgressWithDB(SQLiteDatabase db, int bookId,
                                                 int userId, int progress) {
        // Progress update on the caller's handle. Unlike the other variant, it declares no
        // SQLException.
        ContentValues cv = new ContentValues();
        cv.put("pdf_progress", progress);
        db.update(
                TABLE_DOWN_INFO,
                cv,
                "book_id = " + bookId + " AND member_id = " + userId, null);
    }

    /**
     * 修改文件下载状态为下载成功
     */
    public void changeFileDownloadStatusOk(
            BookFileDownloadInfo bookFileDownloadInfo) throws SQLException {
        // Marks every row of this book with the same file_url as downloaded. Status 1 takes the
        // row out of getAllDownloadFile and getMediaJumpFile, and getDownloadProgress counts it as
        // loaded.
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            cv.put("download_status", 1);
            db.update(
                    TABLE_DOWN_FILE,
                    cv,
                    "file_book_id = "
                            + bookFileDownloadInfo.bookId + " AND file_url = ?",
                    new String[]{String.valueOf(bookFileDownloadInfo.fileUrl)});
            // Type 7 is a video piece. Its video_piece row is also marked loaded, and
            // piece_m3u8_status is reset to 0. That row is matched where piece_url equals this
            // file's URL without the book folder ("files/pdf/<book_file>/") put before it.
            if (bookFileDownloadInfo.fileType == 7) {
                cv.clear();
                cv.put("piece_load_status", 1);
                cv.put("piece_m3u8_status", 0);
                db.update(
                        TABLE_VIDEO_PIECE,
                        cv,
                        "piece_book_id = "
                                + bookFileDownloadInfo.bookId + " AND piece_url = ?",
                        new String[]{bookFileDownloadInfo.fileUrl.split("/", 4)[3]});
            }
        } catch (Exception e) {
            throw new SQLException("change file download status error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 更新数据库中书本更新状态
     */
    public void changeUpdateStatus(int bookId, int updateStatus, int infoStatus)
            throws SQLException {
        // Matches on book_id alone, so the update and info status change for every member's row of
        // that book.
        ContentValues cv = new ContentValues();
        cv.put("update_status", updateStatus);
        cv.put("book_info_status", infoStatus);
        DownloadDBTool.getInstance().update(TABLE_DOWN_INFO, cv,
                "book_id = " + bookId, null);
    }

    /**
     * 将所有正在下载或等待下载修改为暂停状态
     */
    public void changeAllDownloadingToPause() throws SQLException {
        // Every row in status 1 or 4, for every book and member, is moved to status 2. Rows in any
        // other status are left unchanged.
        ContentValues cv = new ContentValues();
        cv.put("pdf_status", 2);
        DownloadDBTool.getInstance().update(
                TABLE_DOWN_INFO,
                cv,
                "pdf_status = 1 OR pdf_status = 4", null);
    }

    /********************** 下载状态变更操作 结束 **********************/

    /********************** 下载信息添加操作 开始 **********************/

    /**
     * 添加下载信息
     */
    public void addDownloadInfo(SQLiteDatabase db, BookDownloadInfo mBookDownloadInfo)
            throws SQLException {
        // Inserts on the caller's handle without checking for an existing row.
        // getDownloadInfoWithDefaultCheck reads first and calls this only when no row was found.
        if (mBookDownloadInfo != null) {
            ContentValues cv = new ContentValues();
            cv.put("book_id", mBookDownloadInfo.bookId);
            cv.put("member_id", mBookDownloadInfo.memberId);
            cv.put("media_progress",
                    mBookDownloadInfo.mediaProgress);
            cv.put("pdf_progress", mBookDownloadInfo.pdfProgress);
            cv.put("media_status", mBookDownloadInfo.mediaStatus);
            cv.put("pdf_status", mBookDownloadInfo.pdfStatus);
            cv.put("update_status", mBookDownloadInfo.pdfStatus);
            cv.put("download_time", mBookDownloadInfo.downloadTime);
            db.insert(TABLE_DOWN_INFO, null, cv);
        }
    }

    /**
     * 获取下载信息
     */
    public BookDownloadInfo getDownloadInfo(SQLiteDatabase db, int bookId,
                                            int userId) throws SQLException {
        // Returns null when no row exists. Only the first matching row is turned into an object.
        BookDownloadInfo mBookDownloadInfo = null;
        Cursor mCursor = db.query(TABLE_DOWN_INFO, null,
                "book_id = " + bookId + " AND member_id = " + userId, null,
                null, null, null);
        if (mCursor != null) {
            int count = mCursor.getCount();
            if (count > 0) {
                mCursor.moveToPosition(0);
                mBookDownloadInfo = createBookDownloadInfoFromCursor(mCursor);
            }
            mCursor.close();
        }
        return mBookDownloadInfo;
    }

    /**
     * Rows read from the table always get isOffline = false, shidu = true, pageNo = 1 and openFlag
     * = false. These fields are not columns, and callers overwrite them.
     */
    private BookDownloadInfo createBookDownloadInfoFromCursor(
            Cursor mCursor) {
        BookDownloadInfo mBookDownloadInfo = new BookDownloadInfo(
                (mCursor.getInt(mCursor
                        .getColumnIndex("book_id"))),
                mCursor.getInt(mCursor
                        .getColumnIndex("member_id")),
                mCursor.getInt(mCursor
                        .getColumnIndex("media_progress")),
                mCursor.getInt(mCursor
                        .getColumnIndex("pdf_progress")),
                mCursor.getInt(mCursor
                        .getColumnIndex("media_status")),
                mCursor.getInt(mCursor
                        .getColumnIndex("pdf_status")),
                mCursor.getInt(mCursor
                        .getColumnIndex("update_status")),
                mCursor.getInt(mCursor
                        .getColumnIndex("book_info_status")),
                mCursor.getLong(mCursor
                        .getColumnIndex("download_time")), false,
                true, 1, false);
        return mBookDownloadInfo;
    }

    /**
     * 设置书本下载时间
     */
    public Object[] setBookDownloadTime(int bookId) throws SQLException {
        // Copies the book's book_update_time into download_time, then sets update_status 0 and
        // book_info_status 1. It returns what it read, so the caller gets the update time, page
        // count and file URL without a second query.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        long bookUpdateTime = 0;
        // These defaults are returned as they are when the book has no display row: time 0, one
        // page and an empty URL. The update below still runs, writing download_time 0.
        int bookPage = 1;
        String bookFileUrl = "";
        try {
            Cursor c = db.query(TABLE_BOOK_INFO, new String[]{
                    "book_update_time", "book_page",
                    "book_file_url"},
                    "book_id = " + bookId, null, null, null, null);
            if (c != null) {
                // The loop keeps the last matching row. addBookInfo keeps one row per book, so
                // normally only one is read.
                while (c.moveToNext()) {
                    bookUpdateTime = c.getLong(c
                            .getColumnIndex("book_update_time"));
                    bookPage = c.getInt(c
                            .getColumnIndex("book_page"));
                    bookFileUrl = c.getString(c
                            .getColumnIndex("book_file_url"));
                }
                c.close();
            }

            ContentValues cv = new ContentValues();
            cv.put("download_time", bookUpdateTime);
            cv.put("update_status", 0);
            cv.put("book_info_status", 1);
            // The update matches book_id only, so every member's download row for this book
            // receives the new time and status.
            db.update(TABLE_DOWN_INFO, cv, "book_id = "
                    + bookId, null);
        } catch (Exception e) {
            throw new SQLException("fail to set book download time", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        // The array holds a Long, an Integer and a String, in that order, so callers must cast
        // each element by position.
        return new Object[]{bookUpdateTime, bookPage, bookFileUrl};
    }

    /********************** 下载信息添加操作 结束 **********************/

    /**
     * 获取下载信息，不存在则添加一条
     */
    public BookDownloadInfo getDownloadInfoWithDefaultCheck(int bookId, int userId, boolean isOffLine, boolean shidu, int pageNo, boolean openFlag) throws SQLException {
        // Reads the member's row for this book or creates one, with the open, the read and a
        // possible insert on a single handle. The caller's isOffLine, shidu, pageNo and openFlag
        // are applied in both cases.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            BookDownloadInfo mBookDownloadInfo = null;
            Cursor c = db.query(TABLE_DOWN_INFO, null, "book_id = " + bookId + " AND member_id = " + userId, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    mBookDownloadInfo = createBookDownloadInfoFromCursor(c);
                }
                c.close();
            }
            // No row exists yet, so a zeroed one is inserted and returned with the caller's flags
            // already set.
            if (mBookDownloadInfo == null) {
                mBookDownloadInfo = insertDefaultDownloadInfo(bookId, userId, db, isOffLine, shidu, pageNo, openFlag);
            } else {
                // The values read back are shidu true and isOffline false (see
                // createBookDownloadInfoFromCursor), so both take the caller's value.
                if (mBookDownloadInfo.shidu) {
                    mBookDownloadInfo.shidu = shidu;
                }
                if (!mBookDownloadInfo.isOffline) {
                    mBookDownloadInfo.isOffline = isOffLine;
                }
                // pageNo and openFlag always take the caller's values.
                mBookDownloadInfo.pageNo = pageNo;
                mBookDownloadInfo.openFlag = openFlag;
            }
            return mBookDownloadInfo;
        } catch (Exception e) {
            throw new SQLException("fail to get download info with default check", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 添加默认下载信息
     */
    public BookDownloadInfo insertDefaultDownloadInfo(int bookId, int userId, SQLiteDatabase db, boolean isOffLine, boolean shidu, int pageNo, boolean openFlag) throws SQLException {
        // Every stored counter and status starts at 0, with download time 0L. Only the four flags
        // passed in differ between calls.
        BookDownloadInfo mBookDownloadInfo = new BookDownloadInfo(bookId, userId, 0, 0, 0, 0, 0, 0, 0L, isOffLine, shidu, pageNo, openFlag);
        addDownloadInfo(db, mBookDownloadInfo);
        return mBookDownloadInfo;
    }

    /********************** 删除书籍信息操作 开始 **********************/

    /**
     * 删除指定bookId的所有书本相关数据
     */
    public void removeBookDataById(int bookId) throws SQLException {
        // Nine deletes run one by one without a transaction. If one throws, the tables deleted
        // before it stay emptied for this book and the rest keep their rows. download info rows
        // are removed for every member of the book.
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            db.delete(TABLE_DOWN_INFO, "book_id = " + bookId,
                    null);
            db.delete(TABLE_DOWN_FILE, "file_book_id = "
                    + bookId, null);
            db.delete(TABLE_BOOK_LINK, "link_book_id = "
                    + bookId, null);
            db.delete(TABLE_BOOK_LINK_SETTING, "link_book_id"
                    + " = " + bookId, null);
            db.delete(TABLE_BOOK_MENU, "menu_book_id = "
                    + bookId, null);
            db.delete(TABLE_BOOK_PAGE_BGM, "bgm_book_id = "
                    + bookId, null);
            db.delete(TABLE_BOOK_INFO, "book_id = " + bookId,
                    null);
            db.delete(TABLE_MEDIA_LIST, "media_book_id = "
                    + bookId, null);
            db.delete(TABLE_VIDEO_PIECE, "piece_book_id = "
                    + bookId, null);
        } catch (Exception e) {
            throw new SQLException("remove book data error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /**
     * 清空所有下载书籍的数据
     */
    public void clearAllBook() throws SQLException {
        SQLiteDatabase db = DownloadDBTool.getInstance().openDatabase();
        try {
            // "1 = 1" matches every row, so each of the nine tables is emptied for all books and
            // members. As in removeBookDataById, there is no transaction across the deletes.
            db.delete(TABLE_DOWN_INFO, "1 = 1", null);
            db.delete(TABLE_BOOK_INFO, "1 = 1", null);
            db.delete(TABLE_BOOK_LINK, "1 = 1", null);
            db.delete(TABLE_BOOK_LINK_SETTING, "1 = 1", null);
            db.delete(TABLE_BOOK_MENU, "1 = 1", null);
            db.delete(TABLE_BOOK_PAGE_BGM, "1 = 1", null);
            db.delete(TABLE_DOWN_FILE, "1 = 1", null);
            db.delete(TABLE_MEDIA_LIST, "1 = 1", null);
            db.delete(TABLE_VIDEO_PIECE, "1 = 1", null);
        } catch (Exception e) {
            throw new SQLException("clear all book error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
    }

    /********************** 删除书籍信息操作 结束 **********************/

    /**
     * 书本所有下载文件的总大小
     */
    public long getMediaSize(SQLiteDatabase db, int bookId) {
        // Sums file_size over all of the book's download rows, downloaded or not. The aggregate
        // gives a single row, so the loop reads one value.
        String sql = "select sum(file_size) file_size from book_download_file where file_book_id = ?";
        String[] param = new String[]{String.valueOf(bookId)};
        long mediaSize = 0;
        Cursor c = db.rawQuery(sql, param);
        if (c != null) {
            while (c.moveToNext()) {
                mediaSize = c.getLong(c
                        .getColumnIndex("file_size"));
            }
            c.close();
        }
        return mediaSize;
    }


    /**
     * Filters on media id only, not on the book, so the first row with that id from any book
     * supplies the path. Returns null when no row matches.
     */
    public String getMediaLocalPath(int mediaId) throws SQLException {
        String mediaLocalPath = null;
        try {
            Cursor mCursor = DownloadDBTool.getInstance().query(TABLE_DOWN_FILE, null,
                    "file_media_id = " + mediaId, null, null,
                    null, null);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToPosition(0);
                    mediaLocalPath = mCursor.getString(mCursor
                            .getColumnIndex("file_local_path"));
                }
                mCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get media local path error", e);
        } finally {
            DownloadDBTool.getInstance().closeDatabase();
        }
        return mediaLocalPath;
    }

    /************************* 下载进度操作 开始 **************************/

    /**
     * 获取下载进度
     */
    public float getDownloadProgress(SQLiteDatabase db, int bookId, long loadOffset) throws SQLException {
        // Groups the book's download rows by type and status. Page files (types 1 to 3) are
        // counted by number and media files (types 4 to 7) by bytes; any nonzero status counts as
        // loaded. Rows of any other type, or with no type, are left out of both sums.
        int loadCount = 0;
        int unLoadCount = 0;
        long loadFileSize = 0;
        long unLoadFileSize = 0;
        String sql = "select file_type, download_status, count(download_status) file_count ,sum(file_size) file_size from book_download_file where file_book_id = ? group by file_type, download_status";
        Cursor mCursor = db.rawQuery(sql, new String[]{String.valueOf(bookId)});
        if (mCursor != null) {
            int count = mCursor.getCount();
            for (int i = 0; i < count; i++) {
                mCursor.moveToPosition(i);
                int fileType = mCursor.getInt(mCursor.getColumnIndex("file_type"));
                int fileStatus = mCursor.getInt(mCursor.getColumnIndex("download_status"));
                int fileCount = mCursor.getInt(mCursor.getColumnIndex("file_count"));
                long fileSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
                // 类型1~3按文件个数计算，类型4~7按文件大小计算
                if (fileType == 1
                        || fileType == 2
                        || fileType == 3) {
                    // A status of 0 means the file is not downloaded, which matches the filter
                    // getAllDownloadFile uses for pending rows.
                    if (fileStatus == 0) {
                        unLoadCount += fileCount;
                    } else {
                        loadCount += fileCount;
                    }
                } else if (fileType == 4
                        || fileType == 5
                        || fileType == 6
                        || fileType == 7) {
                    if (fileStatus == 0) {
                        unLoadFileSize += fileSize;
                    } else {
                        loadFileSize += fileSize;
                    }
                }
            }
            mCursor.close();
        }
        return calculateProgress(loadOffset, loadCount, unLoadCount, loadFileSize, unLoadFileSize);
    }

    /**
     * Each half is worth at most 50 points. With 30 of 40 page files loaded, (30 / 40 × 0.5) × 100
     * = 37.5, truncated to 37. With 200 of 1000 media bytes loaded and loadOffset 100, (300 / 1000
     * × 0.5) × 100 = 15. The result is 52.
     */
    private float calculateProgress(long loadOffset, int loadCount,
                                    int unLoadCount, long loadFileSize, long unLoadFileSize) {
        int loadPdfProgress, loadMdrProgress;
        // 修改pdf进度
        if ((loadCount + unLoadCount) == 0) {
            loadPdfProgress = 0;
        } else {
            loadPdfProgress = (int) (((loadCount * 1.0f)
                    / (loadCount + unLoadCount) * 0.5f) * 100);
            // The cap keeps the page half at 50 or less; the pieces are not weighted by size.
            if (loadPdfProgress > 50) {
                loadPdfProgress = 50;
            }
        }
        // 修改媒体进度
        if ((loadFileSize + unLoadFileSize) == 0) {
            // A book with no media bytes reuses the page share for the media half. 37 page points
            // then give 74 in total, so page files alone can reach 100.
            loadMdrProgress = loadPdfProgress;
        } else {
            // loadOffset is added to the loaded bytes but not to the total, so it can count a
            // partly downloaded file. The cap of 50 keeps an offset from pushing the media half
            // over its share.
            loadMdrProgress = (int) ((((loadFileSize + loadOffset) * 1.0f)
                    / (loadFileSize + unLoadFileSize) * 0.5f) * 100);
            if (loadMdrProgress > 50) {
                loadMdrProgress = 50;
            }
        }
        return (loadPdfProgress + loadMdrProgress);
    }

    /************************* 下载进度操作 结束 **************************/

    /**
     * 验证本地文件完整性
     *
     * @return true:验证通过 false:验证未通过
     */
    public boolean checkBookDownloadCompleted(SQLiteDatabase db, int bookId, int userId)
            throws SQLException {
        // Counts all of the book's download rows by status, but only when the book has a display
        // row and this member has a download row. Without either, the join is empty, nothing is
        // counted, and the result is false.
        int loadCount = 0;
        int unLoadCount = 0;
        // book_free_page is selected in the inner query but not read, and every file type is
        // counted, including rows with no file_type.
        String sql = "select df.download_status download_status, count(df.download_status) file_count from (select vi.book_id, vi.book_free_page from book_viewer_info vi inner join book_download_info di on vi.book_id = di.book_id where di.book_id = ? and di.member_id = ?) bkinfo inner join book_download_file df on bkinfo.book_id = df.file_book_id  group by df.download_status";
        Cursor mCursor = db.rawQuery(sql, new String[]{String.valueOf(bookId), String.valueOf(userId)});
        if (mCursor != null) {
            int count = mCursor.getCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    mCursor.moveToPosition(i);
                    if (mCursor.getInt(mCursor.getColumnIndex("download_status")) == 0) {
                        unLoadCount += mCursor.getInt(mCursor.getColumnIndex("file_count"));
                    } else {
                        loadCount += mCursor.getInt(mCursor.getColumnIndex("file_count"));
                    }
                }
            }
            mCursor.close();
        }
        // Complete means at least one file is downloaded and none is still pending. A book with no
        // download rows at all therefore fails the check.
        return loadCount > 0 && unLoadCount == 0;
    }
}

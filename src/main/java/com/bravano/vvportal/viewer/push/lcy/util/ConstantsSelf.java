/*
 * Process-wide static state and constants for the book reader. The mutable statics hold the open
 * book's details, page numbers, per-page media link lists, background music paths, the shared link
 * MediaPlayer and two lists of video boxes, so every part of the program sees whatever the last
 * writer set. init() resets the book-wide collections and flags between books, and pauseAllVideo
 * and pauseAllMusic act on the shared players. The final ints and strings are codes and names that
 * senders and receivers must share: broadcast actions, extra keys, display styles, link formats,
 * event kinds and audio modes.
 */
package com.bravano.vvportal.viewer.push.lcy.util;

import android.media.MediaPlayer;
import android.util.SparseArray;

import com.bravano.vvportal.viewer.linkentity.BookMenu;
import com.bravano.vvportal.viewer.linkentity.LinkSetting;
import com.bravano.vvportal.viewer.push.lcy.entity.BookMedia;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaLink;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkVideoBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConstantsSelf {

    /*****************************************************************************/
    /*************    媒体文件相关    ****************************/
    /*****************************************************************************/

    // 媒体链接播放器
    public static MediaPlayer linkMusicPlayer = new MediaPlayer();

    /**
     * Current book details; init() resets only bookId among these fields, so name, intro, cover,
     * charge and price keep their last values until overwritten.
     */
    public static String bookName = null;
    public static String bookIntr = null;
    public static String bookCover = null;
    public static boolean backgroundMusicPlaying = false;
    public static int bookId = 0;
    public static int userId = 0;
    public static int bookCharge = 0;
    public static double bookCurrentPrice;
    public static int bookFreePages;
    public static int pdfTotalpages = 0;
    public static boolean isOffLineRead = false;
    public static boolean isInBook = false;
    public static boolean isFreeRead = false;


    //上次阅读的页
    public static int lastReadPage = 0;
    //目前阅读的页面是第几页
    public static int nowPageNo = 0;
    public static int lastPageNo = 0;

    public static int LINK_BLINK_TIME = 500;

    /**
     * Five distinct codes from 0 to 4, so a receiver can tell the message kinds apart with a
     * switch; the values have to stay unique.
     */
    public static class PlayQYCFMusicMessage {
        // 一个音乐播放完毕
        public final static int ONE_MUSIC_PLAY_END = 0;
        // 一个链接播放完毕
        public final static int ONE_LINK_PLAY_END = 1;
        // 一页音乐播放完毕
        public final static int ONE_PAGE_PLAY_END = 2;
        // 显示链接
        public final static int SHOW_LINK = 3;
        //下载文件
        public final static int LODING_FILE = 4;
    }


    // 目录是否存在
    public static boolean isHavingOutLine = false;
    // 是否拥有封面
    public static boolean isHavingCover = false;

    public static boolean mediaOpen = false;
    public static boolean inBackground = false;

    // 横竖屏
    public static boolean isLand;
    // 是否自动播放
    public static boolean isAutoPlay = false;

    // 图书所有的目录
    public static ArrayList<BookMenu> bookMenuArray = null;

    // 图书本地资源map
    public static Map<Integer, BookMedia> bookAllMediaFileKey = null;

    // pdf大小,高宽
    public static int pdfWidth;
    /**
     * pdfWidth, pdfHeight, screenWidth, screenHeight, isLand and gotoPage have no initializer, so
     * they start at 0 or false until a caller sets them.
     */
    public static int pdfHeight;

    // 屏幕高宽
    public static int screenWidth;
    public static int screenHeight;

    // 页面所有信息
    public static List<MediaLink> nowPageAllMediaLink = null;
    /**
     * With nowPageAllMediaLink these form a previous, current and next page window; all three
     * start null and init() does not reset them.
     */
    public static List<MediaLink> lastPageAllMediaLink = null;
    public static List<MediaLink> nextPageAllMediaLink = null;


    /**
     * A SparseArray maps int keys without boxing, and a key that was never put reads back as null.
     */
    public static SparseArray<String> pdfPathArr = null;

    /*************    强语成分音乐相关    ****************************/
    //强语成分音乐数据
    public static List<MediaLink> nowPageAllQYCFMusic = null;
    /**
     * Same three-page window as the media link lists, also left untouched by init().
     */
    public static List<MediaLink> lastPageAllQYCFMusic = null;
    public static List<MediaLink> nextPageAllQYCFMusic = null;

    // 图书所有强语成分(页码,媒体链接)
    public static HashMap<Integer, List<MediaLink>> bookAllQYCFMusic = null;

    /******************************************************************************/
    /**************            页数切换导航相关         *************************/
    /******************************************************************************/

    public static int allPageNo = 0;
    public static int gotoPage;


    /******************************************************************************/
    /**************            页面背景音乐相关         *************************/
    /******************************************************************************/

    public static String NOW_BOOK_BG_MUSIC_PATH;

    // 图书所有页面音乐(页码,媒体)
    public static Map<Integer, BookMedia> bookAllPageMusic = null;
    /**
     * The current page's background music as path, id and key; the LAST_PAGE_ trio below holds the
     * same three kinds of value for the previous page.
     */
    public static String NOW_PAGE_BG_MUSIC_PATH = null;
    public static int NOW_PAGE_BG_MUSIC_PATH_ID = 0;
    public static String NOW_PAGE_BG_MUSIC_PATH_KEY = null;
    public static String LAST_PAGE_BG_MUSIC_PATH = null;
    public static int LAST_PAGE_BG_MUSIC_PATH_ID = 0;
    public static String LAST_PAGE_BG_MUSIC_PATH_KEY = null;


    /******************************************************************************/
    /*************    Activity 之间的通讯管理    ****************************/
    /******************************************************************************/

    // 背景音乐暂停、播放的广播
    public static final String BROADCAST_BGMUSIC_PAUSE = "com.startia.yuemenhu.viewr.push.lcy.entity.pause";
    /**
     * Broadcast action names: a receiver's IntentFilter must use the identical string, so changing
     * one on only one side stops delivery.
     */
    public static final String BROADCAST_BGMUSIC_PLAY = "com.startia.yuemenhu.viewr.push.lcy.entity.play";

    /**
     * The _USER actions are different strings from the plain pause and play ones, so a filter
     * registered for one does not receive the other.
     */
    public static final String BROADCAST_BGMUSIC_PAUSE_USER = "com.startia.yuemenhu.viewr.push.lcy.entity.pause_user";
    public static final String BROADCAST_BGMUSIC_PLAY_USER = "com.startia.yuemenhu.viewr.push.lcy.entity.play_user";


    public static class DownloadStatBroadcast {
        public final static String BROADCAST_DOWN_LOAD_PDF_OVER = "com.startia.yumenhu.viwer.push.downloadpdf.over";
        public final static String BROADCAST_DOWN_LOAD_MEDIA_OVER = "com.startia.yumenhu.viwer.push.downloadmedia.over";
        public final static String BROADCAST_DOWN_LOAD_ERROR = "com.startia.yumenhu.viwer.push.downloadpdf.error";
        public final static String BROADCAST_LODING_VIEW_SHOW = "com.startia.yumenhu.viwer.push.downloadpdf.show.view";
        public final static String BROADCAST_LODING_VIEW_HIDE = "com.startia.yumenhu.viwer.push.downloadpdf.hide.view";
        /**
         * Unlike the action strings above it, this is a plain key name rather than an action.
         */
        public final static String KEY_PAGE_NO_ARRAY = "KEY_PAGE_NO_ARRAY";
    }

    /**
     * Resets per-book data only: the outline list and book-wide maps become null, the two flags
     * false and bookId 0, while page numbers, the page window lists, screen sizes and music paths
     * keep their values.
     */
    public static void init() {
        bookMenuArray = null;
        isHavingOutLine = false;
        // bookAllMediaLink is declared further down; the order of static fields does not matter
        // inside a method body.
        bookAllMediaLink = null;
        bookAllQYCFMusic = null;
        bookAllPageMusic = null;
        isHavingCover = false;
        // Maps set to null here must be null-checked by readers until they are filled again for
        // the next book.
        bookAllMediaFileKey = null;
        bookId = 0;

        // The video box lists are emptied rather than set to null because pauseAllVideo iterates
        // them without a null check; these checks only matter if a caller replaced a list with
        // null.
        if (allQycfPVB != null) {
            allQycfPVB.clear();
        }

        if (allMrxsPVB != null) {
            allMrxsPVB.clear();
        }
    }


    /******************************************************************************/
    /*************             更换界面扭转的问题            ****************************/
    /******************************************************************************/

    public static final String KEY_MEDIA_PLAYER_LIFE_CYCLE_IS_BACKGROUND = "mediaPlayerLifeCycleIsBackGround";
    /**
     * Action name paired with the extra key above; both ends must use these constants for the
     * value to be found.
     */
    public static final String ACTION_MEDIA_PLAYER_LIFE_CYCLE_CHANGE = "mediaPlayerLifeCycleChange";


    /******************************************************************************/
    /*************   停止读取下载线程     ****************************/
    /******************************************************************************/

    public static final String ACTION_STOP_LOAD_OPEN_BOOK = "actionStopLoadOpenBook";
    public static final String ACTION_STOP_LOAD_NOT_OPEN_BOOK = "actionStopLoadNotOpenBook";

    /******************************************************************************/
    /*************   区域链接显示的样式     ****************************/
    /******************************************************************************/
    public static final int SHOW_NONE = 0;
    /**
     * SHOW_NONE is 0, the same as an int field's default, so an unset style reads as none.
     */
    public static final int SHOW_RECT_LINK = 1;
    public static final int SHOW_RECT_AUDIO = 2;
    public static final int SHOW_EMBED_VIDEO = 3;
    public static final int SHOW_EMBED_IMAGE = 4;
    public static final int SHOW_EMBED_TEXT = 5;
    public static final int SHOW_EMBED_WEB = 6;

    /******************************************************************************/
    /*************   PageLevelLinkSetting     ****************************/
    /******************************************************************************/
    public static SparseArray<LinkSetting> linkSettingList = null;
    /**
     * getLinkFormat takes an int format and looks it up in linkSettingList, which stays null until
     * some caller fills it.
     */
    public static final int FORMAT_NONE = 0;
    public static final int FORMAT_SHOW_LINK = 1;
    public static final int FORMAT_SHOW_AUDIO = 2;
    public static final int FORMAT_SHOW_IMAGE = 3;
    public static final int FORMAT_SHOW_AUDIO_FIRST = 4;
    public static final int FORMAT_SHOW_AUDIO_SECOND = 5;


    /**
     * Returns null in three cases: the list is null, the list is empty, or it has no entry for
     * format. Example: with only key 1 stored, getLinkFormat(2) gives null.
     */
    public static LinkSetting getLinkFormat(int format) {
        LinkSetting ls = null;
        if (linkSettingList != null && linkSettingList.size() > 0) {
            ls = linkSettingList.get(format);
        }
        return ls;
    }


    /******************************************************************************/
    /*************   视频播放相关     ****************************/
    /******************************************************************************/
    public static ArrayList<PageLinkVideoBox> allMrxsPVB = new ArrayList<PageLinkVideoBox>();

    //当前的页面所有的视频
    public static ArrayList<PageLinkVideoBox> allQycfPVB = new ArrayList<PageLinkVideoBox>();

    //是否在全屏播放音频或者视频
    public static boolean isInFullScreeenAudioOrVideo = false;

    /**
     * Calls pauses() on every box in allQycfPVB, then in allMrxsPVB; both lists are created at
     * class load, an empty list is simply skipped, and a list set to null would throw here.
     */
    public static void pauseAllVideo() {
        for (PageLinkVideoBox pageLinkVideoBox : allQycfPVB) {
            pageLinkVideoBox.pauses();
        }
        for (PageLinkVideoBox pageLinkVideoBox : allMrxsPVB) {
            pageLinkVideoBox.pauses();
        }
    }

    public static void pauseAllMusic() {
        // linkMusicPlayer is created once at class load and shared by every caller; MediaPlayer
        // only accepts pause() in the started, paused or playback-completed states.
        linkMusicPlayer.pause();
    }


    // 图书所有媒体链接
    public static HashMap<Integer, List<MediaLink>> bookAllMediaLink = null;

    /******************************************************************************/
    /*************  全局关键字控制  ****************************/
    /******************************************************************************/

    public static final String KEY_LOOP_COUNT = "loop_count";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_AUDIO_VOLUME = "audioVolume";
    public static final String KEY_AUDIO_ENTIRY = "audioEntiry";
    public static final String KEY_AUDIO_CURRENT_TIME = "audioCurrentTime";
    public static final String KEY_AUDIO_URL_INDEX = "audioUrlIndex";
    /**
     * The short keys "st" and "et" must match whatever data stores start and end times under them.
     */
    public static final String KEY_START_TIME = "st";
    public static final String KEY_END_TIME = "et";

    public static final String KEY_MEDIA_ID = "media_id";
    public static final String KEY_MEDIA_PWD = "media_pwd";

    /*****************************************************************************/
    /*************    事件相关    ****************************/
    /*****************************************************************************/
    public static final int AUDIO_BUTTON_HIGHLIGHTED_NONE = 0;
    /**
     * The SHOW values below reuse 1 to 3 for image, loop and bgm, so a highlight code and a show
     * code for the same kind compare equal.
     */
    public static final int AUDIO_BUTTON_HIGHLIGHTED_IMAGE = 1;
    public static final int AUDIO_BUTTON_HIGHLIGHTED_LOOP = 2;
    public static final int AUDIO_BUTTON_HIGHLIGHTED_BGM = 3;

    public static final int AUDIO_BUTTON_SHOW_IMAGE = 1;
    public static final int AUDIO_BUTTON_SHOW_LOOP = 2;
    public static final int AUDIO_BUTTON_SHOW_BGM = 3;


    /**
     * EVENT_NONE is 0, matching an int's default, so an unset event reads as none.
     */
    public static final int EVENT_NONE = 0;
    public static final int EVENT_TO_PAGE = 1;
    public static final int EVENT_RECT_AUDIO = 2;
    public static final int EVENT_FULL_AUDIO = 3;
    public static final int EVENT_FULL_VIDEO = 4;
    public static final int EVENT_FULL_IMAGE = 5;
    public static final int EVENT_FULL_TEXT = 6;
    public static final int EVENT_FULL_WEB = 7;
    public static final int EVENT_BOOK_BGM = 8;
    public static final int EVENT_PAGE_BGM = 9;

    /*****************************************************************************/
    /*************    bgm相关    ****************************/
    /*****************************************************************************/

    public static final int AUDIO_MODE_NONE = 0;
    /**
     * Every mode except NONE and RECT_LINK_CLICK has a BACK_ counterpart in 7 to 11, though not in
     * the same order: LOOP 1 pairs with 8, RECT_AUDIO_CLICK 3 with 7.
     */
    public static final int AUDIO_MODE_LOOP = 1;
    public static final int AUDIO_MODE_RECT_LINK_CLICK = 2;
    public static final int AUDIO_MODE_RECT_AUDIO_CLICK = 3;
    public static final int AUDIO_MODE_BOOK_BGM = 4;
    public static final int AUDIO_MODE_PAGE_BGM = 5;
    public static final int AUDIO_MODE_IMAGE_BUTTON = 6;

    public static final int AUDIO_MODE_BACK_RECT_AUDIO_CLICK = 7;
    public static final int AUDIO_MODE_BACK_LOOP = 8;
    public static final int AUDIO_MODE_BACK_BOOK_BGM = 9;
    public static final int AUDIO_MODE_BACK_PAGE_BGM = 10;
    public static final int AUDIO_MODE_BACK_IMAGE_BUTTON = 11;


    public static final int MESSAGE_MUSIC_URL_PLAY_PROGRESS = 0;


    /*****************************************************************************/
    /*************    media相关    ****************************/
    /*****************************************************************************/
    public static final String ACTION_AUDIO_CHANGE_PROGRESS_VOLUME_PLAY = "audichangeprogressvolumeplay";
    /**
     * These strings are broadcast action names; the int ACTION_AUDIO_ values below are separate
     * numeric codes with no tie to them.
     */
    public static final String ACTION_AUDIO_DECODE_SUCCESS = "audiodecodesuccess";
    public static final String ACTION_AUDIO_PLAY_COMPLETED = "audioPlayCompleted";
    public static final String ACTION_AUDIO_PLAY_PAUSE = "audioPlayPause";
    public static final int ACTION_AUDIO_INIT = 1;

    public static final int ACTION_AUDIO_PLAY = 2;
    public static final int ACTION_AUDIO_PAUSE = 3;
    public static final int ACTION_AUDIO_CHANGE_PROGRESS_PLAY = 4;
    public static final int ACTION_AUDIO_CHANGE_VOLUME_PLAY = 5;
    public static final int ACTION_AUDIO_UPDATE_PROGRESS = 5;


    /*****************************************************************************/
    /*************    图片下载预览相关    ****************************/
    /*****************************************************************************/
    public static final String DEF_IMG_KEY = "default_img_key";
}

/*
 * Collects the download feature's constants: server endpoint addresses, integer status and type
 * codes, local file and folder names, file suffixes and string keys. Everything is a static final
 * field, split between the outer class and three nested static classes. The endpoint strings are
 * joined from constant parts, so they are compile-time constants that the compiler copies into
 * each class that uses them. Any class that compares against these numbers depends on their exact
 * values.
 */
package com.bravano.vvportal.download;

public class DownloadConst {

    /* 相关api地址*/
    public static final String API_DIR = "http://portal-api.example/";
    public static final String API_OSS_DIR = "http://oss-files.example/";
    
    /**
     * Each editor endpoint is API_DIR plus a path, so changing API_DIR moves all of these
     * endpoints and the video endpoint below together.
     */
    public static final String API_BOOK_VIEW_INFO = API_DIR+"index.php/manager/editor/getBookInfo";
    public static final String API_BOOK_LINKLIST = API_DIR+"index.php/manager/editor/getAllLinklist";
    public static final String API_BOOK_MEDIALIST = API_DIR+"index.php/manager/editor/getMediaList";
    public static final String API_BOOK_LINKSETTING = API_DIR+"index.php/manager/editor/getLinkSetting";
    public static final String API_BOOK_BOOKMENU = API_DIR+"index.php/manager/editor/getBookMenu";
    public static final String API_BOOK_PAGEBGM = API_DIR+"index.php/manager/editor/getPageBgm";
    
    public static final String API_BOOK_VIDEO_PIECE =API_DIR+ "index.php/manager/video_api/get_file";
    
    public static final String DL_FILEURL = "files/pdf/";    
    
    public static final int SERVER_HAVING_COVER = 1; //服务器加工图片成功，有封面
    public static final int SERVER_MENU_VISIBLE = 2; //目录是否可见

    public static final int REQUEST_SUCCESS = 1; //请求成功
    
    /**
     * The data kinds are numbered 0 to 3, and 0 is the default rather than a kind of data.
     */
    public static final int  DL_JSON_DEFAULT = 0;
    public static final int DL_JSON_LINK = 1;
    public static final int DL_JSON_MEDIA= 2;
    public static final int DL_JSON_MENU = 3;
    
    /**
     * Each two-state pair below uses 0 for the negative state and 1 for the positive one.
     */
    public static final int BOOK_UPDATE_STATUS_NOT_NEED_UPDATE = 0;
    public static final int BOOK_UPDATE_STATUS_NEED_UPDATE = 1;
    
    public static final int BOOK_INFO_STATUS_NOT_GET_INFO = 0;
    public static final int BOOK_INFO_STATUS_HAS_GET_INFO = 1;
    
    /**
     * These download states are plain codes: WAIT is 4 although it is listed after OK, so the
     * numbers should be compared by equality and not read as an order.
     */
    public static final int BOOK_DOWNLOAD_NO = 0;
    public static final int BOOK_DOWNLOAD_START = 1;
    public static final int BOOK_DOWNLOAD_STOP = 2;
    public static final int BOOK_DOWNLOAD_OK = 3;
    public static final int BOOK_DOWNLOAD_WAIT = 4;
    
    /**
     * The file type codes run from 0 to 8 with 0 meaning none, and plain PDF and PDF_A each have
     * their own code.
     */
    public static final int FILE_TYPE_NONE = 0;
    public static final int FILE_TYPE_FONT = 1;
    public static final int FILE_TYPE_PDF = 2;
    public static final int FILE_TYPE_PDF_A = 3;
    public static final int FILE_TYPE_IMAGE = 4;
    public static final int FILE_TYPE_TEXT = 5;
    public static final int FILE_TYPE_AUDIO = 6;
    public static final int FILE_TYPE_VIDEO = 7;
    public static final int FILE_TYPE_M3U8 = 8;
    

    public static final int FILE_DOWNLOAD_STATUS_NO = 0;
    public static final int FILE_DOWNLOAD_STATUS_OK = 1;
    
    /**
     * These three keys are strings, not numeric codes, so sender and reader must use the same
     * text.
     */
    public static final String JUMP_FINISH_KEY_LINK_ID = "jumpLinkId";
    public static final String JUMP_FINISH_KEY_PAGE_NUM = "jumpPageNo";
    public static final String JUMP_FINISH_KEY_EVENT_TYPE = "jumpEventType";
    
    public static final int JUMP_TYPE_NONE = 0;
    public static final int JUMP_TYPE_PDF = 1;
    public static final int JUMP_TYPE_MEDIA= 2;
    
    
    /* 下载时相关常量*/
    public static final String DL_PDFDIR = "file/";
    /**
     * The folder names end in a slash, so a file name can be appended directly: DL_PDFDIR + "a"
     * gives "file/a".
     */
    public static final String DL_PDFAUTHDIR = "auth/";
    /**
     * Each suffix includes its leading dot, so it is appended to a bare name.
     */
    public static final String DL_SAVE_PDFAUTH_SUFFIX = ".pa";
    public static final String DL_SAVE_VIDEOLIST_SUFFIX = ".m3u8";

    public static final String DL_DATAFILE = "data.zip";
    public static final String DL_FONTFILE = "font.zip";
    public static final String DL_SAVE_FONT_SUFFIX = ".zip";

    public static final String DL_SAVE_PDFREAUTH_SUFFIX = ".repa";
    public static final String DL_SAVE_PDFBODY_SUFFIX = ".pb";
    
    public static final String DL_MENU_DATA_FILE = "menu.txt";
    
    public static final String DL_MEDIA_DATA_FILE = "media.txt";
    public static final String DL_MEDIA_PASSWORD = "MEDIA_PASSWORD_PLACEHOLDER";
    
    public static final String DL_LINK_DATA_FILE = "link.txt";
    public static final String DL_MEDIA_CRYPT_SUFFIX = ".crypt";
    
    /**
     * 9999999 fits easily within the int range.
     */
    public static final int MAX_BOOK_PAGENO = 9999999;
    
    /* 指定书中跳转事件类型 */
    public static class TypeEvent{
        /**
         * The event codes run from 0 (no event) to 9.
         */
        public static final int TYPE_TO_NONE = 0;
        public static final int TYPE_TO_PAGE = 1;
        public static final int TYPE_TO_AUDIO = 2;
        public static final int TYPE_TO_AUDIO_FULL = 3;
        public static final int TYPE_TO_VIDEO_FULL = 4;
        public static final int TYPE_TO_IMAGE_FULL = 5;
        public static final int TYPE_TO_TEXT_FULL = 6;
        public static final int TYPE_TO_WEB_FULL = 7;
        public static final int TYPE_TO_BOOK_BGM = 8;
        public static final int TYPE_TO_PAGE_BGM = 9;
    }
    
    /* 书中链接类型 */
    public static class TypeShow{
        /**
         * The link display codes start at 1 and have no 0 code, unlike TypeEvent.
         */
        public static final int TYPE_RECT = 1;
        public static final int TYPE_AUDIO = 2;
        public static final int TYPE_VIDEO = 3;
        public static final int TYPE_IMAGE = 4;
        public static final int TYPE_TEXT = 5;
        public static final int TYPE_WEB = 6;
    }
    
    /**
     * The media numbering differs from the FILE_TYPE codes: audio is 1 here but FILE_TYPE_AUDIO is
     * 6, so a code from one set cannot stand for the other.
     */
    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_IMAGE = 3;
    public static final int MEDIA_TYPE_TEXT = 4;
    
    
    /* 相关格式常量*/
    public static class Format{
        
        /**
         * The suffix includes its leading dot.
         */
        public static final String CACHE_FILE_SUFFIX = ".temp";
    }
    
}

/*
 * Holds the app's shared constants: server base addresses and the request prefixes built from
 * them, endpoint names (some paired with numeric ids), local directory and file names, integer
 * codes for statuses and types, and short string tokens used as action names and as keys for
 * passing values. There are no methods and no mutable state; every field is static final. String
 * and int fields set from constant expressions are inlined by the Java compiler into the classes
 * that read them, so changing a value requires rebuilding those classes. Numbers repeat across
 * groups, so compare a value only against constants from its own group.
 */
package com.bravano.vvportal;

/**
 * Every member is a static constant, so callers read values as Const.NAME and never need an
 * instance.
 */
public class Const {

    public static final String BASE_URL = "http://api.bookportal.example/";

    public static final String BASE_OSS_URL = "http://oss.bookportal.example/";

    /**
     * Built by concatenating a path onto BASE_URL, so this and IMG_URL both follow any change to
     * BASE_URL. The endpoint names below carry no host or path of their own.
     */
    public static final String API_URL = BASE_URL + "index.php/manager/data/";

    public static final String IMG_URL = BASE_URL + "files/image/";

    public static final String SHARE_URL = "http://apps.bookshare.example/app/app.html";

    public static final String REDIRECT_URL = "http://203.0.113.12/redirect";

    /**
     * Some endpoints come as pairs: the name string and an int id. The ids run 0 to 7 with each
     * used once, so a switch on the id can tell the results of these calls apart.
     */
    public static final String API_GET_HOME_DATA = "getHomeData";
    public static final int API_ID_GET_HOME_DATA = 0;

    public static final String API_GET_INDEX = "getIndex";
    public static final int API_ID_GET_INDEX = 1;

    public static final String API_GET_RANK_LIST = "getRankList";
    public static final int API_ID_GET_RANK_LIST = 2;

    public static final String API_GET_USER_INFO = "getUserInfo";
    public static final int API_ID_GET_USER_INFO = 3;

    public static final String API_GET_MESSAGE = "getMessage";
    public static final int API_ID_GET_MESSAGE = 4;

    /**
     * This pair's name and id do not share a stem; they pair by position, so id 5 goes with the
     * consumptionRecord name.
     */
    public static final String API_GET_BUY_LIST = "consumptionRecord";
    public static final int API_ID_GET_BUYED = 5;

    public static final String API_GET_KEYWORD = "getKeyword";
    public static final int API_ID_GET_KEYWORD = 6;

    public static final String API_GET_BOOK_INFO = "getBookInfo";
    public static final String API_GET_INDEX_BOOK = "getIndexBook";
    public static final String API_GET_SERIES_INFO = "getSeriesInfo";
    public static final String API_GET_SERIES_BOOK = "getSeriesBook";
    public static final String API_SAVE_INFO = "saveUserInfo";
    public static final String API_GET_BOOK_ID_BY_SERIES = "getBookIdBySeries";
    public static final String API_GET_PARENT_INDEX_BOOK = "getParentBook";
    /**
     * Id 7 is declared after several names that have no id of their own; by name it goes with
     * API_GET_BOOK_ID_BY_SERIES. A new id should take 8 to keep the ids unique.
     */
    public static final int API_ID_GET_BOOK_ID = 7;
    public static final String API_GET_UPDATE_LIST = "findUpdatedBook";

    public static final String API_GET_SEARCH_RESULT = "search";

    public static final String API_REGIST = "regist";
    public static final String API_GET_CODE = "getCode";
    public static final String API_VERIFY = "verify";
    public static final String API_CHANGE = "change";
    public static final String API_BIND_PN = "bindPN";

    public static final String API_SET_TOKEN = "setToken";
    public static final String API_LOGIN = "login";
    public static final String API_QQ_LOGIN = "qqlogin";
    public static final String API_LOGOUT = "logout";
    public static final String API_GET_USER_ID = "getUserId";

    public static final String API_SEND_VIEW_RECORD = "viewRecord";
    public static final String API_SEND_FAV_RECORD = "favRecord";

    /**
     * The product is 3,600,000, well inside int range, and it is one hour if read as milliseconds.
     * Widening the factors much further would need a long to avoid overflow.
     */
    public static final int API_INTERVAL = 60 * 60 * 1000;

    /**
     * A string marker, separate from the int STATUS_SUCCESS further down. Compare string results
     * with equals against this field and int status codes against the other; the two are never
     * interchangeable.
     */
    public static final String API_SUCCESS = "success";

    public static final String KEY_TOKEN = "token";
    public static final String KEY_MEMBER = "member";

    public static final String APP_BOOK_DIR = "book";
    public static final String APP_IMG_CACHE_DIR = "imgcache";
    public static final String APP_HEAD_IMG_DIR = "headimg";

    /**
     * Zero means not collected, so an int field left at Java's default of 0 already reads as
     * COLL_NOT_COLL.
     */
    public static final int COLL_NOT_COLL = 0;
    public static final int COLL_COLL = 1;

    public static final int USER_BOOK_PREVIEW = 1;//试读
    public static final int USER_BOOK_NO_PREVIEW = 2;//非试读

    /**
     * This group starts at 1, as do several below (gender, login status, validity, message
     * status). An unset int field defaults to 0, which matches none of their values.
     */
    public static final int TOKEN_NOT_SENDED = 1;
    public static final int TOKEN_SENDED = 2;

    /**
     * The PAY_STATUS codes run 0 to 3 and the PAYED codes below run 1 to 4, so equal numbers mean
     * different things. For example, PAY_STATUS_FAIL and PAYED_NOT_PAYED are both 1, and
     * PAY_STATUS_CONFIRM is 3 while PAYED_CONFIRM is 4.
     */
    public static final int PAY_STATUS_OPEN = 0;//不收费书籍,直接下载使用
    public static final int PAY_STATUS_FAIL = 1;//未购买,充值不成功
    public static final int PAY_STATUS_SUCCESS = 2;//充值成功,可以使用
    public static final int PAY_STATUS_CONFIRM = 3;//充值已确认

    /**
     * Zero is the downloaded state, so an int field that was never assigned also compares equal to
     * BOOK_CHARGE_STATUS_DOWNLOADED.
     */
    public static final int BOOK_CHARGE_STATUS_DOWNLOADED = 0;//已下载
    public static final int BOOK_CHARGE_STATUS_NEED_DOWNLOAD = 1;//需要下载(包括需要预览)
    public static final int BOOK_CHARGE_STATUS_NEED_BUY = 2;//需要购买
    public static final int BOOK_CHARGE_STATUS_NEED_LOGIN = 3;//需要登录

    public static final int PAYED_NOT_PAYED = 1;
    public static final int PAYED_PAYED = 2;
    public static final int PAYED_WAITED = 3;
    public static final int PAYED_CONFIRM = 4;

    public static final int ITEM_TYPE_BOOK = 1;
    public static final int ITEM_TYPE_SERIES = 2;

    /**
     * The values 0 to 3 are distinct but not declared in numeric order: DISCOVER is 1 and
     * BOOKSHELF is 2.
     */
    public static final int RECOMMEND = 0;
    public static final int BOOKSHELF = 2;
    public static final int DISCOVER = 1;
    public static final int PERSONAL = 3;

    public static final int ACT_TYPE_WELCOME = 0;
    public static final int ACT_TYPE_SHOP = 1;
    public static final int ACT_TYPE_SINGLE = 2;

    /**
     * Banner sizes use 0 to 3 and locations use 1 to 2. CHANNEL_BANNER_NORMAL and
     * CHANNEL_LOCATION_REC are both 1, so a banner value cannot be tested against a location
     * constant.
     */
    public static final int CHANNEL_BANNER_LARGE = 0;
    public static final int CHANNEL_BANNER_NORMAL = 1;
    public static final int CHANNEL_BANNER_SMALL = 2;
    public static final int CHANNEL_BANNER_SLIDER = 3;
    public static final int CHANNEL_LOCATION_REC = 1;
    public static final int CHANNEL_LOCATION_DIS = 2;


    /**
     * Two location codes, 1 and 2, for bookshelf items; they share numbers with the bottom-type
     * codes that follow, so the two groups must not be mixed.
     */
    public static final int BS_ITEM_LOCATION_BSS = 1;
    public static final int BS_ITEM_LOCATION_BS = 2;

    /**
     * The four bottom types take 1 to 4 in declaration order, and 0 matches none of them.
     */
    public static final int BS_BOTTOM_TYPE_DOWNLOAD = 1;
    public static final int BS_BOTTOM_TYPE_LOGIN = 2;
    public static final int BS_BOTTOM_TYPE_BUY = 3;
    public static final int BS_BOTTOM_TYPE_DOWNLOADING = 4;

    public static final int APP_TYPE_BOOK_SHOP = 0;
    public static final int APP_TYPE_SINGLE_BOOK = 1;

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public static final int STATUS_SUCCESS = 1;

    /**
     * The name is used as spelled. These two codes are adjacent numbers, far from STATUS_SUCCESS,
     * so a status check can branch on each one separately.
     */
    public static final int STATUS_BEEN_KIECKED = 1215;
    public static final int STATUS_KICK_MEMBER = 1216;

    public static final int LOGIN_STATUS_LOGIN = 1;
    public static final int LOGIN_STATUS_LOGOUT = 2;

    public static final String HEAD_IMG_NAME = "head_img";
    public static final String TEMP_HEAD_IMG_NAME = "temp_head_img";
    public static final String CROP_HEAD_IMG_NAME = "crop_head_img";

    public static final int MORE_TYPE_BOOK = 0;
    public static final int MORE_TYPE_CATE = 1;
    public static final int MORE_TYPE_PARENT_CATE = 2;

    /**
     * Held as a String, not an int, so comparisons with a book id string need equals rather than
     * ==.
     */
    public static final String DBK = "111";//default book id

    /**
     * Types use 1 to 3 and actions use 1 to 2. Bind has a type but no matching action value.
     */
    public static final int REGIST_CHANGE_TYPE_REG = 1;
    public static final int REGIST_CHANGE_TYPE_CHA = 2;
    public static final int REGIST_CHANGE_TYPE_BIND = 3;
    public static final int REGIST_CHANGE_ACTION_REG = 1;
    public static final int REGIST_CHANGE_ACTION_CHA = 2;

    public static final int DIALOG_TYPE_LOGIN = 0;
    public static final int DIALOG_TYPE_MOD_PASSWORD = 1;

    /**
     * ERROR_CODE_SYS and ERROR_PAY_NOT_HAS are both 0. A code of 0 alone cannot tell them apart,
     * so the caller's context decides which one is meant.
     */
    public static final int ERROR_CODE_SYS = 0;
    public static final int ERROR_PAY_HAS = 1;
    public static final int ERROR_PAY_NOT_HAS = 0;

    /**
     * Another numeric-looking value kept as a String; match it as text.
     */
    public static final String MARKET_FLAG = "5";

    /**
     * The two series types are 9 and 13, not contiguous, so test each with an exact comparison
     * rather than a range.
     */
    public static final int SERIES_TYPE_OPTIONAL = 9;
    public static final int SERIES_TYPE_URL = 13;

    public static final int SELL_STATUS_SHOW = 1;
    public static final int SELL_STATUS_SELL = 2;

    /**
     * Only 1 and 2 are defined; any other number, including 0, is neither state.
     */
    public static final int VALID_INVALID = 1;//通知消息已失效
    public static final int VALID_VALID = 2;//通知消息有效

    public static final int USER_TYPE_USER = 1;
    public static final int USER_TYPE_GUEST = 2;

    public static final int MSG_STATUS_NOT_READ = 1;//未读
    public static final int MSG_STATUS_READ = 2;//已读

    public static final int VIEW_RECORD_TYPE_VIEW = 1;
    public static final int VIEW_RECORD_TYPE_READ = 2;

    /**
     * These two no-data markers use different numbers, 1 and 0, so each must be checked against
     * its own constant.
     */
    public static final int NO_MESSAGE = 1;
    public static final int NO_PURCHASE = 0;

    //微信AppKey
    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    //微博AppKey
    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    //QQ AppKey
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * A key string, kept separate from the ACTION tokens so that a key and an action value are
     * never confused.
     */
    public static final String KEY_FRAG_ACTION = "key_frag_action";

    /**
     * Charge kinds run 1 to 3 and share numbers with USER_BOOK_PREVIEW and the other two-value
     * groups, so keep each comparison within its group.
     */
    public static final int CHARGE_FREE = 1;
    public static final int CHARGE_MEMBER = 2;
    public static final int CHARGE_ALL_PAY = 3;


    /**
     * Each ACTION token must differ from every other one. Code that matches on the string value
     * cannot tell two equal tokens apart, so a new token needs a value not already used here.
     */
    public static final String ACTION_BOOK_PAY_SUCCESS = "abookpaysuc";
    public static final String ACTION_SERIES_PAY_SUCCESS = "aseriespaysuc";
    public static final String ACTION_VIEWER_BOOK_PAY_SUCCESS = "aviewerbookpaysuc";
    public static final String ACTION_VIEWER_LOGIN_SUCCESS = "aviewerloginsuc";
    public static final String ACTION_ALIPAY_PAY_SUCCESS = "aalipaysuc";
    public static final String ACTION_ALIPAY_PAY_FAIL = "aalipayfai";
    public static final String ACTION_ALIPAY_PAY_CONFIRM = "aalipaycon";

    /**
     * Matched only by exact value, so the string must be used exactly as written.
     */
    public static final String ACTION_PAY_DUNPLICATE = "apaydunplicate";
    public static final String ACTION_PAY_FRAG_GET_BOOK_SUCCESS = "apayfraggetbooksuccess";
    public static final String ACTION_PAY_FRAG_GET_SERIES_SUCCESS = "apayfraggetseriessuccess";
    public static final String ACTION_PAY_FRAG_GET_INFO_FAIL = "apayfraggetinfofail";

    public static final String ACTION_INIT_USER_SUCCESS = "ainitus";
    public static final String ACTION_INIT_USER_FAIL = "ainituf";

    public static final String ACTION_INIT_NET_FAIL = "ainitnf";
    public static final String ACTION_NET_CONN_NOT_WIFI = "anetconnnotwifi";

    /**
     * Get and return tokens for the same screen are declared as separate constants with different
     * values, so one code path can wait for a returned token without seeing its own request.
     */
    public static final String ACTION_BS_RETURN_DATA = "absrd";
    public static final String ACTION_BS_SERIES_RETURN_DATA = "absseriesrd";
    public static final String ACTION_DIS_RETURN_INDEX_DATA = "adisrindd";
    public static final String ACTION_DIS_RETURN_RANK_DATA = "adisrrand";
    public static final String ACTION_DIS_GET_INDEX_FROM_DB = "adisgindfromdb";
    public static final String ACTION_REC_RETURN_DATA = "arecrd";

    public static final String ACTION_BS_RETURN_READ_RECORD = "absrrrecord";

    public static final String ACTION_REC_REFRESH_DATA_TO_BS = "arecrefreeshdatatobs";

    public static final String ACTION_BS_GET_DATA = "absgd";
    public static final String ACTION_BS_SERIES_GET_DATA = "absseriesgd";
    public static final String ACTION_DIS_GET_INDEX_DATA = "adisgindd";
    public static final String ACTION_DIS_GET_RANK_DATA = "adisgrand";
    public static final String ACTION_REC_GET_DATA = "arecgd";


    public static final String ACTION_SEARCH_RETURN_KEYWORD = "asearrkey";
    public static final String ACTION_SEARCH_RETURN_RECORD = "asearrrec";
    public static final String ACTION_SEARCH_GET_KEYWORD = "aseargkey";
    public static final String ACTION_SEARCH_GET_RECORD = "aseargrec";

    /**
     * Worker results come as success and fail pairs whose values differ by their last letter, for
     * example awmores and awmoref.
     */
    public static final String ACTION_WORKER_MORE_SUCCESS = "awmores";
    public static final String ACTION_WORKER_MORE_FAIL = "awmoref";

    public static final String ACTION_WORKER_BS_SUCCESS = "awbssu";
    public static final String ACTION_WORKER_BS_FAIL = "awbsfa";
    public static final String ACTION_WORKER_DETAIL_SUCCESS = "awdets";
    public static final String ACTION_WORKER_DETAIL_FAIL = "awdetf";
    public static final String ACTION_WORKER_REC_SUCCESS = "awrecs";
    public static final String ACTION_WORKER_REC_FAIL = "awrecf";
    public static final String ACTION_WORKER_LOGIN_SUCCESS = "awlogins";
    public static final String ACTION_WORKER_LOGIN_FAIL = "awloginf";

    public static final String ACTION_WORKER_THIRD_LOGIN_SUCCESS = "awthirdlogins";
    public static final String ACTION_WORKER_THIRD_LOGIN_FAIL = "awthirdloginf";
    public static final String ACTION_WORKER_THIRD_LOGIN_KICK_MEMBER = "awthirdloginkickmember";
    public static final String ACTION_WORKER_THIRD_LOGIN_BIND_PN = "awthirdloginbindpn";

    public static final String ACTION_THIRD_LOGIN_SET_BTN_TRUE = "athirdloginsetbtntrue";

    public static final String ACTION_WORKER_DIS_INDEX_SUCCESS = "awdisinds";
    public static final String ACTION_WORKER_DIS_INDEX_FAIL = "awdisindf";
    public static final String ACTION_WORKER_DIS_RANK_SUCCESS = "awdisrans";
    public static final String ACTION_WORKER_DIS_RANK_FAIL = "awdisranf";
    public static final String ACTION_WORKER_EDIT_INFO_SUCCESS = "aweditinfos";
    public static final String ACTION_WORKER_EDIT_INFO_FAIL = "aweditinfof";
    public static final String ACTION_WORKER_REGIST_ONE_SUCCESS = "awregistones";
    public static final String ACTION_WORKER_REGIST_ONE_FAIL = "awregistonef";
    public static final String ACTION_WORKER_REGIST_TWO_SUCCESS = "awregisttwos";
    public static final String ACTION_WORKER_REGIST_TWO_FAIL = "awregisttwof";
    public static final String ACTION_WORKER_REGIST_MODIFY_PASS_SUCCESS = "awmodifypass";
    public static final String ACTION_WORKER_REGIST_MODIFY_PASS_FAIL = "awmodifypasf";
    /**
     * Personal-screen requests and replies come as get/return pairs, one for messages and one for
     * purchases.
     */
    public static final String ACTION_PER_GET_MSG = "apergmsg";
    public static final String ACTION_PER_RETURN_MSG = "aperrmsg";
    public static final String ACTION_PER_GET_PURCHASE = "apergpur";
    public static final String ACTION_PER_RETURN_PURCHASE = "aperrpur";

    public static final String ACTION_WORKER_SEARCH_KEYWORD_SUCCESS = "awsearkeyws";
    public static final String ACTION_WORKER_SEARCH_KEYWORD_FAIL = "awsearkeywf";
    public static final String ACTION_WORKER_SEARCH_SEARCH_SUCCESS = "awsearsears";
    public static final String ACTION_WORKER_SEARCH_SEARCH_FAIL = "awsearsearf";

    public static final String ACTION_WORKER_PERSONAL_USER_INFO_SUCCESS = "awperuseris";
    public static final String ACTION_WORKER_PERSONAL_USER_INFO_FAIL = "awperuserif";
    public static final String ACTION_WORKER_PERSONAL_BUYED_SUCCESS = "awperbuys";
    public static final String ACTION_WORKER_PERSONAL_BUYED_FAIL = "awperbuyf";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_MESSAGE_SUCCESS = "awpermesmsgs";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_MESSAGE_FAIL = "awpermesmsgf";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_PERSONAL_SUCCESS = "awpermespers";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_PERSONAL_FAIL = "awpermesperf";

    public static final String ACTION_ALIPAY_SUCCESS_TO_PURCHASE = "aasuctopur";

    public static final String ACTION_ADD_COLL_TO_BS = "aaddcolltobs";
    public static final String ACTION_CHANGE_COLL_TO_PURCHASE = "adecoltopur";
    public static final String ACTION_BOOK_DETAIL_ADD_COLL_SUCCESS = "abdetailaddcolao";
    public static final String ACTION_BOOK_DETAIL_DEL_COLL_SUCCESS = "abdetaildelcolao";
    public static final String ACTION_SERIES_DETAIL_ADD_COLL_SUCCESS = "aserdetailaddcolao";
    public static final String ACTION_SERIES_DETAIL_DEL_COLL_SUCCESS = "aserdetaildelcolao";
    public static final String ACTION_GET_NOT_EXIST_ITEM_SUCCESS = "agetnotexistitemsuc";
    public static final String ACTION_LOGIN_SUCCESS = "aloginsuc";
    public static final String ACTION_LOGOUT_SUCCESS = "alogoutsuc";
    public static final String ACTION_CLEAR_CACHE_SUCCESS = "aclearcachesuc";
    public static final String ACTION_REC_START_GALLERY = "arecstartga";
    public static final String ACTION_REC_STOP_GALLERY = "arecstopga";

    /**
     * Key names for the download id and progress values that go with the ACTION_DOWNLOAD tokens
     * below.
     */
    public static final String KEY_DOWNLOAD_ID = "keydownid";
    public static final String KEY_DOWNLOAD_PROGRESS = "keydownprog";

    public static final String ACTION_DOWNLOAD_ERROR = "adownerror";
    public static final String ACTION_DOWNLOAD_OK = "adownok";
    public static final String ACTION_DOWNLOAD_START = "adownstart";
    public static final String ACTION_DOWNLOAD_WAIT = "adownwait";
    public static final String ACTION_DOWNLOAD_STOP = "adownstop";
    public static final String ACTION_DOWNLOAD_UPDATE_PROGRESS = "adownupprog";

    /**
     * Keys and actions for the data fragment share one prefix in their names, but their values use
     * different forms: short codes for the keys and longer underscored strings for the actions.
     */
    public static final String KEY_DATA_FRAG_DATA = "kdfd";
    public static final String KEY_DATA_FRAG_DATA_2 = "kdfd2";
    public static final String KEY_DATA_FRAG_IGNORE_FLAG = "kdfignoreflag";
    public static final String ACTION_DATA_FRAG_CLEAR_DETAIL_BM = "action_df_clear_detail_bm";
    public static final String ACTION_DATA_FRAG_GET_SINGLE_BOOK = "action_df_get_single_book";
    public static final String ACTION_DATA_FRAG_RETURN_SINGLE_BOOK = "action_df_return_single_book";

    public static final String ACTION_HAS_GOT_PURCHASE = "ahasgotpurchase";

    public static final String KEY_BS_UPDATE_FLAG = "bsdataupdateflag";

    public static final String KEY_BOOKSHELF_ITEM_ID = "kbsitemi";
    public static final String KEY_BOOKSHELF_ITEM_TYPE = "kbsitemtype";
    public static final String KEY_BOOKSHELF_MEMBER_ID = "kbsmembi";
    public static final String KEY_BOOKSHELF_POSITION = "kbsposi";
    public static final String KEY_BOOKSHELF_SERIES_ID = "kbsseriei";
    public static final String KEY_BOOKSHELF_TYPE = "kbstype";

    public static final String KEY_DETAIL_DATA_INIT_FLAG = "kddatainitflag";
    /**
     * The value has a capital P; lookups by this key are case-sensitive and must use this exact
     * string.
     */
    public static final String KEY_DETAIL_DATA_LAST_PAGE = "kddatalastPage";
    public static final String KEY_DETAIL_ITEM_ID = "kditei";
    public static final String KEY_DETAIL_ITEM_OBJ = "kditeobj";
    public static final String KEY_DETAIL_ITEM_POSITION = "kditepos";
    public static final String KEY_DETAIL_ITEM_TYPE = "kditet";
    public static final String KEY_DETAIL_MEMBER_ID = "kdmemi";
    public static final String KEY_DETAIL_WORKER_ID = "kdwi";

    public static final String KEY_PURCHASE_COLL = "kpurchasecoll";
    public static final String KEY_PURCHASE_ID = "kpurchaseid";
    public static final String KEY_PURCHASE_TYPE = "kpurchasetype";


    public static final String ACTION_BEEN_KICK = "abeenkick";
    public static final String ACTION_KICK_MEMBER = "akickmember";

    /**
     * An endpoint name declared among the action tokens; it belongs with the API names, not the
     * ACTION tokens.
     */
    public static final String API_RELEASE_DEVICE = "releaseDevice";
    public static final String ACTION_CLOSE_BS_SERIES = "aclosebsser";

    /**
     * The endpoint name sits beside the keys and tokens for the same payment flow. Its success and
     * fail tokens differ from the similar ACTION_ALIPAY_PAY ones declared earlier.
     */
    public static final String API_ALIPAY = "alipay";

    public static final String KEY_ALIPAY_PARAM = "keyaliparam";
    public static final String KEY_ALIPAY_ACTION = "kaliact";
    public static final String ACTION_ALIPAY_ALIPAY_SUCCESS = "aalialisuc";
    public static final String ACTION_ALIPAY_ALIPAY_FAIL = "aalialifai";

    /**
     * A get token and a decrease token for the message count, kept as two separate values.
     */
    public static final String ACTION_GET_MSG_COUNT = "agetmsgc";
    public static final String ACTION_DEGRESS_MSG_COUNT = "adegmsgc";


    /**
     * One key holds the flag, four hold data, and one holds an error code. The last name is
     * spelled ERROE and is used as it stands.
     */
    public static final String KEY_WORKER_FLAG = "kwf";
    public static final String KEY_WORKER_DATA = "kwd";
    public static final String KEY_WORKER_DATA2 = "kwd2";
    public static final String KEY_WORKER_DATA3 = "kwd3";
    public static final String KEY_WORKER_DATA4 = "kwd4";
    public static final String KEY_WORKER_ERROE_CODE = "kwec";

    /**
     * Flags are grouped by tens: 10s recommend, 20s detail, 30s discover, 40s register, 50s edit,
     * 60 payment, 70s bookshelf, 80s personal, 90s search. A new flag should take the next free
     * number in its group's decade.
     */
    public static final int FLAG_WORKER_DETAIL_BOOK_INFO = 20;
    public static final int FLAG_WORKER_DETAIL_SERIES_INFO = 21;
    public static final int FLAG_WORKER_DETAIL_ADD_COLL = 22;
    public static final int FLAG_WORKER_REC_HOME_DATA = 10;
    public static final int FLAG_WORKER_BS_BUY_LIST = 71;
    public static final int FLAG_WORKER_BS_DEL_COLL = 72;
    public static final int FLAG_WORKER_BS_GET_BOOK_ID = 73;
    public static final int FLAG_WORKER_DIS_INDEX = 30;
    public static final int FLAG_WORKER_DIS_RANK_LIST = 31;
    public static final int FLAG_WORKER_EDIT_UPLOAD = 50;
    public static final int FLAG_WORKER_EDIT_LOGOUT = 51;
    public static final int FLAG_WORKER_REGIST_GET_CODE = 40;
    public static final int FLAG_WORKER_REGIST_VERIFY = 41;
    public static final int FLAG_WORKER_REGIST_REGIST = 42;
    public static final int FLAG_WORKER_REGIST_CHANGE = 43;
    public static final int FLAG_WORKER_REGIST_MODIFY_PASS = 44;
    /**
     * Follows 40 to 44 in the register decade, so the next register flag would be 46.
     */
    public static final int FLAG_WORKER_REGIST_BIND_PN = 45;


    public static final int FLAG_WORKER_SEARCH_GET_KEYWORD = 90;
    public static final int FLAG_WORKER_SEARCH_SEARCH = 91;

    public static final int FLAG_WORKER_PERSONAL_USER_INFO = 80;
    public static final int FLAG_WORKER_PERSONAL_MESSAGE_MESSAGE = 81;
    public static final int FLAG_WORKER_PERSONAL_BUYED = 82;
    public static final int FLAG_WORKER_PERSONAL_MESSAGE_PERSONAL = 83;

    /**
     * The only flag in the 60s so far; payment flags added later can use 61 upward.
     */
    public static final int FLAG_WORKER_ALIPAY_ALIPAY = 60;

}

/*
 * Turns JSON response bodies from the server into app entities, storing copies and updating shared
 * app state along the way. Most parse methods first call initJson, which builds the JSONObject and
 * saves the response's "time" through PrefsModel, then getStatus, where status 1 means success.
 * When kick checking is on, a 1215 status makes getStatus replace MyApplication.member with a
 * guest and send a broadcast before the caller sees the status. Channel, series and book arrays
 * are parsed by nested helpers that each write their level to WorkerDatabase as they finish, and
 * several parsers pass a number to DAO.updateApiTime. The check* methods read
 * MyApplication.member.preview and, when it is 2, strip entries from the given lists in place, so
 * results depend on which member is current at parse time.
 */
package com.bravano.vvportal.worker;

import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.AlipayParam;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.MyBook;
import com.bravano.vvportal.entity.MyChannel;
import com.bravano.vvportal.entity.MyMessage;
import com.bravano.vvportal.entity.MySeries;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.entity.SeriesDetailBook;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.alipay.AlipayWorker;
import com.bravano.vvportal.worker.dbworker.DAO;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseModel {

    /**
     * The three envelope keys read from responses: the integer result code, the error object and
     * the server time.
     */
    private static final String NAME_STATUS = "status";
    private static final String NAME_ERROR_MSG = "errorMessage";
    private static final String NAME_TIME = "time";

    /**
     * Returns its input unchanged, so the JSON parsed is exactly the body received; initJson and
     * parseGetUser both call it before building the JSONObject.
     */
    private static String decodeResponse(String data){
        return data;
    }

    /**
     * Malformed text makes the JSONObject constructor throw JSONException before any state
     * changes; otherwise the server time is saved on every call, even when the status later
     * reports failure.
     */
    public static JSONObject initJson(String response) throws JSONException {
        response = decodeResponse(response);
        JSONObject json = new JSONObject(response);
        setServerTime(json);
        return json;
    }

    /**
     * optInt yields 0 when "status" is missing or non-numeric, so such a response counts as
     * neither success nor a known code. The kick check runs before the value is returned, so a
     * caller that gets 1215 with checkKick true already has a guest member installed.
     */
    public static int getStatus(JSONObject json, boolean checkKick){
        int status = json.optInt(NAME_STATUS);
        checkKick(status, checkKick);
        return status;
    }

    private static void checkKick(int status, boolean checkKick) {
        // 1215: the account was kicked off, fall back to the guest member
        if(checkKick && status == 1215){
            // If the stored guest can't be loaded, setCurrentMemberGuest(null) installs a built-in
            // default member instead, so in either branch a guest replaces the kicked account; the
            // broadcast goes out in both cases.
            try {
                setMemberToGuest();
            } catch (SQLException e) {
                LogTool.logE(e);
                setCurrentMemberGuest(null);
            }
            BroadcastTool.sendBeenKick();
        }
    }

    /**
     * optLong gives 0 when "time" is absent, and that 0 is still written to PrefsModel, replacing
     * any earlier server time.
     */
    private static long setServerTime(JSONObject json){
        long time = json.optLong(NAME_TIME);
        PrefsModel.setServerTime(time);
        return time;
    }

    /**
     * Used where only the side effects of the status envelope matter: the stored server time and
     * the kick handling.
     */
    public static void parseDefaultResponse(String response) throws JSONException {
        getStatus(initJson(response), true);
    }

    public static void parseTokenResponse(String token,String response) throws JSONException, SQLException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        // Only status 1 updates the stored device token; any other status is ignored apart from
        // the kick check.
        if(status == 1){
            DAO.getInstance().updateDeviceToken();
        }
    }

    public static ArrayList<MyChannel> parseHomeData(String response) throws JSONException{
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        ArrayList<MyChannel> myChannels = null;
        if(status == 1){
            // Each parser passes its own number to updateApiTime (0 here, 1 to 7 elsewhere); it
            // runs before channel parsing, so it is recorded even if that parsing later throws.
            DAO.getInstance().updateApiTime(0);
            JSONArray channels = json.optJSONArray("data");
            myChannels = secParseChannel(channels, 1);
        }
        // A failed status or a missing "data" array still yields an empty list, so this method
        // does not return null.
        if(myChannels == null){
            myChannels = new ArrayList<>();
        }
        return myChannels;
    }

    /**
     * type is only forwarded to putChannelList: parseHomeData passes 1 and parseRankList passes 2.
     */
    private static ArrayList<MyChannel> secParseChannel(JSONArray channels, int type) throws JSONException {
        ArrayList<MyChannel> myChannels;
        // An empty or missing array returns an empty list without touching the database, so
        // channels already stored for this type are left as they were.
        if(channels == null || channels.length() == 0)
            myChannels = new ArrayList<>();
        else {
            int channelCount = channels.length();
            myChannels = new ArrayList<>();
            JSONObject channel;
            int channelId, channelType, channelOrder, channelLocation;
            String channelName, seriesAll;
            ArrayList<MySeries> mSeries;
            ArrayList<String> seriesChannelCovers;
            JSONArray seriess;
            for(int i = 0 ; i < channelCount; i++){
                channel = channels.optJSONObject(i);
                if(channel != null){
                    channelId = channel.optInt("channel_id");
                    channelName = channel.optString("channel_name");
                    channelType = channel.optInt("channel_type");
                    channelOrder = channel.optInt("channel_order");
                    channelLocation = channel.optInt("channel_position");


                    seriesAll = channel.optString("series_all");
                    seriess = channel.optJSONArray("series");
                    // secParseSeries stores each channel's series, and their books, during this
                    // loop, before the channels themselves are stored once the loop ends.
                    mSeries = secParseSeries(seriess);

                    // Collects each series' "cover" value in series order, so
                    // seriesChannelCovers.get(n) belongs to mSeries.get(n); non-object series
                    // entries were already skipped and leave no gap.
                    seriesChannelCovers = new ArrayList<>();
                    for (MySeries m : mSeries){
                        seriesChannelCovers.add(m.channelCover);
                    }
                    myChannels.add(new MyChannel(channelId, channelName, channelType, channelOrder,
                            seriesAll, channelLocation, mSeries,seriesChannelCovers));
                }
            }
            // Channels are stored only after all of them parse; a JSONException part way through
            // leaves series and books from earlier channels saved but no channel list.
            WorkerDatabase.putChannelList(myChannels, type);
        }
        return myChannels;
    }

    private static ArrayList<MySeries> secParseSeries(JSONArray series) throws JSONException {
        ArrayList<MySeries> mSeries;
        if(series == null || series.length() == 0)
            mSeries = new ArrayList<>();
        else{
            mSeries = new ArrayList<>();
            int count = series.length();
            JSONObject ser;
            int seriesId;
            String seriesName;
            int seriesCharge;
            String bookMark;
            String seriesIntro;
            String seriesCover;
            String seriesChannelCover;
            String thumbCover;
            int valid;
            int payType;
            double basePrice;
            double realPrice;
            String url;
            String bookId;
            for(int i = 0 ; i < count; i++){
                ser = series.optJSONObject(i);
                if(ser != null){
                    seriesId = ser.optInt("series_id");
                    seriesName = ser.optString("series_name");
                    // Variable names and JSON keys differ here: seriesCharge comes from
                    // "series_type", payType from "series_free" and valid from "series_use";
                    // parseSeriesInfo reads the same keys into its own variables.
                    seriesCharge = ser.optInt("series_type");
                    seriesIntro = ser.optString("series_intr");
                    seriesCover = ser.optString("series_cover");

                    valid = ser.optInt("series_use");

                    payType = ser.optInt("series_free");
                    // optDouble returns NaN for a missing or non-numeric price, and that NaN is
                    // passed on as is; the constructor takes realPrice before basePrice.
                    realPrice = ser.optDouble("series_real_price");
                    basePrice = ser.optDouble("series_base_price");
                    bookMark = ser.optString("series_label");
                    url = ser.optString("series_url");

                    seriesChannelCover = ser.optString("cover");
                    // bookId holds the raw "book_all" text unchanged; it is not split or compared
                    // with the parsed "book" array.
                    bookId = ser.optString("book_all");
                    thumbCover = ser.optString("series_thumbnail");

                    ArrayList<MyBook> mBooks = secParseBook(ser.optJSONArray("book"));
                    mSeries.add(new MySeries(seriesId, seriesName, seriesCharge, seriesIntro,
                            seriesCover,bookId, valid, payType, realPrice, basePrice,
                            bookMark, url, seriesChannelCover,mBooks,thumbCover));
                }
            }
            // Called once per channel from secParseChannel, so a response with several channels
            // stores several series lists.
            WorkerDatabase.putSeriesList(mSeries);
        }
        return mSeries;
    }

    private static ArrayList<MyBook> secParseBook(JSONArray books) throws JSONException {
        ArrayList<MyBook> mBooks;
        if(books == null || books.length() == 0)
            mBooks = new ArrayList<>();
        else{
            mBooks = new ArrayList<>();
            int count = books.length();
            JSONObject book;
            int id;
            String name;
            String cover;
            int charge;
            double basePrice;
            double realPrice;
            int valid;
            long validDate;
            String author;
            int page;
            String catlogId;
            for(int i = 0 ; i < count; i++){
                // getJSONObject throws JSONException when an entry isn't an object, aborting the
                // whole response parse, whereas the series and channel parsers use optJSONObject
                // and skip such entries.
                book = books.getJSONObject(i);
                if(book != null){
                    id = book.optInt("book_id");
                    name = book.optString("book_name");
                    charge = book.optInt("book_charge");

                    realPrice = book.optDouble("book_real_price");
                    basePrice = book.optDouble("book_base_price");

                    valid = book.optInt("book_open");
                    cover = book.optString("book_cover");
                    // "book_open_time" is kept as given, with no unit conversion, unlike the
                    // birthday in parseUser, which is multiplied by 1000.
                    validDate = book.optLong("book_open_time");

                    page = book.optInt("book_page");
                    author = book.optString("book_author");
                    // The catalogue id isn't read from this payload, so every MyBook built here
                    // carries an empty string.
                    catlogId = "";
                    mBooks.add(new MyBook(id, name, charge, realPrice, basePrice, valid, cover,
                            validDate, page, author, catlogId));
                }
            }
            // Every non-empty array is stored as soon as it is parsed, including the related books
            // of parseBookInfo, before any preview filtering is applied.
            WorkerDatabase.putBookList(mBooks);
        }
        return mBooks;
    }

    public static BookDetail parseBookInfo(String response) throws JSONException {
        // Stays null unless the status is 1 and a "book" object is present.
        BookDetail bookDetail = null;
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status == 1){
            JSONObject book = json.optJSONObject("book");
            if(book != null){
                int bid;
                String bname;
                String bauthor;
                int salesCount;
                int readCount;
                int baseReadCount;
                double baseMoney;
                double realMoney;
                String bigcover;
                String bintro;
                String bmark;
                String copyright;
                String size;
                String isbn;
                String printTime;
                int catlogId;
                int buy;
                int collect;
                JSONArray relativeBooks;
                String catlogText;
                long validTime;
                int valid;
                int police;

                bid = book.optInt("book_id");
                bname = book.optString("book_name");
                bauthor = book.optString("book_author");
                salesCount = book.optInt("saled");
                readCount = book.optInt("visited");
                baseReadCount = book.optInt("book_base_visited");
                baseMoney = book.optDouble("book_base_price");
                realMoney = book.optDouble("book_real_price");
                bigcover = book.optString("book_cover");
                bintro = book.optString("book_intr");
                bmark = book.optString("book_label");
                copyright = book.optString("book_copyright");
                size = book.optString("book_size");
                isbn = book.optString("book_isbn");
                // printTime is filled from "book_page", the same key secParseBook reads into an
                // int page count.
                printTime = book.optString("book_page");
                catlogText = book.optString("index_text");
                catlogId = book.optInt("index_id");
                collect = book.optInt("favorite");
                buy = book.optInt("payed");
                police =  book.optInt("book_charge");
                valid = book.optInt("book_open");
                validTime = book.optLong("book_open_time");
                // Related books come from the top-level "visit" array, not from inside "book".
                relativeBooks = json.optJSONArray("visit");
                ArrayList<MyBook> myRelativeBooks = secParseBook(relativeBooks);
                // Filtering runs after secParseBook has already stored the full list, so books
                // removed here for preview-2 members remain in the database.
                checkRelativeBook(myRelativeBooks);
                bookDetail = new BookDetail(bid,bname,bauthor,salesCount,baseMoney, realMoney,
                        bigcover,bintro,bmark,copyright,size,isbn,printTime,catlogText,
                        catlogId,collect,buy,myRelativeBooks,police,valid,validTime,
                        readCount,baseReadCount);
            }
        }
        return bookDetail;
    }

    public static SeriesDetail parseSeriesInfo(String response) throws JSONException {
        SeriesDetail series = null;
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status == 1){
            JSONObject serie = json.optJSONObject("series");
            if(serie != null){
                int sid;
                String sname;
                int chargeType;
                double basePrice;
                double realPrice;
                String sbigcover;
                int valid;
                int collect;
                int buy;
                String sintro;
                ArrayList<SeriesDetailBook> books;
                JSONArray booksJson;
                int type;
                String bookMark;
                String url;
                String thumb;

                sid = serie.optInt("series_id");
                sname = serie.optString("series_name");
                chargeType = serie.optInt("series_free");
                basePrice = serie.optDouble("series_base_price");
                realPrice = serie.optDouble("series_real_price");
                sbigcover = serie.optString("series_cover");
                valid = serie.optInt("series_use");
                buy = serie.optInt("payed");
                collect = serie.optInt("favorite");
                sintro = serie.optString("series_intr");
                // Books are read from the top-level "book" array, a sibling of "series".
                booksJson = json.optJSONArray("book");
                type = serie.optInt("series_type");
                bookMark = serie.optString("series_label");
                url = serie.optString("series_url");
                thumb = serie.optString("series_thumbnail");
                // secParseSeriesInfoBooks appends each book id to sb, so bookId ends up as a
                // comma-joined list, e.g. "12,15" for two books.
                StringBuilder sb = new StringBuilder();
                books = secParseSeriesInfoBooks(booksJson, sb);
                String bookId = sb.toString();
                series = new SeriesDetail(sid, sname, chargeType, basePrice,
                        realPrice, sbigcover, valid, collect, buy, books, sintro, type, bookMark,
                        url,thumb,bookId);
            }
        }
        return series;
    }

    /**
     * The builder may be null, as parseSearch passes, in which case no ids are collected.
     */
    private static ArrayList<SeriesDetailBook> secParseSeriesInfoBooks(JSONArray booksJson, StringBuilder bookId) {
        ArrayList<SeriesDetailBook> books;
        // Only a null array is special-cased; an empty array runs the loop zero times and still
        // reaches checkSeriesBook.
        if(booksJson == null)
            books = new ArrayList<>();
        else{
            books = new ArrayList<>();
            JSONObject book;
            int bid;
            String name;
            String author;
            double basePrice;
            double realPrice;
            String cover;
            String intro;
            int charge;
            int valid;
            for(int i = 0 ; i < booksJson.length(); i++){
                book = booksJson.optJSONObject(i);
                if(book != null){
                    bid = book.optInt("book_id");
                    name = book.optString("book_name");
                    realPrice = book.optDouble("book_real_price");
                    basePrice = book.optDouble("book_base_price");
                    cover = book.optString("book_cover");
                    intro = book.optString("book_intr");
                    author = book.optString("book_author");
                    charge = book.optInt("book_charge");
                    valid = book.optInt("book_open");
                    // Ids are appended for every book before checkSeriesBook filters, so the id
                    // string can list books that the returned list no longer holds.
                    if(bookId != null){
                        bookId.append(bid);
                        bookId.append(",");
                    }
                    books.add(new SeriesDetailBook(bid, name, realPrice, basePrice, cover,
                            intro, author, charge, valid));
                }
            }
        }
        // Drops the trailing comma: ids 4 and 9 give "4,9," and then "4,9". The length check keeps
        // an empty builder from being trimmed.
        if(bookId != null && bookId.length() > 0) bookId.deleteCharAt(bookId.length()-1);
        checkSeriesBook(books);
        return books;
    }

    /**
     * Returns an empty list, not null, when the status isn't 1; bookId is then left untouched.
     */
    public static ArrayList<SeriesDetailBook> parseSeriesBook(String response, StringBuilder bookId) throws JSONException {
        ArrayList<SeriesDetailBook> books = null;
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status == 1){
            JSONArray booksJson = json.optJSONArray("book");
            books = secParseSeriesInfoBooks(booksJson, bookId);
        }
        if(books == null)
            books = new ArrayList<>();
        return books;
    }

    public static ArrayList<Category> parseIndex(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        ArrayList<Category> sortIndexs;
        // The list is created up front, so a failed status or a missing "index" returns an empty
        // list and putIndexList is skipped.
        sortIndexs = new ArrayList<>();
        JSONArray indexArray;
        ArrayList<CategoryChild> childLists;
        JSONArray childerns;
        JSONObject index;
        if(status == 1){
            DAO.getInstance().updateApiTime(1);
            int fid;
            String fname;
            int forder;
            int fSum;
            int openFSum;
            indexArray = json.optJSONArray("index");
            if(indexArray != null){
                for(int i = 0; i < indexArray.length(); i++){
                    // getJSONObject throws on a non-object entry, ending the parse with
                    // JSONException.
                    index = indexArray.getJSONObject(i);
                    if(index != null){
                        childerns = index.optJSONArray("child");
                        fSum = index.optInt("book_count");
                        openFSum = index.optInt("open_book_count");
                        // A category is kept unless it has no "child" array, or has zero books and
                        // an empty child array. E.g. book_count 0 with child [] is dropped;
                        // book_count 0 with two children is kept; book_count 5 with no "child" key
                        // is dropped.
                        if(!(childerns == null || (fSum == 0 && childerns.length() == 0))){
                            fid = index.optInt("index_id");
                            fname = index.optString("index_text");
                            forder = index.optInt("index_order");
                            // Children are stored per parent id inside secParseIndexChild, before
                            // putIndexList stores the parents after the loop.
                            childLists = secParseIndexChild(childerns, fid);
                            sortIndexs.add(new Category(fid, fname, fSum, childLists, forder,openFSum));
                        }
                    }
                }
                WorkerDatabase.putIndexList(sortIndexs);
            }
        }
        return sortIndexs;
    }

    private static ArrayList<CategoryChild> secParseIndexChild(JSONArray childrens, int fid) {
        ArrayList<CategoryChild> sortIndexChilds = new ArrayList<>();
        if(childrens != null){
            JSONObject child;
            int cid;
            String cname;
            int corder;
            int cSum;
            int openCSum;
            for (int j = 0; j < childrens.length(); j++) {
                child = childrens.optJSONObject(j);
                if(child != null){
                    cid = child.optInt("index_id");
                    cname = child.optString("index_text");
                    cSum = child.optInt("book_count");
                    corder = child.optInt("child_order");
                    openCSum = child.optInt("open_book_count");
                    sortIndexChilds.add(new CategoryChild(cid, fid, cname, cSum, corder,openCSum));
                }
            }
            // Runs even for an empty child array, storing an empty list for that parent id; only a
            // null array skips it.
            WorkerDatabase.putIndexChildList(sortIndexChilds, fid);
        }
        return sortIndexChilds;
    }

    public static ArrayList<MyChannel> parseRankList(String response) throws JSONException {
        ArrayList<MyChannel> myChannels = null;
        JSONObject json = initJson(response);
        // Kick handling is off here, so a 1215 status just yields an empty list without replacing
        // the member.
        int status = getStatus(json, false);
        if(status == 1){
            DAO.getInstance().updateApiTime(2);
            JSONArray channels = json.optJSONArray("data");
            myChannels = secParseChannel(channels, 2);
        }
        if(myChannels == null){
            myChannels = new ArrayList<>();
        }
        return myChannels;
    }

    public static int parseGetCode(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        // Any status other than 1 is replaced by the code from the error object, so callers see 1,
        // a server error code, or -1 when none is given.
        if(status != 1){
            status = getErrorMsg(json);
        }
        return status;
    }

    /**
     * Takes the first key the iterator of "errorMessage" yields and returns the integer stored
     * under it. E.g. {"errorMessage":{"x":7}} gives 7; a missing or empty object gives -1, and a
     * non-numeric value gives 0 through optInt.
     */
    private static int getErrorMsg(JSONObject json) {
        int errorCode = -1;
        String errorMsg = "";
        JSONObject error = json.optJSONObject(NAME_ERROR_MSG);
        if(error != null) {
            Iterator<String> keys = error.keys();
            if (keys.hasNext()) {
                errorMsg = keys.next();
                errorCode = error.optInt(errorMsg);
            }
        }
        return errorCode;
    }

    public static int parseVerify(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status != 1){
            status = getErrorMsg(json);
        }
        return status;
    }

    public static int parseRegist(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status != 1){
            status = getErrorMsg(json);
        }
        return status;
    }

    public static int parseChange(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        // 1215 passes through unchanged instead of being replaced by an error code; getStatus has
        // already installed the guest member and sent the kick broadcast by then.
        if(status != 1 && status != 1215){
            status = getErrorMsg(json);
        }
        return status;
    }

    /**
     * Writes straight into MyApplication.member, so a member must be set; only these five profile
     * fields change, while id, balance and the rest keep their values.
     */
    private static void updateMember(String province, int gender, String nickname, long birthday, String logo){
        MyApplication.member.province = province;
        MyApplication.member.gender = gender;
        MyApplication.member.nickname = nickname;
        MyApplication.member.birthday = birthday;
        MyApplication.member.logo = logo;
    }

    public static int parseLogout(String response) throws JSONException, SQLException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status != 1){
            // As in parseChange, 1215 is returned as is; on success the member is switched to
            // guest here, on 1215 getStatus already did it.
            if(status != 1215)
                status = getErrorMsg(json);
        }else{
            setMemberToGuest();
        }
        return status;
    }

    /**
     * The guest is loaded first, so a DAO failure throws before the in-memory member or the stored
     * login state changes; only then is it installed and WorkerDatabase.logout run.
     */
    public static void setMemberToGuest() throws SQLException {
        Member guest = DAO.getInstance().getGuestMember();
        setCurrentMemberGuest(guest);
        WorkerDatabase.logout();
    }

    /**
     * With null, builds a member with the same argument order parseUser uses: id 0, balance 0,
     * gender 1, login status 1, type 2 and preview 2. Preview 2 means the check* filters apply to
     * this member.
     */
    public static void setCurrentMemberGuest(Member guest){
        MyApplication.member = guest == null ? new Member(0, "游客", "游客", "",
                "", "", 0, "", 0, 1, 1, 0, 2, 2,"") : guest;
    }
    public static void parseAlipaySuccess(String response){
    }

    public static AlipayParam parseAlipay(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        AlipayParam alipayParam = null;
        if(status == 1){
            long serverTime;
            long clientTime;
            String pkcs8;
            String partnerId;
            String name;
            String intro;
            String orderNo;
            Double price;
            int itemId;
            int itemType;
            String appId;
            String notifyUrl;
            String sellerId;
            int memId;
            String providerImage = "";
            String chapter = "";
            int payed;
            // Keeps both the response's "time" and the device clock at parse time in the result.
            serverTime = json.optLong("time");
            clientTime = System.currentTimeMillis();
            pkcs8 = json.optString("pkcs8");
            partnerId = json.optString("parterId");
            name = json.optString("name");
            intro = json.optString("intr");
            orderNo = json.optString("orderNo");
            price = json.optDouble("price");
            itemId = json.optInt("itemId");
            itemType = json.optInt("item");
            payed = json.optInt("payed");
            // appId and memId come from app state rather than the response, so they reflect the
            // device token and member current when this parse runs.
            appId = MyApplication.deviceToken;
            notifyUrl = json.optString("notify");
            sellerId = json.optString("sellerId");
            memId = MyApplication.member.id;
            String providerName = "";
            String coverUrl;
            // itemType 1 takes name, chapter, cover and author text from "book"; 2 takes name and
            // thumbnail from "series"; any other value leaves cover, name, chapter and image as
            // empty strings.
            if(itemType == 1){
                JSONObject bookJson = json.optJSONObject("book");
                if(bookJson != null){
                    providerName = bookJson.optString("book_name");
                    chapter = bookJson.optString("index_text");
                    coverUrl = bookJson.optString("book_cover");
                    // providerImage holds the "book_author" text here.
                    providerImage = bookJson.optString("book_author");
                }else{
                    coverUrl = "";
                }
            }else if(itemType == 2){
                JSONObject seriesJson = json.getJSONObject("series");
                if(seriesJson != null) {
                    providerName = seriesJson.optString("series_name");
                    coverUrl = seriesJson.optString("series_thumbnail");
                }else{
                    coverUrl = "";
                }
            }else{
                coverUrl = "";
            }
            alipayParam = new AlipayParam(serverTime, clientTime, pkcs8, partnerId, name, intro,
                    orderNo, price, itemId, itemType, appId, notifyUrl, sellerId,
                    memId, providerName, coverUrl, chapter,providerImage,payed);
        }
        return alipayParam;
    }

    public static void parseBuyList(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status == 1){
            DAO.getInstance().updateApiTime(5);
            JSONArray records = json.optJSONArray("record");
            if(records != null){
                // The list dealWithBuyList returns is not used here; parseBuyListInPersonal calls
                // the same worker and sorts its result.
                AlipayWorker.dealWithBuyList(records);
            }
        }
    }

    /**
     * seriesIdBookId maps each series id to its known comma-joined book ids; this method only
     * reads it.
     */
    public static void parseGetBookId(String response, HashMap<Integer, String> seriesIdBookId) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status == 1){
            DAO.getInstance().updateApiTime(7);
            JSONObject result = json.optJSONObject("result");
            if(result != null){
                // Keys of "result" are series ids as strings; Integer.parseInt throws
                // NumberFormatException, which is unchecked and not declared, for a non-numeric
                // key.
                Iterator<String> iterator = result.keys();
                String seriesId;
                JSONObject seriseJson;
                JSONArray jsonArray;
                String thumb, seriesBookId, newSeriesBookId;
                ArrayList<Integer> bookToBeCheck;
                int addCount;
                StringBuilder newBookIdSB;
                while (iterator.hasNext()){
                    seriesId = iterator.next();
                    seriseJson = result.optJSONObject(seriesId);
                    if(seriseJson != null){
                        jsonArray = seriseJson.optJSONArray("id");
                        thumb = seriseJson.optString("thumbnail");
                        seriesBookId = seriesIdBookId.get(Integer.parseInt(seriesId));
                        addCount = 0;
                        newBookIdSB = new StringBuilder();
                        bookToBeCheck = new ArrayList<>();
                        // With no known ids or no "id" array nothing is appended, so the series is
                        // still passed on with addCount 0 and an empty id string. Example: known
                        // "3,5" and new ["3","5","8"] give "3,5,8,", addCount 1 and [8] to check.
                        if(jsonArray != null && !TextUtils.isEmpty(seriesBookId)){
                            for(int i = 0; i < jsonArray.length(); i++){
                                newSeriesBookId = jsonArray.getString(i);
                                if(!TextUtils.isEmpty(newSeriesBookId)) {
                                    newBookIdSB.append(newSeriesBookId).append(",");
                                    // Each id is matched whole against the comma-joined string, so
                                    // an id such as "1" is not present when only "12" is listed.
                                    if(!("," + seriesBookId + ",").contains("," + newSeriesBookId + ",")){
                                        addCount ++;
                                        bookToBeCheck.add(Integer.parseInt(newSeriesBookId));
                                    }
                                }
                            }

                        }
                        LogTool.logI("---parseBookId");
                        // saveToDB is true here; the builder still ends with a comma, which
                        // dealWithSeriesId removes.
                        dealWithSeriesId(true, Integer.parseInt(seriesId), thumb, addCount, newBookIdSB, bookToBeCheck);
                    }
                }
            }
        }
    }

    /**
     * Expects newBookIdSB to be empty or to end in one separator, since only its last character is
     * dropped: "3,5,8," becomes "3,5,8".
     */
    public static void dealWithSeriesId(boolean saveToDB, int seriesId, String thumb, int addCount, StringBuilder newBookIdSB, ArrayList<Integer> bookToBeCheck) {
        int lastIndex = newBookIdSB.length();
        if(lastIndex > 0) newBookIdSB.deleteCharAt(lastIndex - 1);
        WorkerDatabase.updateBSAddCount(saveToDB, thumb, addCount, seriesId, newBookIdSB.toString());
        // The newly found book ids go to WorkerDetail after the count and id string are updated.
        WorkerDetail.checkBookExistWhileDealWithSeriesId(bookToBeCheck);
    }

    public static ArrayList<Purchase> parseBuyListInPersonal(String response) throws JSONException {
        ArrayList<Purchase> purchases = null;
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status == 1){
            DAO.getInstance().updateApiTime(5);
            JSONArray records = json.optJSONArray("record");
            if(records != null){
                purchases = AlipayWorker.dealWithBuyList(records);
                // Collections.sort uses Purchase's natural ordering, so Purchase must be
                // Comparable; it sorts in place the list the worker returned.
                Collections.sort(purchases);
            }
        }
        if(purchases == null)
            purchases = new ArrayList<>();
        return purchases;
    }

    public static Member parseUserInfo(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        Member user = null;
        if(status == 1){
            DAO.getInstance().updateApiTime(3);
            JSONObject userJson = json.optJSONObject("user");
            if(userJson != null){
                // loginTime is the device clock here, whereas parseGetUser uses the server time
                // from the response.
                long loginTime = System.currentTimeMillis();
                user = parseUser(userJson, loginTime, 1);
            }
        }
        // Only a parsed user is written to the database; MyApplication.member is not changed by
        // this method.
        if(user != null){
            WorkerDatabase.updateMemberInfo(user.id, user.province, user.gender, user.nickname,
                    user.birthday, user.logo, user.mobile, user.email,user.preview,user.openId);
        }
        return user;
    }


    public static Member parseGetUser(String response) throws JSONException {
        // Repeats initJson's steps inline so the stored server time can also serve as the login
        // time.
        response = decodeResponse(response);
        JSONObject json = new JSONObject(response);

        long time = setServerTime(json);

        int status = getStatus(json, true);
        Member user = null;
        if(status == 1){
            JSONObject userJson = json.optJSONObject("user");
            if(userJson != null)
                user = parseUser(userJson, time, 1);
        }
        // insertGuest is called even when user is null, after a failed status or a missing "user".
        WorkerDatabase.insertGuest(user);
        return user;
    }

    public static int parseLogin(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status == 1){
            JSONObject userJson = json.optJSONObject("user");
            if(userJson != null){
                long loginTime = System.currentTimeMillis();
                Member member = parseUser(userJson, loginTime, 1);
                WorkerThirdPartyLogin.handleLogin(member);
            }else{
                // A success status without a "user" object is reported to callers as 1110.
                status = 1110;
            }
        }else if(status == 1216){
        }else{
            status = getErrorMsg(json);
        }
        return status;
    }

    public static int parseSaveInfo(byte[] body) throws JSONException {
        // new String(body) decodes with the platform default charset, which is UTF-8 on Android.
        String response = new String(body);
        JSONObject json = initJson(response);

        int status = getStatus(json, true);
        if(status == 1){
            JSONObject userJson = json.optJSONObject("user");
            if(userJson != null){
                long loginTime = System.currentTimeMillis();
                Member user = parseUser(userJson, loginTime, 1);
                // Updates the in-memory member first, then the stored row, then deletes the head
                // image directory.
                updateMember(user.province, user.gender, user.nickname,user.birthday,user.logo);
                WorkerDatabase.updateMember(user.id, user.province, user.gender, user.nickname, user.birthday, user.logo);
                FileTool.deleteHeadImgDir();
            }
        }else{
            // Any status other than 1, including 1215, is replaced by the error code.
            status = getErrorMsg(json);
        }
        return status;
    }

    private static Member parseUser(JSONObject userJson, long loginTime, int loginStatus) {
        int id = userJson.optInt("user_id");
        String nickname = userJson.optString("user_nickname");
        String account = userJson.optString("user_account");
        String mobile = userJson.optString("user_pn");
        String email = userJson.optString("user_mail");
        String logo = userJson.optString("user_logo");
        double balance = userJson.optDouble("wallet_yue");
        String province = userJson.optString("user_province");
        // Converts seconds to milliseconds, e.g. 86400 becomes 86400000; a missing value stays 0.
        long birthday = userJson.optLong("user_birthday") * 1000;
        int gender = userJson.optInt("user_sex");
        int type = userJson.optInt("user_type");
        int preview = userJson.optInt("user_preview");
        String openId = userJson.optString("user_qq");
        // Six text fields are normalised; openId is not passed through setStrEmpty.
        nickname = setStrEmpty(nickname);
        account = setStrEmpty(account);
        mobile = setStrEmpty(mobile);
        email = setStrEmpty(email);
        logo = setStrEmpty(logo);
        province = setStrEmpty(province);
        return new Member(id,nickname,account,mobile, email, logo,balance,
               province,birthday,gender,loginStatus,loginTime,type,preview,openId);
    }

    /**
     * Maps null, "" and the literal text "null" (what optString gives for a JSON null) to "", so
     * each result is non-null; any other string, including whitespace, is returned unchanged.
     */
    private static String setStrEmpty(String string){
        return (TextUtils.isEmpty(string) || string.equals("null")) ? "" : string;
    }

    public static ArrayList<MyMessage> parseMessage(String response, boolean checkKick) throws JSONException {
        // Both this and parseMessageCount store the parsed list; the count variant differs only in
        // returning its size.
        ArrayList<MyMessage> messages = parseMessageList(response, checkKick);
        WorkerDatabase.putMessageList(messages);
        return messages;
    }

    public static int parseMessageCount(String response, boolean checkKick) throws JSONException {
        ArrayList<MyMessage> messages = parseMessageList(response, checkKick);
        WorkerDatabase.putMessageList(messages);
        return messages.size();
    }

    private static ArrayList<MyMessage> parseMessageList(String response, boolean checkKick) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, checkKick);
        ArrayList<MyMessage> messages = new ArrayList<>();
        if(status == 1){
            DAO.getInstance().updateApiTime(4);
            long time = json.optLong("time");
            // Stored per member id, so the time is kept against whichever member is current when
            // the response is parsed.
            PrefsModel.setUserMsgTime(MyApplication.member.id, time);
            JSONArray message = json.optJSONArray("message");
            if(message != null){
                JSONObject msgJson;
                String content;
                String title;
                int msgId;
                long createTime;
                int msgType;
                int groupCode;
                for(int i = 0; i < message.length(); i++){
                    // getJSONObject throws on a non-object entry, discarding the messages parsed
                    // so far.
                    msgJson = message.getJSONObject(i);
                    content = msgJson.optString("message_content");
                    title = msgJson.optString("message_title");
                    msgId = msgJson.optInt("message_id");
                    createTime = msgJson.optLong("message_time");
                    // Every message gets type 1 and the current member's id as its group code, and
                    // the member's type is copied in too.
                    msgType = 1;
                    groupCode = MyApplication.member.id;
                    MyMessage m = new MyMessage(msgType,content, title, msgId, createTime, groupCode,
                            MyApplication.member.type);
                    messages.add(m);
                }
            }
        }
        return messages;
    }

    public static int parseUpdateInfo(String response) throws JSONException {
        JSONObject json = initJson(response);
        // Kick handling is off, so a 1215 status just yields -1.
        int status = getStatus(json, false);
        int bookId = -1;
        if(status == 1){
            JSONArray list = json.optJSONArray("list");
            if(list != null){
                // The loop overwrites bookId at each step, so only the last entry is returned: [4,
                // 9] gives 9; an empty or missing list, or a status other than 1, gives -1. getInt
                // throws for a non-integer entry.
                for(int i = 0 ; i < list.length(); i++){
                    bookId = list.getInt(i);
                }
            }
        }
        return bookId;
    }

    public static ArrayList<String> parseGetKeyword(String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        ArrayList<String> keywords = new ArrayList<>();
        if(status == 1){
            DAO.getInstance().updateApiTime(6);
            JSONArray keyword = json.optJSONArray("keyword");
            if(keyword != null){
                JSONObject keywordJson;
                String keywordText;
                for(int i = 0; i < keyword.length(); i++){
                    keywordJson = keyword.getJSONObject(i);
                    keywordText = keywordJson.optString("keyword_text");
                    keywords.add(keywordText);
                }
            }
        }
        // Stored even after a failed status, when the list is empty.
        WorkerDatabase.putKeywordList(keywords);
        return keywords;
    }

    public static ArrayList<SeriesDetailBook> parseSearch(String response) throws JSONException {
        ArrayList<SeriesDetailBook> books = null;
        JSONObject json = initJson(response);
        int status = getStatus(json, true);
        if(status == 1){
            JSONArray booksArray = json.optJSONArray("book");
            // Passing null skips id collection; preview filtering still applies.
            books = secParseSeriesInfoBooks(booksArray, null);
        }

        // Returns null, not an empty list, when the status isn't 1.
        return books;
    }

    /**
     * Acts only when the current member's preview is 2, removing books whose valid is 1 from the
     * caller's list in place.
     */
    public static void checkSeriesBook(ArrayList<SeriesDetailBook> allBooks) {
        if(MyApplication.member.preview == 2){
            SeriesDetailBook book;
            // Iterates a copy so removals from allBooks don't shift the indices being walked;
            // remove(Object) drops the first element equal to each match.
            ArrayList<SeriesDetailBook> tempBooks = new ArrayList<>(allBooks);
            for(int i = 0; i < tempBooks.size(); i++){
                book = tempBooks.get(i);
                if(book.valid == 1){
                    allBooks.remove(book);
                }
            }
        }
    }

    /**
     * Same rule as checkSeriesBook for MyBook lists: with preview 2, books whose valid is 1 are
     * removed in place.
     */
    public static void checkRelativeBook(ArrayList<MyBook> allRelativeBooks) {
        if(MyApplication.member.preview == 2){
            MyBook myBook;
            ArrayList<MyBook> tempBooks = new ArrayList<>(allRelativeBooks);
            for(int i = 0; i < tempBooks.size(); i++){
                myBook = tempBooks.get(i);
                if(myBook.valid == 1){
                    allRelativeBooks.remove(myBook);
                }
            }
        }
    }

    /**
     * With preview 2, removes books whose valid is 1 from every series of every channel in place;
     * channels and series remain even when all their books go.
     */
    public static void checkChannels(ArrayList<MyChannel> allChannels) {
        if(MyApplication.member.preview == 2){
            MyChannel channel;
            ArrayList<MyBook> mBooksTemp;
            ArrayList<MyChannel> channelsTmep = new ArrayList<>(allChannels);
            for(int i = 0; i < channelsTmep.size(); i++){
                channel = channelsTmep.get(i);
                for( int j = 0; j < channel.mSeries.size(); j++){
                    mBooksTemp = new ArrayList<>(channel.mSeries.get(j).mBooks);
                    for (int k = 0; k < mBooksTemp.size(); k++){
                        MyBook mBook = mBooksTemp.get(k);
                        if(mBook.valid == 1){
                            // Indexes into allChannels line up with the copy because only the
                            // nested book lists shrink, never the channel or series lists.
                            allChannels.get(i).mSeries.get(j).mBooks.remove(mBook);
                        }
                    }
                }
            }
        }
    }

    /**
     * With preview 2, first drops children whose openCount is 0, then drops the category if no
     * children remain and its own openCount is 0. E.g. child open counts 0 and 3 leave one child
     * and keep the category; counts 0 and 0 with category openCount 0 remove it.
     */
    public static void checkCategory(ArrayList<Category> allCategories) {
        if(MyApplication.member.preview == 2){
            Category category;
            ArrayList<Category> temp = new ArrayList<>(allCategories);
            for(int i = 0; i < temp.size(); i++){
                category = temp.get(i);
                ArrayList<CategoryChild> childListTemp = new ArrayList<>(category.childList);
                for(int j = 0; j < childListTemp.size(); j++){
                    CategoryChild child = childListTemp.get(j);
                    if(child.openCount == 0){
                        // Only the child list is copied; category is the same object the caller
                        // holds, so this removal changes the caller's data.
                        category.childList.remove(child);
                    }
                }
                int count = category.childList.size();
                if(count == 0 && category.openCount == 0){
                    allCategories.remove(category);
                }
            }
        }
    }

    /**
     * Returns {member, status}. The member stays null unless the status is 1 or 1216. A missing
     * "user" object leaves the member null.
     */
    public static Object[] parseQQLogin(byte[] body) throws JSONException {
        Object[] objs = new Object[2];
        String response = new String(body);
        JSONObject json = initJson(response);
        Member member = null;
        // Kick handling is off, so a 1215 here only comes back as the status.
        int status = getStatus(json, false);
        if (status == 1 || status == 1216) {
            JSONObject userJson = json.optJSONObject("user");
            long loginTime = System.currentTimeMillis();
            if (userJson != null) {
                member = parseUser(userJson, loginTime, 1);
            }
        }
        objs[0] = member;
        objs[1] = status;
        return objs;
    }

    public static int parseBindPN(Member qqMember, String response) throws JSONException {
        JSONObject json = initJson(response);
        int status = getStatus(json, false);
        if (status == 1) {
            // On success the number from "pn" becomes both mobile and account of the passed
            // member, changing that object, before handleLogin receives it.
            String newMobile = json.optString("pn");
            qqMember.mobile = newMobile;
            qqMember.account = newMobile;
            WorkerThirdPartyLogin.handleLogin(qqMember);
        }else{
            // Any status other than 1 is replaced by the code from the error object, or -1 when
            // none is given.
            status = getErrorMsg(json);
        }
        return status;
    }
}

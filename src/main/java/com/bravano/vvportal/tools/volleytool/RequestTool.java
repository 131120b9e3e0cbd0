/*
 * Builds the parameter sets that the app's HTTP requests send to its server. Most builders start
 * from getTokenUserIdParam or getTokenParam, which read the shared MyApplication.member and
 * MyApplication.deviceToken. They then add request-specific keys to the new HashMap that call
 * returns. Any builder that adds userId reads MyApplication.member, so member must be non-null
 * before it is called. getQQLoginParam and getSaveInfoParam return a loopj RequestParams instead,
 * so that a stream or a file can be uploaded, and both can return null. setBookImageUrl is the
 * only method that builds no parameters: it points a Volley NetworkImageView at a book image.
 */
package com.bravano.vvportal.tools.volleytool;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.loopj.android.http.RequestParams;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTool {

    /**
     * Each call returns a new map, so callers can add keys without touching any other request's
     * parameters. The member id is converted with String.valueOf, so an id of 42 is sent as "42".
     */
    public static HashMap<String, String> getTokenUserIdParam() {
        HashMap<String, String> param = new HashMap<>();
        param.put("userId", String.valueOf(MyApplication.member.id));
        param.put("token", MyApplication.deviceToken);
        return param;
    }

    /**
     * Carries only the device token, with no userId. The account-based builders below use it and
     * name the user by account instead.
     */
    public static HashMap<String, String> getTokenParam() {
        HashMap<String, String> param = new HashMap<>();
        param.put("token", MyApplication.deviceToken);
        return param;
    }

    /**
     * Appends url to a fixed image base address and loads it through the shared
     * MyApplication.mImageLoader. setDefImg picks the image shown while loading and on error: the
     * book cover placeholder when true, plain white when false.
     */
    public static void setBookImageUrl(NetworkImageView iv, String url, boolean setDefImg) {
        iv.setImageUrl("http://images.example/files/image/" + url, MyApplication.mImageLoader);
        if (setDefImg) {
            iv.setErrorImageResId(R.mipmap.aa_lyf_book_def_cover);
            iv.setDefaultImageResId(R.mipmap.aa_lyf_book_def_cover);
        } else {
            iv.setErrorImageResId(R.color.white);
            iv.setDefaultImageResId(R.color.white);
        }
    }

    /**
     * Uses the deviceToken argument rather than MyApplication.deviceToken. os, osEdition and
     * market are fixed codes. deviceType is "2" when MyApplication.isPad is true and "1"
     * otherwise. deviceModel joins the model and the OS release with an underscore, so model "X1"
     * on release "9" gives "X1_9".
     */
    public static Map<String, String> getSetTokenParam(final String deviceToken) {
        HashMap<String, String> param = new HashMap<>();
        param.put("token", deviceToken);
        param.put("os", "2");
        param.put("osEdition", "2");
        param.put("deviceType", MyApplication.isPad?"2":"1");
        param.put("deviceModel", Build.MODEL + "_" + Build.VERSION.RELEASE);
        param.put("screenSize", DeviceInfoTool.getScreenSize() + "");
        param.put("market", "5");
        return param;
    }

    /**
     * Delegates to getTokenParam, so the result holds only the device token.
     */
    public static Map<String, String> getUserIdParam(final String userId) {
        return getTokenParam();
    }

    /**
     * When isDownload is true the request also carries nerf set to "2". That key is the only
     * difference between a download request and a plain info request.
     */
    public static Map<String, String> getBookInfoParam(boolean isDownload, final int bookId) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("bookId", bookId + "");
        if(isDownload){
            param.put("nerf", String.valueOf(2));
        }
        return param;
    }

    /**
     * Follows the same pattern as getBookInfoParam, keyed by seriesId, including the extra nerf
     * key for downloads.
     */
    public static Map<String, String> getSeriesInfoParam(boolean isDownload, final int seriesId) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("seriesId", String.valueOf(seriesId));
        if(isDownload){
            param.put("nerf", String.valueOf(2));
        }
        return param;
    }

    public static Map<String, String> getSeriesBookParam(final int seriesId, final int page) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("seriesId", String.valueOf(seriesId));
        param.put("page", String.valueOf(page));
        return param;
    }

    /**
     * The categoryId argument is sent under the key indexId, not categoryId.
     */
    public static Map<String, String> getIndexBookParam(final int categoryId, final int page) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("indexId", String.valueOf(categoryId));
        param.put("page", String.valueOf(page));
        return param;
    }

    /**
     * type is sent as text under action, so a type of 1 becomes "1".
     */
    public static Map<String, String> getCodeParam(final String userName, final int type) {
        Map<String, String> param = getTokenParam();
        param.put("account", userName);
        param.put("action", String.valueOf(type));
        return param;
    }

    public static Map<String, String> verifyParam(final String userName, final String verificationCode) {
        Map<String, String> param = getTokenParam();
        param.put("account", userName);
        param.put("code", verificationCode);
        return param;
    }

    /**
     * Builds its own map instead of calling getTokenUserIdParam, so userId comes from the argument
     * rather than from MyApplication.member. The phone number or mail address goes under pn.
     */
    public static Map<String, String> bindPNParam(final String userId, final String phoneOrMail, final String verificationCode) {
        Map<String, String> param = new HashMap<>();
        param.put("userId", userId);
        param.put("pn", phoneOrMail);
        param.put("token", MyApplication.deviceToken);
        param.put("code", verificationCode);
        return param;
    }

    /**
     * Unlike loginParam it also sends the current member's userId, so MyApplication.member must be
     * set.
     */
    public static Map<String, String> registerParam(final String userName, final String pwd) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("account", userName);
        param.put("password", pwd);
        return param;
    }

    public static Map<String, String> changeParam(final String userName, final String newPwd) {
        Map<String, String> param = getTokenParam();
        param.put("account", userName);
        param.put("password", newPwd);
        return param;
    }

    /**
     * The old password goes under old and the new one under password, which is the same key
     * changeParam and loginParam use.
     */
    public static Map<String, String> modifyPassParam(final String userName, final String oldPwd, final String newPwd) {
        Map<String, String> param = getTokenParam();
        param.put("account", userName);
        param.put("old", oldPwd);
        param.put("password", newPwd);
        return param;
    }

    public static Map<String, String> loginParam(final String userName, final String pwd) {
        Map<String, String> param = getTokenParam();
        param.put("account", userName);
        param.put("password", pwd);
        return param;
    }

    /**
     * Produces the same three keys as loginParam: token, account and password.
     */
    public static Map<String, String> getReleaseDeviceParam(final String userName, final String pwd) {
        Map<String, String> param = getTokenParam();
        param.put("account", userName);
        param.put("password", pwd);
        return param;
    }

    /**
     * The account is read from MyApplication.member.account, not passed in.
     */
    public static Map<String, String> logoutParam() {
        Map<String, String> param = getTokenUserIdParam();
        param.put("account", MyApplication.member.account);
        return param;
    }

    public static Map<String, String> buyListParam(){
        return getTokenUserIdParam();
    }

    public static Map<String, String> bookIdBySeriesParam(String bookIdSeries){
        Map<String, String> param = getTokenUserIdParam();
        param.put("series", bookIdSeries);
        return param;
    }

    public static Map<String, String> getUserInfoParam() {
        return getTokenUserIdParam();
    }

    /**
     * role is the negated member type, so a member type of 2 is sent as "-2". time carries
     * messageVersion.
     */
    public static Map<String, String> getMessageParam(long messageVersion) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("time", String.valueOf(messageVersion));
        param.put("role", String.valueOf(-MyApplication.member.type));
        return param;
    }

    public static Map<String, String> getSearchResultParam(String searchKey) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("keyword", searchKey);
        return param;
    }

    /**
     * The key names do not match the argument names: recordMode goes under itemId, bookId under
     * item and bookType under type.
     */
    public static Map<String, String> sendViewRecord(String recordMode, String bookId, String bookType) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("itemId", recordMode);
        param.put("item", bookId);
        param.put("type", bookType);
        return param;
    }

    public static Map<String, String> sendFavRecord(String recordMode, String bookId) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("itemId", recordMode);
        param.put("item", bookId);
        return param;
    }

    /**
     * put replaces the userId already placed by getTokenUserIdParam, so the caller's userId is the
     * one sent. trade_no is sent as orderNo.
     */
    public static Map<String, String> getAlipaySuccessParam(String itemId, String itemType, String userId, String trade_no) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("userId", userId);
        param.put("itemId", itemId);
        param.put("item", itemType);
        param.put("orderNo", trade_no);
        return param;
    }

    /**
     * The userId argument likewise overwrites the member id taken from MyApplication.member.
     */
    public static Map<String, String> getAlipayAlipayParam(String userId, String itemId, String itemType) {
        Map<String, String> param = getTokenUserIdParam();
        param.put("userId", userId);
        param.put("itemId", itemId);
        param.put("item", itemType);
        return param;
    }

    /**
     * Returns null, after logging, if any step throws. Otherwise every text field is set, and logo
     * is added only when a bitmap is given.
     */
    public static RequestParams getQQLoginParam(String openId, String province, String gender, String nickname, Bitmap logo) {

        ByteArrayOutputStream baos = null;
        try {
            RequestParams params = new RequestParams();
            params.put("openId", openId);
            params.put("province", province);
            params.put("gender", gender);
            params.put("nickname", nickname);
            params.put("token", MyApplication.deviceToken);
            // 如果存在头像则封装到请求参数中
            if (logo != null) {
                // toByteArray hands the input stream its own array, so the stream still works
                // after baos is closed in the finally block.
                baos = new ByteArrayOutputStream();
                logo.compress(Bitmap.CompressFormat.PNG, 100, baos);
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                params.put("logo", bais);
            }
            return params;
        } catch (Exception e) {
            LogTool.logE(e);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when the try block threw, since a successful run returns from inside it.
        return null;
    }

    /**
     * type selects the profile field to send: 4 the head image file, 3 nickname, 2 sex, 1
     * province, 0 birthday. Any other type returns null. For types 0, 1 and 3, obj must be a
     * String or the cast throws ClassCastException.
     */
    public static RequestParams getSaveInfoParam(int type, Object obj) {
        RequestParams params = null;
        switch (type) {
            case 4:
                File logoFile = FileTool.getHeadImgFile();
                // If the head image file does not exist, params stays null and the method returns
                // null.
                if (logoFile.exists()) {
                    params = new RequestParams();
                    try {
                        params.put("logo", logoFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Returns at once, so a file that cannot be opened gives null rather than
                        // parameters with only userId and token.
                        return null;
                    }
                }
                break;
            case 3:
                String nickName = (String) obj;
                if (!TextUtils.isEmpty(nickName)) {
                    params = new RequestParams();
                    params.put("nickname", nickName);
                }
                break;
            case 2:
                // Sex is always sent. String.valueOf turns an Integer 1 into "1" and a null obj
                // into "null".
                params = new RequestParams();
                params.put("sex", String.valueOf(obj));
                break;
            case 0:
                String birthday = (String) obj;
                // The current time is the fallback, used when the birthday text cannot be parsed.
                long millis = System.currentTimeMillis();
                if (!TextUtils.isEmpty(birthday)) {
                    // Parses with the device's default time zone, so "2000-01-05" becomes local
                    // midnight of that day.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Date parse = null;
                    try {
                        parse = format.parse(birthday);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    millis = parse == null ? millis : parse.getTime();
                    params = new RequestParams();
                    // The server gets seconds, not milliseconds: 946656000000 ms is sent as
                    // "946656000".
                    params.put("birthday", String.valueOf(millis / 1000));
                }
                break;
            case 1:
                String province = (String) obj;
                if (!TextUtils.isEmpty(province)) {
                    params = new RequestParams();
                    params.put("province", province);
                }
                break;
            default:
                break;
        }

        // userId and token are added only when a field was set, so a null result means there is
        // nothing to save.
        if (params != null) {
            params.put("userId", String.valueOf(MyApplication.member.id));
            params.put("token", MyApplication.deviceToken);
        }

        return params;
    }

    /**
     * Wraps one book in a one-element list: bookId 7 with downloadMillis 1500 is sent under list
     * as a JSON string such as {"list":[{"bookId":7,"time":1500}]}.
     */
    public static Map<String, String> updateListParam(int bookId, long downloadMillis) throws JSONException {
        Map<String, String> param = getTokenUserIdParam();

        JSONObject list = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("bookId", bookId);
        item.put("time", downloadMillis);
        array.put(item);

        list.put("list", array);
        param.put("list", list.toString());

        return param;
    }
}

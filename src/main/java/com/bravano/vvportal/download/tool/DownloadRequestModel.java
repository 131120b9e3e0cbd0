/*
 * Issues the network calls that fetch a book's data for download and passes the results to caller
 * listeners. Most methods build a Volley POST whose only form field, post, holds a JSON object
 * with the book id. They tag the request with VOLLEY_TAG and queue it through MyApplication, then
 * return at once. A success passes the raw response string to VVPRequestListener.onResponse, and a
 * failure calls onError and logs. getBookJsonZip differs: it downloads a book's data.zip on the
 * calling thread, checks and unpacks it, decodes the menu and media files, and returns three JSON
 * strings through ITypeRequestListener.
 */
package com.bravano.vvportal.download.tool;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.interfaces.ITypeRequestListener;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.volleytool.MyRequestString;
import com.bravano.vvportal.tools.volleytool.RequestTool;
import com.bravano.vvportal.viewer.linkentity.BookInfo;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.util.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.exception.ZipException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         请求链接相关类
 */
public class DownloadRequestModel {
    /**
     * Every Volley request queued here carries this tag, so cancelling the tag in the request
     * queue drops all pending requests from this class at once.
     */
    public static final String VOLLEY_TAG = "download_request";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile DownloadRequestModel instance = null;

    public static DownloadRequestModel getInstance() {
        if (instance == null) {
            synchronized (DownloadRequestModel.class) {
                if (instance == null) {
                    instance = new DownloadRequestModel();
                }
            }
        }
        return instance;
    }

    private DownloadRequestModel() {

    }

    /**
     * A null listener means the response is dropped silently.
     */
    private void onMyResponse(VVPRequestListener listener, String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * 失败通知
     */
    public void onMyError(VVPRequestListener errorListener, Exception exception) {
        // The listener learns only that the call failed. The exception, when one is given, goes
        // only to LogTool.
        if (errorListener != null) {
            errorListener.onError();
        }
        if (exception != null) {
            LogTool.logE(exception);
        }
    }

    private void onMyTypeResponse(ITypeRequestListener listener, String[] responseArray) {
        if (listener != null) {
            listener.onResponse(responseArray);
        }
    }

    /**
     * getBookJsonZip always passes null here, so its failures reach this log only as printed stack
     * traces.
     */
    public void onMyTypeError(ITypeRequestListener errorListener, Exception exception) {
        if (errorListener != null) {
            errorListener.onError();
        }
        if (exception != null) {
            LogTool.logE(exception);
        }
    }

    /**
     * 获取书信息
     */
    public void getBookViewInfo(final int bookId, final VVPRequestListener listener) {
        // The catch below sees only JSONException from building the parameters. Network and server
        // errors arrive later, asynchronously, through the error listener.
        try {
            String url = "http://books.example/index.php/manager/editor/getBookInfo";
            MyRequestString myRequest = new MyRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onMyResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onMyError(listener, error);
                }
            }, getBookViewInfoParam(bookId));
            myRequest.setTag(VOLLEY_TAG);
            MyApplication.addRequest(myRequest);
        } catch (JSONException e) {
            onMyError(listener, e);
        }
    }

    /**
     * Example: bookId 42 gives a map with the single key post mapped to {"book_id":42}.
     * getLinkSetting, getBookBgm, getBookMenu, getBookLinkList and getMediaList reuse this same
     * body.
     */
    private Map<String, String> getBookViewInfoParam(int bookId) throws JSONException {
        Map<String, String> map = new HashMap<>();
        JSONObject jo = new JSONObject();
        jo.put("book_id", bookId);
        map.put("post", jo.toString());
        return map;
    }

    /**
     * 获取书链接设置
     */
    public void getLinkSetting(final int bookId, final VVPRequestListener listener) {
        try {
            String url = "http://books.example/index.php/manager/editor/getLinkSetting";
            MyRequestString myRequest = new MyRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onMyResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onMyError(listener, error);
                }
            }, getBookViewInfoParam(bookId));
            myRequest.setTag(VOLLEY_TAG);
            MyApplication.addRequest(myRequest);
        } catch (JSONException e) {
            onMyError(listener, e);
        }
    }

    /**
     * 获取书背景音乐
     */
    public void getBookBgm(final int bookId, final VVPRequestListener listener) {
        try {
            String url = "http://books.example/index.php/manager/editor/getPageBgm";
            MyRequestString myRequest = new MyRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onMyResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onMyError(listener, error);
                }
            }, getBookViewInfoParam(bookId));
            myRequest.setTag(VOLLEY_TAG);
            MyApplication.addRequest(myRequest);
        } catch (JSONException e) {
            onMyError(listener, e);
        }
    }

    /**
     * 获取书json数据（目录，链接，媒体）
     */
    public void getBookJsonZip(BookInfo bookInfo, final int bookId, final ITypeRequestListener listener) {
        try {
            if (bookInfo != null) {
                // One timestamp serves as a query parameter, so each request URL differs, and as
                // the prefix of the local zip name, so two downloads of the same book write to
                // different files.
                final String localTime = System.currentTimeMillis() + "";
                String url = "http://files.example/" + bookInfo.getBookFileUrl() + "/data.zip?time=" + localTime;
                // BinaryHttpResponseHandler sends any response whose content type is not in this
                // list to onFailure instead of onSuccess.
                String[] allowedTypes = new String[]{"application/zip"};
                // SyncHttpClient runs the request and both callbacks on the calling thread, so
                // this method blocks until they finish. It cannot be called from Android's main
                // thread.
                SyncHttpClient client = new SyncHttpClient();
                client.get(url, new BinaryHttpResponseHandler(allowedTypes) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        BufferedReader br = null;
                        FileOutputStream fos = null;
                        // Example: localTime "123" gives a file named 123data.zip under the path
                        // DownloadTool derives for this book.
                        String infoZipSavePath = DownloadTool.getFileLocalPath(bookId, localTime + "data.zip");
                        File infoZipFile = new File(infoZipSavePath);
                        if (!infoZipFile.exists()) {
                            FileTool.checkDir(infoZipSavePath);
                        }
                        try {
                            try {
                                // Any failure from here on is rethrown to the outer catch, which
                                // turns it into onMyTypeError.
                                fos = new FileOutputStream(infoZipFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw e;
                            }
                            try {
                                fos.write(binaryData, 0, binaryData.length);
                                // unzipData returns the zip path without its extension, so
                                // 123data.zip is unpacked into a directory named 123data beside
                                // it.
                                String zipDestPath = unzipData(infoZipFile.getAbsolutePath());
                                // menu.txt, link.txt and media.txt are read from the directory
                                // that MyUtil.findFontPath selects inside the unpacked tree.
                                String basePath = MyUtil.findFontPath(zipDestPath);
                                // The positions are fixed: index 0 is the menu, 1 the links and 2
                                // the media, and listeners read them by index.
                                String[] response = new String[3];
                                // Menu and media are first decoded into separate .decode files and
                                // read from there, while link.txt is read as stored.
                                String menuDecodePath = MyUtil.decodeFile(basePath + File.separator +
                                        "menu.txt", "menu.txt.decode", "<decode-key>");
                                response[0] = readJsonFile(menuDecodePath);
                                response[1] = readJsonFile(basePath + File.separator +
                                        "link.txt");
                                String mediaDecodePath = MyUtil.decodeFile(basePath + File.separator +
                                        "media.txt", "media.txt.decode", "<decode-key>");
                                response[2] = readJsonFile(mediaDecodePath);
                                // The unpacked directory and the zip are removed only after all
                                // three reads succeed, so an earlier failure leaves both on disk.
                                FileTool.renameAndDeleteDir(zipDestPath);
                                FileTool.renameAndDeleteDir(infoZipSavePath);
                                // The listener runs inside this try, so an exception thrown by its
                                // onResponse is caught below and also triggers onMyTypeError.
                                onMyTypeResponse(listener, response);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw e;
                            } finally {
                                // The stream is closed only after the listener has returned. A
                                // close failure is rethrown to the outer catch.
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        throw e;
                                    }
                                }
                                if (br != null) {
                                    try {
                                        br.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        throw e;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Every failure in the success path ends here. The listener gets
                            // onError with no cause, and only the stack trace is printed.
                            e.printStackTrace();
                            onMyTypeError(listener, null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        // A missing data.zip still counts as success, so listeners must accept
                        // three empty strings as menu, links and media.
                        if (statusCode == 404) {//404时传递空字符串
                            String[] response = new String[3];
                            response[0] = "";
                            response[1] = "";
                            response[2] = "";
                            onMyTypeResponse(listener, response);
                        } else {
                            // Other HTTP statuses, a content type outside allowedTypes, and
                            // connection errors all end as a plain error with the cause logged.
                            LogTool.logE(error);
                            onMyTypeError(listener, null);
                        }
                    }
                });
            } else {
                // Without bookInfo there is no file URL, so no request is sent and the listener
                // gets an error.
                onMyTypeError(listener, null);
            }
        } catch (Exception e) {
            // This catches exceptions from building the request and anything the synchronous
            // callbacks let escape on this thread.
            onMyTypeError(listener, null);
        }
    }

    /**
     * 解压zip文件到同名目录下
     */
    private String unzipData(String localPath) throws ZipException {
        String filePath = localPath;
        String fileName = localPath;
        // Example: /a/b/123data.zip becomes /a/b/123data. With no dot the path stays the zip
        // itself, which exists, so extraction is skipped and the zip path is returned.
        int i = fileName.lastIndexOf(".");
        if (i != -1) {
            fileName = fileName.substring(0, i);
        }
        filePath = fileName;
        File file = new File(filePath);
        // An existing target directory is reused as-is, without re-extracting or re-checking its
        // entries.
        if (!file.exists()) {
            // Every entry name is checked before anything is extracted, so one entry that resolves
            // outside the target aborts the call with nothing written.
            checkZipEntries(localPath, filePath);
            CommonUtils.unzip(localPath, filePath, "");
        }
        return filePath;
    }

    /**
     * 确认zip内所有条目都解压到目标目录内
     */
    private void checkZipEntries(String zipPath, String destPath) throws ZipException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            // Canonical paths resolve .. segments and symbolic links, so the comparison is made on
            // real locations.
            String destBase = new File(destPath).getCanonicalPath();
            // The trailing separator stops a sibling from matching by prefix. With target
            // /x/123data, the entry /x/123data2/f does not pass.
            String destPrefix = destBase.endsWith(File.separator) ? destBase : destBase + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                String entryPath = new File(destPath, name).getCanonicalPath();
                // An entry that resolves to the target directory itself, such as ./, is accepted.
                if (!entryPath.equals(destBase) && !entryPath.startsWith(destPrefix)) {
                    throw new IOException("zip entry outside target directory: " + name);
                }
            }
        } catch (IOException e) {
            // Any IOException, including a failure to open the zip, is turned into ZipException,
            // and only the message is kept.
            throw new ZipException(e.getMessage());
        }
    }

    /**
     * 读取Json文件
     */
    private String readJsonFile(String localPath) throws IOException {
        // Lines are joined without their line breaks. For JSON this keeps the parsed value, since
        // raw newlines can only appear as whitespace outside strings.
        try (BufferedReader br = new BufferedReader(new FileReader(localPath))) {
            StringBuilder strBuilder = new StringBuilder();
            String line = "";
            while ((line = br.readLine()) != null) {
                strBuilder.append(line);
            }
            return strBuilder.toString();
        }
    }

    /**
     * 获取书目录
     */
    public void getBookMenu(final int bookId, final VVPRequestListener listener) {
        try {
            String url = "http://books.example/index.php/manager/editor/getBookMenu";
            MyRequestString myRequest = new MyRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onMyResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onMyError(listener, error);
                }
            }, getBookViewInfoParam(bookId));
            myRequest.setTag(VOLLEY_TAG);
            MyApplication.addRequest(myRequest);
        } catch (JSONException e) {
            onMyError(listener, e);
        }
    }

    /**
     * 获得书的点击链接
     */
    public void getBookLinkList(final int bookId, final VVPRequestListener listener) {
        try {
            String url = "http://books.example/index.php/manager/editor/getAllLinklist";
            MyRequestString myRequest = new MyRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onMyResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onMyError(listener, error);
                }
            }, getBookViewInfoParam(bookId));
            myRequest.setTag(VOLLEY_TAG);
            MyApplication.addRequest(myRequest);
        } catch (JSONException e) {
            onMyError(listener, e);
        }
    }

    /**
     * 获取书媒体列表
     */
    public void getMediaList(final int bookId, final VVPRequestListener listener) {
        try {
            String url = "http://books.example/index.php/manager/editor/getMediaList";
            MyRequestString myRequest = new MyRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onMyResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onMyError(listener, error);
                }
            }, getBookViewInfoParam(bookId));
            myRequest.setTag(VOLLEY_TAG);
            MyApplication.addRequest(myRequest);
        } catch (JSONException e) {
            onMyError(listener, e);
        }
    }

    /**
     * 获取书视频文件地址
     */
    public void getBookVideoPiece(final int bookId, int[] allMediaId, final VVPRequestListener listener) {
        try {
            // Unlike the other POSTs, this body also lists the media ids whose video files are
            // requested.
            String url = "http://books.example/index.php/manager/video_api/get_file";
            MyRequestString stringRequest = new MyRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onMyResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onMyError(listener, error);
                }
            }, getBookVideoPieceParam(bookId, allMediaId));
            stringRequest.setTag(VOLLEY_TAG);
            MyApplication.addRequest(stringRequest);
        } catch (JSONException e) {
            onMyError(listener, e);
        }
    }

    /**
     * Example: bookId 7 and ids {3,5,9} give post = {"book_id":7,"media_id":"3,5,9"}. An empty
     * array gives "", and a null array throws NullPointerException, which the caller's
     * JSONException catch does not handle.
     */
    private HashMap<String, String> getBookVideoPieceParam(int bookId, int[] allMediaId) throws JSONException {
        HashMap<String, String> param = new HashMap<>();
        StringBuilder ids = new StringBuilder();
        int size = allMediaId.length;
        for (int i = 0; i < size; i++) {
            ids.append(allMediaId[i]);
            // A comma goes only between ids, never after the last one.
            if (i < (size - 1)) {
                ids.append(",");
            }
        }
        JSONObject json = new JSONObject();
        json.put("book_id", bookId);
        json.put("media_id", ids.toString());
        param.put("post", json.toString());
        return param;
    }

    /**
     * 更新列表
     */
    public void getUpdateList(final int bookId, final long downloadTime, final VVPRequestListener listener) {
        try {
            String url = "http://books.example/index.php/manager/data/findUpdatedBook";
            MyRequestString myRequest = new MyRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onMyResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onMyError(listener, error);
                }
            }, RequestTool.updateListParam(bookId, downloadTime));
            myRequest.setTag(VOLLEY_TAG);
            MyApplication.addRequest(myRequest);
        } catch (JSONException e) {
            onMyError(listener, e);
        }
    }
}

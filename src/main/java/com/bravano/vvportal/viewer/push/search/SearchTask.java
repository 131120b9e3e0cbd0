/*
 * Searches one page's text on a background thread: it decrypts the page XML, extracts the content,
 * and builds a Text holding snippet items with the keyword highlighted and the character positions
 * of every match. Matching is literal and case-insensitive because the keyword is quoted. A static
 * counter tracks tasks between onPreExecute and completion, and isAvailable compares it with
 * MAX_TASK_NUMBER. isTask is true from the start of doInBackground until onPostExecute finishes.
 */
package com.bravano.vvportal.viewer.push.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.parser.TextXMLParser;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.viewer.push.util.FileCache;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTask extends AsyncTask<Context, Void, Text> {
    // 活动任务数的上限（文本搜索）
    private static final int MAX_TASK_NUMBER = 0;

    // 下面是读取XML解析索引文件
    private String mCacheFilePath; // 每一页内容的存取路径

    private String mSearchWord;
    private Text text;
    /**
     * Shared by all instances; raised in onPreExecute and lowered in onPostExecute or onCancelled.
     */
    private static volatile int mActiveTaskNumber;

    private int mPageNo;

    private SearchTaskObserver mSearchTaskObserver;

    private boolean isTask;

    private String mKey;

    public SearchTask(Context context, String cacheFilePath, String key, String searchWord, int pageNo,
                      SearchTaskObserver searchTaskObserver) {
        this.mCacheFilePath = cacheFilePath;
        this.mKey = key;
        this.mSearchWord = searchWord;
        this.mPageNo = pageNo;
        this.mSearchTaskObserver = searchTaskObserver;
    }

    /**
     * Example with the limit of 0: zero active tasks gives true, one gives false.
     */
    public static Boolean isAvailable() {
        if (mActiveTaskNumber <= MAX_TASK_NUMBER) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
        mActiveTaskNumber++;
    }

    @Override
    protected void onCancelled() {
        mActiveTaskNumber--;
    }

    @Override
    protected Text doInBackground(Context... params) {
        isTask = true;
        InputStream fis = FileCache.decryptXml(
                mCacheFilePath, mKey);
        TextXMLParser textParser = new TextXMLParser();
        String content = textParser.getPageContent(fis);
        text = new Text();
        // Null or empty content returns a Text with no results, sites or page number set.
        if (content == null || content.equals(""))
            return text;
        // 获取搜索结果
        ArrayList<SearchListItem> results = getSearchResult(mPageNo, mSearchWord,
                content);
        // 记录搜索坐标
        ArrayList<Integer> sites = new ArrayList<Integer>();
        setKeywordSites(sites, mSearchWord, content);
        // 将结果赋予text对象，
        text.setSearchResults(results);
        text.setSearchSites(sites);
        text.setPageNo(mPageNo);
        return text;
    }

    private void setKeywordSites(ArrayList<Integer> sites, String keyword,
                                 String content) {
        sites.addAll(getKeywordSite(keyword, content));
    }

    @SuppressLint("UseSparseArrays")
    private ArrayList<SearchListItem> getSearchResult(int pageNo, String keyword,
                                                      String content) {
        // Each snippet keeps up to five characters of any kind, newlines included, on each side of
        // the keyword: "abcdefgKEYhijklmn" with "key" gives "cdefgKEYhijkl". The trailing context
        // is consumed, so a second keyword starting within it is not a separate item.
        Pattern p = Pattern.compile("[\\s\\S]{0,5}" + Pattern.quote(keyword) + "[\\s\\S]{0,5}",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        ArrayList<SearchListItem> results = new ArrayList<SearchListItem>();
        while (m.find()) {
            SearchListItem item = new SearchListItem();
            item.setPageNo(pageNo);
            String strValue = m.group();
            //搜索结果中关键字高亮显示
            Pattern highLitePartten = Pattern.compile(Pattern.quote(keyword),
                    Pattern.CASE_INSENSITIVE);
            Matcher highLiteMatcher = highLitePartten.matcher(strValue);
            int keyLength = keyword.length();
            SpannableStringBuilder style = new SpannableStringBuilder(strValue);
            // Every keyword occurrence inside the snippet gets the same blue span, including one
            // that fell into another match's context.
            while (highLiteMatcher.find()) {
                int strIdx = highLiteMatcher.start();
                style.setSpan(new ForegroundColorSpan(Color.rgb(80, 160, 255)), strIdx,
                        strIdx + keyLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            item.setItem(style);

            results.add(item);
        }
        return results;
    }

    /**
     * Positions are 1-based, one per character: "ab" found at offset 3 adds 4 and 5. Matches do
     * not overlap, so "aa" in "aaa" is found only at offset 0.
     */
    private ArrayList<Integer> getKeywordSite(String keyword, String content) {
        Pattern p = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        ArrayList<Integer> sites = new ArrayList<Integer>();
        while (m.find()) {
            int key = m.start();
            for (int i = 0; i < keyword.length(); i++) {
                sites.add(key + i + 1);
            }
        }
        return sites;
    }

    @Override
    protected void onPostExecute(Text text) {
        // Runs on the UI thread; the counter drops before the observer is told, and isTask is
        // cleared only after the observer returns.
        mActiveTaskNumber--;
        if (mSearchTaskObserver != null) {

            mSearchTaskObserver.onSearchEnd(text, mSearchWord);
        }
        isTask = false;
    }

    public boolean isTask() {
        return isTask;
    }

    public interface SearchTaskObserver {
        public void onSearchStart();

        public void onSearching();

        public void onSearchCancel();

        public void onSearchEnd(Text text, String searchWord);
    }

}

/*
 * Queues one SearchTask per page, each reading that page's decrypted XML for the current book, and
 * forwards each page's result to the observer's onSearchEnd. startSearch does nothing while tasks
 * are queued or the last task is still running, so cancelSearchTask or stopSearchTask must come
 * first. Only onSearchEnd is forwarded; the other observer callbacks are never called from here.
 */
package com.bravano.vvportal.viewer.push.search;

import android.content.Context;

import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;

public class SearchListManager {
    private Context mContext;
    private OnSearchTaskObserver mSearchTaskListener;
    private SearchTaskManager mSearchTaskManager;

    public SearchListManager(Context context,
                             OnSearchTaskObserver searchTaskListener) {
        this.mSearchTaskListener = searchTaskListener;
        this.mSearchTaskManager = new SearchTaskManager(context);
        mContext = context;
    }

    public void startSearch(String keyword, String key, int pageCount) {
        if (mSearchTaskManager.size() > 0) {
            return;
        }
        if (mSearchTaskManager.getmLastTask() != null
                && mSearchTaskManager.getmLastTask().isTask()) {
            return;
        }
        // Pages are 1-based in both paths and tasks: pageCount 3 creates tasks for pages 1, 2 and
        // 3.
        for (int i = 0; i < pageCount; i++) {
            String xmlSavePath = DownloadTool.getSearchXmlPath(
                    ConstantsSelf.bookId, i+1);
            SearchTask searchTask = new SearchTask(mContext,
                    xmlSavePath, key,keyword, i+1, new SearchTaskListener());
            mSearchTaskManager.addTask(searchTask);
        }
    }

    public void stopSearchTask() {
        cancelSearchTask();
        // Queued tasks are deleted before the manager is destroyed.
        mSearchTaskManager.destroy();
    }

    public void cancelSearchTask() {
        mSearchTaskManager.deleteTasks();
    }

    private class SearchTaskListener implements SearchTask.SearchTaskObserver {
        @Override
        public void onSearchStart() {

        }

        @Override
        public void onSearching() {

        }

        @Override
        public void onSearchCancel() {

        }

        @Override
        public void onSearchEnd(Text text, String searchWord) {
            if (mSearchTaskListener != null) {
                mSearchTaskListener.onSearchEnd(text, searchWord);
            }
        }
    }

    public static interface OnSearchTaskObserver {
        public void onSearchStart();

        public void onSearching();

        public void onSearchCancel();

        public void onSearchEnd(Text text, String searchWord);
    }
}

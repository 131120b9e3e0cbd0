/*
 * Runs the search page: two flow layouts of words filled from local broadcasts, a search box, and
 * a child result fragment whose container takes the keyword group's place while showResult is set.
 * onCreate reads the keyword and time tag, builds VOLLEY_TAG from the tag and registers the
 * receiver. onCreateView then builds the views and asks for the database keywords, the server
 * keywords and the history. Every search, whether from the keyboard action, the search button or a
 * tapped word, goes through search, which trims the word, updates the box and hands the word to
 * the result fragment. onDestroy cancels this page's requests by VOLLEY_TAG and unregisters the
 * receiver.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.WorkerSearch;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.util.ArrayList;

/**
 * Search page added over the recommend or discover content. Shows the hot keywords (database, then
 * server) and the search history; a search hands the word to the SearchResultFragment it hosts.
 * Return goes through the parent fragment's return handling so its stack and the pager lock stay
 * in step.
 */
public class SearchFragment extends VVPBaseFragment implements View.OnClickListener {

    private static final String TAG_FRAG_RESULT = "frag_search_result";
    private static final String KEY_SHOW_RESULT = "show_result";

    /**
     * Built from tag in onCreate. It marks this page's requests for cancelling and ends the
     * server-keyword action the receiver listens for, so pages with different tags listen for
     * different actions.
     */
    private String VOLLEY_TAG;
    /**
     * Time tag from the arguments, else the creation time; it is also handed to the result page.
     */
    private long tag;
    private String keyword;
    /**
     * Whether the result container is shown instead of the keywords. It is saved with the state,
     * so a recreated page shows the same part.
     */
    private boolean showResult;

    private SearchReceiver mReceiver;

    //view
    private View btnReturn;
    private View btnSearch;
    private EditText etSearch;
    private View keywordGroup;
    private FlowLayout flowKeyword;
    private FlowLayout flowRecord;
    private View btnClearRecord;
    private View resultContainer;

    private SearchResultFragment resultFragment;

    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    /**
     * A null or empty keyword opens the page on the keywords and history; a non-empty one opens it
     * on the results.
     */
    public static SearchFragment newInstance(String keyword, long timeTag) {
        SearchFragment frag = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("data", keyword);
        args.putLong("tag", timeTag);
        frag.setArguments(args);
        return frag;
    }

    /**
     * May be called before or after the view exists. The listener is kept and passed to
     * resultFragment when there is one; otherwise setViews passes it on later.
     */
    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener) {
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        if (resultFragment != null) {
            resultFragment.setFragClickListeners(onOpenBookDetailListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            keyword = args.getString("data");
            tag = args.getLong("tag");
        } else {
            tag = System.currentTimeMillis();
        }
        VOLLEY_TAG = "frag_search" + tag;

        // After recreation the saved flag wins over the argument. A page that opened with a
        // keyword but was cleared back to the keywords stays on them.
        if (savedInstanceState != null) {
            showResult = savedInstanceState.getBoolean(KEY_SHOW_RESULT);
        } else {
            showResult = !TextUtils.isEmpty(keyword);
        }
        initReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_search, container, false);
        // getViews must run first, because setViews and setListeners use the fields it sets.
        getViews(view);
        setViews(savedInstanceState);
        setListeners();

        // All three answer by broadcast, and the receiver fills the flows as the replies arrive.
        getKeywordFromDB();
        getKeywordFromServer();
        getSearchRecord();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SHOW_RESULT, showResult);
    }

    private void getViews(View view) {
        btnReturn = view.findViewById(R.id.aa_lyf_btn_return_search);
        btnSearch = view.findViewById(R.id.aa_lyf_btn_search_search);
        etSearch = (EditText) view.findViewById(R.id.aa_lyf_et_search);
        keywordGroup = view.findViewById(R.id.aa_lyf_search_keyword_group);
        flowKeyword = (FlowLayout) view.findViewById(R.id.aa_lyf_search_flow_keyword);
        flowRecord = (FlowLayout) view.findViewById(R.id.aa_lyf_search_flow_record);
        btnClearRecord = view.findViewById(R.id.aa_lyf_btn_search_clear_record);
        resultContainer = view.findViewById(R.id.aa_lyf_search_result_container);
    }

    private void setViews(Bundle savedInstanceState) {
        FragmentManager fm = getChildFragmentManager();
        // setViews runs each time the view is made; the tag lookup finds the restored or earlier
        // result page, so a second one is never added.
        resultFragment = (SearchResultFragment) fm.findFragmentByTag(TAG_FRAG_RESULT);
        if (resultFragment == null) {
            // The result page runs the first search itself when it gets a keyword.
            resultFragment = SearchResultFragment.newInstance(keyword, tag);
            fm.beginTransaction().add(R.id.aa_lyf_search_result_container, resultFragment, TAG_FRAG_RESULT).commit();
        }
        resultFragment.setFragClickListeners(mOnOpenBookDetailListener);

        // Only on first creation; after recreation the platform restores the box's own text.
        if (savedInstanceState == null && !TextUtils.isEmpty(keyword)) {
            etSearch.setText(keyword);
            etSearch.setSelection(keyword.length());
        }
        setResultShown(showResult);
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnClearRecord.setOnClickListener(this);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is used here; other actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(etSearch.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Emptying the box clears the results and brings back the keywords and the history.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The showResult check makes this run once each time the box is emptied. It does
                // not run on every edit while the keywords are already shown.
                if (s.length() == 0 && showResult) {
                    resultFragment.clearData();
                    setResultShown(false);
                    // The history is asked for again before it becomes visible.
                    getSearchRecord();
                }
            }
        });

        // The buttons start clickable; onClick turns them off for a short time after each tap.
        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable) {
        btnReturn.setClickable(clickable);
        btnSearch.setClickable(clickable);
        btnClearRecord.setClickable(clickable);
    }

    /**
     * The result container and the keyword group are always shown one at a time.
     */
    private void setResultShown(boolean show) {
        showResult = show;
        resultContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        keywordGroup.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void search(String word) {
        // Blank input is ignored: "  " trims to empty and returns before anything changes.
        // Example: searching " cat " sets the box to "cat" and searches "cat".
        word = word.trim();
        if (TextUtils.isEmpty(word)) return;
        WorkerPopupFragment.hideInput(getActivity());
        // The text is set only when it differs, which keeps the caret when the box already holds
        // the word; a tapped word replaces the box's text.
        if (!word.equals(etSearch.getText().toString())) {
            etSearch.setText(word);
            etSearch.setSelection(word.length());
        }
        setResultShown(true);
        resultFragment.getSearchResult(word);
    }

    private void getKeywordFromDB() {
        // Sends a request broadcast; the list comes back to SearchReceiver in an extra.
        BroadcastTool.sendLocalBroadcast(new Intent("aseargkey"));
    }

    private void getSearchRecord() {
        BroadcastTool.sendLocalBroadcast(new Intent("aseargrec"));
    }

    private void getKeywordFromServer() {
        // With no network, the page keeps whatever keywords the database gave.
        if (RequestModel.networkIsAvailable()) {
            MyApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The keywords are asked for again only an hour after the last answer.
                        if (RequestModel.needSendRequest(6)) {
                            RequestModel.getKeyword(VOLLEY_TAG, new VVPRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    // VOLLEY_TAG is passed on here, and the receiver listens for
                                    // an action ending with it.
                                    WorkerSearch.parseKeywords(90, response, VOLLEY_TAG);
                                }

                                @Override
                                public void onError() {
                                    LogTool.logFlow("搜索关键词获取失败");
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any failure on the worker thread is logged, and the page keeps its
                        // current keywords.
                        LogTool.logE(e);
                    }
                }
            });
        }
    }

    /**
     * The stored history is cleared and its flow emptied at once, without waiting for a reply.
     */
    private void clearRecord() {
        WorkerDatabase.clearSearchRecord();
        flowRecord.removeAllViews();
    }

    /**
     * Each word becomes one clickable text view that starts a search for it.
     */
    private void setWords(FlowLayout flow, ArrayList<String> words) {
        // Old words are removed first, so a null list leaves the flow empty; empty strings get no
        // view.
        flow.removeAllViews();
        if (words == null) return;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final String word : words) {
            if (TextUtils.isEmpty(word)) continue;
            TextView tv = (TextView) inflater.inflate(R.layout.aa_lyf_item_search_word, flow, false);
            TextTool.setText(tv, word);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search(word);
                }
            });
            flow.addView(tv);
        }
    }

    @Override
    public void onClick(View v) {
        // All three buttons are off for the clickable_time delay after any tap, so a quick double
        // tap cannot search or return twice.
        setBtnClickable(false);
        switch (v.getId()) {
            case R.id.aa_lyf_btn_return_search:
                WorkerPopupFragment.hideInput(getActivity());
                Fragment parent = getParentFragment();
                // If the parent does not implement the listener, the tap only hides the keyboard.
                if (parent instanceof OnFragReturnClickListener) {
                    ((OnFragReturnClickListener) parent).onReturnClick();
                }
                break;
            case R.id.aa_lyf_btn_search_search:
                search(etSearch.getText().toString());
                break;
            case R.id.aa_lyf_btn_search_clear_record:
                clearRecord();
                break;
        }

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBtnClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    /**
     * Listens for the two reply actions, this page's own server-keyword action, and the login and
     * logout actions.
     */
    private void initReceiver() {
        mReceiver = new SearchReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("asearrkey");
        mFilter.addAction("asearrrec");
        mFilter.addAction("awsearkeyws" + VOLLEY_TAG);
        mFilter.addAction("aloginsuc");
        mFilter.addAction("alogoutsuc");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class SearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver lives from onCreate to onDestroy; replies that come without a view are
            // dropped.
            if (flowKeyword == null) return;
            if (action.equals("asearrkey")) {
                ArrayList<String> keys = (ArrayList<String>) intent.getSerializableExtra("kdfd");
                // An empty table leaves keywords the server may already have given.
                if (keys != null && !keys.isEmpty()) setWords(flowKeyword, keys);
            } else if (action.equals("awsearkeyws" + VOLLEY_TAG)) {
                // Server keywords replace whatever is shown, and a null list empties the flow.
                setWords(flowKeyword, (ArrayList<String>) intent.getSerializableExtra("kwd"));
            } else if (action.equals("asearrrec")) {
                // The history always replaces the flow, so an empty history empties it.
                setWords(flowRecord, (ArrayList<String>) intent.getSerializableExtra("kdfd"));
            } else if (action.equals("aloginsuc") || action.equals("alogoutsuc")) {
                // The history belongs to the member.
                getSearchRecord();
            }
        }
    }
}

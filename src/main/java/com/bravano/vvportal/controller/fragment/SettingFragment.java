/*
 * Shows a settings screen with three tappable rows (about us, agreement, clear cache) and a
 * cache-size label, and forwards taps on those rows to an OnSettingBtnClickListener that the host
 * must set before the posted creation callback runs. onCreate makes the Handler that onCreateView
 * uses to post onSettingFragmentCreate after the views are set up, and onDestroy drops anything
 * still queued on it. Each click disables all three rows, calls the matching listener method, then
 * re-enables them after the clickable_time integer resource delay, so repeat taps in that window
 * do nothing.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.tools.TextTool;

public class SettingFragment extends VVPBaseFragment implements View.OnClickListener {

    private TextView tvCacheSize;

    private View btnAboutUs, btnAgreement, btnClearCache;

    /**
     * Created in onCreate and kept for the fragment's whole life; onCreateView posts to it and
     * onDestroy clears it, so both rely on onCreate having run first.
     */
    private Handler mHandler;
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the creation callback if it is still queued, so it cannot reach the listener
        // after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_setting, container, false);
        getViews(view);
        setViews();
        setListeners();
        // Posting defers the callback until after onCreateView has returned, so the listener is
        // told only once the views are found, the label is set and the click listeners are
        // attached.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnSettingBtnClickListener.onSettingFragmentCreate();
            }
        });
        return view;
    }

    private void setViews() {
        // The label starts as "(0.00M)" until the host supplies a real value through setCacheSize.
        setCacheSize("0.00M");
    }

    private void setListeners() {
        btnAboutUs.setOnClickListener(this);
        btnAgreement.setOnClickListener(this);
        btnClearCache.setOnClickListener(this);
        // Rows start enabled; onClick turns them off and back on around each tap.
        setBtnClickable(true);
    }


    private void setBtnClickable(boolean clickable) {
        btnAboutUs.setClickable(clickable);
        btnClearCache.setClickable(clickable);
        btnAgreement.setClickable(clickable);
    }

    private void getViews(View view) {
        tvCacheSize = view.findViewById(R.id.aa_lyf_tv_setting_cache_size);
        btnAboutUs = view.findViewById(R.id.aa_lyf_rl_setting_about_us);
        btnAgreement = view.findViewById(R.id.aa_lyf_rl_setting_agreement);
        btnClearCache = view.findViewById(R.id.aa_lyf_tv_setting_cache_clear);
    }

    /**
     * 设置cache空间
     */
    public void setCacheSize(String text) {
        // Wraps the text in parentheses, so "1.25M" is shown as "(1.25M)"; tvCacheSize is only set
        // once onCreateView has run, so calls before that have no view to write to.
        TextTool.setText(tvCacheSize, "(" + text + ")");
    }

    @Override
    public void onClick(final View v) {
        // All three rows are disabled before dispatching, not just the tapped one, so a tap on any
        // row during the delay is ignored.
        setBtnClickable(false);
        switch (v.getId()) {
            case R.id.aa_lyf_rl_setting_about_us:
                mOnSettingBtnClickListener.onAboutUsClick();
                break;
            case R.id.aa_lyf_rl_setting_agreement:
                mOnSettingBtnClickListener.onAgreementClick();
                break;
            case R.id.aa_lyf_tv_setting_cache_clear:
                mOnSettingBtnClickListener.onClearCacheClick();
                break;
        }

        // The re-enable is posted on the clicked view and runs after the delay read from the
        // clickable_time resource, whichever branch of the switch ran.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBtnClickable(true);
            }
        },getResources().getInteger(R.integer.clickable_time));
    }

    /**
     * Implemented by the host; onSettingFragmentCreate fires once per onCreateView, and each of
     * the other methods is called for a tap on its row.
     */
    public interface OnSettingBtnClickListener{
        public void onSettingFragmentCreate();
        public void onClearCacheClick();
        public void onAgreementClick();
        public void onAboutUsClick();
    }

    private OnSettingBtnClickListener mOnSettingBtnClickListener;

    public void setOnSettingBtnClickListener(OnSettingBtnClickListener mListener) {
        this.mOnSettingBtnClickListener = mListener;
    }

}

/*
 * Generic alert dialog whose title, message and button labels come from the arguments; each part
 * keeps its layout default unless non-empty text is given. A caller-chosen tag is passed back with
 * the clicked view to separate positive and negative listeners, so one host can tell several
 * alerts apart. An account and password pair set through setAccoPass is kept across state saving
 * and attached to the clicked view before the listener runs. Any click disables both buttons and
 * dismisses.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;

public class CustomAlertDialog extends VVPBaseDialogFragment implements View.OnClickListener {
    /**
     * Bundle keys shared by newInstance and getArgs, and by onSaveInstanceState and onCreate.
     */
    private static final String KEY_POS = "pos";
    private static final String KEY_NEG = "neg";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MSG = "msg";
    private static final String KEY_TAG = "tag";
    private static final String KEY_CANCELABLE = "cancelable";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";

    private TextView btnPos;
    private TextView btnNeg;
    private TextView tvTitle;
    private TextView tvMessage;
    private View breakline;
    private View btnDivider;

    /**
     * Copies of the arguments, read in onCreate before any view exists.
     */
    private String posText;
    private String negText;
    private String titleText;
    private String msgText;
    private String tag;
    private boolean cancelAble;

    /**
     * Both optional; with no listener a button only dismisses.
     */
    private OnAlertBtnClickListener mPosBtnListener;
    private OnAlertBtnClickListener mNegBtnListener;

    /**
     * Not part of the arguments: they come from setAccoPass and are carried through
     * onSaveInstanceState and onCreate so they survive re-creation.
     */
    private String acco;
    private String pass;

    public static CustomAlertDialog newInstance(String tag, String posText, String negText, String msg, String title,
                                                boolean cancelAble) {
        CustomAlertDialog frag = new CustomAlertDialog();
        Bundle args = new Bundle();
        args.putString(KEY_POS, posText);
        args.putString(KEY_MSG, msg);
        args.putString(KEY_NEG, negText);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_CANCELABLE, cancelAble);
        args.putString(KEY_TAG, tag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first so cancelAble is known when onCreateView styles the dialog.
        getArgs();

        // Non-null only on re-creation, when the saved pair replaces the empty fields.
        if (savedInstanceState != null) {
            acco = savedInstanceState.getString(KEY_ACCOUNT);
            pass = savedInstanceState.getString(KEY_PASSWORD);
        }
    }

    private void getArgs() {
        Bundle args = getArguments();
        if (args != null) {
            posText = args.getString(KEY_POS);
            negText = args.getString(KEY_NEG);
            titleText = args.getString(KEY_TITLE);
            msgText = args.getString(KEY_MSG);
            tag = args.getString(KEY_TAG);
            cancelAble = args.getBoolean(KEY_CANCELABLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // cancelAble stays false when no arguments were given.
        DialogTool.initDialogStyle(getDialog(), cancelAble);
        View v = inflater.inflate(R.layout.aa_lyf_dialog_alert, container, false);
        getViews(v);
        setViews();
        return v;
    }

    /**
     * The public setters dereference the view fields, so they only work after getViews has run.
     */
    private void setViews() {
        setPosBtn(posText);
        setNegBtn(negText);
        setMsg(msgText);
        setTitle(titleText);
    }

    private void getViews(View v) {
        btnPos = (TextView) v.findViewById(R.id.aa_lyf_alert_dialog_btn_pos);
        btnNeg = (TextView) v.findViewById(R.id.aa_lyf_alert_dialog_btn_neg);
        tvTitle = (TextView) v.findViewById(R.id.aa_lyf_tv_alert_dialog_title);
        tvMessage = (TextView) v.findViewById(R.id.aa_lyf_tv_alert_dialog_message);
        breakline = v.findViewById(R.id.aa_lyf_alert_dialog_bl);
        btnDivider = v.findViewById(R.id.aa_lyf_alert_dialog_btn_divider);

        btnNeg.setOnClickListener(this);
        btnPos.setOnClickListener(this);
    }

    public void setPosBtnListener(OnAlertBtnClickListener l) {
        mPosBtnListener = l;
    }

    public void setNegBtnListener(OnAlertBtnClickListener l) {
        mNegBtnListener = l;
    }

    /**
     * Showing the positive button also shows the break line; null or empty text leaves both as the
     * layout defines them.
     */
    public void setPosBtn(String text) {
        if (!TextUtils.isEmpty(text)) {
            TextTool.setText(btnPos, text);
            btnPos.setVisibility(View.VISIBLE);
            breakline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing the negative button also shows the divider between the buttons.
     */
    public void setNegBtn(String text) {
        if (!TextUtils.isEmpty(text)) {
            TextTool.setText(btnNeg, text);
            btnNeg.setVisibility(View.VISIBLE);
            btnDivider.setVisibility(View.VISIBLE);
        }

    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            TextTool.setText(tvTitle, title);
            tvTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the other setters, this one changes only the text, never the visibility.
     */
    public void setMsg(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            TextTool.setText(tvMessage, msg);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setAlertDialogSize(getDialog(), getResources());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ACCOUNT, acco);
        outState.putString(KEY_PASSWORD, pass);
    }

    @Override
    public void onClick(View v) {
        // Both buttons are disabled so a double tap cannot fire a listener twice.
        btnNeg.setClickable(false);
        btnPos.setClickable(false);
        // The pair is attached under these tag ids so the listener can read it with getTag; it is
        // null if never set.
        v.setTag(R.id.aa_lyf_login_acc, acco);
        v.setTag(R.id.aa_lyf_login_pass, pass);
        switch (v.getId()) {
            case R.id.aa_lyf_alert_dialog_btn_neg:
                if (mNegBtnListener != null) {
                    mNegBtnListener.onAlertBtnClick(tag, v);
                }
                break;
            case R.id.aa_lyf_alert_dialog_btn_pos:
                if (mPosBtnListener != null) {
                    mPosBtnListener.onAlertBtnClick(tag, v);
                }
                break;
        }
        // Dismisses whichever button was hit and whether or not a listener exists.
        dismissAllowingStateLoss();
    }

    public void setAccoPass(String acco, String pass) {
        this.acco = acco;
        this.pass = pass;
    }

    public interface OnAlertBtnClickListener {
        void onAlertBtnClick(String tag, View v);
    }
}

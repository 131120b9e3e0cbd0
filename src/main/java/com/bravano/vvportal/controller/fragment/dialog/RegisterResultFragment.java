/*
 * A final dialog shown after registration (type 1) or a password reset (any other type), with a
 * result message and a button to go on. mType, read from the arguments in onCreate, picks the
 * title, message and button text. Both buttons dismiss the dialog and then call the host listener,
 * which must be set first.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.WorkerPopupFragment;

public class RegisterResultFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Type 1 shows the registration texts; any other value shows the password-reset texts.
     */
    private int mType;
    private OnRegisterResultBtnClickListener mOnRegisterResultBtnClickListener;
    private View btnDismiss;
    private TextView tvPadTitle;
    private TextView btnLogin;
    private TextView tvResult;

    private VVPBaseActivity mActivity;

    public static RegisterResultFragment newInstance(int type) {
        RegisterResultFragment frag = new RegisterResultFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the dialog toasts and dismisses itself, and mType stays 0.
        if (args != null) {
            mType = args.getInt("type");
        } else errorToDissmiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.isPad) DialogTool.initDialogStyle(getDialog(), false);
        View view = inflater.inflate(R.layout.aa_lyf_dialog_register_result, container, false);
        getViews(view);
        setListeners();
        setView();
        // Background touches close the soft keyboard and are consumed.
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * The login button keeps its layout text for registration and is relabelled only for a
     * password reset.
     */
    private void setView() {
        if (mType == 1) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.register_title));
            TextTool.setText(tvResult, getResources().getString(R.string.error_text_1121));
        } else {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.forget_password_title));
            TextTool.setText(tvResult, getResources().getString(R.string.error_text_1123));
            TextTool.setText(btnLogin, getResources().getString(R.string.forget_password_success));
        }
    }

    private void errorToDissmiss() {
        mActivity.makeToast(getResources().getString(R.string.error_to_retry));
        dismissAllowingStateLoss();
    }

    /**
     * The dismiss button is wired on every device here, not only on tablets.
     */
    private void setListeners() {
        btnLogin.setOnClickListener(this);
        btnDismiss.setOnClickListener(this);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.aa_lyf_btn_register_result_dismiss_dialog);
        tvPadTitle = (TextView) view.findViewById(R.id.aa_lyf_tv_register_result_title);
        btnLogin = (TextView) view.findViewById(R.id.aa_lyf_btn_register_lgoin);
        tvResult = (TextView) view.findViewById(R.id.aa_lyf_tv_register_result_result);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.isPad) DialogTool.setDialogSize(getDialog(), getResources(), 0);
    }

    @Override
    public void onClick(View v) {
        // The tapped view is disabled before anything else, so a quick second tap cannot dismiss
        // again or notify the host twice.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.aa_lyf_btn_register_result_dismiss_dialog:
                dismissAllowingStateLoss();
                mOnRegisterResultBtnClickListener.onRegisterResultReturnClick();
                break;
            case R.id.aa_lyf_btn_register_lgoin:
                dismissAllowingStateLoss();
                mOnRegisterResultBtnClickListener.onRegisterResultLoginClick();
                break;
        }
    }

    /**
     * Lets the host choose the next screen after this dialog closes, either going back or going to
     * login.
     */
    public interface OnRegisterResultBtnClickListener {
        void onRegisterResultReturnClick();

        void onRegisterResultLoginClick();
    }

    public void setOnRegisterResultBtnClickListener(OnRegisterResultBtnClickListener mListener) {
        mOnRegisterResultBtnClickListener = mListener;
    }

    /**
     * Same keyboard-hiding behaviour as the root view; returning true stops the touch there.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WorkerPopupFragment.hideInput(mActivity);
        return true;
    }
}

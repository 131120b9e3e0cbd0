/*
 * A dialog step in which the user enters a mobile number or email, asks for a verification code,
 * then submits it; mType picks registration, password reset or phone binding. Clicks are checked
 * locally first, then requests go out tagged with VOLLEY_TAG, and their responses go to
 * WorkerRegister parsers with flags 40 (get code), 41 (verify) or 45 (bind). RegisterOneReceiver
 * matches on the same flags in local broadcasts to advance, show errors or re-enable buttons. A
 * 60-second ValueAnimator drives the resend countdown, and mHandler hides inline alerts after a
 * delay. The host must set the click listener before any button is used, because it is called
 * without a null check.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.WorkerRegister;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterOneFragment extends VVPBaseDialogFragment implements View.OnClickListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, View.OnTouchListener {

    /**
     * Mode taken from the arguments: 1 registers, 2 resets a forgotten password and 3 binds a
     * phone to a third-party member; setViews, getCode and checkCode branch on it.
     */
    private int mType;
    private OnRegisterOneBtnClickListener mOnRegisterOneBtnClickListener;
    private View btnDismiss;
    private View btnReturn;
    private TextView tvPadTitle;
    private TextView btnGetCode;
    private TextView btnRegisterOne;

    private VVPBaseActivity mActivity;

    /**
     * Made unique per instance in onCreate, so onDestroy cancels only this dialog's pending
     * requests.
     */
    private String VOLLEY_TAG;

    private EditText etAccount;
    private EditText etCode;

    private ValueAnimator animator;

    /**
     * Suffix appended to the countdown seconds on the get-code button.
     */
    private String getCodeStr;

    /**
     * Last animator value written to the button, so the text changes once per whole second rather
     * than on every animation frame.
     */
    private int lastTimerCount;

    private Handler mHandler;

    private RegisterOneReceiver mReceiver;

    private View icCodeAlert;
    private View icAccountAlert;
    private TextView tvCodeAlert;
    private TextView tvAccountAlert;

    /**
     * Third-party member whose id is sent when binding; bindPn does nothing but toast when it is
     * null.
     */
    private Member qqMember;
    private Runnable codeAlertRunnable;

    private Runnable accountAlertRunnable;

    /**
     * Account saved only when a verify response arrives, and later passed to the listener when the
     * flag-41 success broadcast is received.
     */
    private String mAccount;

    /**
     * Packs the mode and member into the arguments so onCreate can read them back.
     */
    public static RegisterOneFragment newInstance(Member thirdMember, int type) {
        RegisterOneFragment frag = new RegisterOneFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putSerializable("member", thirdMember);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    /**
     * Tears down in dependency order: pending alert hides, in-flight requests tagged VOLLEY_TAG,
     * the receiver, then the countdown. In bind mode it also broadcasts "athirdloginsetbtntrue".
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        animator.cancel();
        sendThirdLoginSetBtnTrueBroadcast();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_regist_one" + System.currentTimeMillis();
        getCodeStr = getResources().getString(R.string.get_code_timer_text);
        mHandler = new Handler();
        Bundle args = getArguments();
        // Without arguments the dialog toasts and dismisses itself, and mType stays 0 and qqMember
        // stays null.
        if (args != null) {
            mType = args.getInt("type");
            qqMember = (Member) args.getSerializable("member");
        } else {
            errorToDismiss();
        }
        // The receiver and timer are created here, before any view exists, and both live until
        // onDestroy.
        initReceiver();
        initTimer();
        // Hide the alerts after the delay scheduled by hideCodeAlert and hideAccountAlert; they
        // are kept as fields so showCodeAlert and showAccountAlert can cancel a pending hide.
        codeAlertRunnable = new Runnable() {
            @Override
            public void run() {
                icCodeAlert.setVisibility(View.GONE);
                tvCodeAlert.setVisibility(View.GONE);
            }
        };
        accountAlertRunnable = new Runnable() {
            @Override
            public void run() {
                icAccountAlert.setVisibility(View.GONE);
                tvAccountAlert.setVisibility(View.GONE);
            }
        };
    }

    private void errorToDismiss() {
        mActivity.makeToast(getResources().getString(R.string.error_to_retry));
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.isPad) DialogTool.initDialogStyle(getDialog(), false);
        View view = inflater.inflate(R.layout.aa_lyf_dialog_register_one, container, false);
        getViews(view);
        setListeners();
        setViews();
        // Any touch on the background closes the soft keyboard, and returning true consumes it.
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * Mode 1 sets only the title. Modes 2 and 3 also relabel the submit button, and any other mode
     * keeps the layout's default texts.
     */
    private void setViews() {
        if (mType == 1) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.register_title));
        } else if (mType == 2) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.forget_password_title));
            TextTool.setText(btnRegisterOne, getResources().getString(R.string.forget_password_next));
        } else if (mType == 3) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.bind_phone));
            TextTool.setText(btnRegisterOne, getResources().getString(R.string.bind_bind));
        }
    }

    private void setListeners() {
        btnGetCode.setOnClickListener(this);
        btnRegisterOne.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        // The dismiss button is active only on tablets; on phones it is hidden.
        if (MyApplication.isPad)
            btnDismiss.setOnClickListener(this);
        else
            btnDismiss.setVisibility(View.GONE);
        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable) {
        btnGetCode.setClickable(clickable);
        btnRegisterOne.setClickable(clickable);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.aa_lyf_btn_register_one_dismiss_dialog);
        btnReturn = view.findViewById(R.id.aa_lyf_btn_register_one_return_back);
        tvPadTitle = (TextView) view.findViewById(R.id.aa_lyf_tv_register_one_title);
        btnGetCode = (TextView) view.findViewById(R.id.aa_lyf_tv_register_get_code);
        btnRegisterOne = (TextView) view.findViewById(R.id.aa_lyf_btn_register_register);
        etAccount = (EditText) view.findViewById(R.id.aa_lyf_et_register_account);
        etCode = (EditText) view.findViewById(R.id.aa_lyf_et_register_code);
        icAccountAlert = view.findViewById(R.id.aa_lyf_ic_register_one_account_alert);
        icCodeAlert = view.findViewById(R.id.aa_lyf_ic_register_one_code_alert);
        tvAccountAlert = (TextView) view.findViewById(R.id.aa_lyf_tv_register_one_account_alert);
        tvCodeAlert = (TextView) view.findViewById(R.id.aa_lyf_tv_register_one_code_alert);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.isPad) DialogTool.setDialogSize(getDialog(), getResources(), 0);
    }

    @Override
    public void onClick(View v) {
        // Return and dismiss close the dialog first, then tell the host which mode was closed. The
        // other two buttons read the current text and validate it before any request is sent.
        switch (v.getId()) {
            case R.id.aa_lyf_btn_register_one_return_back:
                dismissAllowingStateLoss();
                mOnRegisterOneBtnClickListener.onRegisterOneReturnClick(mType);
                break;
            case R.id.aa_lyf_btn_register_one_dismiss_dialog:
                dismissAllowingStateLoss();
                mOnRegisterOneBtnClickListener.onRegisterOneDismissClick(mType);
                break;
            case R.id.aa_lyf_tv_register_get_code:
                String account = etAccount.getText().toString();
                checkEdit(account);
                break;
            case R.id.aa_lyf_btn_register_register:
                String account1 = etAccount.getText().toString();
                String code = etCode.getText().toString();
                checkCode(account1, code);
                break;
        }
    }

    private void sendThirdLoginSetBtnTrueBroadcast() {
        if (mType == 3) {
            Intent intent = new Intent("athirdloginsetbtntrue");
            BroadcastTool.sendLocalBroadcast(intent);
        }
    }

    /**
     * Checks run in this order, and only the first failure is shown: empty account, bad account
     * format, empty code. For example, a valid "13812345678" with an empty code shows only the
     * code alert. When all pass, mode 3 binds and other modes verify.
     */
    private void checkCode(String account, String code) {
        if (TextUtils.isEmpty(account)) {
            accountEmpty();
        } else if (!checkAccount(account)) {
            accountFormatError();
        } else if (TextUtils.isEmpty(code)) {
            codeEmpty();
        } else {
            if (mType == 3) {
                bindPn(qqMember, code, account);
            } else {
                verify(account, code);
            }
        }
    }

    /**
     * The submit button stays disabled until onError or a flag-45 failure broadcast re-enables it.
     * The network toast is also shown when qqMember is null.
     */
    private void bindPn(final Member qqMember, String code, final String account) {
        if (RequestModel.networkIsAvailable() && (qqMember != null)) {
            btnRegisterOne.setClickable(false);
            RequestModel.bindPN(VOLLEY_TAG, code, String.valueOf(qqMember.id), account, new VVPRequestListener() {
                public void onResponse(String response) {
                    // Flag 45 is the value RegisterOneReceiver matches for bind results.
                    WorkerRegister.parseBindPN(45, qqMember, response);
                }

                @Override
                public void onError() {
                    setBtnRegisterDef();
                }
            });
        } else {
            mActivity.makeToast(getResources().getString(R.string.error_text_net_error));
        }
    }

    /**
     * The submit button is disabled while the request runs; onError or a flag-41 failure broadcast
     * makes it clickable again.
     */
    private void verify(final String account, String code) {
        if (RequestModel.networkIsAvailable()) {
            btnRegisterOne.setClickable(false);
            RequestModel.verify(VOLLEY_TAG, account, code, new VVPRequestListener() {
                public void onResponse(String response) {
                    mAccount = account;
                    WorkerRegister.parseVerify(41, response);
                }

                @Override
                public void onError() {
                    setBtnRegisterDef();
                }
            });
        } else {
            mActivity.makeToast(getResources().getString(R.string.error_text_net_error));
        }
    }

    private void checkEdit(String account) {
        if (TextUtils.isEmpty(account)) {
            accountEmpty();
        } else if (checkAccount(account)) {
            getCode(account);
        } else {
            accountFormatError();
        }
    }

    /**
     * The request's action is 1 for registration and binding, and 2 for every other mode. The
     * button stays disabled here, and a flag-40 success keeps it disabled while the countdown
     * runs.
     */
    private void getCode(final String account) {
        if (RequestModel.networkIsAvailable()) {
            btnGetCode.setClickable(false);
            final int action;
            if (mType == 1) {
                action = 1;
            } else if (mType == 3){
                action = 1;
            } else {
                action = 2;
            }
            RequestModel.getCode(VOLLEY_TAG, account, action, new VVPRequestListener() {
                public void onResponse(String response) {
                    WorkerRegister.parseGetCode(40, response);
                }

                @Override
                public void onError() {
                    setBtnGetCodeDef();
                }
            });
        } else {
            mActivity.makeToast(getResources().getString(R.string.error_text_net_error));
        }
    }

    private boolean checkAccount(String account) {
        boolean result = true;
        String regExp = "^[1][3,4,5,6,7,8,9][0-9]{9}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(account);
        boolean mobile = m.matches();
        if (!mobile) {
            regExp = "^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";
            p = Pattern.compile(regExp);
            m = p.matcher(account);
            boolean email = m.matches();
            if (!email) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Cancels any pending hide first, so a hide scheduled for an earlier alert cannot cut the new
     * one short. Callers schedule the new hide themselves.
     */
    private void showCodeAlert(String text) {
        mHandler.removeCallbacks(codeAlertRunnable);
        icCodeAlert.setVisibility(View.VISIBLE);
        tvCodeAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvCodeAlert, text);
    }

    private void showAccountAlert(String text) {
        mHandler.removeCallbacks(accountAlertRunnable);
        icAccountAlert.setVisibility(View.VISIBLE);
        tvAccountAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvAccountAlert, text);
    }

    /**
     * Schedules the hide after R.integer.alert_dismiss_time milliseconds.
     */
    private void hideCodeAlert() {
        Resources resources = getResources();
        mHandler.postDelayed(codeAlertRunnable, resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void hideAccountAlert() {
        Resources resources = getResources();
        mHandler.postDelayed(accountAlertRunnable, resources.getInteger(R.integer.alert_dismiss_time));
    }

    public void setOnRegisterOneBtnClickListener(OnRegisterOneBtnClickListener mListener) {
        mOnRegisterOneBtnClickListener = mListener;
    }

    /**
     * Callbacks to the host; each receives the mode so one host can serve all three flows.
     */
    public interface OnRegisterOneBtnClickListener {
        void onRegisterOneReturnClick(int type);

        void onRegisterOneDismissClick(int type);

        void onRegisterOneRegisterSuccess(String account, int type);

        void onBindPnSuccess(int type);
    }

    /**
     * Counts 0 to 60 linearly over 60000 ms, about one step per second. It is only built here and
     * is started by a flag-40 success broadcast.
     */
    private void initTimer() {
        animator = ValueAnimator.ofInt(0, 60);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(this);
        animator.setDuration(60000);
        animator.addUpdateListener(this);
    }

    /**
     * Turns the animated value into seconds left and pads one-digit counts: value 53 gives count 7
     * and the text "07" plus getCodeStr. The first value, 0, equals the initial lastTimerCount and
     * is skipped, because onAnimationStart already shows "60".
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        if (lastTimerCount != value) {
            int count = 60 - value;
            if (count < 10) {
                TextTool.setText(btnGetCode, "0" + count + getCodeStr);
            } else {
                TextTool.setText(btnGetCode, count + getCodeStr);
            }
            lastTimerCount = value;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        TextTool.setText(btnGetCode, "60" + getCodeStr);
        btnGetCode.setBackgroundColor(getResources().getColor(R.color.lyf_bg_confirm_code_timing));
    }

    /**
     * Whether the countdown ends or is cancelled, the button gets back its label, colour and
     * clickability.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        setBtnGetCodeDef();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        setBtnGetCodeDef();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WorkerPopupFragment.hideInput(mActivity);
        return true;
    }

    /**
     * Reads the flag from "kwf" and the result from "kwd", with -1 when either is missing, and
     * treats a result of 1 as success. "awregistones" carries an outcome to act on, while
     * "awregistonef" only re-enables the button for that flag.
     */
    class RegisterOneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int flag = intent.getIntExtra("kwf", -1);
            if (action.equals("awregistones")) {
                if (flag == 40) {
                    int result = intent.getIntExtra("kwd", -1);
                    if (result == 1) {
                        // Starting the timer changes the text and colour through onAnimationStart,
                        // while the button stays unclickable until the timer finishes.
                        animator.start();
                        btnGetCode.setClickable(false);
                    } else {
                        showCodeFailToast(result);
                        setBtnGetCodeDef();
                    }
                } else if (flag == 41) {
                    int result = intent.getIntExtra("kwd", -1);
                    if (result == 1) {
                        // Closes this step before the host is told, so it can open the next one
                        // with the saved account.
                        dismissAllowingStateLoss();
                        mOnRegisterOneBtnClickListener.onRegisterOneRegisterSuccess(mAccount, mType);
                    } else {
                        showVerifyFailToast(result);
                        setBtnRegisterDef();
                    }
                } else if (flag == 45) {
                    int result = intent.getIntExtra("kwd", -1);
                    if (result == 1) {
                        dismissAllowingStateLoss();
                        mOnRegisterOneBtnClickListener.onBindPnSuccess(mType);
                    } else {
                        showVerifyFailToast(result);
                        setBtnRegisterDef();
                    }
                }
            } else if (action.equals("awregistonef")) {
                if (flag == 40) {
                    setBtnGetCodeDef();
                } else if (flag == 41) {
                    setBtnRegisterDef();
                } else if (flag == 45) {
                    setBtnRegisterDef();
                }
            }
        }

    }

    /**
     * Listens only for the two registration actions, through the local broadcast helper.
     */
    private void initReceiver() {
        mReceiver = new RegisterOneReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awregistones");
        mFilter.addAction("awregistonef");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void setBtnRegisterDef() {
        btnRegisterOne.setClickable(true);
    }

    private void setBtnGetCodeDef() {
        btnGetCode.setClickable(true);
        TextTool.setText(btnGetCode, getResources().getString(R.string.register_get_confirm_code));
        btnGetCode.setBackgroundColor(getResources().getColor(R.color.lyf_bg_confirm_code));
    }

    /**
     * Code 1105 is shown inline under the code field. Any other code shows the same text as a
     * toast instead.
     */
    private void showVerifyFailToast(int result) {
        Resources res = getResources();
        if (result == 1105) {
            showCodeAlert(getResources().getString(R.string.error_text_1105));
            hideCodeAlert();
        } else {
            mActivity.makeToast(res.getString(R.string.error_text_1105));
        }
    }

    /**
     * Codes 1104 and 1103 are account problems, so they appear beside the account field; anything
     * else is a general get-code failure toast.
     */
    private void showCodeFailToast(int result) {
        Resources res = getResources();
        if (result == 1104) {
            accountDuplicate();
        } else if (result == 1103) {
            accountNotExist();
        } else {
            mActivity.makeToast(res.getString(R.string.error_text_get_code_fail));
        }
    }

    /**
     * Like the other alert helpers, it shows the alert and then schedules it to hide.
     */
    private void codeEmpty() {
        showCodeAlert(getResources().getString(R.string.error_text_1106));
        hideCodeAlert();
    }

    private void accountNotExist() {
        showAccountAlert(getResources().getString(R.string.error_text_1103));
        hideAccountAlert();
    }

    private void accountFormatError() {
        showAccountAlert(getResources().getString(R.string.error_text_1102));
        hideAccountAlert();
    }

    private void accountEmpty() {
        showAccountAlert(getResources().getString(R.string.error_text_account_empty));
        hideAccountAlert();
    }

    private void accountDuplicate() {
        showAccountAlert(getResources().getString(R.string.error_text_1104));
        hideAccountAlert();
    }
}

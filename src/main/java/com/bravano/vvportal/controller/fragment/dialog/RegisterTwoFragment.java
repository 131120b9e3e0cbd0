/*
 * Runs the second step of a two-step account dialog. It collects a password and its confirmation
 * for the account passed in, then either registers the account (type 1) or resets its password
 * (any other type). Input is checked locally first. A passing password is MD5-hashed and sent
 * through RequestModel, and the response is handed to WorkerRegister. The outcome comes back later
 * as a local broadcast caught by the inner receiver, which shows a toast and then either
 * re-enables the submit button or dismisses the dialog. Button presses and success reach the host
 * through OnRegisterTwoBtnClickListener, which must be set before any click or result arrives.
 */
package com.bravano.vvportal.controller.fragment.dialog;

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
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.WorkerRegister;

@SuppressWarnings("deprecation")
public class RegisterTwoFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Account read from the "data" argument. If it is empty when the form is submitted, the dialog
     * shows an error and closes instead of sending a request.
     */
    private String mAccount;
    /**
     * 1 selects registration and any other value selects password reset; this choice sets both the
     * titles and which request is sent.
     */
    private int mType;

    private VVPBaseActivity mActivity;
    private RegisterTwoReciever mReceiver;
    private OnRegisterTwoBtnClickListener mOnRegisterTwoBtnClickListener;
    /**
     * Per-instance request tag ending in the creation time, so onDestroy cancels only this
     * dialog's requests.
     */
    private String VOLLEY_TAG;
    /**
     * Carries the delayed alert-hiding runnables; both showAlert and onDestroy clear it.
     */
    private Handler mHandler;

    private View btnDismiss;
    private View btnReturn;
    private TextView tvPadTitle;
    private View icAlert;
    private TextView tvAlert;
    private EditText etPass;
    private EditText etConPass;
    private TextView btnRegisterTwo;

    /**
     * Host callbacks. Each one is invoked only after the dialog has already been dismissed.
     */
    public interface OnRegisterTwoBtnClickListener {
        void onRegisterTwoReturnClick();

        void onRegisterTwoDismissClick();

        /**
         * Receives mType back, so the host can tell a finished registration from a finished reset.
         */
        void onRegisterTwoRegisterSuccess(int type);
    }

    /**
     * Puts the arguments in a Bundle so they survive fragment re-creation; onCreate reads them
     * back under the same "data" and "type" keys.
     */
    public static RegisterTwoFragment newInstance(String account, int type) {
        Bundle args = new Bundle();
        args.putString("data", account);
        args.putInt("type", type);

        RegisterTwoFragment frag = new RegisterTwoFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending alert-hiding runnables so they never touch the views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        // Pairs with the registration in onCreate, so the receiver lives from onCreate to
        // onDestroy.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a VVPBaseActivity, which is used for toasts and for
        // hiding the keyboard.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_regist_two" + System.currentTimeMillis();
        mHandler = new Handler();
        initReceiver();

        Bundle args = getArguments();
        if (args != null) {
            mAccount = args.getString("data");
            mType = args.getInt("type");
        } else {
            // Without arguments there is no account to work on, so the dialog reports an error and
            // closes.
            errorToDissmiss();
        }
    }

    private void errorToDissmiss() {
        mActivity.makeToast(getResources().getString(R.string.error_to_retry));
        // Uses the state-loss-tolerant dismiss because this can run from onCreate or from
        // submission, not only from a user tap.
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (MyApplication.isPad)
            DialogTool.initDialogStyle(getDialog(), false);
        View v = inflater.inflate(R.layout.aa_lyf_dialog_register_two, container, false);
        getViews(v);
        setListeners();
        setViews();
        // Touches on the root view's empty areas reach onTouch, which hides the soft keyboard.
        v.setOnTouchListener(this);
        return v;
    }

    private void setViews() {
        // type 1 is registration, anything else is password reset
        if (mType == 1) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.register_title));
        } else {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.forget_password_title));
            // Only reset mode relabels the submit button; registration keeps the layout's own
            // text.
            TextTool.setText(btnRegisterTwo, getResources().getString(R.string.forget_password_commit));
        }
    }

    private void setListeners() {
        btnRegisterTwo.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        // On tablets the close button works; on phones it is hidden and only the return button
        // leaves.
        if (MyApplication.isPad)
            btnDismiss.setOnClickListener(this);
        else
            btnDismiss.setVisibility(View.GONE);
        btnRegisterTwo.setClickable(true);
    }

    private void getViews(View v) {
        btnDismiss = v.findViewById(R.id.aa_lyf_btn_register_two_dismiss_dialog);
        btnReturn = v.findViewById(R.id.aa_lyf_btn_register_two_return_back);
        tvPadTitle = (TextView) v.findViewById(R.id.aa_lyf_tv_register_two_title);
        icAlert = v.findViewById(R.id.aa_lyf_ic_register_two_alert);
        tvAlert = (TextView) v.findViewById(R.id.aa_lyf_tv_register_two_alert);
        etPass = (EditText) v.findViewById(R.id.aa_lyf_et_register_password);
        etConPass = (EditText) v.findViewById(R.id.aa_lyf_et_register_confirm_password);
        btnRegisterTwo = (TextView) v.findViewById(R.id.aa_lyf_btn_register_register_two);
    }

    private void hideAlert() {
        Resources r = getResources();
        // Hides the alert after alert_dismiss_time. Because showAlert removes a still-pending
        // hide, a newer message always gets its full display time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icAlert.setVisibility(View.GONE);
                tvAlert.setVisibility(View.GONE);
            }
        }, r.getInteger(R.integer.alert_dismiss_time));
    }

    private void showAlert(String text) {
        // Removes every pending runnable on this handler, which means any earlier hide, before the
        // new text is shown.
        mHandler.removeCallbacksAndMessages(null);
        icAlert.setVisibility(View.VISIBLE);
        tvAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvAlert, text);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.isPad)
            DialogTool.setDialogSize(getDialog(), getResources(), 0);
    }

    @Override
    public void onClick(View v) {
        // Every click disables submit, and the runnable below re-enables it after clickable_time.
        // This blocks rapid repeat submissions.
        btnRegisterTwo.setClickable(false);

        switch (v.getId()) {
            case R.id.aa_lyf_btn_register_two_return_back:
                // Closes the dialog first, then tells the host which button closed it.
                dismissAllowingStateLoss();
                mOnRegisterTwoBtnClickListener.onRegisterTwoReturnClick();
                break;
            case R.id.aa_lyf_btn_register_two_dismiss_dialog:
                dismissAllowingStateLoss();
                mOnRegisterTwoBtnClickListener.onRegisterTwoDismissClick();
                break;
            case R.id.aa_lyf_btn_register_register_two:
                checkEdit();
                break;
            default:
                break;
        }

        v.postDelayed(new Runnable() {
            public void run() {
                btnRegisterTwo.setClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    /**
     * Validation runs in a fixed order and stops at the first failure, showing one alert. The
     * order is: empty password, password rejected by TextTool.checkPassword, empty confirmation,
     * then mismatch. For example, a valid password with a confirmation differing by one character
     * passes the first three checks and shows the mismatch alert. Only after all four pass is the
     * account checked. Only the MD5 of the password is ever sent.
     */
    private void checkEdit() {
        String pass = etPass.getText().toString();
        String conPass = etConPass.getText().toString();

        if (TextUtils.isEmpty(pass)) {
            passEmpty();
        } else if (!TextTool.checkPassword(pass)) {
            passError();
        } else if (TextUtils.isEmpty(conPass)) {
            conPassEmpty();
        } else if (!conPass.equals(pass)) {
            passNotSame();
        } else if (TextUtils.isEmpty(mAccount)) {
            errorToDissmiss();
        } else {
            if (mType == 1) {
                regist(MD5.md5(pass), mAccount);
            } else {
                change(MD5.md5(pass), mAccount);
            }
        }
    }

    /**
     * Sends the reset only when the network is available; otherwise it shows a toast. The response
     * goes to WorkerRegister.parseChange with 43, the flag the receiver's reset branch matches. A
     * transport error only re-enables the button.
     */
    private void change(String pass, String account) {
        if (RequestModel.networkIsAvailable()) {
            btnRegisterTwo.setClickable(false);
            RequestModel.change(VOLLEY_TAG, account, pass, new VVPRequestListener() {
                @Override
                public void onResponse(String response) {
                    WorkerRegister.parseChange(43, response);
                }

                @Override
                public void onError() {
                    setRegistDef();
                }
            });
        } else {
            mActivity.makeToast(getResources().getString(R.string.error_text_net_error));
        }
    }

    /**
     * Same flow as change, but for registration. The response goes to parseRegist with 42, the
     * flag the receiver's registration branch matches.
     */
    private void regist(String pass, String account) {
        if (RequestModel.networkIsAvailable()) {
            btnRegisterTwo.setClickable(false);
            RequestModel.regist(VOLLEY_TAG, account, pass, new VVPRequestListener() {
                @Override
                public void onResponse(String response) {
                    WorkerRegister.parseRegist(42, response);
                }

                @Override
                public void onError() {
                    setRegistDef();
                }
            });
        } else {
            mActivity.makeToast(getResources().getString(R.string.error_text_net_error));
        }
    }

    /**
     * Restores the submit button after a failed or errored request so the user can retry.
     */
    private void setRegistDef() {
        btnRegisterTwo.setClickable(true);
    }

    private void passNotSame() {
        showAlert(getResources().getString(R.string.error_text_1120));
        hideAlert();
    }

    private void conPassEmpty() {
        showAlert(getResources().getString(R.string.error_text_1109));
        hideAlert();
    }

    private void passEmpty() {
        showAlert(getResources().getString(R.string.error_text_1108));
        hideAlert();
    }

    private void passError() {
        showAlert(getResources().getString(R.string.error_text_1107));
        hideAlert();
    }

    public void setOnRegisterTwoBtnClickListener(OnRegisterTwoBtnClickListener l) {
        this.mOnRegisterTwoBtnClickListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard and returns true, so the touch is consumed and goes no further.
        WorkerPopupFragment.hideInput(mActivity);
        return true;
    }

    private void initReceiver() {
        mReceiver = new RegisterTwoReciever();
        IntentFilter mFilter = new IntentFilter();

        //regist
        mFilter.addAction("awregisttwos");
        // From the receiver's handling: "awregisttwos" carries a parsed result in "kwd", while
        // "awregisttwof" only re-enables the button.
        mFilter.addAction("awregisttwof");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Maps a failed reset result code to its message; any unmatched code falls back to the 1124
     * message.
     */
    private void showChangeFailToast(int result) {
        Resources res = getResources();
        if (result == 1104) {
            mActivity.makeToast(res.getString(R.string.error_text_1104));
        } else if (result == 1120) {
            mActivity.makeToast(res.getString(R.string.error_text_1120));
        } else if (result == 1107) {
            mActivity.makeToast(res.getString(R.string.error_text_1107));
        } else if (result == 1124) {
            mActivity.makeToast(res.getString(R.string.error_text_1124));
        } else {
            mActivity.makeToast(res.getString(R.string.error_text_1124));
        }
    }

    /**
     * Same mapping for registration, except that unmatched codes show the 1122 message.
     */
    private void showRegistFailToast(int result) {
        Resources res = getResources();
        if (result == 1104) {
            mActivity.makeToast(res.getString(R.string.error_text_1104));
        } else if (result == 1120) {
            mActivity.makeToast(res.getString(R.string.error_text_1120));
        } else if (result == 1107) {
            mActivity.makeToast(res.getString(R.string.error_text_1107));
        } else {
            mActivity.makeToast(res.getString(R.string.error_text_1122));
        }
    }

    /**
     * Routes first by action, then by the "kwf" flag: 42 is the registration branch and 43 the
     * reset branch. Any other flag is ignored.
     */
    class RegisterTwoReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The -1 default means a broadcast without a flag matches no branch.
            int flag = intent.getIntExtra("kwf", -1);
            if (action.equals("awregisttwos")) {
                if (flag == 42) {
                    int result = intent.getIntExtra("kwd", -1);
                    // Result 1 is success. Anything else, including a missing extra (-1), shows
                    // the failure toast and re-enables submit.
                    if (result == 1) {
                        mActivity.makeToast(getResources().getString(R.string.error_text_1121));
                        dismissAllowingStateLoss();
                        mOnRegisterTwoBtnClickListener.onRegisterTwoRegisterSuccess(mType);
                    } else {
                        showRegistFailToast(result);
                        setRegistDef();
                    }
                } else if (flag == 43) {
                    int result = intent.getIntExtra("kwd", -1);
                    if (result == 1) {
                        mActivity.makeToast(getResources().getString(R.string.error_text_1123));
                        dismissAllowingStateLoss();
                        mOnRegisterTwoBtnClickListener.onRegisterTwoRegisterSuccess(mType);
                    } else {
                        showChangeFailToast(result);
                        setRegistDef();
                    }
                }
            } else if (action.equals("awregisttwof")) {
                if (flag == 42) {
                    setRegistDef();
                } else if (flag == 43) {
                    setRegistDef();
                }
            }
        }
    }
}

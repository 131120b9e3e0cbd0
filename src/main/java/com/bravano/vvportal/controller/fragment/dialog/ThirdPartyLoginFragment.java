/*
 * A login dialog offering QQ login, in-app (VVP) login and a close button, which reports each
 * outcome to the listener set through setOnThirdPartyLoginBtnClickListener. Tapping QQ locks both
 * login buttons and starts the Tencent login. The SDK answers QQListener, whose onComplete hands
 * the response to WorkerThirdPartyLogin.parseQQLogin. Later results come back as local broadcasts
 * that ThirdLoginReceiver routes to the listener, unlocking the buttons or dismissing the dialog.
 * The receiver and the Handler are created in onCreate and torn down in onDestroy. The listener is
 * called with no null check, so it must be set before any click or broadcast.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.WorkerThirdPartyLogin;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ThirdPartyLoginFragment extends VVPBaseDialogFragment implements View.OnClickListener , View.OnTouchListener {
    private View btnDismiss;
    private View btnQQ;
    private View btnVVP;

    private Tencent mTencent;
    private QQListener qqListener;

    private Handler mHandler;

    private ThirdLoginReceiver mReceiver;

    /**
     * Host activity, used as the Tencent login host and for hiding the keyboard; onAttach casts to
     * it, so the dialog can only be attached to a VVPBaseActivity.
     */
    private VVPBaseActivity mActivity;

    public static ThirdPartyLoginFragment newInstance() {
        return new ThirdPartyLoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops broadcasts reaching a destroyed dialog, and clearing the handler
        // drops a pending delayed setBtnTrue from the bind-phone branch.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before the receiver is registered, because the bind-phone branch
        // posts to it.
        mHandler = new Handler();
        initReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only pads get the DialogTool styling; on phones the dialog keeps its default style and
        // size.
        if (MyApplication.isPad) {
            DialogTool.initDialogStyle(getDialog(), false);
        }

        View view = inflater.inflate(R.layout.dialog_third_party_login, container, false);

        getViews(view);
        setListeners();

        // A touch on an empty part of the dialog hides the soft keyboard, and returning true
        // consumes the event.
        view.setOnTouchListener(this);

        // A new Tencent instance is made with each view creation, using the application context.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", MyApplication.instance);
        qqListener = new QQListener();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.isPad) {
            DialogTool.setDialogSize(getDialog(), getResources(), 0);
        }
    }

    private void setListeners() {
        btnDismiss.setOnClickListener(this);
        btnQQ.setOnClickListener(this);
        btnVVP.setOnClickListener(this);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.aa_lyf_btn_third_login_dismiss_dialog);
        btnQQ = view.findViewById(R.id.btn_third_party_login_qq);
        btnVVP = view.findViewById(R.id.btn_third_party_login_vvp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aa_lyf_btn_third_login_dismiss_dialog:
                // Allowing state loss lets the close button work even after the activity has saved
                // its state.
                dismissAllowingStateLoss();

                mOnThirdPartyLoginBtnClickListener.onThirdPartyReturnClick();

                break;
            case R.id.btn_third_party_login_qq:
                mOnThirdPartyLoginBtnClickListener.qqLoginBegin();
                // Both login buttons stay locked during QQ login until onError, onCancel or one of
                // the failure, bind-phone, kick or unlock broadcasts calls setBtnTrue.
                setBtnFalse();
                qqVerify();

                break;
            case R.id.btn_third_party_login_vvp:
                mOnThirdPartyLoginBtnClickListener.onVVPLoginClick();

                break;
        }
    }

    private void qqVerify() {
        // The "all" scope is requested, and the SDK delivers its result to qqListener.
        mTencent.login(mActivity, "all", qqListener);
    }

    public void setBtnFalse() {
        btnQQ.setClickable(false);
        btnVVP.setClickable(false);
    }

    public void setBtnTrue() {
        btnQQ.setClickable(true);
        btnVVP.setClickable(true);
    }

    /**
     * Five actions are registered through BroadcastTool, so only local broadcasts with these
     * action strings reach the receiver.
     */
    private void initReceiver() {
        mReceiver = new ThirdLoginReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("awthirdlogins");
        mFilter.addAction("awthirdloginf");
        mFilter.addAction("awthirdloginbindpn");
        mFilter.addAction("awthirdloginkickmember");
        mFilter.addAction("athirdloginsetbtntrue");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WorkerPopupFragment.hideInput(mActivity);
        return true;
    }

    class ThirdLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("awthirdlogins")) {//成功登录

                handleThirdLoginSuccess(context, intent);

            } else if (action.equals("awthirdloginbindpn")) {//需要绑定手机号

                // The bind-phone and kick branches both read the Member passed as a Serializable
                // under "kwd".
                Member thirdMember = (Member) intent.getSerializableExtra("kwd");

                mOnThirdPartyLoginBtnClickListener.onQQLoginNeedBindPn(thirdMember);

                // Unlike the kick and failure branches, this one unlocks the buttons only after
                // 3000 ms; onDestroy cancels the callback if it has not yet run.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBtnTrue();
                    }
                }, 3000);

            } else if (action.equals("awthirdloginkickmember")) {//踢掉前面登录的人

                Member thirdMember = (Member) intent.getSerializableExtra("kwd");

                mOnThirdPartyLoginBtnClickListener.onThirdLoginKickMember(thirdMember);

                setBtnTrue();

            } else if (action.equals("awthirdloginf")) {//第三方登录失败

                setBtnTrue();
                mOnThirdPartyLoginBtnClickListener.onQQLoginFail(true);

            } else if (action.equals("athirdloginsetbtntrue")) {//第三方登录按钮恢复

                setBtnTrue();

            }
        }
    }

    /**
     * The outcome depends on the boolean "kwd4" (default false) and the int "kwd" (default -1).
     * When kwd4 is false the login always counts as a success. When it is true, 1 is a success,
     * 1216 fails with dismiss, 1110 shows a login_psd_error toast and fails without dismiss, and
     * any other value fails with dismiss. For example, kwd4 true with kwd missing gives -1, which
     * fails with dismiss. None of these paths re-enables the buttons.
     */
    private void handleThirdLoginSuccess(Context context, Intent intent) {
        int result = intent.getIntExtra("kwd", -1);
        boolean qqKickMember = intent.getBooleanExtra("kwd4", false);

        if (qqKickMember) {

            if (result == 1) {

                qqLoginSuccess();

            } else if (result == 1216) {

                mOnThirdPartyLoginBtnClickListener.onQQLoginFail(true);

            } else {

                boolean forceDismiss = true;

                if (result == 1110) {
                    Toast.makeText(context, context.getString(R.string.login_psd_error), Toast.LENGTH_LONG).show();
                    forceDismiss = false;
                }

                mOnThirdPartyLoginBtnClickListener.onQQLoginFail(forceDismiss);

            }

        } else {
            qqLoginSuccess();
        }
    }

    private void qqLoginSuccess() {

        // The dialog is dismissed before the listener is told, so the host acts with it already
        // closing.
        dismissAllowingStateLoss();

        mOnThirdPartyLoginBtnClickListener.onQQLoginSuccess();
    }

    public class QQListener implements IUiListener {

        @Override
        public void onComplete(Object o) {

            // The raw SDK response is passed on together with this listener; the final result
            // arrives later as one of the broadcasts handled above.
            WorkerThirdPartyLogin.parseQQLogin(o, mTencent, mActivity, this);

        }

        @Override
        public void onError(UiError uiError) {

            // Error and cancel both unlock the buttons and report a failure that asks the host to
            // dismiss.
            setBtnTrue();

            mOnThirdPartyLoginBtnClickListener.onQQLoginFail(true);
        }

        @Override
        public void onCancel() {
            setBtnTrue();

            mOnThirdPartyLoginBtnClickListener.onQQLoginFail(true);
        }
    }


    /**
     * Callbacks to the host; onQQLoginFail gets false only for result 1110 in
     * handleThirdLoginSuccess, and true on every other failure path.
     */
    public interface OnThirdPartyLoginBtnClickListener {

        //返回按钮点击
        void onThirdPartyReturnClick();

        //vvp登录按钮点击
        void onVVPLoginClick();

        //qq登录开始
        void qqLoginBegin();

        //qq登录成功
        void onQQLoginSuccess();

        //qq登录失败
        void onQQLoginFail(boolean forceDismiss);

        void onQQLoginNeedBindPn(Member thirdMember);

        void onThirdLoginKickMember(Member thirdMember);
    }

    /**
     * Set by the host; every callback in this dialog uses it without a null check.
     */
    private OnThirdPartyLoginBtnClickListener mOnThirdPartyLoginBtnClickListener;

    public void setOnThirdPartyLoginBtnClickListener(OnThirdPartyLoginBtnClickListener listener) {
        this.mOnThirdPartyLoginBtnClickListener = listener;
    }
}

/*
 * Shows a dialog where the user enters the old password, a new password and its confirmation,
 * checks them locally and sends their MD5 digests through RequestModel.modifyPass. The response
 * body goes to WorkerRegister.parseChange with flag 44. ModifyPassReceiver handles the outcome
 * from local broadcasts: on success it dismisses and notifies the listener, and otherwise it shows
 * a message and re-enables commit. Validation errors appear next to the old or new password fields
 * and are hidden after a resource-defined delay by the shared Handler. Everything set up in
 * onCreate is torn down in onDestroy.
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
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.activity.BookshelfBaseActivity;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.WorkerRegister;

public class ModifyPasswordFragment extends VVPBaseDialogFragment
        implements View.OnClickListener, View.OnTouchListener {

    private EditText etNew, etNewConfirm, etOld;
    /**
     * btnDismiss and btnReturn are looked up and wired only when MyApplication.isPad is set, so on
     * other devices they stay null.
     */
    private View btnCommit, icModAlert, icNewAlert, btnDismiss, btnReturn;
    private TextView tvModAlert, tvNewAlert;
    /**
     * Lives from onCreate to onDestroy, the same span as its registration.
     */
    private ModifyPassReceiver mReceiver;

    /**
     * Built in onCreate from a fixed prefix plus the current time, so each instance cancels only
     * its own requests in onDestroy.
     */
    private String VOLLEY_TAG;
    /**
     * Shared by both alerts' delayed hides; showing either alert clears every pending callback,
     * including the other alert's hide timer.
     */
    private Handler mHandler;
    private BookshelfBaseActivity mActivity;

    /**
     * Called only when the receiver gets a result of 1.
     */
    private OnModifyPasswordBtnClickListener mOnModifyPasswordBtnClickListener;

    public ModifyPasswordFragment() {

    }

    public static ModifyPasswordFragment newInstance() {
        return new ModifyPasswordFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookshelfBaseActivity, or this cast throws ClassCastException.
        mActivity = (BookshelfBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending hide runnables are dropped so they cannot touch views after destroy; then tagged
        // requests are cancelled and the receiver is unregistered.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VOLLEY_TAG = "frag_mod_password" + System.currentTimeMillis();
        mHandler = new Handler();
        // Registering here rather than in onCreateView matches the unregister in onDestroy.
        initReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only pad builds get DialogTool styling here and the fixed size in onStart.
        if (MyApplication.isPad) {
            DialogTool.initDialogStyle(getDialog(), false);
        }

        View view = inflater.inflate(R.layout.aa_lyf_dialog_modify_password, container, false);

        getViews(view);
        setListeners();
        // Any touch on the dialog background hides the soft keyboard, and onTouch returns true so
        // the touch is consumed.
        view.setOnTouchListener(this);
        return view;
    }

    private void setListeners() {
        btnCommit.setOnClickListener(this);
        if (MyApplication.isPad) {
            btnDismiss.setOnClickListener(this);
            btnReturn.setOnClickListener(this);
        }

        // Makes commit usable again whenever the view is rebuilt.
        btnCommit.setClickable(true);
    }

    private void getViews(View view) {
        etOld = view.findViewById(R.id.aa_lyf_et_modify_old_password);
        etNew = view.findViewById(R.id.aa_lyf_et_modify_password_password);
        etNewConfirm = view.findViewById(R.id.aa_lyf_et_modify_password_confirm_password);
        
        icModAlert = view.findViewById(R.id.aa_lyf_ic_mod_alert);
        tvModAlert = view.findViewById(R.id.aa_lyf_tv_mod_alert);
        icNewAlert = view.findViewById(R.id.aa_lyf_ic_new_alert);
        tvNewAlert = view.findViewById(R.id.aa_lyf_tv_new_alert);
        btnCommit = view.findViewById(R.id.aa_lyf_btn_modify_password_commit);
        if (MyApplication.isPad) {
            btnDismiss = view.findViewById(R.id.aa_lyf_btn_modify_password_dismiss_dialog);
            btnReturn = view.findViewById(R.id.aa_lyf_btn_modify_password_return_back);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.isPad) {
            DialogTool.setDialogSize(getDialog(), getResources(), 1);
        }
    }

    /**
     * 旧密码为空或错误提示
     */
    private void showModAlert(String str) {
        // Clearing first keeps an earlier hide timer from removing this new message too soon.
        mHandler.removeCallbacksAndMessages(null);
        icModAlert.setVisibility(View.VISIBLE);
        tvModAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvModAlert, str);
    }

    /**
     * 新密码为空、格式错误或不一致提示
     */
    private void showNewAlert(String str) {
        mHandler.removeCallbacksAndMessages(null);
        icNewAlert.setVisibility(View.VISIBLE);
        tvNewAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvNewAlert, str);
    }

    /**
     * 隐藏提示
     */
    private void hideModAlert() {
        Resources resources = getResources();
        // The delay in milliseconds comes from R.integer.alert_dismiss_time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icModAlert.setVisibility(View.GONE);
                tvModAlert.setVisibility(View.GONE);
            }
        }, resources.getInteger(R.integer.alert_dismiss_time));
    }

    /**
     * 提示隐藏
     */
    private void hideNewAlert() {
        Resources resources = getResources();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icNewAlert.setVisibility(View.GONE);
                tvNewAlert.setVisibility(View.GONE);
            }
        }, resources.getInteger(R.integer.alert_dismiss_time));
    }

    /***
     * 事件入口
     */
    @Override
    public void onClick(View v) {
        // Every click disables commit and the delayed runnable below re-enables it after
        // R.integer.clickable_time, so rapid repeated taps do not submit twice.
        btnCommit.setClickable(false);
        switch (v.getId()) {
            // back
            case R.id.aa_lyf_btn_modify_password_return_back:
                dismissAllowingStateLoss();
                break;
            // ipad关闭bottom dialog
            case R.id.aa_lyf_btn_modify_password_dismiss_dialog:
                dismissAllowingStateLoss();
                break;
            // 修改密码提交
            case R.id.aa_lyf_btn_modify_password_commit:
                //隐藏软键盘
                WorkerPopupFragment.hideInput(mActivity);
                //检测密码
                checkPass();
                break;
        }
        // This runs on every click path, including the two dismiss buttons.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnCommit.setClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    /**
     * Checks run in a fixed order: old empty, old format, either new field empty, new format,
     * mismatch. The first failure shows its alert and returns. For example, a valid old password
     * with an empty confirmation field stops at newEmpty.
     */
    private void checkPass() {
        String old = etOld.getText().toString();
        String newPass = etNew.getText().toString();
        String newPassConfirm = etNewConfirm.getText().toString();

        if (TextUtils.isEmpty(old)) {
            oldEmpty();
            return;
        }

        // The old password must pass the same TextTool.checkPassword rule as the new one before
        // any request is sent.
        if (!TextTool.checkPassword(old)) {
            oldError();
            return;
        }

        if (TextUtils.isEmpty(newPass) ||
                TextUtils.isEmpty(newPassConfirm)) {
            newEmpty();
            return;
        }

        if (!TextTool.checkPassword(newPass)) {
            newError();
            return;
        }

        if (!TextUtils.equals(newPass, newPassConfirm)) {
            passNotSame();
            return;
        }

        // Only MD5 digests of the passwords are passed on, never the raw text.
        change(MD5.md5(old), MD5.md5(newPass));
    }

    /**
     * 修改密码
     */
    private void change(String oldPass, String newPass) {
        // With no network only a toast appears; commit becomes clickable again through onClick's
        // delayed runnable.
        if (RequestModel.networkIsAvailable()) {
            // Kept disabled while the request is in flight. It is re-enabled by onError, by the
            // failure action, or by a non-success result in the receiver.
            btnCommit.setClickable(false);
            RequestModel.modifyPass(VOLLEY_TAG, MyApplication.member.account, oldPass, newPass, new VVPRequestListener() {
                @Override
                public void onResponse(String response) {
                    // Parsing is delegated with flag 44, and the receiver acts only on broadcasts
                    // whose "kwf" extra carries that same value.
                    WorkerRegister.parseChange(44, response);
                }

                @Override
                public void onError() {
                    setCommitDef();
                }
            });
        } else {
            mActivity.makeToast(getResources().getString(R.string.error_text_net_error));
        }

    }

    /**
     * 提交可用
     */
    private void setCommitDef() {
        btnCommit.setClickable(true);
    }
    /**
     * 新密码和确认密码不一致的提示
     */
    private void passNotSame() {
        showNewAlert(getResources().getString(R.string.error_text_1120));
        hideNewAlert();
    }

    /**
     * 新密码为空提示
     */
    private void newEmpty() {
        showNewAlert(getResources().getString(R.string.error_text_1108));
        hideNewAlert();
    }

    /**
     * 新密码错误提示
     */
    private void newError() {
        showNewAlert(getResources().getString(R.string.error_text_1107));
        hideNewAlert();
    }

    /**
     * 旧密码为空
     */
    private void oldEmpty() {
        showModAlert(getResources().getString(R.string.password_empty));
        hideModAlert();
    }

    /**
     * 旧密码错误
     */
    private void oldError() {
        showModAlert(getResources().getString(R.string.error_text_1101));
        hideModAlert();
    }

    /**
     * Lets the host react once the password change is confirmed.
     */
    public interface OnModifyPasswordBtnClickListener {
        // 密码修改成功
        void onModifyPasswordSuccess();
    }

    public void setOnModifyPasswordBtnClickListener(OnModifyPasswordBtnClickListener mListener) {
        this.mOnModifyPasswordBtnClickListener = mListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WorkerPopupFragment.hideInput(mActivity);
        return true;
    }

    /**
     * 注册Receiver
     */
    private void initReceiver() {
        mReceiver = new ModifyPassReceiver();
        IntentFilter mFilter = new IntentFilter();
        // The first action carries a result code; the second only re-enables commit.
        mFilter.addAction("awmodifypass");
        mFilter.addAction("awmodifypasf");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * 提交失败提示
     */
    private void showModifyFailToast(int result) {
        // Maps result codes to messages. Code 1101 reuses the inline old-password alert instead of
        // a toast. Any code not listed falls back to the error_text_1124 message.
        Resources res = getResources();

        if (result == 1104) {
            mActivity.makeToast(res.getString(R.string.error_text_1104));
        } else if (result == 1120) {
            mActivity.makeToast(res.getString(R.string.error_text_1120));
        } else if (result == 1107) {
            mActivity.makeToast(res.getString(R.string.error_text_1107));
        } else if (result == 1124) {
            mActivity.makeToast(res.getString(R.string.error_text_1124));
        } else if (result == 1101) {
            oldError();
        } else {
            mActivity.makeToast(res.getString(R.string.error_text_1124));
        }
    }

    /**
     * 修改密码
     */
    class ModifyPassReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A missing extra gives -1, which never matches 44, so the broadcast is ignored.
            int flag = intent.getIntExtra("kwf", -1);

            if (action.equals("awmodifypass")) {
                if (flag == 44) {
                    // A missing result gives -1 and falls through to the failure branch.
                    int result = intent.getIntExtra("kwd", -1);

                    // 修改成功
                    if (result == 1) {
                        // On success the toast is shown first, then the dialog is dismissed, then
                        // the listener is told.
                        mActivity.makeToast(getResources().getString(R.string.error_text_1123));
                        dismissAllowingStateLoss();
                        mOnModifyPasswordBtnClickListener.onModifyPasswordSuccess();
                        // 修改失败
                    } else if (result == 1215) {
                        // 1215 is not among the codes in showModifyFailToast, so it dismisses and
                        // then shows the default error_text_1124 message.
                        dismissAllowingStateLoss();
                        showModifyFailToast(result);
                    } else {
                        // Other codes leave the dialog open and make commit clickable so the user
                        // can retry.
                        showModifyFailToast(result);

                        setCommitDef();
                    }
                }
            } else if (action.equals("awmodifypasf")) {
                if (flag == 44) {
                    setCommitDef();
                }
            }
        }
    }
}

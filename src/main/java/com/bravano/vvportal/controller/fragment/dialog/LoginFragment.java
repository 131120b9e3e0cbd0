/*
 * Shows a login dialog that checks the account and password fields, sends the account with an MD5
 * hash of the password through RequestModel, and hands the response to WorkerLogin.parseLogin. The
 * outcome arrives later as a local broadcast caught by LoginReceiver. Depending on it, the dialog
 * is dismissed, a kick is reported to the listener, or a timed alert is shown. mHandler, the
 * request tag and the receiver are created in onCreate and released in onDestroy, so pending alert
 * hides, queued requests and the registration all end with this fragment. On a pad the dialog gets
 * a custom style and size; on a phone the dismiss button is hidden.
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
import com.bravano.vvportal.worker.WorkerLogin;
import com.bravano.vvportal.worker.WorkerPopupFragment;

public class LoginFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Set in onAttach; the host must be a VVPBaseActivity or the cast throws ClassCastException.
	 */
	private VVPBaseActivity mActivity;
	/**
	 * Called without a null check from button clicks and from the receiver, so
	 * setOnLoginBtnClickListener must run before the dialog is used.
	 */
	private OnLoginBtnClickListener mOnLoginBtnClickListener;
	private EditText etAcco;
	private EditText etPass;

	/**
	 * Runs only the delayed alert hide; showAlert clears it so an older timer cannot hide a newer
	 * alert early.
	 */
	private Handler mHandler;

	private View btnDismiss;
	private View btnReturn;
	private View btnLogin;
	private View btnRegister;
	private View btnForgetPassword;
	private View icAlert;
	private TextView tvAlert;

	/**
	 * Tag for this fragment's requests; appending the current time keeps it distinct between
	 * instances, so cancelAll in onDestroy cancels only requests started here.
	 */
	private String VOLLEY_TAG;
	private LoginReceiver mReceiver;

	public static LoginFragment newInstance() {
		LoginFragment frag = new LoginFragment();
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (VVPBaseActivity) activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending alert hide so it cannot touch the views after the fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
		BroadcastTool.unregisterLocalReceiver(mReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VOLLEY_TAG = "frag_lgoin" + System.currentTimeMillis();
		mHandler = new Handler();
		initReceiver();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(MyApplication.isPad) {
			DialogTool.initDialogStyle(getDialog(), false);
		}
		View view = inflater.inflate(R.layout.aa_lyf_dialog_login, container, false);
		getViews(view);
		setListeners();


		view.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(MyApplication.isPad) {
			// Runs on every start, so the pad dialog size is applied again whenever the fragment
			// is started.
			DialogTool.setDialogSize(getDialog(), getResources(), 0);
		}
	}

	private void setListeners() {
		btnReturn.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		btnForgetPassword.setOnClickListener(this);
		if(MyApplication.isPad) {
			btnDismiss.setOnClickListener(this);
		}else{
			// On a phone the dismiss button is hidden and gets no listener, though setBtnClickable
			// still toggles it.
			btnDismiss.setVisibility(View.GONE);
		}
		setBtnClickable(true);
	}

	/**
	 * Toggles all five buttons together; onClick disables them on each press and re-enables them
	 * after clickable_time.
	 */
	private void setBtnClickable(boolean clickable) {
		btnReturn.setClickable(clickable);
		btnLogin.setClickable(clickable);
		btnRegister.setClickable(clickable);
		btnForgetPassword.setClickable(clickable);
		btnDismiss.setClickable(clickable);
	}

	private void getViews(View view) {

		btnDismiss = view.findViewById(R.id.aa_lyf_btn_login_dismiss_dialog);
		btnReturn = view.findViewById(R.id.aa_lyf_btn_login_return_back);
		btnLogin = view.findViewById(R.id.aa_lyf_btn_login_login);
		btnRegister = view.findViewById(R.id.aa_lyf_btn_login_register);
		btnForgetPassword = view.findViewById(R.id.aa_lyf_btn_login_forget_password);

		etAcco = (EditText) view.findViewById(R.id.aa_lyf_et_login_account);
		etPass = (EditText) view.findViewById(R.id.aa_lyf_et_login_password);

		icAlert = view.findViewById(R.id.aa_lyf_ic_lgoin_account_alert);
		tvAlert = (TextView) view.findViewById(R.id.aa_lyf_tv_lgoin_account_alert);
	}

	private void hideAlert() {
		Resources resources = this.getResources();
		// Hides the icon and text after alert_dismiss_time milliseconds; callers always call
		// showAlert first.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				icAlert.setVisibility(View.GONE);
				tvAlert.setVisibility(View.GONE);
			}
		}, resources.getInteger(R.integer.alert_dismiss_time));
	}

	private void showAlert(String text) {
		// Cancels any earlier hide still queued, so the new message stays up for a full dismiss
		// period.
		mHandler.removeCallbacksAndMessages(null);
		icAlert.setVisibility(View.VISIBLE);
		tvAlert.setVisibility(View.VISIBLE);
		TextTool.setText(tvAlert, text);
	}

	@Override
	public void onClick(View v) {

		// Blocks repeated taps while the chosen action starts.
		setBtnClickable(false);

		switch (v.getId()) {

			case R.id.aa_lyf_btn_login_return_back:
				dismissAllowingStateLoss();
				mOnLoginBtnClickListener.onLoginReturnClick();
				break;

			case R.id.aa_lyf_btn_login_dismiss_dialog:
				dismissAllowingStateLoss();
				mOnLoginBtnClickListener.onLoginDismissClick();
				break;

			case R.id.aa_lyf_btn_login_login:
				checkEdit();
				break;

			case R.id.aa_lyf_btn_login_register:
				mOnLoginBtnClickListener.onRegisterClick();
				break;

			case R.id.aa_lyf_btn_login_forget_password:
				mOnLoginBtnClickListener.onForgetPasswordClick();
				break;
		}

		// Posted on the clicked view rather than mHandler, so showAlert clearing mHandler cannot
		// cancel this re-enable.
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				setBtnClickable(true);
			}
		}, this.getResources().getInteger(R.integer.clickable_time));
	}

	private void checkEdit() {
		final String acco = etAcco.getText().toString();
		String pass = etPass.getText().toString();

		// An empty account and an empty password both go to passEmpty and show the same error
		// text; the password is hashed only when both fields are filled.
		if (TextUtils.isEmpty(acco)) {
			passEmpty();
		} else if (TextUtils.isEmpty(pass)) {
			passEmpty();
		} else {
			// Only the MD5 hash of the password is passed on from here, never the typed text.
			login(acco, MD5.md5(pass));
		}
	}

	private void passEmpty() {
		showAlert(this.getResources().getString(R.string.error_text_1110));
		hideAlert();
	}

	private void login(final String acco, final String pass) {

		// Without a network no request is made and only a toast is shown.
		if(RequestModel.networkIsAvailable()) {
			btnLogin.setClickable(false);
			RequestModel.login(VOLLEY_TAG, acco, pass, new VVPRequestListener() {
				@Override
				public void onResponse(String response) {
					// The dialog does not read anything back from parseLogin; it reacts only to
					// the broadcasts LoginReceiver handles.
					WorkerLogin.parseLogin(response, acco, pass);
				}

				@Override
				public void onError() {
					mActivity.netWorkNotOkToast();
				}
			});
		}else{
			mActivity.netWorkNotOkToast();
		}
	}

	/**
	 * Callbacks for the dialog's buttons and the login result, set from outside.
	 *
	 */
	public interface OnLoginBtnClickListener {

		public void onLoginReturnClick();
		public void onLoginDismissClick();
		public void onLoginSuccess();
		public void onKickMember(String acco,String pass);
		public void onRegisterClick();
		public void onForgetPasswordClick();
	}

	public void setOnLoginBtnClickListener(OnLoginBtnClickListener mListener) {
		this.mOnLoginBtnClickListener = mListener;
	}

	class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("awlogins")) {
				// Defaults to -1 when the extra is missing, which falls through to the generic
				// failure branch.
				int result = intent.getIntExtra("kwd", -1);
				String acco = intent.getStringExtra("kwd2");
				String pass = intent.getStringExtra("kwd3");
				// Result 1 dismisses the dialog and reports success. 1216 passes the account and
				// password extras to onKickMember and leaves the dialog open. Any other value,
				// such as 1110 or -1, goes to showLoginFailToast.
				if (result == 1) {
					dismissAllowingStateLoss();
					mOnLoginBtnClickListener.onLoginSuccess();
				} else if (result == 1216) {
					mOnLoginBtnClickListener.onKickMember(acco, pass);
				}else {
					showLoginFailToast(result);
				}
			} else if (action.equals("awloginf")) {
				// The failure action reuses the generic failure text by passing -1, and re-enables
				// the buttons.
				showLoginFailToast(-1);
				setBtnClickable(true);
			}
		}
	}

	private void initReceiver() {
		mReceiver = new LoginReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("awlogins");
		mFilter.addAction("awloginf");
		// Registered once in onCreate; onDestroy unregisters this same instance.
		BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		WorkerPopupFragment.hideInput(mActivity);
		// Returning true consumes touches on the root view, so taps outside the fields hide the
		// keyboard and go no further.
		return true;
	}

	private void showLoginFailToast(int result) {
		Resources res = getResources();

		// Only code 1110 gets its own message; every other code shows login_fail. Either way the
		// alert hides after the dismiss delay.
		if(result == 1110) {
			showAlert(res.getString(R.string.error_text_1110));
		}else{
			showAlert(res.getString(R.string.login_fail));
		}
		hideAlert();
	}
}

/*
 * Hosts the login, third-party login, registration, payment and alert dialog fragments and serves
 * as the one click listener for all of them. Most callbacks delegate to WorkerPopupFragment,
 * passing the FragmentManager and a fixed tag so the worker can find, show or close the right
 * dialog. The pay and QQ flows force portrait through ScreenTool, and resetScreenAtPad restores
 * the orientation when those flows end. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, turns no-wifi, login and third-party login broadcasts into a dialog
 * or login-success handling. MyApplication.viewerLoginClickFlag decides whether viewer activities
 * skip that handling.
 */
package com.bravano.vvportal.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.SingleBookActivity;
import com.bravano.vvportal.controller.fragment.dialog.CustomAlertDialog;
import com.bravano.vvportal.controller.fragment.dialog.LoginFragment;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterOneFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterResultFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterTwoFragment;
import com.bravano.vvportal.controller.fragment.dialog.ThirdPartyLoginFragment;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.ScreenTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerLogin;
import com.bravano.vvportal.worker.WorkerPopupFragment;
import com.bravano.vvportal.worker.WorkerThirdPartyLogin;
import com.bravano.vvportal.worker.alipay.AlipayWorker;

// activity的基类
public class VVPBaseActivity extends Activity implements LoginFragment.OnLoginBtnClickListener,
		RegisterOneFragment.OnRegisterOneBtnClickListener, RegisterTwoFragment.OnRegisterTwoBtnClickListener,
		RegisterResultFragment.OnRegisterResultBtnClickListener,
		CustomAlertDialog.OnAlertBtnClickListener,
		ThirdPartyLoginFragment.OnThirdPartyLoginBtnClickListener, PayFragment.OnPayDialogClickListener
{
	protected static final String TAG_FRAG_THIRD_LOGIN = "frag_third_login";
	protected static final String TAG_FRAG_LOGIN = "frag_login";
	protected static final String TAG_FRAG_REGISTER_RESULT = "frag_register_result";
	protected static final String TAG_FRAG_REGISTER_TWO = "frag_register_two";
	protected static final String TAG_FRAG_REGISTER_ONE = "frag_register_one";
	protected static final String TAG_FRAG_NOT_WIFI = "frag_not_wifi";
	protected static final String TAG_FRAG_KICK_MEMBER = "frag_kick_member";
	protected static final String TAG_FRAG_BEEN_KICK = "frag_been_kick";
	protected static final String TAG_FRAG_PAY = "frag_pay";

	public FragmentManager fragmentManager;

	/**
	 * Created in initReceiver during onCreate; each instance of a subclass registers its own
	 * receiver.
	 */
	private VVPReceiver mReceiver;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver added in initReceiver so a destroyed activity no longer reacts
		// to local broadcasts.
		BroadcastTool.unregisterLocalReceiver(mReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// fragmentManager must exist before the receiver is registered, because the receiver's
		// handlers pass it to WorkerPopupFragment.
		initFragmentManager();
		initReceiver();
	}

	// 获取fm
	protected void initFragmentManager()
	{
		// The null check keeps a manager that is already set, so calling this again does not
		// replace it.
		if (fragmentManager == null)
		{
			fragmentManager = getFragmentManager();
		}
	}

	// 设置好各fragment的listener
	protected void setDialogFragmentListener()
	{
		// Looks up each dialog by its tag and binds this activity as its listener; a dialog not
		// currently in the manager comes back null and is skipped. This covers dialogs that
		// already exist without a listener, for example ones the manager restored for a recreated
		// activity.
		LoginFragment fragLogin = (LoginFragment) fragmentManager.findFragmentByTag(TAG_FRAG_LOGIN);
		RegisterOneFragment fragRegOne = (RegisterOneFragment) fragmentManager
				.findFragmentByTag(TAG_FRAG_REGISTER_ONE);
		RegisterTwoFragment fragRegTwo = (RegisterTwoFragment) fragmentManager
				.findFragmentByTag(TAG_FRAG_REGISTER_TWO);
		RegisterResultFragment fragRegResult = (RegisterResultFragment) fragmentManager
				.findFragmentByTag(TAG_FRAG_REGISTER_RESULT);
		ThirdPartyLoginFragment thirdPartyLoginFragment = (ThirdPartyLoginFragment) fragmentManager
				.findFragmentByTag(TAG_FRAG_THIRD_LOGIN);
		PayFragment payFragment = (PayFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PAY);
		CustomAlertDialog kickMemberDialog = (CustomAlertDialog) fragmentManager
				.findFragmentByTag(TAG_FRAG_KICK_MEMBER);
		CustomAlertDialog noWifiDialog = (CustomAlertDialog) fragmentManager.findFragmentByTag(TAG_FRAG_NOT_WIFI);

		// 将Activity设为各dialog的点击事件回调
		if (fragLogin != null)
		{
			fragLogin.setOnLoginBtnClickListener(this);
		}

		if (fragRegOne != null)
		{
			fragRegOne.setOnRegisterOneBtnClickListener(this);
		}

		if (fragRegTwo != null)
		{
			fragRegTwo.setOnRegisterTwoBtnClickListener(this);
		}

		if (fragRegResult != null)
		{
			fragRegResult.setOnRegisterResultBtnClickListener(this);
		}

		if (thirdPartyLoginFragment != null)
		{
			thirdPartyLoginFragment.setOnThirdPartyLoginBtnClickListener(this);
		}

		if (payFragment != null)
		{
			payFragment.setOnPayDialogClickListener(this);
		}

		// Both alert dialogs report to onAlertBtnClick, which tells them apart by tag: the no-wifi
		// dialog through its negative button, the kick-member dialog through its positive button.
		if (noWifiDialog != null)
		{
			noWifiDialog.setNegBtnListener(this);
		}

		if (kickMemberDialog != null)
		{
			kickMemberDialog.setPosBtnListener(this);
		}
	}

	// =============================== pay ======================================
	// ======================================================================
	public void closePayFragment()
	{
		PayFragment fragment = (PayFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PAY);
		if (fragment != null)
		{
			// dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws after
			// the activity state is saved; with no pay dialog present nothing happens.
			fragment.dismissAllowingStateLoss();
		}
	}

	public void showPayFragment(int itemId, int itemType, String name, String price, String volleyTag,
			String progressTag, String action)
	{
		// Forces portrait before the pay dialog opens; onPayDismissClick and onPayLoginClick
		// restore the orientation with resetScreenAtPad.
		ScreenTool.setScreenPort(this);
		WorkerPopupFragment.showPayDialog(fragmentManager, volleyTag, progressTag, action, TAG_FRAG_PAY, itemId,
				itemType, name, price, this, this);
	}

	@Override
	public void onPayDismissClick()
	{
		ScreenTool.resetScreenAtPad(this);
		WorkerPopupFragment.onPayDismissClick(fragmentManager, this);
	}

	@Override
	public void onPayPayClick(int itemId, int itemType, String volleyTag, String progressTag, String action)
	{
		// Hands the item id, type and tags received from the pay dialog to AlipayWorker together
		// with this activity and its manager.
		AlipayWorker.payStart(this, volleyTag, itemId, itemType, fragmentManager, progressTag, action);
	}

	@Override
	public void onPayLoginClick()
	{
		ScreenTool.resetScreenAtPad(this);
		// Closes the pay step through the worker, then opens the third-party login chooser.
		WorkerPopupFragment.onPayLoginClick(fragmentManager, this);
		thirdLogin();
	}

	@Override
	public void onPaySuccessOrDuplicate()
	{
		WorkerPopupFragment.onPaySuccessOrDuplicate(fragmentManager, this);
	}

	// =============================== pay over =================================
	// ======================================================================

	// =============================== thirdlogin ===============================
	// ======================================================================
	public void thirdLogin()
	{
		WorkerPopupFragment.showThirdLoginDialog(fragmentManager, TAG_FRAG_THIRD_LOGIN, this, this);
	}

	// -------------------------------login------------------------------------
	@Override
	public void qqLoginBegin()
	{
		// Portrait is forced for the QQ flow; onQQLoginFail, onThirdLoginKickMember,
		// onThirdPartyReturnClick, third-party login success and a register-one exit with from 3
		// restore it.
		ScreenTool.setScreenPort(this);
	}

	@Override
	public void onQQLoginSuccess()
	{
	}

	@Override
	public void onQQLoginFail(boolean showToast)
	{
		if (showToast)
		{
			// makeToast posts to the UI thread, so this works even when the QQ callback arrives on
			// another thread.
			makeToast(MyApplication.instance.getResources().getString(R.string.login_fail));
		}
		ScreenTool.resetScreenAtPad(this);
	}
	
	@Override
	public void onThirdLoginKickMember(Member thirdData)
	{
		// Only the third-party account is passed; the password is an empty string, and
		// handleKickMemberClick later reads both back from the clicked view's tags.
		WorkerPopupFragment.showKickMemberDialog(getResources(), fragmentManager, TAG_FRAG_KICK_MEMBER, this, thirdData.account,
				"");
		ScreenTool.resetScreenAtPad(this);
	}
	
	//------------------------------------------------------------------------------------------------

	@Override
	public void onThirdPartyReturnClick()
	{
		WorkerPopupFragment.onThirdLoginReturnClick(fragmentManager, this);
		ScreenTool.resetScreenAtPad(this);
	}

	@Override
	public void onVVPLoginClick()
	{
		WorkerPopupFragment.showLoginDialog(fragmentManager, TAG_FRAG_LOGIN, this, this);
		ScreenTool.resetScreenAtPad(this);
	}

	// =============================== thirdlogin over ==========================
	// ======================================================================

	// ===================================== login =========================================
	// ======================================================================

	@Override
	public void onQQLoginNeedBindPn(Member thirdData)
	{
		// 3: 来自qq登录
		WorkerPopupFragment.showRegisterOneDialog(thirdData, fragmentManager, TAG_FRAG_REGISTER_ONE,
				3, this, this);
	}

	/**
	 * Whatever from holds, a bound phone number ends the QQ path by reporting third-party login
	 * success through WorkerThirdPartyLogin.
	 */
	@Override
	public void onBindPnSuccess(int from)
	{
		// 绑定手机号成功后发送第三方登录成功
		WorkerThirdPartyLogin.sendThirdLoginSuccess();
	}

	@Override
	public void onKickMember(String acco, String pass)
	{
		// Unlike the third-party case, the real password is passed on, so a confirm click can
		// repeat the login through handleKickMemberClick.
		WorkerPopupFragment.showKickMemberDialog(getResources(), fragmentManager, TAG_FRAG_KICK_MEMBER, this, acco,
				pass);
	}

	@Override
	public void onAlertBtnClick(String tag, View v)
	{
		// Dispatches by dialog tag; tags other than kick-member and no-wifi are ignored.
		if (tag.equals(TAG_FRAG_KICK_MEMBER))
		{
			handleKickMemberClick(v);
		}
		else if (tag.equals(TAG_FRAG_NOT_WIFI))
		{
			DownloadManager.getInstance().handleNoWifi();
		}

	}

	private void handleKickMemberClick(View v)
	{
		final String acco = (String) v.getTag(R.id.aa_lyf_login_acc);
		final String pass = (String) v.getTag(R.id.aa_lyf_login_pass);

		// A null or empty account does nothing. Otherwise the kick-member request is sent, and its
		// response is parsed as a login with the same account and password; a network error only
		// shows a toast.
		if (!TextUtils.isEmpty(acco))
		{
			RequestModel.kickMember(null, new VVPRequestListener()
			{
				@Override
				public void onResponse(String response)
				{
					WorkerLogin.parseLogin(response, acco, pass);
				}

				@Override
				public void onError()
				{
					netWorkNotOkToast();
				}

			}, acco, pass);
		}
	}

	// ------------------------- login -----------------------------------
	@Override
	public void onLoginSuccess()
	{
	}

	@Override
	public void onLoginDismissClick()
	{
		WorkerPopupFragment.onLoginDismissClick(fragmentManager, TAG_FRAG_THIRD_LOGIN, this);
	}

	@Override
	public void onLoginReturnClick()
	{
		WorkerPopupFragment.onLoginReturnClick(fragmentManager, this);
	}

	// --------------------- login over -----------------------------

	// ---------------------- register one ------------------------------------
	@Override
	public void onRegisterClick()
	{
		// 1: 来自注册
		WorkerPopupFragment.showRegisterOneDialog(null, fragmentManager, TAG_FRAG_REGISTER_ONE,
				1, this, this);
	}

	/**
	 * The from code (1 register, 2 forgotten password, 3 QQ phone binding) is passed to the
	 * register-one dialog and comes back in its return and dismiss callbacks.
	 */
	@Override
	public void onForgetPasswordClick()
	{
		// 2: 来自忘记密码
		WorkerPopupFragment.showRegisterOneDialog(null, fragmentManager, TAG_FRAG_REGISTER_ONE,
				2, this, this);
	}

	@Override
	public void onRegisterOneRegisterSuccess(String acco, int from)
	{
		WorkerPopupFragment.onRegisterOneRegisterSuccess(acco, fragmentManager, this, TAG_FRAG_REGISTER_TWO, from, this);
	}

	@Override
	public void onRegisterOneReturnClick(int from)
	{
		// Only from == 3, the QQ path that qqLoginBegin switched to portrait, restores the
		// orientation here.
		if (from == 3)
		{
			ScreenTool.resetScreenAtPad(this);
		}
		WorkerPopupFragment.onRegisterOneReturnClick(fragmentManager, this);
	}

	@Override
	public void onRegisterOneDismissClick(int from)
	{
		if (from == 3)
		{
			ScreenTool.resetScreenAtPad(this);
		}
		WorkerPopupFragment.onRegisterOneDismissClick(fragmentManager, TAG_FRAG_LOGIN, TAG_FRAG_THIRD_LOGIN, this);
	}

	// ---------------------- register one over -------------------------
	// ====================================== login over ===================================

	// ===================================== register =====================================
	// ---------------------- register two ------------------------------------
	@Override
	public void onRegisterTwoRegisterSuccess(int from)
	{
		WorkerPopupFragment.onRegisterTwoRegisterSuccess(fragmentManager, TAG_FRAG_REGISTER_RESULT, from, this, this);
	}

	@Override
	public void onRegisterTwoDismissClick()
	{
		WorkerPopupFragment.onRegisterTwoDismissClick(fragmentManager, TAG_FRAG_LOGIN, TAG_FRAG_THIRD_LOGIN, this);
	}

	@Override
	public void onRegisterTwoReturnClick()
	{
		WorkerPopupFragment.onRegisterTwoReturnClick(fragmentManager, this);
	}

	// --------------------- register two over ---------------------------

	// --------------------- register result ------------------------------------
	@Override
	public void onRegisterResultReturnClick()
	{
		WorkerPopupFragment.onRegisterResultReturnClick(fragmentManager, TAG_FRAG_LOGIN, TAG_FRAG_THIRD_LOGIN, this);
	}

	@Override
	public void onRegisterResultLoginClick()
	{
		WorkerPopupFragment.onRegisterResultLoginClick(fragmentManager, this);
	}

	// --------------------- register result over -----------------------
	// ==================================== register over ==================================

	public void makeToast(final String text)
	{
		// runOnUiThread lets network callbacks on other threads show toasts; on the UI thread the
		// toast appears at once.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(VVPBaseActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void appErrorToast()
	{
		makeToast(getResources().getString(R.string.app_error));
	}
	
	public void netWorkNotOkToast()
	{
		makeToast(getResources().getString(R.string.error_text_net_error));
	}
	
	// ----------------------------broadcast receiver--------------------------------------------
	// ======================================================================================
	private void initReceiver()
	{
		// "anetconnnotwifi" is sent by GlobalReceiver on a non-wifi connection; "awlogins" and
		// "awthirdlogins" lead to loginSuccess and thirdLoginSuccess.
		mReceiver = new VVPReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("anetconnnotwifi");
		filter.addAction("awthirdlogins");
		filter.addAction("awlogins");
		BroadcastTool.registerLocalReceiver(mReceiver, filter);
	}
	
	private void loginSuccess(Intent intent)
	{
		// "kwd" defaults to -1 when absent; only 1 counts as success, and any other value is
		// ignored.
		int result = intent.getIntExtra("kwd", -1);
		if(result == 1)
		{
			loginSuccessBiz();
		}
	}
	
	private void loginSuccessBiz()
	{
		boolean viewerBehavior = false;
		// Example: a SingleBookActivity receiving success while viewerLoginClickFlag is true sets
		// viewerBehavior and does nothing more. The same activity with the flag false, or any
		// other activity, shows the toast and passes success to
		// WorkerPopupFragment.onLoginSuccess.
		if((this instanceof BookShopActivity || this instanceof SingleBookActivity)
				&& MyApplication.viewerLoginClickFlag)
		{
			viewerBehavior = true;
		}
			
		// 如果viewerbehave为true，不发登录成功消息给视图 而是由viewer统一处理
		if(!viewerBehavior)
		{
			LogTool.logLoginFlag("vvpBase发送login广播" + this);
			makeToast(getResources().getString(R.string.login_success));
			WorkerPopupFragment.onLoginSuccess(fragmentManager, TAG_FRAG_THIRD_LOGIN, this);
		}
	}
	
	private void thirdLoginSuccess(Intent intent)
	{
		int result = intent.getIntExtra("kwd", -1);
		// With "kwd4" true, success needs "kwd" == 1. With it false or absent, success runs
		// whatever "kwd" holds: kwd4 missing and kwd missing (-1) still restores the orientation
		// and calls loginSuccessBiz.
		boolean qqKickMember = intent.getBooleanExtra("kwd4", false);
		if(qqKickMember)
		{
			if(result == 1)
			{
				ScreenTool.resetScreenAtPad(this);
				loginSuccessBiz();
			}
		}
		else
		{
			ScreenTool.resetScreenAtPad(this);
			loginSuccessBiz();
		}
		
		
	}
	
	/**
	 * Inner class, so its handlers use the enclosing activity's fragmentManager and methods;
	 * unknown actions reach default and are ignored.
	 */
	class VVPReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			final String action = intent.getAction();
			
			switch (action)
			{
			case "anetconnnotwifi":
				// The no-wifi dialog reports its button click to onAlertBtnClick with
				// TAG_FRAG_NOT_WIFI, which calls DownloadManager.handleNoWifi.
				WorkerPopupFragment.showNoWifiDialog(getResources(), fragmentManager, TAG_FRAG_NOT_WIFI, VVPBaseActivity.this);
				break;
			case "awlogins":
				loginSuccess(intent);
				break;
			case "awthirdlogins":
				thirdLoginSuccess(intent);
				break;
			default:
				break;
			}
		}
	}
//----------------------------broadcast receiver--------------------------------------------
//======================================================================================
}

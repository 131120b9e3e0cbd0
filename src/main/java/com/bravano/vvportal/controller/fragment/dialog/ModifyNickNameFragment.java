/*
 * Shows a dialog for changing the nick name, prefilled with MyApplication.member.nickname, that
 * validates the input and passes an accepted name to the listener before closing. The dialog sends
 * nothing itself; it only checks the network, spaces and length and leaves the change to the
 * listener. On a pad the dialog is styled and sized and gets a dismiss button.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.activity.BookshelfBaseActivity;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerPopupFragment;

public class ModifyNickNameFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Set in onAttach; the host must be a BookshelfBaseActivity, whose makeToast and
	 * netWorkNotOkToast show the errors.
	 */
	private BookshelfBaseActivity mActivity;
	/**
	 * Must be set before commit is tapped, since it is called without a null check.
	 */
	private OnModifyNickNameBtnClickListener mOnModifyNickNameBtnClickListener;
	private View btnDismiss;
	private View btnCommit;
	private EditText etNickName;

	public static ModifyNickNameFragment newInstance() {
		ModifyNickNameFragment frag = new ModifyNickNameFragment();
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (BookshelfBaseActivity) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(MyApplication.isPad) {
			DialogTool.initDialogStyle(getDialog(), false);
		}
		View view = inflater.inflate(R.layout.aa_lyf_dialog_modify_nick_name, container, false);
		getViews(view);
		setListeners();
		setViews();
		view.setOnTouchListener(this);
		return view;
	}

	private void setViews() {
		// Prefills the field with the current member's nick name.
		TextTool.setText(etNickName, MyApplication.member.nickname);
	}

	private void setListeners() {
		btnCommit.setOnClickListener(this);
		if(MyApplication.isPad) {
			btnDismiss.setOnClickListener(this);
		}
	}

	private void getViews(View view) {
		etNickName = (EditText) view.findViewById(R.id.aa_lyf_et_modify_nick_name);
		btnCommit = view.findViewById(R.id.aa_lyf_btn_modify_nick_name_commit);
		// The dismiss button is looked up and wired only on a pad; on a phone this field stays
		// null.
		if(MyApplication.isPad) {
			btnDismiss = view.findViewById(R.id.aa_lyf_btn_modify_nick_name_dissmiss_dialog);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if(MyApplication.isPad) {
			DialogTool.setDialogSize(getDialog(), getResources(), 0);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.aa_lyf_btn_modify_nick_name_dissmiss_dialog:
				dismissAllowingStateLoss();
				break;

			case R.id.aa_lyf_btn_modify_nick_name_commit:
				// Without a network the input is not checked and only a toast is shown.
				if (RequestModel.networkIsAvailable()) {
					WorkerPopupFragment.hideInput(mActivity);
					String name = etNickName.getText().toString();
					// Example: "my name" is rejected for its space, and a 43-character name is
					// rejected as too long. A name of 1 to 42 characters with no space goes to the
					// listener, after which the dialog closes.
					if (TextUtils.isEmpty(name) || name.contains(" ")) {
						mActivity.makeToast(getResources().getString(R.string.error_text_nick_empty));
					} else if (name.length() > 42) {
						mActivity.makeToast(getResources().getString(R.string.error_text_nick_long));
					} else {
						mOnModifyNickNameBtnClickListener.onModifyNickNameCommitClick(name);
						dismissAllowingStateLoss();
					}
				} else {
					mActivity.netWorkNotOkToast();
				}
				break;
		}
	}

	/**
	 * Callback for committing the new nick name, set from outside.
	 *
	 */
	public interface OnModifyNickNameBtnClickListener {
		public void onModifyNickNameCommitClick(String nickName);
	}

	public void setOnModifyNickNameBtnClickListener(OnModifyNickNameBtnClickListener mListener) {
		this.mOnModifyNickNameBtnClickListener = mListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch on the root view and hides the soft keyboard.
		WorkerPopupFragment.hideInput(mActivity);
		return true;
	}
}

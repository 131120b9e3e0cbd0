/*
 * Edits the signed-in member's profile: head image, nickname, birthday, gender and province, plus
 * password change and logout. Pickers and dialogs call back into this fragment, which starts a
 * save through WorkerEditInfo or RequestModel. The result comes back as a local broadcast to
 * EditInfoReceiver, which updates the matching row from MyApplication.member. The head image goes
 * through camera or gallery, then a crop activity, then a scaled decode, and is shared with the
 * host activity through its head-bitmap methods. The parent supplies navigation and save callbacks
 * through OnEditInfoBtnClickListener, which must be set before any click that uses it.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookshelfBaseActivity;
import com.bravano.vvportal.controller.fragment.dialog.ChangeHeaderFragment;
import com.bravano.vvportal.controller.fragment.dialog.CustomAlertDialog;
import com.bravano.vvportal.controller.fragment.dialog.DatePickerFragment;
import com.bravano.vvportal.controller.fragment.dialog.GenderPickerFragment;
import com.bravano.vvportal.controller.fragment.dialog.ProvincePickerFragment;
import com.bravano.vvportal.customview.CircleImageView;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.interfaces.clicklistener.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.PickImgTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.FileModel;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerEditInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditInfoFragment extends VVPBaseFragment implements View.OnClickListener, ChangeHeaderFragment.OnHeaderClickListener, OnPickerFinishClickListener, CustomAlertDialog.OnAlertBtnClickListener {

	/**
	 * Tags are used both to show each dialog and to find it again in the FragmentManager after
	 * recreation, so show and lookup must use the same constant.
	 */
	public static String TAG_FRAG_HEAD = "frag_head";
	public static String TAG_FRAG_DATE_PICKER = "frag_date_picker";
	public static String TAG_FRAG_PROVINCE_PICKER = "frag_province_picker";
	public static String TAG_FRAG_GENDER_PICKER = "frag_gender_picker";
	/**
	 * Bundle keys for the displayed text of the four editable rows, written in onSaveInstanceState
	 * and read back in setViews.
	 */
	private static final String KEY_NAME = "keyname";
	private static final String KEY_BIRTH = "keybirth";
	private static final String KEY_GENDER = "keygender";
	private static final String KEY_PROVI = "keyprovi";
	private BookshelfBaseActivity mActivity;
	private View btnNickName;
	private View btnBirthday;
	private View btnGender;
	private View btnProvince;
	private View btnQuit;
	private View btnModifyPassword;
	private TextView tvNickName;
	private TextView tvBirthday;
	private TextView tvProvince;
	private TextView tvGender;
	private TextView tvAccount;
	private FragmentManager manager;
	private Uri cropHeadUri;
	private Uri tempHeadUri;
	/**
	 * Side length in pixels of the head image, used both as the crop output size and as the target
	 * for the decode sample size.
	 */
	private int headSize;
	private CircleImageView btnHeader;
	public static String TAG_DIALOG_LOGOUT = "dialog_logout";
	private EditInfoReceiver mReceiver;
	private OnEditInfoBtnClickListener mOnEditInfoBtnClickListener;
	/**
	 * When true, onDestroy keeps the activity's shared head bitmap; it is set once instance state
	 * has been saved.
	 */
	private boolean notClearHeadBitmapFlag;
	/**
	 * Made unique per fragment instance in onCreate so that cancelAll in onDestroy drops only
	 * requests tagged by this instance.
	 */
	private String VOLLEY_TAG;
	/**
	 * True while the camera or gallery flow is running; while it is true, onSaveInstanceState
	 * writes nothing and leaves notClearHeadBitmapFlag as it is.
	 */
	private boolean saveInstanceFlag;

	public interface OnEditInfoBtnClickListener{
		void onNickNameClick();
		void onModifyPasswordClick();
		void onLogoutSuccess();
		void onSaveNickSuccess();
		void onSaveNickFail();
		void onSaveHeadSuccess();
	}
	
	public static EditInfoFragment newInstance(){
		return new EditInfoFragment();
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
		BroadcastTool.unregisterLocalReceiver(mReceiver);
		// Cancels pending requests carrying this instance's tag, such as the head image request
		// from setHeader, so their callbacks do not reach destroyed views.
		MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
		// 保存过实例状态时保留公用头像bitmap
		if(!notClearHeadBitmapFlag){
			mActivity.clearHeadBitmap();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Appending the current time keeps two instances from sharing a tag, for example an old
		// one and a recreated one.
		VOLLEY_TAG = "frag_editinfo" + System.currentTimeMillis();
		manager = getFragmentManager();
		initReceiver();
		
		// Fixed file names, so each new capture or crop overwrites the previous file in the head
		// image directory.
		tempHeadUri = Uri.fromFile(new File(MyApplication.APP_HEAD_IMG_DIR, "temp_head_img"));
		cropHeadUri = Uri.fromFile(new File(MyApplication.APP_HEAD_IMG_DIR, "crop_head_img"));
		
		// Converts 45 dp to pixels; for example, a density of 3.0 gives 135 px.
		headSize = (int) (45 * MyApplication.mDensity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.aa_lyf_fragment_edit_info, container, false);
		getViews(view);
		setListeners();
		initFragments();
		// Runs before setHeader and setViews, which read saved state and the shared bitmap.
		if(savedInstanceState != null){
			notClearHeadBitmapFlag = false;
		}
		setHeader();
		setViews(savedInstanceState);
		return view;
	}
	
	/**
	 * A recreated DialogFragment loses the listener that was set in code, so each one still
	 * showing is found by its tag and pointed at this instance again.
	 */
	private void initFragments() {
		// 重建时查找fragment
		Fragment fragHead = manager.findFragmentByTag(TAG_FRAG_HEAD);
		Fragment fragLogout = manager.findFragmentByTag(TAG_DIALOG_LOGOUT);
		Fragment fragGend = manager.findFragmentByTag(TAG_FRAG_GENDER_PICKER);
		Fragment fragDate = manager.findFragmentByTag(TAG_FRAG_DATE_PICKER);
		Fragment fragProv = manager.findFragmentByTag(TAG_FRAG_PROVINCE_PICKER);
		// 当屏幕方向改变，fragment销毁后会新建，所以先找到新建后的fragment，才能对它设置监听
		if(fragHead != null){
			((ChangeHeaderFragment) fragHead).setOnHeaderClickListener(this);
		}
		if(fragLogout != null){
			((CustomAlertDialog) fragLogout).setPosBtnListener(this);
		}
		if(fragGend != null){
			((GenderPickerFragment) fragGend).setOnPickerFinishClickListener(this);
		}
		if(fragDate != null){
			((DatePickerFragment) fragDate).setOnPickerFinishClickListener(this);
		}
		if(fragProv != null){
			((ProvincePickerFragment) fragProv).setOnPickerFinishClickListener(this);
		}
	}
	private void setListeners() {
		btnNickName.setOnClickListener(this);
		btnBirthday.setOnClickListener(this);
		btnGender.setOnClickListener(this);
		btnProvince.setOnClickListener(this);
		btnQuit.setOnClickListener(this);
		btnModifyPassword.setOnClickListener(this);
		btnHeader.setOnClickListener(this);
		// The clickable state is reset here because onClick turns it off and turns it back on only
		// after a delay.
		setBtnClickable(true);
	}

	/**
	 * Covers every row plus the head image, so one tap locks all entries together.
	 */
	private void setBtnClickable(boolean canClick) {
		btnNickName.setClickable(canClick);
		btnBirthday.setClickable(canClick);
		btnGender.setClickable(canClick);
		btnProvince.setClickable(canClick);
		btnQuit.setClickable(canClick);
		btnModifyPassword.setClickable(canClick);
		btnHeader.setClickable(canClick);
	}

	/**
	 * With saved state, the rows show what was on screen; otherwise they are filled from
	 * MyApplication.member.
	 */
	private void setViews(Bundle savedInstanceState) {
		// Members of type 2 get no logout row, and onClick ignores all their taps.
		if(MyApplication.member.type == 2){
			btnQuit.setVisibility(View.GONE);
		}else{
			btnQuit.setVisibility(View.VISIBLE);
		}
		TextTool.setText(tvAccount, MyApplication.member.account);
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(KEY_NAME);
			String birth = savedInstanceState.getString(KEY_BIRTH);
			String gender = savedInstanceState.getString(KEY_GENDER);
			String provi = savedInstanceState.getString(KEY_PROVI);
			setNickName(name);
			TextTool.setText(tvBirthday, birth);
			TextTool.setText(tvProvince, provi);
			TextTool.setText(tvGender, gender);
		} else {
			setNickName(MyApplication.member.nickname);
			// A birthday of 0 stands for "not set" and shows as blank; any other value is epoch
			// milliseconds shown as yyyy-MM-dd.
			if(MyApplication.member.birthday == 0L){
				tvBirthday.setText("");
			}else{
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				TextTool.setText(tvBirthday, f.format(new Date(MyApplication.member.birthday)));
			}
			TextTool.setText(tvProvince, MyApplication.member.province);
			// Gender codes: 1 shows the male string, 2 the female string, and anything else a
			// blank row.
			if(MyApplication.member.gender == 1){
				tvGender.setText(getResources().getString(R.string.gender_male));
			}else if(MyApplication.member.gender == 2){
				tvGender.setText(getResources().getString(R.string.gender_female));
			}else{
				tvGender.setText("");
			}
		}
	}

	private void getViews(View view) {
		btnNickName = view.findViewById(R.id.aa_lyf_rl_edit_info_nick_name);
		btnBirthday = view.findViewById(R.id.aa_lyf_rl_edit_info_birthday);
		btnGender = view.findViewById(R.id.aa_lyf_rl_edit_info_gender);
		btnProvince = view.findViewById(R.id.aa_lyf_rl_edit_info_province);
		btnModifyPassword = view.findViewById(R.id.aa_lyf_rl_edit_info_modify_password);
		btnQuit = view.findViewById(R.id.aa_lyf_rl_edit_info_quit);

		btnHeader = (CircleImageView) view.findViewById(R.id.aa_lyf_iv_edit_info_head);// 头像按钮

		tvNickName = (TextView) view.findViewById(R.id.aa_lyf_tv_edit_info_nick_name);
		tvBirthday = (TextView) view.findViewById(R.id.aa_lyf_tv_edit_info_birthday);
		tvProvince = (TextView) view.findViewById(R.id.aa_lyf_tv_edit_info_province);
		tvGender = (TextView) view.findViewById(R.id.aa_lyf_tv_edit_info_gender);
		tvAccount = (TextView) view.findViewById(R.id.aa_lyf_tv_edit_info_account);
	}

	@Override
	public void onClick(View v) {
		// Type-2 members cannot open any editor; their taps are ignored.
		if (MyApplication.member.type != 2){
			// Locks every entry right away so a quick second tap cannot open a second dialog,
			// picker or callback before the delayed re-enable below.
			setBtnClickable(false);
			switch (v.getId()) {
			case R.id.aa_lyf_iv_edit_info_head:
				ChangeHeaderFragment frag = ChangeHeaderFragment.newInstance();
				frag.setOnHeaderClickListener(this);
				frag.show(manager, TAG_FRAG_HEAD);
				break;
			case R.id.aa_lyf_rl_edit_info_nick_name:
				mOnEditInfoBtnClickListener.onNickNameClick();
				break;
			case R.id.aa_lyf_rl_edit_info_gender:
				GenderPickerFragment fragGend = GenderPickerFragment.newInstance();
				fragGend.setOnPickerFinishClickListener(this);
				fragGend.show(manager, TAG_FRAG_GENDER_PICKER);
				break;
			case R.id.aa_lyf_rl_edit_info_birthday:
				DatePickerFragment fragDate = DatePickerFragment.newInstance();
				fragDate.setOnPickerFinishClickListener(this);
				fragDate.show(manager, TAG_FRAG_DATE_PICKER);
				break;
			case R.id.aa_lyf_rl_edit_info_province:
				ProvincePickerFragment fragProv = ProvincePickerFragment.newInstance();
				fragProv.setOnPickerFinishClickListener(this);
				fragProv.show(manager, TAG_FRAG_PROVINCE_PICKER);
				break;
			case R.id.aa_lyf_rl_edit_info_modify_password:
				mOnEditInfoBtnClickListener.onModifyPasswordClick();
				break;
			case R.id.aa_lyf_rl_edit_info_quit:
				showLogoutDialog();
				break;
			default:
				break;
			}
			// Posting on the tapped view re-enables all entries after the clickable_time resource
			// delay, whichever branch ran.
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					setBtnClickable(true);
				}
			}, getResources().getInteger(R.integer.clickable_time));
		}
	}

	/**
	 * With no network, the user only gets a toast and the logout button stays clickable.
	 */
	private void logout() {
		if (RequestModel.networkIsAvailable()){
			btnQuit.setClickable(false);
			RequestModel.logout(VOLLEY_TAG, new VVPRequestListener() {
				@Override
				public void onResponse(String response) {
					// The response is handed to the parser with flag 51, the same flag
					// EditInfoReceiver uses to route logout results to logoutSuccess or
					// logoutFail.
					WorkerEditInfo.parseLogout(51, response);
				}
				@Override
				public void onError() {
					logoutFail();
				}
			});
		} else {
			mActivity.netWorkNotOkToast();
		}
	}

	/**
	 * Re-enables only the logout button, which logout disabled before sending.
	 */
	private void logoutFail() {
		btnQuit.setClickable(true);
		mActivity.makeToast(getResources().getString(R.string.logout_fail));
	}
	private void logoutSuccess() {
		btnQuit.setClickable(true);
		mActivity.makeToast(getResources().getString(R.string.logout_success));
		mOnEditInfoBtnClickListener.onLogoutSuccess();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Skipped while an image pick is running, so the text and flag are written only when no
		// pick is in progress.
		if (!saveInstanceFlag) {
			outState.putString(KEY_NAME, tvNickName.getText().toString());
			outState.putString(KEY_BIRTH, tvBirthday.getText().toString());
			outState.putString(KEY_GENDER, tvGender.getText().toString());
			outState.putString(KEY_PROVI, tvProvince.getText().toString());
			// Marks that state was saved, so onDestroy keeps the shared head bitmap for the next
			// instance.
			notClearHeadBitmapFlag = true;
		}
	}

	/**
	 * Type 3 is the nickname save; for other types only the toast is shown.
	 */
	private void uploadFail(int type) {
		mActivity.makeToast(getResources().getString(R.string.save_info_fail));
		
		if(type == 3){
			//保存昵称失败回调
			mOnEditInfoBtnClickListener.onSaveNickFail();
		}
	}

	/**
	 * Type codes: 0 birthday, 1 province, 2 gender, 3 nickname, 4 head image; each branch redraws
	 * its row from MyApplication.member, and a type outside these shows only the toast.
	 */
	private void uploadSuccess(int type) {
		if(type == 3){
			setNickName(MyApplication.member.nickname);
			mOnEditInfoBtnClickListener.onSaveNickSuccess();
		}else if(type == 0){
			if(MyApplication.member.birthday != 0L){
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				TextTool.setText(tvBirthday, f.format(new Date(MyApplication.member.birthday)));
			}else{
				tvBirthday.setText("");
			}
		}else if(type == 1){
			TextTool.setText(tvProvince, MyApplication.member.province);
		}else if(type == 2){
			if(MyApplication.member.gender == 1){
				tvGender.setText(getResources().getString(R.string.gender_male));
			}else if(MyApplication.member.gender == 2){
				tvGender.setText(getResources().getString(R.string.gender_female));
			}else{
				tvGender.setText("");
			}
		}else if(type == 4){
			// Head type: drops the activity's copy of the head bitmap and tells the parent the
			// save finished.
			mActivity.clearHeadBitmap();
			mOnEditInfoBtnClickListener.onSaveHeadSuccess();
		}
		mActivity.makeToast(getResources().getString(R.string.save_info_success));
	}
	
	public void setNickName(String name) {
		TextTool.setText(tvNickName, name);
	}
	
	@Override
	public void onCameraClick() {
		getImgFromCamera();
		saveInstanceFlag = true;
	}

	@Override
	public void onPhotoClick() {
		getImgFromGallery();
		saveInstanceFlag = true;
	}

	private void getImgFromCamera(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempHeadUri);
		startActivityForResult(intent, 3);
	}
	private void getImgFromGallery(){
		Intent i = new Intent().setType("image/*");
		// API 19 and later use the document picker (code 1), whose URI is turned into a file path;
		// older versions use ACTION_GET_CONTENT (code 2), whose URI goes straight to the crop.
		if (Build.VERSION.SDK_INT >= 19) {
			i.setAction(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(i, 1);
		} else {
			i.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(i, 2);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 1 is the document picker, 2 is the content chooser, 3 is the camera, and
		// 4 is the crop; any result other than RESULT_OK only clears saveInstanceFlag.
		if(resultCode == Activity.RESULT_OK){// 成功返回
			if(requestCode == 1){
				String path = PickImgTool.getPath(MyApplication.instance, data.getData());
				// A null path means the picked document could not be mapped to a file; a toast is
				// shown and no crop starts.
				if(path != null){
					getCropImg(Uri.fromFile(new File(path)));
				}else{
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.get_image_from_phone_after_kitcat), Toast.LENGTH_SHORT).show();
				}
			}else if(requestCode == 2){
				getCropImg(data.getData());
			}else if(requestCode == 3){
				getCropImg(tempHeadUri);
			}else if(requestCode == 4){
				// Codes 1 to 3 keep the flag set because a crop follows; only the crop result ends
				// the pick flow.
				saveInstanceFlag = false;
				setCroppedHeader(cropHeadUri);
			}
		}else{
			saveInstanceFlag = false;
		}
	}
	
	/**
	 * Looks in three places in turn: the activity's shared bitmap, then the memory cache keyed by
	 * member.logo, then a network request.
	 */
	public void setHeader() {
		
		Bitmap headBitmap = mActivity.getHeadBitmap();
		if(headBitmap != null){
			btnHeader.setImageBitmap(headBitmap);
		}else{
			// The memory cache is keyed by the logo value, the same key used when a downloaded
			// image is added below.
			headBitmap = MyApplication.mMemoryCache.getBitmapFromCahce(MyApplication.member.logo);
			if(headBitmap != null){
				btnHeader.setImageBitmap(headBitmap);
			}else{
				// The request is decoded to at most 300x300 with CENTER scaling; on success the
				// bitmap is cached under the logo key and shown, and on error the bundled default
				// head image is shown.
				ImageRequest request = new ImageRequest("http://images.example/files/image/" + MyApplication.member.logo,
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap response) {
								MyApplication.mMemoryCache.addToLruCache(MyApplication.member.logo, response);
								btnHeader.setImageBitmap(response);
							}
						}, 300, 300, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								LogTool.logFlow("网络头像读取失败，读取默认头像");
								btnHeader.setImageResource(R.mipmap.aa_lyf_member_head_img);
							}
						});
				// The tag lets onDestroy cancel this request if the fragment goes away first.
				request.setTag(VOLLEY_TAG);
				MyApplication.mRequestQueue.add(request);
			}
		}
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes a subsampled
	 * bitmap. A missing file is caught and only logged.
	 */
	private void setCroppedHeader(Uri uri) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
			// allocating pixels; a new stream is opened for the real decode because this one has
			// been read.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(MyApplication.instance.getContentResolver().openInputStream(uri), null, opt);
			int outHeight = opt.outHeight;
			int outWidth = opt.outWidth;
			
			// Averages the per-axis ratios: a 1080x1080 crop with headSize 135 gives (8 + 8) / 2 =
			// 8. Images smaller than headSize give 0, which BitmapFactory treats like 1 (no
			// subsampling).
			int scale = (outHeight / headSize + outWidth / headSize) / 2;
			
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = scale;
			
			Bitmap headBitmap = BitmapFactory.decodeStream(MyApplication.instance.getContentResolver().openInputStream(uri), null, opt);
			
			// The head image is saved through FileModel here, and the bitmap is checked for null
			// afterwards.
			FileModel.saveHeadImg(headBitmap);
			if(headBitmap != null){
				btnHeader.setImageBitmap(headBitmap);
				mActivity.saveHeadBitmap(headBitmap);
				// Sends a type-4 save, which matches the head-image branch of uploadSuccess.
				WorkerEditInfo.saveUserInfo(4, null);
			}

		} catch (FileNotFoundException e){
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a 1:1 crop scaled to headSize by headSize and written as JPEG to cropHeadUri; the
	 * result returns as request code 4.
	 */
	private void getCropImg(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");  
		intent.setDataAndType(uri, "image/*");  
		intent.putExtra("crop", true);  
		intent.putExtra("aspectX", 1);  
		intent.putExtra("aspectY", 1);  
		intent.putExtra("outputX", headSize);  
		intent.putExtra("outputY", headSize);  
		intent.putExtra("scale", true);  
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropHeadUri);  
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
		intent.putExtra("noFaceDetection", true); // no face detection  
		// With return-data false, the cropped image is not sent back in the result intent, so
		// onActivityResult reads it from cropHeadUri.
		intent.putExtra("return-data", false);  
		startActivityForResult(intent, 4);
	}

	@Override
	public void onDatePickerFinishClick(String date) {
		// Each picker save is sent only when the network is available; otherwise only the toast is
		// shown and the row keeps its old text.
		if(RequestModel.networkIsAvailable()){
			WorkerEditInfo.saveUserInfo(0, date);
		}else{
			mActivity.netWorkNotOkToast();
		}
		
	}

	@Override
	public void onProvincePickerFinishClick(String province) {
		if(RequestModel.networkIsAvailable()){
			WorkerEditInfo.saveUserInfo(1, province);
		}else{
			mActivity.netWorkNotOkToast();
		}
	}

	@Override
	public void onGenderPickerFinishClick(String gender) {
		//1男 2女
		int genderType = 1;
		// Any string other than the female label maps to code 1, including an empty or unexpected
		// value.
		if(gender.equals(getResources().getString(R.string.gender_female))){
			genderType = 2;
		}
		
		if(RequestModel.networkIsAvailable()){
			WorkerEditInfo.saveUserInfo(2, genderType);
		}else{
			mActivity.netWorkNotOkToast();
		}
	}

	@Override
	public void onAlertBtnClick(String tag, View v) {
		// Every positive-button click from the alert dialog starts a logout, whatever the tag.
		logout();
	}
	
	//显示退出登录对话框并设置按钮监听
	private void showLogoutDialog(){
		Resources res = getResources();
		CustomAlertDialog dialog = CustomAlertDialog.newInstance(
				TAG_DIALOG_LOGOUT,
				res.getString(R.string.alert_dialog_ok),
				res.getString(R.string.alert_dialog_cancel),
				res.getString(R.string.logout_text),
				res.getString(R.string.logout_title),
				true);
		dialog.show(manager, TAG_DIALOG_LOGOUT);
		// The listener is set after show; after recreation, initFragments sets it again on the
		// restored dialog.
		dialog.setPosBtnListener(this);
	}

	public void setOnEditInfoBtnClickListener(OnEditInfoBtnClickListener mListener) {
		mOnEditInfoBtnClickListener = mListener;
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so results arrive only during that
	 * span.
	 */
	private void initReceiver() {
		mReceiver = new EditInfoReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("aweditinfof");
		mFilter.addAction("aweditinfos");
		BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
	}
	
	/**
	 * Routes results by action and by the "kwf" flag: 50 for profile saves and 51 for logout. The
	 * "kwd" value is the result code and "kwd2" the save type.
	 */
	class EditInfoReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both flag and result default to -1 when the extra is missing, so such intents fall
			// through every branch.
			int flag = intent.getIntExtra("kwf", -1);
			if (action.equals("aweditinfos")) {
				int result = intent.getIntExtra("kwd", -1);
				
				// Flag 50: on a result of 1, uploadSuccess runs unless the type is missing; any
				// other result goes to uploadFail with the type, even if the type is -1.
				if(flag == 50){
					int type = intent.getIntExtra("kwd2", -1);
					if(result == 1){
						// A missing type (-1) with a successful result changes nothing and shows
						// no toast.
						if(type != -1){
							uploadSuccess(type);
						}
					}else{
						uploadFail(type);
					}
				}else if(flag == 51){
					if(result == 1){
						logoutSuccess();
					}else if(result != 1215){
						logoutFail();
					}
				}
			}else if(action.equals("aweditinfof")){
				// Results under this action go straight to the failure handlers, by flag, without
				// checking any result code.
				int type = intent.getIntExtra("kwd2", -1);
				if(flag == 50){
					uploadFail(type);
				}else if(flag == 51){
					logoutFail();
				}
			}
		}
	}

}

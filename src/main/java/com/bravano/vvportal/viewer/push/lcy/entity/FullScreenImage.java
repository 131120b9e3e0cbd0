/*
 * Shows one book image in a full-screen dialog. The constructor resolves the image's local path
 * for the current ConstantsSelf.bookId. show pauses other video, then decodes the bitmap on a
 * worker thread from the cache file that MyUtil.getCacheFile returns for the media password. It
 * then posts message 0 to mHandler, whose handleMessage puts the bitmap in the view. onStart
 * builds the view only once.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;

public class FullScreenImage extends Dialog implements Handler.Callback{

	private View mRoot;
	private Context mContext;
	private Handler mHandler;
	private String imagePath;
	private ImageView mImage;
	private Bitmap mBitmap;
	
	public FullScreenImage(Context context, String imagePath) {
		this(context, R.style.aa_lcy_mydialog);
		this.imagePath = DownloadTool.getFileLocalPath(ConstantsSelf.bookId, imagePath);
		// Bound to the looper of the thread that builds the dialog, so handleMessage runs there.
		mHandler = new Handler(this);
	}

	public FullScreenImage(Context context, int theme){
		super(context, theme);
		this.mContext = context;
	}
	
	private View getView() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.aa_lcy_fullscreen_image, null);
		ImageView close = (ImageView) v.findViewById(R.id.aa_lcy_fullscreen_img_close);
		mImage = (ImageView) v.findViewById(R.id.aa_lcy_fullscreen_imgview);
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void show() {
		ConstantsSelf.pauseAllVideo();
		new Thread(){
			@Override
			public void run() {
				mBitmap = BitmapFactory.decodeFile(MyUtil.getCacheFile(mContext, imagePath, DownloadConst.DL_MEDIA_PASSWORD));
				mHandler.sendEmptyMessage(0);
			}
		}.start();
		// The worker's message is queued, so it is handled after show has run onStart and mImage
		// exists.
		super.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mRoot == null) {
			mRoot = getView();
			setContentView(mRoot);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// If decoding returns null, the image view stays empty.
		if (mBitmap != null) {
			mImage.setImageBitmap(mBitmap);
		}
		return false;
	}

}

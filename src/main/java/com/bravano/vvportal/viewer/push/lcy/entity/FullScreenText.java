/*
 * Shows a book text file in a full-screen dialog with a set colour and size. The constructor
 * resolves the local path for the current ConstantsSelf.bookId. show pauses other video, reads the
 * cached file on a worker thread into the text field, and posts message 0. handleMessage then sets
 * the text on the Handler's thread. onStart builds the view once, applying colour and size.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FullScreenText extends Dialog implements Handler.Callback{

	private View mRoot;
	private Context mContext;
	private Handler mHandler;
	private String textPath;
	private String textColor;
	private String text;
	private int textSize;
	private TextView mTextView;
	
	public FullScreenText(Context context, String textPath, String textColor, int textSize) {
		this(context, R.style.aa_lcy_mydialog);
		mHandler = new Handler(this);
		this.textColor = textColor;
		this.textSize = textSize;
		this.textPath = DownloadTool.getFileLocalPath(ConstantsSelf.bookId, textPath);
	}

	public FullScreenText(Context context, int theme){
		super(context, theme);
		this.mContext = context;
	}
	
	private View getView() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.aa_lcy_fullscreen_text, null);
		ImageView close = (ImageView) v.findViewById(R.id.aa_lcy_fullscreen_text_close);
		mTextView = (TextView) v.findViewById(R.id.aa_lcy_fullscreen_text_textview);
		// textColor must be hex digits without '#', for example "FF0000"; Color.parseColor throws
		// IllegalArgumentException on anything it cannot parse.
		mTextView.setTextColor(Color.parseColor("#"+textColor));
		// Android reads this size in scaled pixels (sp).
		mTextView.setTextSize(textSize);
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
			public void run() {
				// Written by the worker thread and read by handleMessage after the message
				// arrives.
				text="";
				FileInputStream fileInputStream = null;
	            try {
	            	fileInputStream = new FileInputStream(new File(MyUtil.getCacheFile(mContext, textPath, DownloadConst.DL_MEDIA_PASSWORD)));
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Only a chunk size; the whole file is collected in memory before decoding.
					byte[] b = new byte[8859];
					int len;
					while ((len = fileInputStream.read(b)) != -1) {
						out.write(b, 0, len);
					}
					// Decoded as UTF-8, with leading and trailing whitespace removed.
					text = new String(out.toByteArray(), "UTF-8").trim();
	            } catch (Exception e) {
	            	e.printStackTrace();
	                // On any failure, the error text is shown in place of the file.
	                text="读取失败！";
	            } finally {
	            	if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
	            	}
	            }
				// Sent in every case, after the stream is closed, so the view always gets either
				// the text or the error message.
				mHandler.sendEmptyMessage(0);
			};
		}.start();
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
		mTextView.setText(text);
		return false;
	}

}

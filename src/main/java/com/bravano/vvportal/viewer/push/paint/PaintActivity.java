package com.bravano.vvportal.viewer.push.paint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.common.MResource;
import com.bravano.vvportal.viewer.push.common.ViewerConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class PaintActivity extends Activity {

	private Toast mToast;
	
	/** Background page view */
	private BackgroundView backgroundView;
	/** High-res picture view */
	private HighPicView highPicView;

	/** Paint view */
	private PaintView paintView;

	private int screenWidth;
	private int screenHeight;

	/** Paint width=large */
	private final int BIG_WIDTH = 30;
	/** Paint width=thin */
	private final int THIN_WIDTH = 10;

	/** Top bar */
	private RelativeLayout topBar;
	/** Menu bar */
	private LinearLayout menuBar;
	/** Drawing menu bar */
	private LinearLayout penMenu;
	/** Eraser menu bar */
	private LinearLayout eraserMenu;
	/** Stroke size menu bar */
	private LinearLayout StrokeMenu;
	/** Color menu bar */
	private LinearLayout ColorMenu;

	/** Drawing button */
	private ImageButton btnPen;
	/** Eraser button */
	private ImageButton btnEraser;
	/** Undo button */
	private ImageButton btnUndo;
	/** Color button */
	private View btnColor;

	/**
	 * Alpha value of paint color, initialised as FF. If a marker is
	 * selected, it changes to 88, and if a line is selected, it changes
	 * to FF
	 */
	private String strAlpha = "FF";

	/** Initial color of paint line */
	private String strColor = "FF0000";

	private Handler activiyHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int pageNum = 0;
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				pageNum = bundle.getInt("pageNum");
			}
		}
		// An even page above 1 is moved back to the odd page before it, so the pair always starts
		// odd: page 4 becomes 3 and is shown with 4.
		if (pageNum % 2 == 0 && pageNum > 1) {
			pageNum--;
		}
		
		// The title feature must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.pen);

		// Handler that re-enables the undo button
		activiyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 290 is the only message code this handler reacts to; any other code is ignored.
				if (msg.what == 290) {
					
					btnUndo.setEnabled(true);
					btnUndo.setBackgroundResource(R.drawable.undo);
				}
			}
		};

		// Get device screen width and height
		DisplayMetrics dm = new DisplayMetrics();
		// These are the current window's pixel sizes, so width and height swap when the device is
		// rotated.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		// Get screen state
		int screenState = Integer.parseInt(this.getResources().getString(
				MResource.getIdByNames(getApplication(), "string", "screen_state")));

		// Page views
		FrameLayout rootFrameLayout = (FrameLayout) findViewById(R.id.Frame);
		backgroundView = new BackgroundView(getApplicationContext(),
				screenWidth, screenHeight, screenState, pageNum);
		highPicView = new HighPicView(this.getApplicationContext());
		// Get paint lines for the page
		PagePaintContent ppc;
		PagePaintContent ppc2;
		// Both page files are read in one try block, so if either is missing or unreadable, both
		// ppc and ppc2 become null, even when the first page read fine.
		try {
			ObjectInputStream ois = new ObjectInputStream(
					new FileInputStream(ViewerConstants.imgPath + "/paint/"
							+ pageNum + PaintConstracts.PAINT_OBJECT_SUFFIX));
			ppc = (PagePaintContent) ois.readObject();
			
			ois.close();

			ois = new ObjectInputStream(new FileInputStream(
					ViewerConstants.imgPath + "/paint/" + (pageNum + 1)
							+ PaintConstracts.PAINT_OBJECT_SUFFIX));
			// The second file is the right-hand page, pageNum + 1; for page 3 the files read are 3
			// and 4 with the paint suffix.
			ppc2 = (PagePaintContent) ois.readObject();
			
			ois.close();
		} catch (Exception e1) {
			ppc = null;
			ppc2 = null;
		}
		paintView = new PaintView(this.getApplicationContext(), activiyHandler,
				backgroundView, ppc, ppc2, pageNum);
		// Views are added in this order so the paint layer is drawn on top of the high-res
		// picture, which is drawn on top of the background.
		rootFrameLayout.addView(backgroundView);
		rootFrameLayout.addView(highPicView);
		rootFrameLayout.addView(paintView);

		topBar = (RelativeLayout) findViewById(R.id.layout_bookmark1);
		menuBar = (LinearLayout) findViewById(R.id.MenuBar);
		StrokeMenu = (LinearLayout) findViewById(R.id.StrokeMenu);
		ColorMenu = (LinearLayout) findViewById(R.id.ColorMenu);
		penMenu = (LinearLayout) findViewById(R.id.penMenu);
		eraserMenu = (LinearLayout) findViewById(R.id.eraserMenu);

		btnPen = (ImageButton) findViewById(R.id.btnPen);
		btnPen.setBackgroundResource(R.drawable.curbe_line_button_selected);
		btnEraser = (ImageButton) findViewById(R.id.btnEraser);
		btnColor = findViewById(R.id.btnColor);
		btnUndo = (ImageButton) findViewById(R.id.btnUndo);

		// Decide the undo button is enabled or not by painting number
		if (PaintConstracts.paintNum > 0) {
			btnUndo.setEnabled(true);
			btnUndo.setBackgroundResource(R.drawable.undo);
		} else {
			btnUndo.setEnabled(false);
			btnUndo.setBackgroundResource(R.drawable.undo_not_use);
		}

	}

	/** onkeyDown, change visibility for page views */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			int visible = topBar.getVisibility();
			if (visible == View.GONE) {
				topBar.setVisibility(View.VISIBLE);
				menuBar.setVisibility(View.VISIBLE);
			} else {
				topBar.setVisibility(View.GONE);
				menuBar.setVisibility(View.GONE);
				StrokeMenu.setVisibility(View.GONE);
				ColorMenu.setVisibility(View.GONE);
			}
		}
		// The menu key is still passed to the default handler, so the result is not consumed here.
		return super.onKeyDown(keyCode, event);
	}

	/** onPause, while app is paused, save page and paint lines changes */
	@Override
	protected void onPause() {
		
		try {
			// Paint is saved on every pause, since the activity may be killed after onPause
			// without reaching onStop.
			paintView.savePagePaint();
		} catch (IOException e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	@Override
	public void onStop() {
		// These flags are static, so they are reset here; otherwise they would carry over to the
		// next paint session.
		PaintConstracts.isEarse = false;
		PaintConstracts.isUndo = false;
		PaintConstracts.isRecoverOver = false;

		super.onStop();
	}

	/**
	 * Show or hide the color menu, hiding the stroke menu when showing it
	 * 
	 * @param v
	 */
	public void btnColorPicker(View v) {
		if (ColorMenu.getVisibility() == View.GONE) {
			StrokeMenu.setVisibility(View.GONE);
			ColorMenu.setVisibility(View.VISIBLE);
		} else {
			ColorMenu.setVisibility(View.GONE);
		}
	}

	/** Close the activity */
	public void btnRelease(View v) {
		this.finish();
	}

	/**
	 * Change whether show/hide pen size menu
	 * 
	 * @param v
	 */
	public void btnStrokeWidthPicker(View v) {
		if (StrokeMenu.getVisibility() == View.GONE) {
			ColorMenu.setVisibility(View.GONE);
			StrokeMenu.setVisibility(View.VISIBLE);

		} else {
			StrokeMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pen or Eraser changed
	 * @param v
	 */
	public void btnPaintEraserChanged(View v) {
		String tag = (String) v.getTag();
		StrokeMenu.setVisibility(View.GONE);

		// Tags are compared against fixed strings; a view with any other tag only hides the stroke
		// menu.
		if ("pen".equals(tag)) {
			btnEraser.setEnabled(true);
			btnPen.setBackgroundResource(R.drawable.curbe_line_button_selected);
			btnEraser.setBackgroundResource(R.drawable.eraser_button);
			eraserMenu.setVisibility(View.GONE);
			ColorMenu.setVisibility(View.GONE);
			penMenu.setVisibility(View.VISIBLE);
			paintView.isPaintOrErase(true);
		}

		if ("eraser".equals(tag)) {
			// The eraser button is disabled while it is active, so pressing it again does nothing.
			btnEraser.setEnabled(false);
			btnPen.setBackgroundResource(R.drawable.curbe_line_button);
			btnEraser.setBackgroundResource(R.drawable.eraser_button_selected);
			eraserMenu.setVisibility(View.VISIBLE);
			ColorMenu.setVisibility(View.GONE);
			penMenu.setVisibility(View.GONE);
			paintView.isPaintOrErase(false);
		}
	}

	/**
	 * Pen stroke changed
	 * @param v
	 */
	public void btnStrokeChanged(View v) {
		// Each branch sets the alpha before decoding, so alpha and RGB are combined in that order:
		// "FF" + "FF0000" gives 0xFFFF0000, and a marker with "88" gives 0x88FF0000.
		String tag = v.getTag().toString();

		// Choose large line
		if ("bigLine".equals(tag)) {
			strAlpha = "FF";
			paintView.setPaintSize(BIG_WIDTH);
			// The value is decoded as a long because 0xFF000000 and above overflow Integer.decode;
			// casting to int keeps the ARGB bits.
			long lColor = Long.decode("0x" + strAlpha + strColor);
			paintView.setPaintColor((int) lColor);
		}

		// Choose thin line
		if ("thinLine".equals(tag)) {
			strAlpha = "FF";
			paintView.setPaintSize(THIN_WIDTH);
			long lColor = Long.decode("0x" + strAlpha + strColor);
			paintView.setPaintColor((int) lColor);
		}

		// Choose large marker
		if ("bigMarker".equals(tag)) {
			strAlpha = "88";
			paintView.setPaintSize(BIG_WIDTH);
			long lColor = Long.decode("0x" + strAlpha + strColor);
			paintView.setPaintColor((int) lColor);
		}

		// Choose thin marker
		if ("thinMarker".equals(tag)) {
			strAlpha = "88";
			paintView.setPaintSize(THIN_WIDTH);
			long lColor = Long.decode("0x" + strAlpha + strColor);
			paintView.setPaintColor((int) lColor);
		}
		StrokeMenu.setVisibility(View.GONE);
	}

	/**
	 * Color changed
	 * @param v
	 */
	public void btnColorChanged(View v) {
		// The view tag must be six hex digits of RGB; anything else makes Long.decode throw.
		strColor = v.getTag().toString();
		long lColor = Long.decode("0x" + strAlpha + strColor);
		// The color button always shows the full-opacity color, even when a translucent marker is
		// selected.
		long lUiColor = Long.decode("0xFF" + strColor);
		paintView.setPaintColor((int) lColor);
		btnColor.setBackgroundColor((int) lUiColor);
		ColorMenu.setVisibility(View.GONE);

	}

	/**
	 * Undo paint line
	 * @param v
	 */
	public void btnUndo(View v) {
		
		PaintConstracts.recoverSteps++;
		// The undo flag is set only when the count hits exactly 10; later presses keep counting
		// but do not set it again.
		if (PaintConstracts.recoverSteps == 10) {
			PaintConstracts.isUndo = true;
		}

		showToast(String.valueOf(PaintConstracts.recoverSteps));
		
		// undo() tells whether more lines remain, which decides if the button stays usable.
		if (paintView.undo()) {			
			v.setBackgroundResource(R.drawable.undo);
			v.setEnabled(true);
		} else {
			v.setBackgroundResource(R.drawable.undo_not_use);
			v.setEnabled(false);
		}
	}
	/**
	 * Ask whether to remove all paint.
	 * @param v
	 */
	public void btnShowAllDeleteDialog(View v) {
		new AlertDialog.Builder(this).setTitle("是否清空")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("清空", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						paintView.clearAll();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Get current page position
		boolean isNextPage = paintView.getPagePos();
		
		// Get current device screen size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		
		// Decide current mode is vertical or horizontal
		int screenState = Integer.parseInt(this.getResources().getString(
				MResource.getIdByNames(getApplication(), "string", "screen_state")));
		
		backgroundView
				.resetView(screenWidth, screenHeight, screenState, isNextPage);
		paintView.resetView(screenState, isNextPage);
		
	}
	
	/**
	 * Show toast message
	 * @param str
	 */
	private void showToast(String str) {

		// A single Toast is reused, so quick repeated undos update the text instead of stacking
		// messages.
		if (mToast == null)
			mToast = Toast.makeText(this.getApplicationContext(), str, Toast.LENGTH_SHORT);
		else {
			mToast.setText(str);
		}
		mToast.show();
	}
}

/*
 * Shows one clickable media link as a box laid over a rendered page and acts on taps. inits stores
 * the activity, renderer and entity and copies the entity's fractional position and size. initLink
 * then picks the content by showType (styled border, embedded video box, or image or text loaded
 * on a worker thread) and prebuilds any full-screen dialog by eventType, and show turns the
 * fractions into pixel margins. Worker threads hand their results back through mHandler, whose
 * callback updates views on the thread that ran the constructor. Taps are routed by eventType to a
 * dialog, a page jump, an outside browser, or audio playback through the MediaPlayerModel
 * singleton and shared state on the MediaManagerInterface.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.viewer.linkentity.LinkSetting;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichRenderer;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenImage;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenText;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenVideo;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

public class PageLinkBox extends PageBox
{
	private MediaBaseEntity mMediaEntiry;

	private RelativeLayout mainRelativeLayout;
	private LinkSetting linkSeting;
	/**
	 * Message codes for MyCallBack: blink toggle, hide, text loaded, image loaded and show.
	 */
	private final int LINK_BILNK = 0, LINK_HIDDEN = 1, LOAD_TEXTS = 2, LOAD_IMAGE = 3, LINK_SHOW = 4;

	private int boxWidth, boxHeight, left = 0, top = 0;
	/**
	 * Position and size as fractions of the page size in pixels, copied from the entity in inits
	 * and turned into pixels by show.
	 */
	private float widthRate, heightRate, xRate, yRate;
	private GLRichActivity glRichActivity;
	private GLRichRenderer renderer;
	private LayoutInflater lif;
	private ImageView qpLinkBgImage;
	private Bitmap bm;
	private TextView mTextView;
	private ImageView iv;
	private String text;

	/**
	 * Set by showLinkStyle when the link is displayed, and cleared at the start of initLink and by
	 * stopBlink; the blink thread stops once it reads false.
	 */
	private boolean needBlink;

	private boolean isPlayRight;
	private MediaManagerInterface mngrInterface;
	/**
	 * Created only by the MediaManagerInterface constructor, so a box built through the other
	 * constructors has no handler for its worker threads to post to.
	 */
	private Handler mHandler;
	private PageLinkVideoBox mrxsPVB;
	private View mView;
	private Dialog fullScreenDialog;

	public PageLinkBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PageLinkBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PageLinkBox(Context context, MediaManagerInterface mi)
	{
		super(context, mi);
		mngrInterface = mi;
		mHandler = new Handler(new MyCallBack());
	}

	@Override
	public void inits(RelativeLayout mainRelativeLayout, MediaBaseEntity mMediaEntiry, GLRichActivity glRichActivity, GLRichRenderer renderer, boolean isPlayRight)
	{
		this.mainRelativeLayout = mainRelativeLayout;
		this.glRichActivity = glRichActivity;
		this.renderer = renderer;

		this.mMediaEntiry = mMediaEntiry;
		xRate = mMediaEntiry.positionX;
		yRate = mMediaEntiry.positionY;
		widthRate = mMediaEntiry.positionW;
		heightRate = mMediaEntiry.positionH;
		this.isPlayRight = isPlayRight;
		// initLink runs before show because show calls refreshMRXSVideo, which uses the mrxsPVB
		// that initLink creates for embedded video.
		initLink();
		setVisibility(VISIBLE);
		show();
	}

	private void initLink()
	{
		needBlink = false;
		// Rect link and rect audio get only the border style; an embedded image gets its picture
		// plus the border-and-fill background drawn behind it.
		if(mMediaEntiry.showType == ConstantsSelf.SHOW_RECT_LINK || mMediaEntiry.showType == ConstantsSelf.SHOW_RECT_AUDIO)
			showLinkStyle();
		else if(mMediaEntiry.showType == ConstantsSelf.SHOW_EMBED_VIDEO)
			showEmbedVideo();
		else if(mMediaEntiry.showType == ConstantsSelf.SHOW_EMBED_IMAGE)
		{
			showEmbedImage();
			showLinkStyle();
		}
		else if(mMediaEntiry.showType == ConstantsSelf.SHOW_EMBED_TEXT)
			showEmbedText();
		else if(mMediaEntiry.showType == ConstantsSelf.SHOW_EMBED_WEB)
		{

		}

		// The full-screen dialog of event types 4 to 6 is built here once, so a tap only shows it.
		if(mMediaEntiry.eventType != ConstantsSelf.EVENT_TO_PAGE && mMediaEntiry.eventType != ConstantsSelf.EVENT_RECT_AUDIO && mMediaEntiry.eventType != ConstantsSelf.EVENT_FULL_AUDIO)
		{
			if(mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_VIDEO) // videoFull
				fullScreenDialog = new FullScreenVideo(glRichActivity, "", false, 0);
			else if(mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_IMAGE) // imgFull
				fullScreenDialog = new FullScreenImage(glRichActivity, mMediaEntiry.eventFilePath);
			else if(mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_TEXT) // textFull
				fullScreenDialog = new FullScreenText(glRichActivity, mMediaEntiry.eventFilePath, mMediaEntiry.eventFontColor, mMediaEntiry.eventFontSize);
			else if(mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_WEB)
			{

			}
		}
	}

	private void showEmbedVideo()
	{
		// The video box is added to the page layout as a sibling, not as a child of this box, and
		// is also registered in ConstantsSelf.allMrxsPVB.
		mrxsPVB = new PageLinkVideoBox(glRichActivity);
		mrxsPVB.inits(mMediaEntiry, renderer, isPlayRight);
		ConstantsSelf.allMrxsPVB.add(mrxsPVB);
		mainRelativeLayout.addView(mrxsPVB);
		mrxsPVB.shows();
		// this box lies over the video box: taps go through to it
		setOnTouchListener(null);
	}

	private void showEmbedImage()
	{
		iv = new ImageView(glRichActivity);

		// Decoding runs off the calling thread; the bitmap is kept in bm and LOAD_IMAGE tells the
		// handler to set it. BitmapFactory.decodeFile returns null for a file it cannot decode,
		// which leaves the image empty.
		new Thread()
		{
			public void run()
			{
					String imageLocalPath = DownloadTool.getFileLocalPath(ConstantsSelf.bookId, mMediaEntiry.showFilePath);
					bm = BitmapFactory.decodeFile(MyUtil.getCacheFile(glRichActivity, imageLocalPath, DownloadConst.DL_MEDIA_PASSWORD));
					mHandler.sendEmptyMessage(LOAD_IMAGE);
			};
		}.start();

		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(iv);
	}

	private void showEmbedText()
	{
		View view = LayoutInflater.from(glRichActivity).inflate(R.layout.aa_lcy_textview_layout, null);
		mTextView = (TextView) view.findViewById(R.id.textView111);
		// Only a six-digit hex value is used as the colour, with "#" put in front, so "FF0000"
		// becomes "#FF0000"; anything else, null included, falls back to black.
		if(mMediaEntiry.showFontColor != null && mMediaEntiry.showFontColor.length() == 6)
		{
			mTextView.setTextColor(Color.parseColor("#" + mMediaEntiry.showFontColor));
		}
		else
			mTextView.setTextColor(Color.parseColor("#000000"));
		// With a single argument, setTextSize takes the size in scaled pixels.
		mTextView.setTextSize(mMediaEntiry.showFontSize);

		new Thread()
		{
			public void run()
			{
				text = "";
				StringBuilder sb = new StringBuilder();
				FileInputStream fis = null;
				try
				{
						String textLocalPath = DownloadTool.getFileLocalPath(ConstantsSelf.bookId, mMediaEntiry.showFilePath);
						fis = new FileInputStream(new File(MyUtil.getCacheFile(glRichActivity, textLocalPath, DownloadConst.DL_MEDIA_PASSWORD)));
						// The chunks are gathered first and decoded once, so characters and
						// spaces at chunk edges are kept.
						byte[] b = new byte[8859];
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int len;
						while((len = fis.read(b)) != -1)
						{
							bos.write(b, 0, len);
						}
						sb.append(new String(bos.toByteArray(), "UTF-8").trim());
						text = sb.toString();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// On any exception the text becomes a fixed failure message, and LOAD_TEXTS is
					// still sent after the stream is closed, so the view receives text either way.
					text = "读取失败！";
				}
				finally
				{
					if(fis != null)
						try
						{
							fis.close();
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
				}
				mHandler.sendEmptyMessage(LOAD_TEXTS);
			};
		}.start();

		this.addView(view);
	}

	@Override
	public void show()
	{
		Point margin = renderer.getMargin();
		Point pageSizePx = renderer.getPageSizePx();
		// Width and height scale the page size in pixels: for example, widthRate 0.25 on an
		// 800-pixel page gives boxWidth 200.
		boxWidth = (int) (widthRate * pageSizePx.x);
		boxHeight = (int) (heightRate * pageSizePx.y);
		Configuration configuration = getContext().getResources().getConfiguration(); // 获取当前屏幕的方向
		switch(configuration.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			// In portrait, left is the margin plus the fractional offset: margin.x 40 and xRate
			// 0.5 on 800 pixels give 440.
			left = (int) (margin.x + xRate * pageSizePx.x);
			top = (int) (margin.y + yRate * pageSizePx.y);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// In landscape, a box for the right-hand page is shifted by one more page width, so
			// the same numbers give 1240. Any other orientation keeps left and top from the
			// previous call, which start at 0.
			if(isPlayRight)
			{
				left = (int) (xRate * pageSizePx.x + margin.x + pageSizePx.x);
				top = (int) (yRate * pageSizePx.y + margin.y);
			}
			else
			{
				left = (int) (xRate * pageSizePx.x + margin.x);
				top = (int) (yRate * pageSizePx.y + margin.y);
			}
			break;
		}
		LayoutParams params = new LayoutParams(boxWidth, boxHeight);
		// Only the left and top margins are set, so the box is placed from the top-left corner of
		// its RelativeLayout parent.
		params.setMargins(left, top, 0, 0);
		this.setLayoutParams(params);

		// Each relayout also calls shows on any embedded video box; the return value is true only
		// when such a box exists.
		refreshMRXSVideo();
	}

	private boolean refreshMRXSVideo()
	{
		boolean hasOpen = false;
		if(mrxsPVB != null)
		{
			mrxsPVB.shows();
			hasOpen = true;
		}
		return hasOpen;
	}

	@Override
	public void hide()
	{
		// Hiding only makes the box fully transparent. It stays in the layout and, since alpha
		// does not affect hit testing, it still receives taps.
		this.setAlpha(0);
	}

	@Override
	public void myTouch(View v, MotionEvent event)
	{
		// Full-screen video, image and text only show the dialog built in initLink.
		// changeAudioPlayMode(0) runs first for every event type except the audio ones.
		if(mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_VIDEO || mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_IMAGE || mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_TEXT)
		{
			mngrInterface.changeAudioPlayMode(0);
			if(fullScreenDialog != null)
				fullScreenDialog.show();
		}
		else if(mMediaEntiry.eventType == ConstantsSelf.EVENT_TO_PAGE)
		{
			mngrInterface.changeAudioPlayMode(0);
			String tempPgNo = mMediaEntiry.eventValue;
			if(tempPgNo != null && !"".equals(tempPgNo))
			{
				// eventValue must hold a decimal page number, because Integer.parseInt throws on
				// anything else.
				int gotoPageNo = Integer.parseInt(tempPgNo);
				glRichActivity.performItemClick(gotoPageNo, true);
			}
		}
		else if(mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_WEB)
		{
			mngrInterface.changeAudioPlayMode(0);
			String tempUrlPath = mMediaEntiry.eventValue;
			if(tempUrlPath != null && !"".equals(tempUrlPath))
			{
				tempUrlPath = URLDecoder.decode(tempUrlPath);
				// Only http and https links, matched without regard to case after URL decoding,
				// are opened in an outside viewer; other schemes are ignored.
				if(tempUrlPath.toLowerCase().startsWith("http://") || tempUrlPath.toLowerCase().startsWith("https://"))
				{
					Intent intent = new Intent();
					// NEW_TASK is required because the activity is started from the application
					// context rather than from an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(tempUrlPath.trim()));
					intent.setAction("android.intent.action.VIEW");
					glRichActivity.getApplicationContext().startActivity(intent);
				}
			}
		}
		else
		{
			// A second tap on the entity already marked as playing advances to its next url
			// instead of restarting playback.
			if(mMediaEntiry.eventType == ConstantsSelf.EVENT_RECT_AUDIO && mngrInterface.currentPlayMeidaData == mMediaEntiry)
			{
				// same audio link tapped again: move on to the next url
				MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
				audioPlayerModel.nextUrlPlaying();
			}
			else if(mMediaEntiry.eventType == ConstantsSelf.EVENT_RECT_AUDIO)
			{
				// A new rect-audio link pauses any embedded video and switches to mode 3, unless
				// mode 1 is active.
				mngrInterface.pauseEmbedVideo();
				if(mngrInterface.audioPlayMode != 1)
					mngrInterface.changeAudioPlayMode(3);
				if(mMediaEntiry.showType == ConstantsSelf.SHOW_RECT_AUDIO)
				{
					// The index is found by reference rather than equals, so only this exact
					// entity matches; if none matches, playAudioLinkIndex keeps its old value.
					for(int i = 0; i < mngrInterface.orderAudioArray.size(); i++)
					{
						MediaBaseEntity entity = mngrInterface.orderAudioArray.get(i);
						if(entity != null && entity == mMediaEntiry)
						{
							mngrInterface.playAudioLinkIndex = i;
							break;
						}
					}
				}
				MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
				// currentPlayMeidaData is set before playback starts, so the next tap on this box
				// takes the next-url branch above.
				mngrInterface.currentPlayMeidaData = mMediaEntiry;
				audioPlayerModel.setAudioLinkParam(mMediaEntiry);
				audioPlayerModel.startPlayAudio();
			}
			else if(mMediaEntiry.eventType == ConstantsSelf.EVENT_FULL_AUDIO)
			{
				// Full-audio links use mode 2 and linkAudioArray for rect links, or mode 6 and
				// imageAudioArray for embedded images; any other show type keeps the current mode
				// and index.
				if(mMediaEntiry.showType == ConstantsSelf.SHOW_RECT_LINK)
				{
					mngrInterface.changeAudioPlayMode(2);
					for(int i = 0; i < mngrInterface.linkAudioArray.size(); i++)
					{
						MediaBaseEntity entity = mngrInterface.linkAudioArray.get(i);
						if(entity != null && entity == mMediaEntiry)
						{
							mngrInterface.playAudioLinkIndex = i;
							break;
						}
					}
				}
				else if(mMediaEntiry.showType == ConstantsSelf.SHOW_EMBED_IMAGE)
				{
					mngrInterface.changeAudioPlayMode(6);
					for(int i = 0; i < mngrInterface.imageAudioArray.size(); i++)
					{
						MediaBaseEntity entity = mngrInterface.imageAudioArray.get(i);
						if(entity != null && entity == mMediaEntiry)
						{
							mngrInterface.playAudioLinkIndex = i;
							break;
						}
					}
				}
				MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
				mngrInterface.currentPlayMeidaData = mMediaEntiry;
				audioPlayerModel.setAudioLinkParam(mMediaEntiry);
				audioPlayerModel.startPlayAudio();
			}
		}
	}

	class MyCallBack implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Messages arrive on the handler's thread, so all view changes requested by the worker
			// threads happen here.
			switch(msg.what)
			{
			case LINK_HIDDEN:
				hide();
				break;

			case LINK_BILNK:
				// A blink step toggles the box: alpha 1 goes to 0, and any other alpha goes back
				// to 1.
				if(getAlpha() == 1.0f)
				{
					hide();
				}
				else
				{
					setAlpha(1.0f);
				}
				break;

			case LOAD_TEXTS:
				if(mTextView != null)
					mTextView.setText(text);
				break;

			case LOAD_IMAGE:
				if(iv != null)
					iv.setImageBitmap(bm);
				break;
			case LINK_SHOW:
				setAlpha(1.0f);
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	}

	public void startBlink()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// The loop makes getLinkBlink()*2-1 toggles, an odd count, so the box ends in the
				// opposite state from where it began: 3 gives 5 toggles and takes a visible box to
				// hidden. needBlink is checked before each wait, so stopBlink takes effect on the
				// next pass, which hides the box.
				for(int i=0; i < linkSeting.getLinkBlink()*2 - 1; i ++)
				{
					if(!needBlink)
					{
						mHandler.sendEmptyMessage(LINK_HIDDEN);
						break;
					}
					try
					{
						sleep(ConstantsSelf.LINK_BLINK_TIME);
						mHandler.sendEmptyMessage(LINK_BILNK);
					}
					catch(InterruptedException e)
					{
						// An interrupt skips that one toggle, and the loop goes on.
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	public void stopBlink()
	{
		needBlink = false;
	}

	private void showLinkStyle()
	{
		int tempBorderColor, borderRed, borderGreen, borderBlue, borderAlpha, borderColor;
		int tempFillColor, fillRed, fillGreen, fillBlue, fillAlpha, fillColor;

		// The setting is read from the entity only once; later calls keep the first value.
		if(linkSeting == null)
			linkSeting = mMediaEntiry.linkShowSeting;
		if(linkSeting != null)
		{
			if(linkSeting.getLinkDisplay() == 1)
			{
				setVisibility(View.VISIBLE);
				needBlink = true;

				// Colours are hex strings without "#". Opacity is a percentage scaled to 0–255 and
				// truncated, so 50 gives (int)(0.5*255) = 127.
				tempBorderColor = Color.parseColor("#" + linkSeting.getLinkBorderColor());
				borderRed = Color.red(tempBorderColor);
				borderGreen = Color.green(tempBorderColor);
				borderBlue = Color.blue(tempBorderColor);
				borderAlpha = (int) (linkSeting.getLinkBorderOpacity() / 100f * 255);
				borderColor = Color.argb(borderAlpha, borderRed, borderGreen, borderBlue);
				this.setBackgroundResource(R.drawable.page_link_boder_box_auto);
				// The background resource must be a shape, since it is cast to GradientDrawable;
				// the stroke is 2 pixels wide.
				GradientDrawable p = (GradientDrawable) this.getBackground();
				p.setStroke(2, borderColor);
				tempFillColor = Color.parseColor("#" + linkSeting.getLinkFillColor());
				fillRed = Color.red(tempFillColor);
				fillGreen = Color.green(tempFillColor);
				fillBlue = Color.blue(tempFillColor);
				fillAlpha = (int) (linkSeting.getLinkFillOpacity() / 100f * 255);
				fillColor = Color.argb(fillAlpha, fillRed, fillGreen, fillBlue);

				p.setColor(fillColor);
			}
			else
			{
				// With display off, the box is transparent and needBlink stays false, so a blink
				// run sends at most one hide.
				hide();
			}
		}
	}


}

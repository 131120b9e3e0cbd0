/*
 * Shows one rendered book page as a clickable image. The adapter must call setParser and
 * setPosition before the view is created. onCreateView maps the stored position to a section and a
 * page within it through the parser, then pagetask takes the bitmap from the shared cache or
 * renders and caches it off the UI thread. Clicks go to the listener set with setOnFragClick.
 */
package com.fennovio.builder;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.touchv.hdlg.b.R;

import com.bravano.vvportal.MyApplication;
import com.fennovio.EPUBNativeClass;
import com.fennovio.EpubParser;

public class MyFragment extends Fragment implements View.OnClickListener {
	public EpubParser parser;
	public ImageView view;
	private int section;
	private int section_num;
	/**
	 * Pager position, used both to look up section data and as the bitmap cache key.
	 */
	private int catch_key;
	private ImagePagerAdapter.OnFragClick fragListener;

	public void setParser(EpubParser p) {
		parser = p;
	}

	public void paserPage(int k) {
		catch_key = k;
	}

	public void setSection_Num(int s, int n, int k) {
		section = s;
		section_num = n;
		catch_key = k;
	}

	public void setPosition(int poi) {
		// posTRMpage returns the section in slot 0 and the page within that section in slot 1.
		int[] info = parser.posTRMpage(poi);
		section = info[0];
		section_num = info[1];
		catch_key = poi;
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = (ImageView) inflater.inflate(R.layout.page1, container, false);
		view.setOnClickListener(this);
		int pos[] = parser.posTRMpage(catch_key);
		section = pos[0];
		section_num = pos[1];
		new pagetask().execute(section, section_num, catch_key);
		return view;
	}

	public void setOnFragClick(ImagePagerAdapter.OnFragClick l) {
		fragListener = l;
	}

	/**
	 * Sets native RGBA colors for rendering; flags other than 0 to 2 fall back to the white
	 * scheme.
	 */
	public void setBackColor(int flag) {// 0: night 1: white 2:yellow
		if (flag == 0) {
			EPUBNativeClass.setEpubBackColor(21, 21, 21, 255);
			EPUBNativeClass.setEpubFontColor(135, 135, 135, 255);
		} else if (flag == 1) {
			EPUBNativeClass.setEpubBackColor(246, 246, 246, 255);// 246
			EPUBNativeClass.setEpubFontColor(29, 29, 29, 255);// 29
		} else if (flag == 2) {
			EPUBNativeClass.setEpubBackColor(243, 236, 212, 255);
			EPUBNativeClass.setEpubFontColor(48, 32, 19, 255);
		} else {
			EPUBNativeClass.setEpubBackColor(246, 246, 246, 255);// 246
			EPUBNativeClass.setEpubFontColor(29, 29, 29, 255);// 29
		}

	}

	public void changeBackColor(int flag) {
		setBackColor(flag);
		// Cached bitmaps were drawn with the old colors, so the cache is emptied to force
		// re-rendering.
		MyApplication.mycache.clearCache();
	}

	class pagetask extends AsyncTask<Integer, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Integer... para) {
			Bitmap newbm = MyApplication.mycache.getBitmapFromCache(para[2]);
			if (newbm == null) {
				newbm = parser.getEpubPage(para[0], para[1]);
				// The new render is stored under the position key, so the next request for this
				// page skips rendering.
				MyApplication.mycache.addBitmapToCache(para[2], newbm);
			}
			return newbm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread, where the ImageView may be updated.
			view.setImageBitmap(result);
		}

	}

	@Override
	public void onClick(View v) {
		fragListener.fragOnclick();
	}
}

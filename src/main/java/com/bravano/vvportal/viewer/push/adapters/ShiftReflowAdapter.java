/*
 * Gives one reflow view per page of the core, reusing a recycled view when one is passed in.
 */
package com.bravano.vvportal.viewer.push.adapters;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bravano.vvportal.viewer.push.pdfpaper.ShiftCore;
import com.bravano.vvportal.viewer.push.pdfpaper.ShiftReflowView;

public class ShiftReflowAdapter extends BaseAdapter {
	private final Context mContext;
	private final ShiftCore  mCore;

	public ShiftReflowAdapter(Context c, ShiftCore core) {
		mContext = c;
		mCore = core;
	}

	public int getCount() {
		return mCore.countPages();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		if (convertView == null) {
			// The parent's current width and height are read only when a view is created, so a
			// recycled view keeps the size it was built with.
			v = new ShiftReflowView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()));
		} else {
			v = convertView;
		}
		((ShiftReflowView)v).setPage(position, new PointF());
		return v;
	}
}

/*
 * Pages through the book with one MyFragment per page, taking the page count from the parser
 * passed to setParesr. instantiateItem gives each fragment the parser, its position and the click
 * listener, and applies the background color. setBackColor marks a pending change, so the next
 * instantiated page also clears the shared bitmap cache.
 */
package com.fennovio.builder;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.fennovio.EpubParser;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {
	public int pagenumss;
	public EpubParser parser;
	private int color_flag = 2;
	private boolean color_b = false;
	private OnFragClick fragListener;

	public ImagePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// A fresh fragment; instantiateItem fills in its parser, position and listener afterwards.
		return new MyFragment();
	}

	@Override
	public int getCount() {
		return pagenumss;
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores whatever it receives.
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and re-instantiate every page when
		// notifyDataSetChanged is called.
		return POSITION_NONE;
	}

	// 设置背景色，下次初始化item时刷新
	public void setBackColor(int flag) {
		color_flag = flag;
		color_b = true;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {// 初始化item的时候调用这个方法
		MyFragment advertFragment = (MyFragment) super.instantiateItem(container, position);// 通过这个方法来获取自己创建的view
		if (advertFragment.parser == null) {
			advertFragment.setParser(parser);
		}
		advertFragment.setPosition(position);
		advertFragment.setOnFragClick(fragListener);
		// A pending change is applied once through changeBackColor, which also clears the cache,
		// then the flag resets so later pages only set the color.
		if (!color_b)
			advertFragment.setBackColor(color_flag);
		else {
			advertFragment.changeBackColor(color_flag);
			color_b = false;
		}
		return advertFragment;
	}

	public void setParesr(EpubParser pg) {
		this.parser = pg;
		pagenumss = pg.pagesumss;
	}

	public void setOnFragClick(OnFragClick l) {
		fragListener = l;
	}

	interface OnFragClick {
		public void fragOnclick();
	}
}

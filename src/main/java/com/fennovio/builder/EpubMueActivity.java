/*
 * Shows a table-of-contents screen for a book, with the title, author, background colour and list
 * entries all read from the launching Intent. onCreate inflates the layout, initView binds the
 * views, and then initData fills them. initData rebuilds the EpubToc list from a Bundle whose
 * entries are keyed "EPUBTOC0", "EPUBTOC1" and so on up to DATA_SIZE. It then hands the list to an
 * adapter that shows each entry's text and chapter number.
 */
package com.fennovio.builder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.touchv.hdlg.b.R;

import com.fennovio.EpubToc;

import java.io.Serializable;
import java.util.ArrayList;

public class EpubMueActivity extends Activity {

	private TextView bookName;

	private TextView bookUser;

	private ListView mListView;

	private ArrayList<EpubToc> listData;

	private RelativeLayout titleRel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_mue_activity);
		initView();
		initData();
	}

	private void initView() {
		bookName = (TextView) findViewById(R.id.epub_mue_title);
		bookUser = (TextView) findViewById(R.id.epub_mue_user);
		mListView = (ListView) findViewById(R.id.epub_mue_listview);
		titleRel = (RelativeLayout) findViewById(R.id.epub_mue_title_rel);
	}

	private void initData() {
		Intent mIntent = getIntent();
		bookName.setText(mIntent.getStringExtra("BOOKNAME"));
		bookUser.setText(mIntent.getStringExtra("BOOKUSER"));
		// If the extra is absent, the colour defaults to 0, which as an ARGB colour is fully
		// transparent.
		int bgColor=mIntent.getIntExtra("BGCOLOR",0);
		titleRel.setBackgroundColor(bgColor);
		mListView.setBackgroundColor(bgColor);
		Bundle mBundle = mIntent.getBundleExtra("LISTDATA");
		// DATA_SIZE sets how many keys are read. When it is 0 or absent, the list stays empty and
		// the bundle is never touched. A key missing from the bundle adds a null entry.
		int datasize=mIntent.getIntExtra("DATA_SIZE",0);
		listData = new ArrayList<EpubToc>();
		for (int i = 0; i < datasize; i++) {
			Serializable mSerializable = mBundle.getSerializable("EPUBTOC" + i);
			listData.add((EpubToc) mSerializable);
		}
		// The application context is used only to obtain the LayoutInflater for the rows.
		mListView.setAdapter(new EpubTocListViewAdapter(
				getApplicationContext(), listData));
	}

	class EpubTocListViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private ArrayList<EpubToc> mlistData;

		public EpubTocListViewAdapter(Context mContext,
				ArrayList<EpubToc> listData) {
			this.mlistData = listData;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mlistData.size();
		}

		@Override
		public Object getItem(int position) {
			return mlistData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			@SuppressWarnings("unused")
			ViewHolder vh;
			// Rows are inflated only when no recycled view is supplied. The holder is stored in
			// the view's tag, so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.epub_mue_list_item_layout, null);
				vh = new ViewHolder();
				vh.selecttionName = (TextView) convertView
						.findViewById(R.id.epub_mue_item_selection_name);
				vh.selecttionNum = (TextView) convertView
						.findViewById(R.id.epub_mue_item_selection_pagenum);
				convertView.setTag(vh);
			}
			ViewHolder vh1 = (ViewHolder) convertView.getTag();
			vh1.selecttionName.setText(mlistData.get(position).m_text);
			// Appending "" turns the int into a String, so setText does not pick the overload that
			// treats an int as a resource id.
			vh1.selecttionNum.setText(mlistData.get(position).m_nChapter + "");
			convertView.setTag(vh1);

			return convertView;
		}

		class ViewHolder {
			TextView selecttionName;
			TextView selecttionNum;
		}
	}
}

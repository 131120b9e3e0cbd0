/*
 * List adapter for search hits, where each row shows the hit's text, the title of the outline
 * entry on the hit's page, and the page as a fraction of the page count. Rows reuse inflated views
 * through a ViewHolder stored in the view tag. The outline title is found by scanning the outline
 * array each time a row is bound.
 */
package com.bravano.vvportal.viewer.push.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.push.pdfpaper.OutlineItem;

import java.util.ArrayList;

public class SearchListAdapter extends ArrayAdapter<SearchListItem> {

	private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<SearchListItem> mTexts;
    private OutlineItem mOutlines[]; 
    private int	mPageCount;
    
	private SearchListAdapter(Context context, int resource, ArrayList<SearchListItem> objects) {
        super(context, resource, objects);
    }
	
	public SearchListAdapter(Context context, int resource, ArrayList<SearchListItem> objects, OutlineItem outline[], int pageCount) {
        super(context, resource, objects);
        mContext = context;
        mPageCount = pageCount;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTexts = objects ;
        mOutlines = outline;
    }
	
	/**
	 * Counts from the constructor's list, the same list handed to the superclass.
	 */
	public int getCount() {
		return mTexts.size();
	}
	
	public SearchListItem getItem(int position) {
		return mTexts != null ? mTexts.get(position) : null;
	}
	
	/**
	 * Every row reports id 0, so item ids are neither stable nor unique.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position,  View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder() ;
			convertView = mInflater.inflate( R.layout.search_list_item, null) ;
			holder.result = (TextView) convertView.findViewById(R.id.result) ;
			holder.outline = (TextView) convertView.findViewById(R.id.outline) ;
			holder.pageNo = (TextView) convertView.findViewById(R.id.pageNo) ;
			convertView.setTag(holder) ;
		} else {
			holder = (ViewHolder) convertView.getTag() ;
		}

		SearchListItem item = getItem(position) ;
		holder.result.setText(item.getItem()) ;
		holder.outline.setText(getOutline(item.getPageNo() ) );
		// For example, a hit on page 3 with a page count of 120 shows 3/120.
		holder.pageNo.setText(item.getPageNo() + "/" +  mPageCount) ;
		return convertView ;
	}
	
	private static class ViewHolder {
 		TextView result ;
 		TextView outline;
 		TextView pageNo;
	}
	
	/**
	 * Returns the title of the first outline entry whose page equals pageNo, or an empty string
	 * when there is no outline or no match; with entries on pages 1, 5 and 5, a hit on page 5 gets
	 * the first page-5 title.
	 */
	private String getOutline(int pageNo) {
		String title = "";
		if (mOutlines != null) {
			
			int count = mOutlines.length;
			for (int i = 0; i < count; i++) {
				if (mOutlines[i].page == pageNo) {
					title = mOutlines[i].title;
					break;
				}
			}
		}
		return title;
	}
	
}

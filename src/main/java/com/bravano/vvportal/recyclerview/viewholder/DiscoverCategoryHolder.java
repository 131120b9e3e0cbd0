/*
 * Shows one category as a title and a count, above a grid of its child categories built fresh on
 * each bind. Tapping the title or the count opens the parent category. Tapping a child cell opens
 * that child, identified by the id and name stored as view tags.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.tools.TextTool;

public class DiscoverCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private TextView tvTitle, tvCount;
	private LinearLayout llCategoryChild;
	private final LayoutInflater inflater;
	private int categoryId;
	private String categoryName;
	/**
	 * Every tap ends in a call to onOpernMore on this listener.
	 */
	private final OnOpenMoreListener mOnOpenMoreListener;
	
	public DiscoverCategoryHolder(View itemView, LayoutInflater inflater, OnOpenMoreListener mOnOpenMoreListener) {
		super(itemView);
		this.inflater = inflater;
		llCategoryChild = (LinearLayout) itemView.findViewById(R.id.aa_lyf_ll_discover_category_child);
		getView(itemView);
		tvCount.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		this.mOnOpenMoreListener = mOnOpenMoreListener;
	}
	
	private void getView(View itemView) {
		tvTitle = (TextView) itemView.findViewById(R.id.aa_lyf_tv_dicover_category_title);
		tvCount = (TextView) itemView.findViewById(R.id.aa_lyf_tv_discover_category_count);
	}

	public void bindModel(Category category) {
		categoryId = category.id;
		categoryName = category.name;
		
		setCategoryNameCount(category);

		generateChild(category);
	}

	/**
	 * Cells are laid out in rows of six on a pad and three on a phone, with the row count rounded
	 * up. For example, seven children on a phone give 7 % 3 = 1, so 7/3 + 1 = 3 rows and nine
	 * cells.
	 */
	private void generateChild(Category category) {
		int size = category.childList.size();
		int columnCount, rowCount;
		if (MyApplication.isPad) {
			columnCount = 6;
		} else {
			columnCount = 3;
		}
		
		if (size % columnCount == 0) {
			rowCount = size / columnCount ;
		} else {
			rowCount = size / columnCount + 1;
		}
		
		// Clears the rows left from an earlier bind of this recycled holder. With no children, no
		// rows are added.
		llCategoryChild.removeAllViews();
		
		if (size != 0) {
			for (int i = 0; i < rowCount; i++) {
				LinearLayout llChild = (LinearLayout) inflater.inflate(R.layout.aa_lyf_item_view_group_ll, null);
				for (int j = 0; j < columnCount; j++) {
					int position = i * columnCount + j;
					CategoryChild categoryChild = null;
					if (position < size) {
						categoryChild = category.childList.get(position);
					}
					// A cell is inflated even when position is past the list, so the last row
					// stays full width. Such a cell has a null child and gets no text, tags or
					// click listener.
					View v = inflater.inflate(R.layout.aa_lyf_item_discover_category_child, null);
					
					// A weight of 1 gives every cell in a row the same share of the width.
					android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_category_item_height), 1);
					llChild.addView(v, params);
					setChildView(v, categoryChild);
				}
				
				android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llCategoryChild.addView(llChild, params);
			}
		}
	}

	private void setCategoryNameCount(Category category) {
		TextTool.setText(tvTitle, categoryName);
		// A zero count hides the label. When member.preview is 2, openCount is shown instead and
		// is hidden when it is zero; otherwise count is shown.
		if (category.count == 0) {
			tvCount.setVisibility(View.GONE);
		} else {
			if (MyApplication.member.preview == 2) {
				if (category.openCount == 0) {
					tvCount.setVisibility(View.GONE);
				} else {
					tvCount.setVisibility(View.VISIBLE);
					tvCount.setText("" + category.openCount);
				}
			} else {
				tvCount.setText(category.count + "");
				tvCount.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The id and name tags are what onClick reads back for a child cell, so they are set only
	 * where a listener is attached.
	 */
	private void setChildView(View v, CategoryChild child) {
		if (child != null) {
			v.setOnClickListener(this);
			v.setTag(R.id.aa_lyf_child_category_id, child.id);
			v.setTag(R.id.aa_lyf_child_category_name, child.name);
			TextView tvName = (TextView) v.findViewById(R.id.aa_lyf_tv_discover_category_child_name);
			TextTool.setText(tvName, child.name);
			TextView tvCount = (TextView) v.findViewById(R.id.aa_lyf_tv_discover_category_child_count);
			if (MyApplication.member.preview == 2) {
				TextTool.setText(tvCount, String.valueOf(child.openCount));
			} else {
				TextTool.setText(tvCount, String.valueOf(child.count));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aa_lyf_tv_discover_category_count:
			// The second argument tells the entry points apart: 2 (parent category) for the
			// count or the title, 1 for a child.
			mOnOpenMoreListener.onOpernMore(categoryId, 2, categoryName);
			break;
			
		case R.id.aa_lyf_tv_dicover_category_title:
			mOnOpenMoreListener.onOpernMore(categoryId, 2, categoryName);
			break;

		// Any other clicked view is a filled child cell, because only those get this listener
		// besides the title and the count.
		default:
			int childId = (int) v.getTag(R.id.aa_lyf_child_category_id);
			String childName = (String) v.getTag(R.id.aa_lyf_child_category_name);
			mOnOpenMoreListener.onOpernMore(childId, 1, childName);
			break;
		}
	}
}

package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.tools.TextTool;

import java.text.DecimalFormat;

public class DetailMoreFragment extends VVPBaseFragment implements
	View.OnClickListener{
	//View 
	private TextView tvPublish;
	private TextView tvSize;
	private TextView tvPage;
	private TextView tvNum;
	private TextView tvCate;
	
	
	private BookDetail bookDetail;
	
	private OnOpenMoreListener mOnOpenMoreListener;
	
	/**
	 * Uses the same "data" key that onCreate reads back from the arguments.
	 */
	public static DetailMoreFragment newInstance(BookDetail bookDetail){
		DetailMoreFragment frag = new DetailMoreFragment();
		Bundle bd = new Bundle();
		bd.putSerializable("data", bookDetail);
		frag.setArguments(bd);
		return frag;
	}
	
	
	public void setFragClickListeners(
			OnOpenMoreListener onOpenMoreListener) {
		this.mOnOpenMoreListener = onOpenMoreListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			bookDetail = (BookDetail) bd.getSerializable("data");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dialog = inflater.inflate(R.layout.aa_lyf_fragment_book_detail_more, container, false);
		
		tvPublish = (TextView) dialog.findViewById(R.id.aa_lyf_tv_book_detail_publish_right);
		tvSize = (TextView) dialog.findViewById(R.id.aa_lyf_tv_book_detail_book_size);
		tvPage = (TextView) dialog.findViewById(R.id.aa_lyf_tv_book_detail_book_page);
		tvNum = (TextView) dialog.findViewById(R.id.aa_lyf_tv_book_detail_book_num);
		tvCate = (TextView) dialog.findViewById(R.id.aa_lyf_tv_book_detail_book_category);
		
		// The category click listener is wired only when there is a book, so onClick can rely on
		// bookDetail being non-null.
		if(bookDetail !=null){
			setViews();
			tvCate.setOnClickListener(this);
		}
		return dialog;
	}
	
	private void setViews(){
		Resources res = getResources();
		
		//set size
		if (!TextUtils.isEmpty(bookDetail.size)) {
			// size holds a byte count as text, and dividing by 1024 twice gives megabytes:
			// "3145728" becomes "3.00M" and "1500000" becomes "1.43M". A value that is not a
			// number makes parseDouble throw NumberFormatException.
			DecimalFormat df=new DecimalFormat("0.00");
			TextTool.setText(tvSize, df.format( Double.parseDouble(bookDetail.size) / 1024 / 1024) + "M");
		}else{
			tvSize.setText("");
		}
		
		TextTool.setText(tvPublish, bookDetail.copyRight);
		
		// The page row is skipped for an empty value or the literal text "null", which leaves the
		// layout's own text in place. Otherwise the page-unit string is appended to the number.
		if(!TextUtils.isEmpty(bookDetail.page) && !bookDetail.page.equals("null")){
			TextTool.setText(tvPage, bookDetail.page+res.getString(R.string.book_detail_book_page_page));
		}
		
		TextTool.setText(tvNum, bookDetail.isbn);
		
		TextTool.setText(tvCate, bookDetail.categoryName);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are dropped for the clickable_time delay after each tap, so one tap opens the
		// category list only once.
		v.setClickable(false);
		// type 1: more by category
		mOnOpenMoreListener.onOpernMore(bookDetail.categoryId, 1, bookDetail.categoryName);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setClickable(true);
			}
		}, getResources().getInteger(R.integer.clickable_time));
		
	}
}

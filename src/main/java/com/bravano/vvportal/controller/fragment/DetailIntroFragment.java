/*
 * Shows a book's introduction page: the intro text, the book marks laid out in a flow layout, and
 * a paged strip of related books with a circle indicator. The BookDetail travels in the arguments
 * bundle from newInstance to onCreate, and onCreateView fills the views only if it arrived. Taps
 * on the marks become search words sent to the search listener. The related-book pager hands its
 * taps to the book-detail listener. Both listeners must be set through setFragClickListeners
 * before the view is built or clicked.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.pageradapter.AdapterBookDetail;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.WorkerDetail;
import com.viewpagerindicator.CirclePageIndicator;

public class DetailIntroFragment extends VVPBaseFragment implements
		View.OnClickListener {

	private BookShopActivity mActivity;
	private OnOpenBookDetailListener mOnOpenBookDetailListener;
	
	private ViewPager mPager;
	private FlowLayout mFlowLayout;
	private CirclePageIndicator mIndicator;
	private TextView tvIntro;
	
	private View pagerTitle;
	private View pagerGroup;
	private View pagerBl;
	
	private OnOpenSearchListener mOnOpenSearchListener;
	private BookDetail bookDetail;

	/**
	 * The book is stored in the arguments bundle so it is kept when the fragment is recreated. The
	 * key "data" must match the one read in onCreate, and BookDetail must be Serializable.
	 */
	public static DetailIntroFragment newInstance(BookDetail bookDetail) {
		DetailIntroFragment frag = new DetailIntroFragment();
		Bundle bd = new Bundle();
		bd.putSerializable("data", bookDetail);
		frag.setArguments(bd);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host is a BookShopActivity. The reference
		// is used for the offline toast in onClick.
		mActivity = (BookShopActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			bookDetail = (BookDetail) bd.getSerializable("data");
		}
	}
	
	/**
	 * The book-detail listener is read when the pager adapter is built in onCreateView, so it must
	 * be set before the view is created to reach the related-book pages.
	 */
	public void setFragClickListeners(
			OnOpenBookDetailListener onOpenBookDetailListener,
			OnOpenSearchListener onOpenSearchListener) {
		this.mOnOpenBookDetailListener = onOpenBookDetailListener;
		this.mOnOpenSearchListener = onOpenSearchListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dialog = inflater.inflate(
				R.layout.aa_lyf_fragment_book_detail_intro, container, false);
		getViews(dialog);
		setViews();
		// Without a book the layout stays as inflated, with no intro text, marks or pager content.
		if (bookDetail != null) {
			setViewData();
		}
		return dialog;
	}

	private void setViewData() {
		// set text
		TextTool.setText(tvIntro, bookDetail.intro);

		// set flow layout
		WorkerDetail.setBookMark(bookDetail, getActivity(), mFlowLayout,this);

		// set pager
		if (bookDetail.relativeBooks.size() != 0) {
			// The title, group and pager views are shown or hidden together, so an empty
			// relativeBooks list leaves no empty pager or heading behind.
			pagerTitle.setVisibility(View.VISIBLE);
			pagerGroup.setVisibility(View.VISIBLE);
			pagerBl.setVisibility(View.VISIBLE);
			mPager.setAdapter(new AdapterBookDetail(getChildFragmentManager(),
					bookDetail.relativeBooks, mOnOpenBookDetailListener));
			// The indicator is bound only after the adapter is set, because it reads the pager's
			// adapter to draw its page dots.
			mIndicator.setViewPager(mPager);
		} else {
			pagerTitle.setVisibility(View.GONE);
			pagerGroup.setVisibility(View.GONE);
			pagerBl.setVisibility(View.GONE);
		}
	}

	private void setViews() {
	}

	private void getViews(View v) {
		mFlowLayout = (FlowLayout) v.findViewById(R.id.aa_lyf_book_detail_flow_layout);
		mPager = (ViewPager) v.findViewById(R.id.aa_lyf_pager_book_detail);
		mIndicator = (CirclePageIndicator) v.findViewById(R.id.aa_lyf_book_detail_pager_indicator);
		tvIntro = (TextView) v.findViewById(R.id.aa_lyf_tv_book_detail_intro_text);
		pagerTitle = v.findViewById(R.id.aa_lyf_tv_book_detail_more_book);
		pagerGroup = v.findViewById(R.id.aa_lyf_book_detal_ll1);
		pagerBl = v.findViewById(R.id.aa_lyf_book_detail_bl2);
	}
	
	@Override
	public void onClick(View v) {
		// Disabling the view and re-enabling it after the clickable_time delay drops repeated
		// taps. The delay runs whether or not a search was sent.
		v.setClickable(false);
		if (RequestModel.networkIsAvailable()) {
			// Because of this cast, every view registered with this listener must be a TextView.
			// Its visible text becomes the search word, and blank text sends nothing.
			String word = ((TextView) v).getText().toString();
			if (!TextUtils.isEmpty(word)) {
				mOnOpenSearchListener.onOpenSearch(word);
			}
		} else {
			mActivity.netWorkNotOkToast();
		}
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setClickable(true);
			}
		}, getResources().getInteger(R.integer.clickable_time));

	}

}

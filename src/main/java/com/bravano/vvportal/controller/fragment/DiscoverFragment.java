/*
 * Hosts the discover tab: a two-page ViewPager (category and popular) under a title bar whose two
 * buttons mirror and switch the page, plus a search button. Book, search and "more" requests from
 * the pages and overlays become overlay fragments added into a container through
 * WorkerPopupFragment. Each overlay's tag is pushed on fragStack, and the activity's pager
 * scrolling is turned off while any overlay is open. fragStack is saved in onSaveInstanceState and
 * restored in onCreate, ready for checkFrag in onCreateView. popDisFrag and popToDis unwind the
 * overlays and turn pager scrolling back on.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.clicklistener.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.clicklistener.OnSliderBtnMoreClickListener;
import com.bravano.vvportal.pageradapter.AdapterDiscover;
import com.bravano.vvportal.tools.ScreenTool;
import com.bravano.vvportal.worker.WorkerDiscover;
import com.bravano.vvportal.worker.WorkerPopupFragment;

import java.util.ArrayList;

public class DiscoverFragment extends VVPBaseFragment implements
		OnDiscoverPageSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener,
		OnOpenBookDetailListener, OnOpenMoreListener, OnOpenSearchListener,
		OnBookItemClickListener, OnSliderBtnMoreClickListener,OnFragReturnClickListener,
		OnGetBookDetailDataListener {
	/* key */
	//frag stack
	private static final String KEY_FRAG_STACK = "frag_stack";
	
	/**
	 * These are the pager positions of the two pages, also used as an adapter position in
	 * getDisPopFrag. setCurrentPage treats every position other than PAGE_CATE as PAGE_POP.
	 */
	private static final int PAGE_CATE = 0;
	private static final int PAGE_POP = 1;

	private ViewPager pager;
	private ImageView btnSearch;
	private TextView btnCategory;
	private TextView btnPop;
	private AdapterDiscover adapter;
	private int currentPage;
	private View popBg;
	private View cateBg;
	private View rlTitle;
	
	/**
	 * This is always null and is passed to WorkerPopupFragment as the back-stack name for every
	 * overlay.
	 */
	private static final String BACK_STACK = null;
	
	//stack
	public ArrayList<String> fragStack;
	
	/* activity */
	private BookShopActivity mActivity;
	
	/* volley tag */
	private String VOLLEY_TAG;

	public static DiscoverFragment newInstance() {
		return new DiscoverFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (BookShopActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registering with the activity lets it call onDiscoverPageSelected, which starts both
		// data requests under VOLLEY_TAG.
		mActivity.setOnDiscoverPageSelectedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every request still queued under this instance's tag, so no response is
		// delivered to a destroyed fragment.
		MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The creation time ties the tag to this instance, so onDestroy cancels only the requests
		// this fragment started.
		VOLLEY_TAG = "frag_discover" + System.currentTimeMillis();
		// fragStack must be set here, before onCreateView hands it to checkFrag. A fresh instance
		// starts with an empty list.
		if (savedInstanceState != null) {
			fragStack = savedInstanceState.getStringArrayList(KEY_FRAG_STACK);
		} else {
			fragStack = new ArrayList<String>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.aa_lyf_fragment_discover,
				container, false);
		getViews(view);
		setViews();
		setListeners();
		// Runs on every view creation with the saved state and fragStack, passing this fragment
		// for all five listener parameters.
		WorkerPopupFragment.checkFrag(savedInstanceState, getChildFragmentManager(), fragStack,DiscoverFragment.this,
				DiscoverFragment.this,DiscoverFragment.this,DiscoverFragment.this,DiscoverFragment.this);
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//save stack
		outState.putStringArrayList(KEY_FRAG_STACK, fragStack);
	}
	
	private void getViews(View view) {
		pager = (ViewPager) view.findViewById(R.id.aa_lyf_pager_discover_fragment);
		btnSearch = (ImageView) view.findViewById(R.id.aa_lyf_btn_dis_search);
		btnCategory = (TextView) view.findViewById(R.id.aa_lyf_dis_title_category);
		btnPop = (TextView) view.findViewById(R.id.aa_lyf_dis_title_pop);
		popBg = view.findViewById(R.id.aa_lyf_rl_category_pop);
		cateBg = view.findViewById(R.id.aa_lyf_rl_category_category);
		rlTitle = view.findViewById(R.id.rl_dis_title);
	}
	
	private void setViews() {
		ScreenTool.setSearchImage(btnSearch);
		adapter = new AdapterDiscover(getChildFragmentManager(),DiscoverFragment.this,
				DiscoverFragment.this,DiscoverFragment.this);
		pager.setAdapter(adapter);
	}
	
	private void setListeners(){
		pager.addOnPageChangeListener(this);
		btnCategory.setOnClickListener(this);
		btnPop.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		// consume touches on the title bar
		rlTitle.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	private void setBtnClickable(boolean bool) {
		// Only the search button is toggled, so a tap on either title button also blocks search
		// for the clickable_time delay.
		btnSearch.setClickable(bool);
	}

	// request the data from svr
	@Override
	public void onDiscoverPageSelected() {
		// recommend and discover data
		WorkerDiscover.getIndexData(VOLLEY_TAG, true);
		// pop data
		WorkerDiscover.getRankListData(VOLLEY_TAG, true);
	}
	
	// view pager and title
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		setCurrentPage(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
	
	/**
	 * Restyles both title buttons so exactly one looks selected, and records the page. currentPage
	 * starts at 0, which is PAGE_CATE.
	 */
	private void setCurrentPage(int postion) {
		if (postion == PAGE_CATE) {
			setCategorySelected();
			setPopUnselected();
			currentPage = PAGE_CATE;
		} else {
			setCategoryUnselected();
			setPopSelected();
			currentPage = PAGE_POP;
		}
	}

	private void setCategorySelected() {
		cateBg.setBackgroundResource(R.drawable.aa_lyf_discover_corner_white_left);
		btnCategory.setTextColor(getResources().getColor(
				R.color.lyf_bg_title_blue));
	}

	private void setCategoryUnselected() {
		cateBg.setBackgroundResource(R.drawable.aa_lyf_discover_corner_blue_left);
		btnCategory.setTextColor(getResources().getColor(R.color.white));
	}

	private void setPopSelected() {
		popBg.setBackgroundResource(R.drawable.aa_lyf_discover_corner_white);
		btnPop.setTextColor(getResources().getColor(R.color.lyf_bg_title_blue));
	}

	private void setPopUnselected() {
		popBg.setBackgroundResource(R.drawable.aa_lyf_discover_corner_blue);
		btnPop.setTextColor(getResources().getColor(R.color.white));
	}
	
	// ON CLICK
	@Override
	public void onClick(View v) {
		setBtnClickable(false);
		switch (v.getId()) {
		case R.id.aa_lyf_btn_dis_search:
			
			addSearchFragment(null);

			break;

		case R.id.aa_lyf_dis_title_category:
			// setCurrentItem to another page fires onPageSelected, which restyles the title.
			// Comparing against currentPage skips a move to the page already shown.
			if (currentPage != PAGE_CATE) {
				pager.setCurrentItem(PAGE_CATE);
			}
			break;

		case R.id.aa_lyf_dis_title_pop:
			if (currentPage != PAGE_POP) {
				pager.setCurrentItem(PAGE_POP);
			}
			break;
		}

		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				setBtnClickable(true);
			}
		}, getResources().getInteger(R.integer.clickable_time));
	}
	
	private void addSearchFragment(String word){
		String tag = WorkerPopupFragment.addSearchFrag(getChildFragmentManager(), word, BACK_STACK, 
				R.id.aa_lyf_frag_container_dis, DiscoverFragment.this, fragStack);
		// The tag WorkerPopupFragment returns is pushed so fragStack lists open overlays oldest
		// first. The same push-then-lock pattern repeats in the other add methods.
		addToStack(tag);
		//make pager can not scroll
		mActivity.setPagerScroll(false);
	}
	
	private void addBookDetailFragment(int bookId){
		String tag = WorkerPopupFragment.addBookDetailFragment(getChildFragmentManager(), bookId, BACK_STACK, 
				R.id.aa_lyf_frag_container_dis, DiscoverFragment.this
				, DiscoverFragment.this,DiscoverFragment.this,DiscoverFragment.this,DiscoverFragment.this,fragStack);
		addToStack(tag);
		//make pager can not scroll
		mActivity.setPagerScroll(false);
	}
	
	private void addMoreFragment(int id, int kind, String title){
		String tag = WorkerPopupFragment.addMoreFragment(getChildFragmentManager(), id, kind, title, BACK_STACK, 
				R.id.aa_lyf_frag_container_dis, DiscoverFragment.this
				, DiscoverFragment.this,DiscoverFragment.this,fragStack);
		addToStack(tag);
		//make pager can not scroll
		mActivity.setPagerScroll(false);
	}
	
	private void addToStack(String tag){
		fragStack.add(tag);
	}
	
	private void popStack(){
		// Removes the newest tag. An empty stack is left as it is instead of throwing.
		int size = fragStack.size();
		if(size > 0){
			fragStack.remove(size -1);
		}
	}
	
	//INTERFACE
	@Override
	public void onOpenBookDetail(int bookId) {
		// Hides the soft input before the detail overlay is added.
		WorkerPopupFragment.hideInput(mActivity);
		
		addBookDetailFragment(bookId);
	}

	@Override
	public void onOpernMore(int id, int kind, String title) {
		addMoreFragment(id, kind, title);
	}

	@Override
	public void onOpenSearch(String word) {
		addSearchFragment(word);
	}
	
	@Override
	public void onSliderItemClick(int bookId) {
		// -1 marks a slider item with no book, so nothing opens.
		if(bookId != -1){
			addBookDetailFragment(bookId);
		}
	}
	

	@Override
	public void onSliderBtnMoreCLick(int id,String title) {
		// Kind 0 is passed here, whereas the category link in DetailMoreFragment passes kind 1.
		addMoreFragment(id, 0, title);
	}
	
	///////////////////////FRAG ON RETURN CLICK////////////////////
	@Override
	public void onReturnClick() {
		popDisFrag();
	}
	/**
	 * Returns true when the child back stack is empty, after clearing fragStack to match, and
	 * false after closing one overlay. With count 1 the overlay being closed is the last one, so
	 * scrolling is turned back on; with count 2 it stays off. The tag is popped before returnFrag,
	 * so returnFrag receives the stack without the closed overlay.
	 */
	public boolean popDisFrag(){
		boolean retry = true;
		
		FragmentManager fm = getChildFragmentManager();
		int count = fm.getBackStackEntryCount();
		
		if (count == 0) {
			fragStack.clear();
			
		} else {
			if(count == 1){
				//make pager can scroll
				mActivity.setPagerScroll(true);
			}
			
			retry = false;
			
			popStack();
			WorkerPopupFragment.returnFrag(fm, count, fragStack);
		}
		return retry;
	}
	/**
	 * Closes all overlays at once through popToRecDisTop, empties fragStack and turns pager
	 * scrolling back on, however many were open.
	 */
	public void popToDis(){
		FragmentManager fm = getChildFragmentManager();
		WorkerPopupFragment.popToRecDisTop(fm);
		fragStack.clear();
		//make pager can scroll
		mActivity.setPagerScroll(true);
		
	}

	//////////////////////////AFTER GET BOOK DETAIL DATA////////////////////////////////
	@Override
	public void OnGetBookDetailData() {
		//set pop data
		getDisPopData();
		//set rec data
		mActivity.setRecData();
	}
	//get pop pager data
	public void getDisPopData(){
		// Does nothing when no popular-page fragment is returned, so the recommendation update in
		// OnGetBookDetailData still runs.
		DiscoverFragmentPop popFrag = getDisPopFrag();
		if(popFrag != null){
			popFrag.onGetBookDetailData();
		}
	}
	private DiscoverFragmentPop getDisPopFrag(){
		// instantiateItem returns the adapter's fragment for PAGE_POP. The cast requires that page
		// to be a DiscoverFragmentPop.
		return (DiscoverFragmentPop) adapter.instantiateItem(pager, PAGE_POP);
	}
}

/*
 * Shows the member's purchases in a pull-to-refresh grid and keeps that grid in step with local
 * broadcasts. onCreate registers a receiver, and two of its actions carry this instance's Volley
 * tag as a suffix, so each fragment gets only the collection results of its own requests. Building
 * the view starts a buy-list request, and each onStart broadcasts a request for purchase data.
 * Network work runs on the shared thread pool. Its outcomes come back as broadcasts, which the
 * inner receiver routes to the adapter and to ending the refresh. onDestroy cancels requests by
 * the same tag and unregisters the receiver.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookShopActivity;
import com.bravano.vvportal.controller.activity.BookshelfBaseActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.interfaces.VVPRequestListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterPurchase;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.worker.RequestModel;
import com.bravano.vvportal.worker.ViewerModel;
import com.bravano.vvportal.worker.WorkerDetail;
import com.bravano.vvportal.worker.WorkerPersonal;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.util.ArrayList;

public class PurchaseFragment extends VVPBaseFragment implements RefreshLayout.OnRefreshListener,PurchaseHolder.OnPurchaseAddCollClickListener,NoPurchaseHolder.NoPurchaseHeightListener {
	private View view;
	private BookshelfBaseActivity mActivity;
	private PullRefreshRecyclerView ptr;
	private RecyclerView rv;
	private AdapterPurchase adapter;
	private BuyListReceiver mReceiver;
	/**
	 * Unique per instance because of the timestamp suffix. It tags requests for cancellation and
	 * suffixes the collection-result actions.
	 */
	private String VOLLEY_TAG;
	/**
	 * Column count: 1 on phones, 2 on tablets in landscape. setViews sets it and the span lookup
	 * reads it.
	 */
	private int itemCount;
	public static PurchaseFragment newInstance() {
		return new PurchaseFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a BookshelfBaseActivity. Toasts and item
		// clicks depend on mActivity.
		mActivity=(BookshelfBaseActivity)activity;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApplication.mRequestQueue.cancelAll(VOLLEY_TAG);
		BroadcastTool.unregisterLocalReceiver(mReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter is created in onCreateView, which runs before onStart, so it is non-null
		// here.
		adapter.notifyDataSetChanged();
		getPurchaseData();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before initReceiver, because two registered actions append this tag.
		VOLLEY_TAG= "frag_purchase"+System.currentTimeMillis();
		initReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.aa_lyf_fragment_purchase, container, false);
		getViews(view);
		setViews();
		// Passing true lets needSendRequest(5) skip the request. Refresh passes false to force it.
		getBuyList(true);
		return view;
	}

	/**
	 * Returns false only when there is no network, after toasting. True means a task was queued,
	 * not that a request succeeded. This method never touches the adapter.
	 */
	private boolean getBuyList(final boolean wetherCheck){
		boolean result;
		if (RequestModel.networkIsAvailable()) {
			MyApplication.threadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if(!wetherCheck ||RequestModel.needSendRequest(5)){
							RequestModel.getBuyList(VOLLEY_TAG, new VVPRequestListener() {
								@Override
								public void onResponse(String response) {
									WorkerPersonal.parseBuyListInPersonal(82, response);
								}

								@Override
								public void onError() {
									// Ends the spinner on failure. On success it ends when the
									// receiver gets one of the buy-list actions.
									mActivity.netWorkNotOkToast();
									setPtrOver();
								}
							});
						}

					} catch (Exception e) {
						LogTool.logE(e);
					}

				}
			});
			result=true;
		}
		else{
			mActivity.netWorkNotOkToast();
			result=false;
		}
		return result;
	}

	private void getPurchaseData(){
		// This fragment's receiver is not registered for this action.
		Intent i = new Intent("apergpur");
		LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
	}
	private void setViews() {
		itemCount=1;
		if(MyApplication.isPad){
			// A tablet in landscape gets 2 columns. A tablet in portrait gets 1.
			itemCount=DeviceInfoTool.screenIsLand()?2:1;
		}
		// Starts with null data, which receiver broadcasts later fill through refreshData. The
		// fragment serves as both the click listener and the height source.
		adapter= new AdapterPurchase(mActivity, null,this,this);
		GridLayoutManager gridLayoutManager=new GridLayoutManager(mActivity,itemCount);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int type = adapter.getItemViewType(position);
				// With itemCount 2, the empty-state row spans both columns and each purchase takes
				// one.
				return type==AdapterPurchase.VIEW_TYPE_NO_PURCHASE?itemCount:1;
			}
		});
		rv.setLayoutManager(gridLayoutManager);
		rv.setAdapter(adapter);

		ptr.setOnRefreshListener(this);
	}

	private void getViews(View view) {
		ptr = (PullRefreshRecyclerView) view.findViewById(R.id.aa_lyf_purchase_ptr);
		// Layout and adapter go on the RecyclerView that the pull-refresh wrapper owns.
		rv=(RecyclerView)ptr.getRefreshView();
	}
	private void initReceiver() {
		mReceiver = new BuyListReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("awperbuys");
		mFilter.addAction("awperbuyf");
		mFilter.addAction("aperrpur");
		mFilter.addAction("aasuctopur");
		mFilter.addAction("adecoltopur");
		// These instance-specific actions report handleAddColl results for requests carrying this
		// tag.
		mFilter.addAction("awdets"+VOLLEY_TAG);
		mFilter.addAction("awdetf"+VOLLEY_TAG);
		BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
	}

	@Override
	public void onPullDown(float y) {

	}

	@Override
	public void onRefresh() {
		// When no request was queued, the spinner is ended at once so it does not stay showing.
		if(!getBuyList(false))
			setPtrOver();
	}

	@Override
	public void onRefreshOver() {

	}

	private void setPtrOver() {
		// Guards against calls that arrive before getViews has run.
		if (ptr != null)
			ptr.refreshOver();
	}

	@Override
	public void onPurchaseAddCollClick(View v,Purchase purchase,int position) {
		// The result returns as the tag-suffixed success or failure action, carrying the row
		// position.
		WorkerDetail.handleAddColl(VOLLEY_TAG, 22, MyApplication.member.id, purchase.id, purchase.type, position);
	}

	@Override
	public void onCoverClick(View v,final Purchase purchase, int position) {
		if(purchase.type==1){
			ViewerModel.getInstance().openBookLoadingAct(purchase.id, false, false);
			// Only the local database is updated, and only for books with coll 0. The adapter row
			// is not changed here.
			if(purchase.coll==0){
				//如果没有被收藏的话，就把它加到收藏中
				MyApplication.threadPool.execute(new Runnable() {
					@Override
					public void run() {
						try{
							WorkerDatabase.addColl(MyApplication.member.id, purchase.id, purchase.type);
						}catch (Exception e){
							LogTool.logE(e);
						}

					}
				});
			}
		}
		else{
			// Non-book purchases open only when the host is BookShopActivity. Otherwise the click
			// does nothing.
			if(mActivity instanceof BookShopActivity){
				((BookShopActivity) mActivity).freeClickInSeriesDetail(purchase.id,2);
			}
		}
	}

	@Override
	public int getNoPurchaseHeight() {
		// The empty-state holder takes the whole fragment height, which is 0 before layout.
		return view.getHeight();
	}


	/**
	 * Routes by action. Purchase lists replace the adapter data, buy-list outcomes also end the
	 * refresh, collection results toast and update a row by position, and outside collection
	 * changes find the row by id.
	 */
	class BuyListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			intent.getIntExtra("kwf", -1);
			if (action.equals("aperrpur")) {
				@SuppressWarnings("unchecked")
				ArrayList<Purchase> purchase=(ArrayList<Purchase>)intent.getSerializableExtra("kdfd");
				adapter.refreshData(purchase);
			}
			else if (action.equals("awperbuys")) {
				@SuppressWarnings("unchecked")
				ArrayList<Purchase> purchase=(ArrayList<Purchase>)intent.getSerializableExtra("kwd");
				adapter.refreshData(purchase);
				setPtrOver();
			}
			else if(action.equals("awperbuyf")){
				setPtrOver();
			}
			else if(action.equals("awdets"+VOLLEY_TAG)){
				Resources resources=getResources();
				mActivity.makeToast(resources.getString(R.string.add_coll_success));
				int position=intent.getIntExtra("kditepos", -1);
				// -1 is the default when the extra is missing, and in that case the row is left
				// alone.
				if(position!=-1){
					adapter.addCollSuccess(position);
				}
			}
			else if(action.equals("awdetf"+VOLLEY_TAG)){
				Resources resources=getResources();
				mActivity.makeToast(resources.getString(R.string.add_coll_fail));
				int position=intent.getIntExtra("kditepos", -1);
				if(position!=-1){
					adapter.addCollFail(position);
				}
			}
			else if(action.equals("aasuctopur")){
				getPurchaseData();
			}
			else if(action.equals("adecoltopur")){
				int purchaseid=intent.getIntExtra("kpurchaseid",-1);
				int purchasetype=intent.getIntExtra("kpurchasetype",-1);
				int purchasecoll=intent.getIntExtra("kpurchasecoll",0);
				int position=-1;
				// Type 1 searches book rows and type 2 searches series rows. Any other type,
				// including the -1 default, keeps position at -1, so nothing changes.
				if(purchasetype==1){
					position=adapter.getBookPositionById(purchaseid);
				}else if(purchasetype==2){
					position=adapter.getSeriesPositionById(purchaseid);
				}
				if(position!=-1){
					adapter.changeColl(position,purchasecoll);
				}
			}
		}
	}

}

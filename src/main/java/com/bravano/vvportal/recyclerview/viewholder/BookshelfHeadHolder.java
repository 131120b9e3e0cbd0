/*
 * Fills the bookshelf header with cover images from recent reading records and passes cover taps
 * on. The constructor looks up the views and wires their clicks. It then sizes each cover from
 * dimension resources, shrinking the covers when the screen is narrow. bindModel stores the
 * records, hides the slots past the list size and loads covers into the rest. onClick later reads
 * those stored records by slot index. The fifth and sixth slots exist only on a pad, the only case
 * where getViews looks them up.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.volleytool.RequestTool;
import com.bravano.vvportal.worker.WorkerBookshelf;

import java.util.ArrayList;
import java.util.Random;

public class BookshelfHeadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	/**
	 * bgView is the item root itself, so setBg changes the background of the whole header.
	 */
	private View bgMask, bgView, defGroup;
	/**
	 * ivRecord5, ivRecord6, group5 and group6 stay null unless MyApplication.isPad, so every use
	 * of them needs that guard.
	 */
	private NetworkImageView ivRecord1, ivRecord2, ivRecord3, ivRecord4, ivRecord5, ivRecord6;
	/**
	 * Set by bindModel; onClick indexes into it by slot, so slot n only works if the list has more
	 * than n entries.
	 */
	private ArrayList<ReadRecord> records;
	private OnRecordClickListener mOnRecordClickListener;
	private View group1, group2, group3, group4, group5, group6;
	/**
	 * Height divided by width for a cover; setOriWidthIfScreenSmall multiplies and divides by it
	 * to keep cover proportions.
	 */
	private double ratio;
	/**
	 * Handed to WorkerBookshelf.checkLongClick so that a tap can be ignored while that check
	 * reports a long-click state.
	 */
	private final OnBSLongClickListener adapter;
	
	public interface OnRecordClickListener {
		/**
		 * Receives the tapped record's bookId, lastPageNo, dStatus, shidu and name, in that order.
		 */
		void onRecordClick (int bookId, int pageNumber, int dStatus, boolean shidu, String bookName);
	}
	
	public BookshelfHeadHolder(View itemView, OnBSLongClickListener adapter) {
		super(itemView);
		getViews(itemView);
		setViews();

		this.adapter = adapter;
		
		// ratio must be set here, before setOriWidthIfScreenSmall uses it to derive heights and
		// widths.
		initWidthRatio();
		
		// 读取各封面的原始尺寸，屏幕较小时按屏幕宽度重新计算
		int oriWidth_1_3 = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_read_record_odd_width);
		int oriHeight_1_3 = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_read_record_odd_height);
		
		int oriWidth_2 = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_read_record2_odd_width);
		int oriHeight_2 = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_read_record2_odd_height);
		
		int oriWidth_4 = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_read_record4_odd_width);
		int oriHeight_4 = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_read_record4_odd_height);
		
		int record2Margint = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_read_record2_margint);
		int record4Margint = (int) MyApplication.instance.getResources().getDimension(R.dimen.aa_lyf_bs_read_record4_margint);
		
		DisplayMetrics dm = DeviceInfoTool.getDisplayMetrics();
		
		// The six sizes come back in the fixed order width and height of slots 1/3, then slot 2,
		// then slot 4.
		int [] vals = setOriWidthIfScreenSmall(oriWidth_1_3, oriHeight_1_3, oriWidth_2, oriHeight_2, oriWidth_4, oriHeight_4, record2Margint, record4Margint, dm.widthPixels);
		oriWidth_1_3 			= vals[0];
		oriHeight_1_3 			= vals[1];
		oriWidth_2 				= vals[2];
		oriHeight_2 			= vals[3];
		oriWidth_4 				= vals[4];
		oriHeight_4 			= vals[5];
		
		// setIvHeight takes the height before the width; slots 1 and 3 share one size while slots
		// 2 and 4 each get their own.
		setIvHeight(ivRecord1, oriHeight_1_3, oriWidth_1_3, false);
		setIvHeight(ivRecord3, oriHeight_1_3, oriWidth_1_3, false);
		
		setIvHeight(ivRecord2, oriHeight_2, oriWidth_2, false);
		
		setIvHeight(ivRecord4, oriHeight_4, oriWidth_4, false);
		
		// On a pad, slot 5 reuses the slot 1/3 size and slot 6 reuses the slot 2 size.
		if (MyApplication.isPad) {
			setIvHeight(ivRecord5, oriHeight_1_3, oriWidth_1_3, false);
			setIvHeight(ivRecord6, oriHeight_2, oriWidth_2, false);
		}
	}
	
	/**
	 * Returns the sizes unchanged if enough covers fit across the screen, otherwise recomputes
	 * them from the width. Example on a phone with ratio 1.34, screenWidth 1080, oriWidth_1_3 300
	 * and record2Margint 30: since 1080 <= 1200, width becomes (1080-20)/4 = 265 and height
	 * (int)(265*1.34) = 355. Slot 2 then gets height 355-30 = 325 and width (int)(325/1.34) = 242.
	 */
	private int[] setOriWidthIfScreenSmall(int oriWidth_1_3, int oriHeight_1_3, int oriWidth_2, int oriHeight_2, int oriWidth_4,
			int oriHeight_4, int record2Margint, int record4Margint, int screenWidth) {
		// 空间不够的情况下缩小顶部
		if (MyApplication.isPad) {
			if(DeviceInfoTool.screenIsLand()) {
				// A landscape pad tests against six covers, a portrait pad against five and a
				// phone against four. The test is <=, so an exact fit also triggers the
				// recalculation.
				if (screenWidth <= oriWidth_1_3 * 6) {
					oriWidth_1_3 		= (screenWidth - 40) / 6;
					oriHeight_1_3 		= (int) (oriWidth_1_3 * ratio);
					
					// The other slots take the new slot 1/3 height minus their margin, and their
					// width is derived from that height so the ratio holds.
					oriHeight_2 		= oriHeight_1_3 - record2Margint;
					oriWidth_2 			= (int) (oriHeight_2 / ratio);
					
					oriHeight_4 		= oriHeight_1_3 - record4Margint;
					oriWidth_4 			= (int) (oriHeight_4 / ratio);
				}
			} else {
				if (screenWidth <= oriWidth_1_3 * 5) {
					oriWidth_1_3 		= (screenWidth - 40) / 5;
					oriHeight_1_3 		= (int) (oriWidth_1_3 * ratio);
					
					oriHeight_2 		= oriHeight_1_3 - record2Margint;
					oriWidth_2 			= (int) (oriHeight_2 / ratio);
					
					oriHeight_4 		= oriHeight_1_3 - record4Margint;
					oriWidth_4 			= (int) (oriHeight_4 / ratio);
				}
			}
		} else {
			if (screenWidth <= oriWidth_1_3 * 4) {
				oriWidth_1_3 		= (screenWidth - 20) / 4;
				oriHeight_1_3 		= (int) (oriWidth_1_3 * ratio);
				
				oriHeight_2 		= oriHeight_1_3 - record2Margint;
				oriWidth_2 			= (int) (oriHeight_2 / ratio);
				
				oriHeight_4 		= oriHeight_1_3 - record4Margint;
				oriWidth_4 			= (int) (oriHeight_4 / ratio);
			}
		}
		return new int[]{oriWidth_1_3, oriHeight_1_3, oriWidth_2, oriHeight_2, oriWidth_4, oriHeight_4};
	}
	
	private void setViews() {
		ivRecord1.setOnClickListener(this);
		ivRecord2.setOnClickListener(this);
		ivRecord3.setOnClickListener(this);
		ivRecord4.setOnClickListener(this);
			// Only on a pad, because the fifth and sixth views are looked up only there and are
			// null otherwise.
			if (MyApplication.isPad) {
				ivRecord5.setOnClickListener(this);
				ivRecord6.setOnClickListener(this);
			}
	}
	
	private void getViews(View view) {
		bgView = view;
		bgMask = view.findViewById(R.id.aa_lyf_bs_bg_mask);
		defGroup = view.findViewById(R.id.aa_lyf_bs_header_group);
		ivRecord1 = (NetworkImageView) view.findViewById(R.id.aa_lyf_iv_read_record1);
		ivRecord2 = (NetworkImageView) view.findViewById(R.id.aa_lyf_iv_read_record2);
		ivRecord3 = (NetworkImageView) view.findViewById(R.id.aa_lyf_iv_read_record3);
		ivRecord4 = (NetworkImageView) view.findViewById(R.id.aa_lyf_iv_read_record4);
		group1 = view.findViewById(R.id.aa_lyf_rl_read_record1);
		group2 = view.findViewById(R.id.aa_lyf_rl_read_record2);
		group3 = view.findViewById(R.id.aa_lyf_rl_read_record3);
		group4 = view.findViewById(R.id.aa_lyf_rl_read_record4);
		if (MyApplication.isPad) {
			ivRecord5 = (NetworkImageView) view.findViewById(R.id.aa_lyf_iv_read_record5);
			ivRecord6 = (NetworkImageView) view.findViewById(R.id.aa_lyf_iv_read_record6);
			group5 = view.findViewById(R.id.aa_lyf_rl_read_record5);
			group6 = view.findViewById(R.id.aa_lyf_rl_read_record6);
		}
	}
	
	private void initWidthRatio() {
		ratio = 1.34;
		if (MyApplication.isPad) {
			ratio = 1.33;
		}
	}
	
	/**
	 * With resizeFlag false, as every call in this class passes, the view gets exactly w by h.
	 */
	private void setIvHeight(View view, int h, int w, boolean resizeFlag) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (resizeFlag) {
			int height;
			if (MyApplication.isPad) {
				height = new Random().nextInt(50) + (h - 60);
			} else {
				height = new Random().nextInt(40) + (h - 50);
			}
			lp.height = height;
			lp.width = (int) (height / ratio);
		} else {
			lp.width = w;
			lp.height = h;
		}
		view.setLayoutParams(lp);
	}
	/**
	 * The guard matters because group5 and group6 are null off a pad.
	 */
	private void hideIv5() {
		if (MyApplication.isPad) {
			group5.setVisibility(View.GONE);
		}
	}
	private void hideIv6() {
		if (MyApplication.isPad) {
			group6.setVisibility(View.GONE);
		}
	}
	
	/**
	 * records must not be null, since its size is read at once. The holder is recycled, so every
	 * slot's visibility is reset on each bind instead of relying on earlier state.
	 */
	public void bindModel(ArrayList<ReadRecord> records) {
		// 没有阅读记录时显示默认背景
		boolean isLand = DeviceInfoTool.screenIsLand();
		this.records = records;
		int size = records.size();
		if (size == 0) {
			setBg(null);
		} else {
			// With records present, only the default group is hidden and the background set by
			// setBg is left as it is.
			defGroup.setVisibility(View.GONE);
		}
		
		// Hides each slot at an index at or past size first; setCover then makes the filled slots
		// visible again.
		hideIV(size);
		
		setCover(records, isLand, size);
	}
	
	/**
	 * Record i goes into slot i+1, which is made visible before its cover URL is set.
	 */
	private void setCover(ArrayList<ReadRecord> records, boolean isLand, int size) {
		for (int i = 0; i < size; i++) {
			ReadRecord record = records.get(i);
			
			switch (i) {
				case 0:
					group1.setVisibility(View.VISIBLE);
					RequestTool.setBookImageUrl(ivRecord1, record.cover, true);
					break;
				case 1:
					group2.setVisibility(View.VISIBLE);
					RequestTool.setBookImageUrl(ivRecord2, record.cover, true);
					break;
				case 2:
					group3.setVisibility(View.VISIBLE);
					RequestTool.setBookImageUrl(ivRecord3, record.cover, true);
					break;
				case 3:
					group4.setVisibility(View.VISIBLE);
					RequestTool.setBookImageUrl(ivRecord4, record.cover, true);
					break;
					
				// Slots 5 and 6 use the views that getViews fills only on a pad.
				case 4:
					group5.setVisibility(View.VISIBLE);
					RequestTool.setBookImageUrl(ivRecord5, record.cover, true);
					break;
				case 5:
					// The sixth cover appears only in landscape; in portrait its slot is hidden
					// even when a sixth record exists.
					if (isLand) {
						group6.setVisibility(View.VISIBLE);
						RequestTool.setBookImageUrl(ivRecord6, record.cover, true);
					} else {
						group6.setVisibility(View.GONE);
					}
					break;
				// Records past the sixth are not shown.
				default:
					break;
			}
		}
	}
	
	/**
	 * Hides the slots from index size upward. For example, size 2 hides groups 3 to 6 and leaves
	 * groups 1 and 2 to setCover.
	 */
	private void hideIV (int size) {
		switch (size) {
		case 0:
			group1.setVisibility(View.GONE);
			group2.setVisibility(View.GONE);
			group3.setVisibility(View.GONE);
			group4.setVisibility(View.GONE);
			hideIv5();
			hideIv6();
			break;
		case 1:
			group2.setVisibility(View.GONE);
			group3.setVisibility(View.GONE);
			group4.setVisibility(View.GONE);
			hideIv5();
			hideIv6();
			break;
		case 2:
			group3.setVisibility(View.GONE);
			group4.setVisibility(View.GONE);
			hideIv5();
			hideIv6();
			break;
		case 3:
			group4.setVisibility(View.GONE);
			hideIv5();
			hideIv6();
			break;
		case 4:
			hideIv5();
			hideIv6();
			break;
		case 5:
			hideIv6();
			break;
		// Six or more records hide nothing here.
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are passed on only while checkLongClick returns false for the adapter.
		if (!WorkerBookshelf.checkLongClick(adapter)) {
			ReadRecord record = null;
			// Each cover id maps to a fixed record index from 0 to 5. setOnRecordClickListener
			// must have been called before any tap.
			switch (v.getId()) {
			case R.id.aa_lyf_iv_read_record1:
				record = records.get(0);
				mOnRecordClickListener.onRecordClick(record.bookId, record.lastPageNo, record.dStatus, record.shidu, record.name);
				break;
				
			case R.id.aa_lyf_iv_read_record2:
				record = records.get(1);
				mOnRecordClickListener.onRecordClick(record.bookId, record.lastPageNo, record.dStatus, record.shidu, record.name);
				break;
				
			case R.id.aa_lyf_iv_read_record3:
				record = records.get(2);
				mOnRecordClickListener.onRecordClick(record.bookId, record.lastPageNo, record.dStatus, record.shidu, record.name);
				break;
				
			case R.id.aa_lyf_iv_read_record4:
				record = records.get(3);
				mOnRecordClickListener.onRecordClick(record.bookId, record.lastPageNo, record.dStatus, record.shidu, record.name);
				break;
				
			case R.id.aa_lyf_iv_read_record5:
				record = records.get(4);
				mOnRecordClickListener.onRecordClick(record.bookId, record.lastPageNo, record.dStatus, record.shidu, record.name);
				break;
				
			case R.id.aa_lyf_iv_read_record6:
				record = records.get(5);
				mOnRecordClickListener.onRecordClick(record.bookId, record.lastPageNo, record.dStatus, record.shidu, record.name);
				break;
				
			default:
				break;
			}
		}
	}

	public void setOnRecordClickListener(OnRecordClickListener listener) {
		mOnRecordClickListener = listener;
	}

	/**
	 * A non-null bitmap becomes the header background with the mask shown. Null restores the plain
	 * header colour, hides the mask and brings back the default group.
	 */
	public void setBg(Bitmap bm) {
		if (bm != null) {
			BitmapDrawable bd = new BitmapDrawable(MyApplication.instance.getResources(), bm);
			bgView.setBackground(bd);
			bgMask.setVisibility(View.VISIBLE);
			defGroup.setVisibility(View.GONE);
		} else {
			bgView.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.lyf_bg_bs_header));
			bgMask.setVisibility(View.GONE);
			defGroup.setVisibility(View.VISIBLE);
		}
	}
}

/*
 * Binds one message's date, title and content, and shows an icon unless its status is 2. A message
 * with status 2 is not clickable. A tap on any other message disables the item and reports the
 * position and message from the last bind to the listener.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyMessage;
import com.bravano.vvportal.tools.TextTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private TextView tvContent, tvTime, tvTitle;
	private View msgView, icRead;
	private OnMsgClickListener mOnMsgClickListener;
	private MyMessage msg;
	private int position;
	
	public interface OnMsgClickListener {
		void onMsgClick (int position, MyMessage msg);
	}
	
	public MessageHolder(View itemView) {
		super(itemView);
		msgView = itemView;
		getViews(itemView);
		itemView.setOnClickListener(this);
	}
	
	private void getViews(View v) {
		tvContent = (TextView) v.findViewById(R.id.aa_lyf_tv_message_content);
		tvTime = (TextView) v.findViewById(R.id.aa_lyf_tv_message_time);
		tvTitle = (TextView) v.findViewById(R.id.aa_lyf_tv_message_title);
		icRead = v.findViewById(R.id.aa_lyf_iv_my_message_icon);
	}
	
	public void bindModel(MyMessage myMessage, int position) {
		this.msg = myMessage;
		this.position = position;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		// time is in seconds and is multiplied by 1000 for Date's milliseconds, so 86400 becomes
		// 86,400,000.
		TextTool.setText(tvTime, sdf.format(new Date(myMessage.time * 1000L)));
		TextTool.setText(tvTitle, myMessage.title);
		TextTool.setText(tvContent, myMessage.content);
		
		if (myMessage.status == 2) {
			msgView.setClickable(false);
			icRead.setVisibility(View.GONE);
		} else {
			msgView.setClickable(true);
			icRead.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Disabling the item before notifying keeps it from firing again until a later bind makes
		// it clickable. setOnMsgClickListener must have been called first.
		v.setClickable(false);
		mOnMsgClickListener.onMsgClick(position, msg);
	}
	
	public void setOnMsgClickListener (OnMsgClickListener listener) {
		mOnMsgClickListener = listener;
	}
}

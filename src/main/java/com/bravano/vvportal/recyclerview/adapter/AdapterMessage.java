/*
 * Displays messages, or a single NoPurchaseHolder placeholder row when there are none.
 * getItemCount reports at least one row and getItemViewType picks the type from whether the list
 * is empty, so with zero messages there is exactly one row of type VIEW_TYPE_NO_MESSAGE.
 * refreshData replaces the list, addData puts new messages in front, and msgRead sets one
 * message's status to 2.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.MyMessage;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdapterMessage extends RecyclerView.Adapter {

    /**
     * The type depends only on the list size, never on the position, so all rows share one type at
     * any time.
     */
    private static int VIEW_TYPE_NO_MESSAGE = 0;
    private static int VIEW_TYPE_HAVE_MESSAGE = 1;
    private LayoutInflater mInflater;
    private ArrayList<MyMessage> messages;
    private MessageHolder.OnMsgClickListener mOnMsgClickListener;
    /**
     * True only when the adapter was built without a list; it is passed to the placeholder and
     * cleared by both data methods.
     */
    private boolean hideCryFaceFlag;
    private NoPurchaseHolder.NoPurchaseHeightListener mNoPurchaseHeightListener;

    public AdapterMessage(Context context, ArrayList<MyMessage> messages, MessageHolder.OnMsgClickListener onMsgClickListener, NoPurchaseHolder.NoPurchaseHeightListener listener) {
        mInflater = LayoutInflater.from(context);
        mOnMsgClickListener = onMsgClickListener;
        if (messages == null) {
            this.messages = new ArrayList<>();
            hideCryFaceFlag = true;
        } else {
            this.messages = messages;
        }
        mNoPurchaseHeightListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_HAVE_MESSAGE) {
            View view = mInflater.inflate(R.layout.aa_lyf_item_message, parent, false);
            holder = new MessageHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.aa_lyf_no_purchase, parent, false);
            holder = new NoPurchaseHolder(view);
            ((NoPurchaseHolder) holder).setNoPurchaseHeightListener(mNoPurchaseHeightListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The click listener is set again on each bind, so a recycled holder always uses this
        // adapter's listener.
        if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).bindModel(messages.get(position), position);
            ((MessageHolder) holder).setOnMsgClickListener(mOnMsgClickListener);
        } else if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).bindModel(1, hideCryFaceFlag);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return messages.size() == 0 ? VIEW_TYPE_NO_MESSAGE : VIEW_TYPE_HAVE_MESSAGE;
    }

    @Override
    public int getItemCount() {
        // Zero messages still yield one row for the placeholder; for example 0 gives 1 and 5 gives
        // 5.
        int i = messages.size();
        if (i == 0)
            i = 1;
        return i;
    }

    /**
     * Unlike the other adapters' refreshData, a null or empty list here clears the messages,
     * leaving only the placeholder row.
     */
    public void refreshData(ArrayList<MyMessage> list) {
        hideCryFaceFlag = false;
        messages.clear();
        if (list != null && !list.isEmpty()) {
            messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * The caller's list is sorted in place before its items are copied.
     */
    public void addData(ArrayList<MyMessage> list) {
        hideCryFaceFlag = false;
        if (list != null && !list.isEmpty()) {
            hideCryFaceFlag = false;
            // Sorting ascending by time and then inserting each at index 0 puts the newest message
            // first, ahead of the existing ones.
            Collections.sort(list, new Comparator<MyMessage>() {
                @Override
                public int compare(MyMessage s1, MyMessage s2) {
                    return Long.compare(s1.time, s2.time);
                }
            });

            // For example, new times 5, 9, 7 sort to 5, 7, 9 and, after each is inserted at 0, end
            // up as 9, 7, 5 ahead of the old messages.
            for (int i = 0; i < list.size(); i++) {
                messages.add(0, list.get(i));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The position must index an existing message; the placeholder row shown for an empty list has
     * none behind it.
     */
    public void msgRead(int position) {
        messages.get(position).status = 2;
        notifyItemChanged(position);
    }
}

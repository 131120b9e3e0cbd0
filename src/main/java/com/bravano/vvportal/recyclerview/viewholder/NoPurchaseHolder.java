/*
 * A placeholder row for a list with nothing to show. bindModel either blanks the icon and text
 * right away, or posts an update through a Handler. The posted update picks a "no purchase" or "no
 * message" look from the location, then sets the row group's height to a value taken from
 * NoPurchaseHeightListener.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;

public class NoPurchaseHolder extends RecyclerView.ViewHolder {

    private final View group;
    private final TextView tv;
    private final ImageView iv;
    private final View sorry;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the holder.
     */
    private final Handler mHandler;

    /**
     * Supplies the height that the posted update writes into the group's layout params.
     */
    public interface NoPurchaseHeightListener {

        int getNoPurchaseHeight();
    }

    public NoPurchaseHolder(View itemView) {
        super(itemView);
        group = itemView.findViewById(R.id.aa_lyf_group_my_purchase_no_purchase);
        tv = (TextView) itemView.findViewById(R.id.aa_lyf_tv_my_purchase_no_purchase);
        iv = (ImageView) itemView.findViewById(R.id.aa_lyf_iv_my_purchase_no_purchase);
        sorry = itemView.findViewById(R.id.aa_lyf_tv_purchase_sorry);
        mHandler = new Handler();
    }

    private NoPurchaseHeightListener mNoPurchaseHeightListener;

    public void setNoPurchaseHeightListener(NoPurchaseHeightListener l) {
        mNoPurchaseHeightListener = l;
    }

    public void bindModel(final int location, boolean hideCryFaceFlag) {

        final Resources resources = MyApplication.instance.getResources();

        // This path runs at once and leaves the group's height as it was.
        if (hideCryFaceFlag) {
            iv.setVisibility(View.GONE);
            sorry.setVisibility(View.GONE);
            tv.setText("");
        } else {
            // The update runs after the current message finishes. mNoPurchaseHeightListener is
            // used without a null check, so it must be set by the time the runnable runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    iv.setVisibility(View.VISIBLE);
                    // Location 0 shows the cry icon, the no-purchase text and the "sorry" view.
                    // Any other location shows the no-message icon and hides "sorry".
                    if (location == 0) {
                        iv.setImageResource(R.mipmap.aa_lyf_ic_cry);
                        TextTool.setText(tv, resources.getString(R.string.personal_no_purchase));
                        sorry.setVisibility(View.VISIBLE);
                    } else {
                        iv.setImageResource(R.mipmap.aa_lyf_ic_no_msg);
                        TextTool.setText(tv, resources.getString(R.string.personal_no_message));
                        sorry.setVisibility(View.GONE);
                    }

                    // The cast requires group's params to be RecyclerView.LayoutParams, meaning
                    // group must be laid out directly by the RecyclerView.
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) group.getLayoutParams();
                    lp.height = mNoPurchaseHeightListener.getNoPurchaseHeight();
                    group.setLayoutParams(lp);
                }
            });
        }
    }
}

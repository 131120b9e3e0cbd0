/*
 * Shows a four-tab bottom navigation bar, with an icon and a label per tab, inflated from a layout
 * into this RelativeLayout. A click on any tab is passed unchanged to one registered listener, and
 * the bar does not change its own selection on click. The selected tab is tracked in currentBtn (0
 * to 3). Each set method first greys the old tab through changeCurrentBtnToDef, then highlights
 * its own tab in blue. initBtn must run first, because currentBtn starts at 0 with no styling and
 * setRecommend would then do nothing.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public class BottomBar extends RelativeLayout implements View.OnClickListener{

    /**
     * Tab containers that take the clicks; each one gets this bar as its OnClickListener.
     */
    private View btnRec,btnDis,btnBS,btnPer;
    public ImageView ivRec,ivDis,ivBS,ivPer;
    private TextView tvRec,tvDis,tvBS,tvPer;
    //0 recommend 1 discover 2 bookshelf 3 personal
    public int currentBtn;

    /**
     * Stays null until a non-null listener is set, and clicks are dropped until then.
     */
    private OnBottomBarClickListener mOnBottomBarClickListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context,attrs);

        // Inflating with this as root attaches the layout's children directly under the bar, which
        // is why the later lookups on view find them.
        View view = View.inflate(context,R.layout.aa_lyf_layout_bottom_bar,this);
        // getViews must run before setListeners, which uses the button fields it fills.
        getViews(view);
        setListeners();
    }

    private void getViews(View view){
        ivRec = (ImageView) view.findViewById(R.id.aa_lyf_iv_recommend);
        ivDis = (ImageView) view.findViewById(R.id.aa_lyf_iv_discover);
        ivBS = (ImageView) view.findViewById(R.id.aa_lyf_iv_bookshelf);
        ivPer = (ImageView) view.findViewById(R.id.aa_lyf_iv_personal);
        tvRec = (TextView) view.findViewById(R.id.aa_lyf_tv_recommend);
        tvDis = (TextView) view.findViewById(R.id.aa_lyf_tv_discover);
        tvBS = (TextView) view.findViewById(R.id.aa_lyf_tv_bookshelf);
        tvPer = (TextView) view.findViewById(R.id.aa_lyf_tv_personal);
        btnRec = view.findViewById(R.id.aa_lyf_btn_recommend);
        btnDis = view.findViewById(R.id.aa_lyf_btn_discover);
        btnBS = view.findViewById(R.id.aa_lyf_btn_bookshelf);
        btnPer = view.findViewById(R.id.aa_lyf_btn_personal);
    }

    private void setListeners(){
        btnRec.setOnClickListener(this);
        btnDis.setOnClickListener(this);
        btnBS.setOnClickListener(this);
        btnPer.setOnClickListener(this);
    }


    /**
     * Passes on the clicked tab container so the listener can tell the tabs apart by id.
     */
    @Override
    public void onClick(View v) {
        if(mOnBottomBarClickListener != null) {
            mOnBottomBarClickListener.onBottomBarClick(v);
        }
    }

    /**
     * Highlights the recommend tab and sets currentBtn to 0 without greying any other tab, so it
     * only suits the first setup.
     */
    public void initBtn(){
        ivRec.setImageResource(R.mipmap.aa_lyf_ic_recommend_selected);
        tvRec.setTextColor(MyApplication.instance.getResources().getColor(R.color.bottom_blue));
        currentBtn = 0;
    }

    public void setRecommend(){
        // Selecting the current tab again does nothing. Example: with currentBtn 2, the bookshelf
        // tab is greyed, the recommend tab turns blue, and currentBtn becomes 0.
        if(currentBtn != 0) {
            Resources res = MyApplication.instance.getResources();
            // This must run before currentBtn is overwritten, because it uses currentBtn to choose
            // which tab to grey.
            changeCurrentBtnToDef(res);
            ivRec.setImageResource(R.mipmap.aa_lyf_ic_recommend_selected);
            tvRec.setTextColor(res.getColor(R.color.bottom_blue));
            currentBtn = 0;
        }
    }

    public void setDiscover(){
        if(currentBtn != 1) {
            Resources res = MyApplication.instance.getResources();
            changeCurrentBtnToDef(res);
            ivDis.setImageResource(R.mipmap.aa_lyf_ic_discover_selected);
            tvDis.setTextColor(res.getColor(R.color.bottom_blue));
            currentBtn = 1;
        }
    }

    public void setBookshelf(){
        if(currentBtn != 2) {
            Resources res = MyApplication.instance.getResources();
            changeCurrentBtnToDef(res);
            ivBS.setImageResource(R.mipmap.aa_lyf_ic_bookshelf_selected);
            tvBS.setTextColor(res.getColor(R.color.bottom_blue));
            currentBtn = 2;
        }
    }

    public void setPersonal(){
        if(currentBtn != 3) {
            Resources res = MyApplication.instance.getResources();
            changeCurrentBtnToDef(res);
            ivPer.setImageResource(R.mipmap.aa_lyf_ic_personal_selected);
            tvPer.setTextColor(res.getColor(R.color.bottom_blue));
            currentBtn = 3;
        }
    }

    /**
     * Applies the highlight again to the tab named by currentBtn, without touching the other tabs
     * or changing currentBtn.
     */
    public void changeBtnToSelect(){
        Resources res = MyApplication.instance.getResources();
        switch (currentBtn) {
            case 0:
                ivRec.setImageResource(R.mipmap.aa_lyf_ic_recommend_selected);
                tvRec.setTextColor(res.getColor(R.color.bottom_blue));
                break;
            case 1:
                ivDis.setImageResource(R.mipmap.aa_lyf_ic_discover_selected);
                tvDis.setTextColor(res.getColor(R.color.bottom_blue));
                break;
            case 2:
                ivBS.setImageResource(R.mipmap.aa_lyf_ic_bookshelf_selected);
                tvBS.setTextColor(res.getColor(R.color.bottom_blue));
                break;
            case 3:
                ivPer.setImageResource(R.mipmap.aa_lyf_ic_personal_selected);
                tvPer.setTextColor(res.getColor(R.color.bottom_blue));
                break;
            default:
                break;
        }
    }

    /**
     * Resets only the tab named by currentBtn to its default icon and grey text, and leaves
     * currentBtn unchanged. Called alone, it leaves no tab highlighted while currentBtn still
     * names that tab.
     */
    public void changeCurrentBtnToDef(Resources res){
        switch (currentBtn) {
            case 0:
                ivRec.setImageResource(R.mipmap.aa_lyf_ic_recommend);
                tvRec.setTextColor(res.getColor(R.color.bottom_grey));
                break;
            case 1:
                ivDis.setImageResource(R.mipmap.aa_lyf_ic_discover);
                tvDis.setTextColor(res.getColor(R.color.bottom_grey));
                break;
            case 2:
                ivBS.setImageResource(R.mipmap.aa_lyf_ic_bookshelf);
                tvBS.setTextColor(res.getColor(R.color.bottom_grey));
                break;
            case 3:
                ivPer.setImageResource(R.mipmap.aa_lyf_ic_personal);
                tvPer.setTextColor(res.getColor(R.color.bottom_grey));
                break;
            default:
                break;
        }
    }

    /**
     * A null argument is ignored and the previous listener is kept, so a listener can't be removed
     * through this method.
     */
    public void setOnBottomBarClickListener(OnBottomBarClickListener mOnBottomBarClickListener) {
        if(mOnBottomBarClickListener != null) {
            this.mOnBottomBarClickListener = mOnBottomBarClickListener;
        }
    }

    public interface OnBottomBarClickListener {
        void onBottomBarClick(View v);
    }
}

/*
 * Wraps a PopupWindow around an inflated layout whose inner RelativeLayout takes the caller's
 * content through addView and is emptied through removeView. On tablets the window sizes itself to
 * its content, and on phones it fills the screen. After construction the caller adds content and
 * then shows the window in one of two ways: as a drop-down below an anchor view, or pinned to the
 * right edge of the screen at the anchor's bottom.
 */
package com.bravano.vvportal.viewer.push.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.common.DisplayInfo;

/**
 * 自定义PopWindow
 * 提供一个显示区域的窗口，平板上按内容大小显示，手机上铺满全屏
 */
public class CustomPopupWindow extends PopupWindow{
	private Context mContext;
	private DisplayInfo mDisplayInfo;
	/**
	 * 在该控件里显示内容(放大示意图或者工具条)
	 */
	private RelativeLayout mContainerLayout;
	
	/**
	 * 加载布局Layout
	 */
	private LayoutInflater mLayoutInflater;
	
	/**
	 * 弹出的整体PopupWindow窗口的View
	 */
	private View mPopupView;

    /**
     * Only reached through the two-argument constructor, which then runs initWindowsView, so every
     * instance has its content view in place.
     */
    private CustomPopupWindow(Context context){
        super(context);
    }
	/**
	 * 有参构造
	 * @param context 上下文
	 * @param displayInfo 位置信息对象
	 */
	public CustomPopupWindow(Context context,DisplayInfo displayInfo){
		this(context);
		this.mContext = context;
		this.mDisplayInfo = displayInfo;
		initWindowsView();
	}
	
	/**
	 * 加载所需要显示的对象
	 */
	private void initWindowsView(){
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent, so the layout's root params are dropped, and WRAP_CONTENT
	    // params are set on the next line instead.
	    mPopupView = (ViewGroup)mLayoutInflater.inflate(R.layout.quickcontainer,null);
		mPopupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// May be null if the layout lacks this id; addView and removeView check for that and then
		// do nothing.
		this.mContainerLayout = (RelativeLayout)mPopupView.findViewById(R.id.container_layout);
		
		if(MyApplication.isPad){
			this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}else if(!MyApplication.isPad){
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		// A focusable popup takes key input, so the back key can dismiss it.
		this.setFocusable(true);
		
		this.setAnimationStyle(android.R.anim.accelerate_decelerate_interpolator);
		// 设置空背景，使点击窗口外部可以关闭窗口
		this.setBackgroundDrawable(new BitmapDrawable());

		// 设置弹出窗体的布局
		this.setContentView(mPopupView);
	}
	
	/**
	 * 设置弹出的布局
	 * @param view 要添加的内容
	 */
	public void addView(View view){
		if(this.mContainerLayout != null){
			this.mContainerLayout.addView(view);
		}
	}
	
	/**
	 * 清除容器中的全部布局
	 * @param view 未使用
	 */
	public void removeView(View view){
		if(this.mContainerLayout != null){
			// Removes every child, not just the given one, and does so without requesting a new
			// layout pass.
			this.mContainerLayout.removeAllViewsInLayout();
		}
	}
	
	/**
	 * 弹出窗口显示在指定View的下面
	 * @param view 要显示在它下面的view（item）
	 * @param xoff X方向的偏移
	 * @param yoff Y方向的偏移
	 */
	public void showPopupWindow(View view,int xoff,int yoff){
		super.showAsDropDown(view, xoff, yoff);
	}
	
	/**
	 * 在屏幕右侧、指定View底部的高度处弹出窗口
	 * @param view 要显示在它下面的view（item）
	 */
	public void showPopupWindow(View view){
		int[] location = new int[2];
		// 获取控件在屏幕上的左边和顶部坐标
		view.getLocationOnScreen(location);
		// 控件在屏幕上的区域
		Rect anchorRect = new Rect(location[0], location[1], location[0] + (view.getWidth()), location[1]+view.getHeight());

		if(mPopupView != null){  // 计算宽和高
			mPopupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// 计算PopupWindow的顶部的Y位置
			location[1] = anchorRect.bottom;
			// Works in screen coordinates: an x offset of 0 with RIGHT gravity puts the window
			// against the right edge, and y is the anchor's bottom. For example, an anchor at top
			// 200 with height 50 opens the window at y 250.
			this.showAtLocation(view,Gravity.RIGHT | Gravity.TOP, 0, anchorRect.bottom);
		}
	}
	
}

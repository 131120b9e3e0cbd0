/*
 * A side menu dialog that slides in from the left with two buttons, primary page and personal
 * page. onCreateView styles the dialog and wires the clicks, and onStart sizes the window each
 * time the dialog starts. A click locks both buttons, tells the listener which page was chosen,
 * then dismisses the dialog. The listener must be set before any click, since it is called without
 * a null check.
 */
package com.bravano.vvportal.controller.fragment.singlebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.DialogTool;

public class MenuFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    private View btnPersonal;
    private View btnPrimary;

    public static MenuFragment getInstance() {
        return new MenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.frag_single_menu, container, false);
        setViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        btnPersonal.setOnClickListener(this);
        btnPrimary.setOnClickListener(this);
    }

    private void setViews(View view) {
        btnPersonal = view.findViewById(R.id.btn_single_menu_personal_page);
        btnPrimary = view.findViewById(R.id.btn_single_menu_primary_page);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized here because getDialog().getWindow() is available by onStart, and
        // sizing is repeated every time the dialog starts.
        setDialogSize();
    }

    private void setDialogSize() {
        DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
        Resources resources = getResources();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.single_menu_anim);
        window.setGravity(Gravity.LEFT);
        // Height always fills the screen, and the left gravity set above keeps the panel against
        // the left edge.
        int height = displayMetrics.heightPixels;
        int width;
        if (!MyApplication.isPad) {
            // On phones the width is 70% of the screen, truncated; a 1080 px wide screen gives 756
            // px. Pads use the fixed single_menu_width dimension instead.
            width = (int) (displayMetrics.widthPixels * 0.7);
        } else {
            width = (int) resources.getDimension(R.dimen.single_menu_width);
        }
        window.setLayout(width, height);
    }

    //菜单点击事件
    public interface onSingleMenuClickListener {
        void onPrimaryClick();
        void onPersonalClick();
    }

    private onSingleMenuClickListener mOnSingleMenuClickListener;

    //设置菜单点击事件的接口
    public void setonSingleMenuClickListener(onSingleMenuClickListener listener) {
        this.mOnSingleMenuClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both buttons are locked before the switch so a second quick tap cannot fire another
        // callback before the dismiss. An unknown id also locks them, and nothing here unlocks
        // them again.
        setBtnClickFalse();
        switch (v.getId()) {
            case R.id.btn_single_menu_primary_page:
                // The listener is called before the dismiss, so the host handles the choice while
                // the menu is still attached.
                mOnSingleMenuClickListener.onPrimaryClick();
                dismissAllowingStateLoss();
                break;
            case R.id.btn_single_menu_personal_page:
                mOnSingleMenuClickListener.onPersonalClick();
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    private void setBtnClickFalse() {
        btnPrimary.setClickable(false);
        btnPersonal.setClickable(false);
    }
}

/*
 * Bottom dialog offering camera, photo and cancel buttons; a click disables all three, forwards a
 * camera or photo choice to the listener set by the caller, and dismisses.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;

public class ChangeHeaderFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    private View btnPhoto;
    private View btnCamera;
    private View btnCancel;

    /**
     * Must be set through setOnHeaderClickListener before a camera or photo click, since onClick
     * calls it without a null check.
     */
    private OnHeaderClickListener mOnHeaderClickListener;

    public static ChangeHeaderFragment newInstance() {
        ChangeHeaderFragment frag = new ChangeHeaderFragment();
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.aa_lyf_dialog_change_header, container, false);
        getViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        btnCamera.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Re-enabled on every view creation because onClick disables the buttons.
        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable) {
        btnCamera.setClickable(clickable);
        btnPhoto.setClickable(clickable);
        btnCancel.setClickable(clickable);
    }

    private void getViews(View view) {
        btnCamera = view.findViewById(R.id.aa_lyf_btn_head_dialog_camera);
        btnPhoto = view.findViewById(R.id.aa_lyf_btn_head_dialog_photo);
        btnCancel = view.findViewById(R.id.aa_lyf_btn_head_dialog_cancel);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setBottomDialogSize(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        // Disabling first stops a quick second tap from reaching the listener again before
        // dismissal completes.
        setBtnClickable(false);
        // Cancel has no case of its own, so it only dismisses.
        switch(v.getId()) {
            case R.id.aa_lyf_btn_head_dialog_camera:
                mOnHeaderClickListener.onCameraClick();
                break;
            case R.id.aa_lyf_btn_head_dialog_photo:
                mOnHeaderClickListener.onPhotoClick();
                break;
        }
        dismissAllowingStateLoss();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener l) {
        mOnHeaderClickListener = l;
    }

    public interface OnHeaderClickListener {
        void onCameraClick();
        void onPhotoClick();
    }
}

/*
 * Shows a bottom-sheet picker listing provinces through AdapterProvinceItem. Tapping a row writes
 * that value into tvProvince through onProvinceItemClick. The finish control passes tvProvince's
 * current text to the OnPickerFinishClickListener and then dismisses the dialog. The displayed
 * choice is saved under "data" in onSaveInstanceState and restored when the view is rebuilt.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.clicklistener.OnPickerFinishClickListener;
import com.bravano.vvportal.recyclerview.adapter.AdapterProvinceItem;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceHolder;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;

public class ProvincePickerFragment extends VVPBaseDialogFragment
        implements View.OnClickListener, ProvinceHolder.OnProvinceItemClickListener {

    /**
     * btnFinish is the view found by the picker title id, so tapping the title finishes the pick.
     */
    private TextView btnFinish, tvProvince;
    private RecyclerView rv;

    /**
     * Must be set through setOnPickerFinishClickListener before the finish tap, because it is used
     * without a check.
     */
    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    private Activity mActivity;

    public static ProvincePickerFragment newInstance() {
        return new ProvincePickerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setBottomDialogSize(getDialog(), getResources());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Styled on every device, unlike the other dialogs, which style only on pad.
        DialogTool.initDialogStyle(getDialog(), true);

        View view = inflater.inflate(R.layout.aa_lyf_dialog_province_picker, container, false);

        getViews(view);
        setViews(savedInstanceState);
        setListeners();
        return view;
    }

    private void setViews(Bundle savedInstanceState) {
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // Passing this as the click listener routes row taps to onProvinceItemClick.
        rv.setAdapter(new AdapterProvinceItem(mActivity, this));

        // 恢复保存的省份字段
        if (savedInstanceState != null) {
            String province = savedInstanceState.getString("data");
            // A missing or empty saved value leaves the text the layout provides.
            if (!TextUtils.isEmpty(province)) {
                TextTool.setText(tvProvince, province);
            }
        }
    }

    private void setListeners() {
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        btnFinish = view.findViewById(R.id.aa_lyf_tv_province_picker_title);
        tvProvince = view.findViewById(R.id.aa_lyf_tv_province_picker_province);
        rv = view.findViewById(R.id.aa_lyf_rv_province_picker);
    }

    @Override
    public void onClick(View v) {
        // Disabled so a second tap cannot report twice. It is never re-enabled because the dialog
        // dismisses right after.
        v.setClickable(false);
        // If no row was tapped, this passes whatever text tvProvince still shows from the layout.
        mOnPickerFinishClickListener.onProvincePickerFinishClick(tvProvince.getText().toString());
        dismissAllowingStateLoss();
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        this.mOnPickerFinishClickListener = mListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current choice under the key that setViews reads back.
        outState.putString("data", tvProvince.getText().toString());
    }

    @Override
    public void onProvinceItemClick(String data) {
        TextTool.setText(tvProvince, data);
    }
}

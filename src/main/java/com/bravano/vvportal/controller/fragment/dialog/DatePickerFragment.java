/*
 * Bottom dialog around a DatePicker whose title view acts as the finish button; tapping it formats
 * the chosen date as text, passes it to the listener and dismisses.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.clicklistener.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.DialogTool;

public class DatePickerFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    private DatePicker picker;
    private TextView btnFinish;

    /**
     * Called without a null check, so it must be set before the finish tap.
     */
    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    public static DatePickerFragment newInstance() {
        DatePickerFragment frag = new DatePickerFragment();
        return frag;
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
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.aa_lyf_dialog_date_picker, container, false);
        getViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        // The title view is the tap target for finishing.
        btnFinish = (TextView) view.findViewById(R.id.aa_lyf_tv_date_picker_title);
        picker = (DatePicker) view.findViewById(R.id.aa_lyf_datePicker);
    }

    @Override
    public void onClick(View v) {
        // Blocks repeated taps before dismissal.
        v.setClickable(false);
        // DatePicker months are zero-based, so month index 1 becomes 2 and is padded to "02"; the
        // day is not padded, so day 5 appears as "5".
        int i = picker.getMonth() + 1;
        String month = i < 10 ? "0" + i : String.valueOf(i);
        String date = picker.getYear() + "-" + month + "-" + picker.getDayOfMonth();
        mOnPickerFinishClickListener.onDatePickerFinishClick(date);
        dismissAllowingStateLoss();
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener l) {
        mOnPickerFinishClickListener = l;
    }
}

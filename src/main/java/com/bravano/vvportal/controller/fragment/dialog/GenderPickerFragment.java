/*
 * Bottom dialog with a male/female radio group; the current choice is kept as a localized string
 * and delivered to the listener when the title view is tapped, followed by dismissal.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.clicklistener.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.DialogTool;

public class GenderPickerFragment extends VVPBaseDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private TextView btnFinish;
    private RadioGroup radio;

    /**
     * Holds the localized label, not the radio id; it starts as male in onCreate to match the
     * button preselected in setViews.
     */
    private String gender;
    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    public static GenderPickerFragment newInstance() {
        GenderPickerFragment frag = new GenderPickerFragment();
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gender = getResources().getString(R.string.gender_male);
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
        View view = inflater.inflate(R.layout.aa_lyf_dialog_gender_picker, container, false);
        getViews(view);
        setViews();
        setListeners();
        return view;
    }

    private void setViews() {
        // Checked before the listener is attached in setListeners, so this call does not reach
        // onCheckedChanged; gender is already male from onCreate.
        radio.check(R.id.aa_lyf_gender_male);
    }

    private void setListeners() {
        radio.setOnCheckedChangeListener(this);
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View view) {
        // The title view doubles as the finish button.
        btnFinish = (TextView) view.findViewById(R.id.aa_lyf_tv_gender_picker_title);
        radio = (RadioGroup) view.findViewById(R.id.aa_lyf_gender_radio);
    }

    @Override
    public void onClick(View v) {
        v.setClickable(false);
        // The listener is required, since there is no null check, and it receives resource text
        // whose value depends on the locale.
        mOnPickerFinishClickListener.onGenderPickerFinishClick(gender);
        dismissAllowingStateLoss();
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener l) {
        mOnPickerFinishClickListener = l;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than these two leaves the previous value in place.
        switch (checkedId) {
            case R.id.aa_lyf_gender_male:
                gender = getResources().getString(R.string.gender_male);
                break;
            case R.id.aa_lyf_gender_female:
                gender = getResources().getString(R.string.gender_female);
                break;
        }
    }
}

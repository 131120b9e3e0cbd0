/*
 * Uses a bare ProgressBar as the whole content. DialogTool.initDialogStyle gets getDialog(), which
 * the base class notes is null when the fragment is added into a container instead of being shown
 * with show().
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;

/**
 * A spinner shown while a payment order is being made; the caller shows it and removes it by tag.
 */
public class CustomProgressDialog extends VVPBaseDialogFragment {

    public static CustomProgressDialog newInstance() {
        return new CustomProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), false);
        return new ProgressBar(getActivity());
    }
}

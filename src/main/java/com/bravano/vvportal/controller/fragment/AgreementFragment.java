/*
 * A static page with no arguments and no state: the view is inflated against the container for its
 * layout params but is not attached, since the fragment manager attaches what onCreateView
 * returns.
 */
package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;

/**
 * User agreement page opened from the settings: a scrolling text page whose text is in its layout.
 */
public class AgreementFragment extends VVPBaseFragment {

    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aa_lyf_fragment_agreement, container, false);
    }
}

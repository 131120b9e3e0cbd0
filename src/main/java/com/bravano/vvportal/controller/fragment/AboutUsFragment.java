/*
 * A static page with no arguments: newInstance makes a bare fragment, and onCreateView inflates
 * the layout without attaching it, because the fragment manager attaches the returned view itself.
 */
package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;

/**
 * About page opened from the settings: the text in its layout.
 */
public class AboutUsFragment extends VVPBaseFragment {

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aa_lyf_fragment_about_us, container, false);
    }
}

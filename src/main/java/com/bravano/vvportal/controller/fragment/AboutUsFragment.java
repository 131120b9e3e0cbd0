package com.bravano.vvportal.controller.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.tools.LogTool;

/**
 * About page opened from the settings: the app's name and version over the text in its layout.
 */
public class AboutUsFragment extends VVPBaseFragment {

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_lyf_fragment_about_us, container, false);
        TextView tvVersion = (TextView) view.findViewById(R.id.aa_lyf_tv_about_us_version);
        Context context = inflater.getContext();
        String text = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (version != null) text += " " + version;
        } catch (PackageManager.NameNotFoundException e) {
            LogTool.logE(e);
        }
        tvVersion.setText(text);
        return view;
    }
}

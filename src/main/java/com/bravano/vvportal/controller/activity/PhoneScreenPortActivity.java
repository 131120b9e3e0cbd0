/*
 * Forces portrait orientation through ScreenTool in onCreate for every subclass on devices where
 * MyApplication.isPad is false.
 */
package com.bravano.vvportal.controller.activity;

import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.tools.ScreenTool;

public class PhoneScreenPortActivity extends VVPBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MyApplication.isPad) {
            ScreenTool.setScreenPort(this);
        }
    }
}

/*
 * Only inflates the splash layout after the base class's onCreate; everything the splash does
 * beyond that lives in BookshelfBaseActivity.
 */
package com.bravano.vvportal.controller.activity;

import android.os.Bundle;

import com.bravano.vvportal.R;

/**
 * Launcher splash. BookshelfBaseActivity sets up the device token and the guest user, keeps this
 * screen up about 3 s and then starts the home screen of the app type (or closes the app when the
 * user cannot be set up).
 */
public class WelcomeActivity extends BookshelfBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }
}

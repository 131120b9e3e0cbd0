package com.bravano.vvportal.controller;

import android.app.Fragment;

/**
 * Base of the app's page fragments (platform fragments, added through getFragmentManager or
 * getChildFragmentManager).
 */
public class VVPBaseFragment extends Fragment {
}

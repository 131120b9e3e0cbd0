package com.bravano.vvportal.controller;

import android.app.DialogFragment;

/**
 * Base of the app's dialogs. On a pad they are shown with show() as dialogs; on a phone
 * WorkerPopupFragment adds them into R.id.container_vvp_frag_with_title, and a DialogFragment
 * added into a container shows its view in place with no Dialog (getDialog() is null there).
 */
public class VVPBaseDialogFragment extends DialogFragment {
}

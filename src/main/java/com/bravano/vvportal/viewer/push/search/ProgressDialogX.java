/*
 * A progress dialog subclass adding nothing to ProgressDialog; it gives the book search its own
 * dialog type.
 */
package com.bravano.vvportal.viewer.push.search;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while the viewer searches the book page by page.
 */
public class ProgressDialogX extends ProgressDialog {

	public ProgressDialogX(Context context) {
		super(context);
	}
}

/*
 * Resolves a resource id from its type and name in the context's own package at run time.
 */
package com.bravano.vvportal.viewer.push.common;

import android.content.Context;

/**
 * Looks up resource ids by type and name at run time (0 when there is no such resource).
 */
public class MResource {

	public static int getIdByNames(Context context, String type, String name) {
		// getIdentifier takes the name before the type, and the package name limits the lookup to
		// this app's resources.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}

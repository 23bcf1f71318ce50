/*
 * Stand-in for the Crashlytics crash-report service, which cannot be had here: start() records
 * nothing and sends nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}

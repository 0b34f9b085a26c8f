package org.apache.cordova.api;

import android.util.Log;

/**
 * Stand-in for Cordova 2's LOG: writes through android.util.Log.
 */
public class LOG {
	public static void v(String tag, String s) {
		Log.v(tag, s);
	}
}

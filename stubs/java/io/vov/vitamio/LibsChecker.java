package io.vov.vitamio;

import android.app.Activity;

/**
 * Stand-in for Vitamio's LibsChecker (Vitamio is a native video decoder, not rebuilt here):
 * reports whether the decoder library is ready for the activity to play video.
 */
public class LibsChecker {

	public static boolean checkVitamioLibs(Activity ctx) {
		return Vitamio.isInitialized(ctx.getApplicationContext());
	}
}

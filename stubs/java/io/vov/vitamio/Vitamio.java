package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for Vitamio's library entry point (Vitamio is a native video decoder, not rebuilt
 * here). The stand-in MediaPlayer decodes with the platform's own codecs, so there are no native
 * decoders to unpack and the library is always ready.
 */
public class Vitamio {

	public static boolean isInitialized(Context context) {
		return true;
	}
}

package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for Vitamio's MediaController (part of a native video decoder library, not rebuilt
 * here): a plain, empty view the app attaches to the VideoView and keeps hidden.
 */
public class MediaController extends FrameLayout {

	public MediaController(Context context) {
		super(context);
	}
}

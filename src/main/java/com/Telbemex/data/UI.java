package com.Telbemex.data;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

/**
 * Layout sizes for pictures shown across the screen.
 */
public class UI {
	/** The screen's width, and the height that keeps the picture's ratio. */
	public static LinearLayout.LayoutParams getLayoutParams(Bitmap bm, int screenWidth) {
		int height = bm.getHeight() * screenWidth / Math.max(1, bm.getWidth());
		return new LinearLayout.LayoutParams(screenWidth, height);
	}
}

package com.dralaren.document.codec;

import android.graphics.Bitmap;

/**
 * One page of a CodecDocument: its size, and the page drawn into a bitmap of a given size.
 */
public interface CodecPage {
	public int getWidth();

	public int getHeight();

	/**
	 * The page drawn to fit width x height, keeping its proportions; null when it cannot be drawn.
	 */
	public Bitmap getBitmap(int width, int height);

	/**
	 * Frees the page; bitmaps it has drawn stay usable.
	 */
	public void recycle();
}

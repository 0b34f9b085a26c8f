/*
 * Callback with one method, onImageTouched, run when an image is touched.
 */
package com.Telbemex.data;

public interface OnImageTouchedListener
{
	abstract void onImageTouched();
}

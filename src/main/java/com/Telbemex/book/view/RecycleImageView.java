package com.Telbemex.book.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for a book's page bitmaps: it frees the bitmap it shows when it leaves the window,
 * and draws nothing while that bitmap has already been recycled by the page cache.
 */
public class RecycleImageView extends ImageView {

	public RecycleImageView(Context context) {
		super(context);
	}

	public RecycleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Bitmap getBitmap() {
		Drawable d = getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Bitmap b = getBitmap();
		setImageDrawable(null);
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap b = getBitmap();
		if (b != null && b.isRecycled()) {
			return;
		}
		super.onDraw(canvas);
	}
}

/*
 * Abstract page-turning view that declares what a concrete turner must supply: touch handling,
 * screen size, the two page bitmaps, corner position, drag direction and animation abort, with the
 * DRAG_TO_* codes shared by subclasses.
 */
package com.Telbemex.book.turnview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

public abstract class PageView extends View {
	public static final int DRAG_TO_NONE = 0;
	public static final int DRAG_TO_LEFT = 2;
	public static final int DRAG_TO_RIGHT = 1;

	public PageView(Context con) {
		super(con);
	}

	public abstract boolean doTouchEvent(MotionEvent evt);

	public abstract void setScreen(int w, int h);

	public abstract void setBitmaps(Bitmap b1, Bitmap b2);
	public abstract void calcCornerXY(float x, float y);	public abstract int DragToRight();

	public abstract boolean canDragOver();
	public abstract void abortAnimation();
}

/*
 * A grid that lays out all its rows at full height and paints a ruled background behind its
 * children: a white line and a gray line every 80 pixels.
 */
package com.Telbemex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyNestGridView extends GridView {
	private Bitmap background;

	public MyNestGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the size in 30 bits, so MAX_VALUE >> 2 is the largest AT_MOST bound.
		// The grid then measures to the height of all its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		int top = 0;

		int count = getChildCount();
		if (count > 0) {
			top = getChildAt(0).getTop();
		}
		int backgroundHeight = 80;
		int width = getWidth();
		int height = getHeight();

		Paint paint = new Paint();
		// Lines start at the first child's top, which goes negative as the grid scrolls, so the
		// rules move with the items. super then draws the children over them.
		for (int y = top; y < height; y = y + backgroundHeight) {

			paint.setColor(Color.WHITE);
			canvas.drawLine(0, y, width, y, paint);
			paint.setColor(Color.GRAY);
			canvas.drawLine(0, y + 1, width, y + 1, paint);
		}
		super.dispatchDraw(canvas);
	}

}

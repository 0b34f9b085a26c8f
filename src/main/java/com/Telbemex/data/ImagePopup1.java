/*
 * Shows a bitmap in one shared full-screen PopupWindow whose custom view scales the bitmap to the
 * display, fitting width first and then height. The popup and the bitmap to draw are static, so
 * every call for the same Activity reuses one window and only swaps the bitmap it draws.
 */
package com.Telbemex.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class ImagePopup1 {

	public static PopupWindow pop = null;

	private static Bitmap curBm = null;

	/**
	 * 打开本地图片。
	 * 
	 * @param ctx
	 * @param imageview
	 * @param bm
	 */
	public static void show(Context ctx, View imageview, final Bitmap bm) {

		// The context must be an Activity, or this cast throws ClassCastException.
		Activity ma = (Activity) ctx;
		Display display = ma.getWindowManager().getDefaultDisplay();
		final int height = display.getHeight();
		final int width = display.getWidth();
		// Only the first call for an Activity builds the view, so later calls keep drawing with
		// that first display size. A tap releases the popup.
		curBm = bm;
		// A new view and popup are built when none exists or when the existing view belongs to a
		// different context.
		if (pop == null || pop.getContentView().getContext() != ctx) {
			// 构造一个用来填充popup的View
			View view = new View(ctx) {

				@Override
				protected void onDraw(Canvas canvas) {
					// Reading the static bitmap at draw time lets a later call swap the image and
					// just invalidate.
					Bitmap bm = curBm;
					int w = width;
					// Fits the width first, then the height. Example: display 1080x1920 and bitmap
					// 500x1000 give h = 2160, which is over 1920, so h = 1920 and w =
					// 500*1920/1000 = 960.
					int h = bm.getHeight() * w / bm.getWidth();
					if (h > height) {
						h = height;
						w = bm.getWidth() * h / bm.getHeight();
					}
					// Black fills the area the scaled bitmap leaves uncovered, since the bitmap is
					// drawn from the top-left corner.
					canvas.drawColor(Color.BLACK);
					canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm
							.getHeight()), new RectF(0, 0, w, h), null);
				}
			};
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pop.dismiss();
					pop = null;
				}

			});
			pop = new PopupWindow(view);
		}

		// When the popup is already showing, invalidating redraws it with the new bitmap;
		// otherwise it is shown first and then sized to the whole display.
		if (pop.isShowing()) {
			pop.getContentView().invalidate();
			pop.update(0, 0, width, height);
		} else {
			pop.showAtLocation(imageview, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
			pop.update(0, 0, width, height);
		}
	}
}

/*
 * Draws one bitmap through a Matrix that starts fitted and centred and is then changed by
 * gestures. Clearing fitted, by a new bitmap or a size change, makes the next onDraw refit, so a
 * zoom or pan lasts until then. Touches reach the scale detector first and go to the gesture
 * detector only while no pinch is in progress.
 */
package com.Telbemex.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap fitted to the view; it zooms with two fingers, moves with one, and a tap tells
 * the listener.
 */
public class ZoomableImageView extends View {
	private Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private boolean fitted = false;
	private OnImageTouchedListener listener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			public boolean onScale(ScaleGestureDetector d) {
				// Each factor multiplies onto the matrix around the fingers' midpoint, with no
				// lower or upper limit on the zoom.
				matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				invalidate();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				// Returning true on the down event lets the detector receive the rest of the
				// gesture.
				return true;
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx and dy give how far the finger moved since the last call, with the sign
				// opposite to the drag, hence the negation.
				matrix.postTranslate(-dx, -dy);
				invalidate();
				return true;
			}

			public boolean onSingleTapUp(MotionEvent e) {
				if (listener != null) listener.onImageTouched();
				return true;
			}
		});
	}

	public void setOnImageTouchedListener(OnImageTouchedListener l) {
		listener = l;
	}

	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		fitted = false;
		invalidate();
	}

	private void fit() {
		matrix.reset();
		// For example, a 1000x500 bitmap in a 500x500 view gives scale min(0.5, 1) = 0.5. That
		// draws it at 500x250 and shifts it down by (500 - 250) / 2 = 125.
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		fitted = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitted = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before layout the width is 0, and fitting then would give a zero scale.
		if (bitmap == null || getWidth() == 0) return;
		if (!fitted) fit();
		canvas.drawBitmap(bitmap, matrix, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
		return true;
	}
}

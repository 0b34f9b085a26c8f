package com.dralaren.document.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.dralaren.document.models.ZoomModel;

/**
 * A strip of ticks that rolls under a sideways drag and sets the zoom of its ZoomModel: a drag
 * of 200 pixels to the right zooms in by 1x.
 */
public class ZoomRoll extends View {
	private static final float PIXELS_PER_ZOOM = 200f;
	private static final int TICK_SPACE = 10;
	private static final int HEIGHT = 48;

	private final ZoomModel zoomModel;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX;

	public ZoomRoll(Context context, ZoomModel zoomModel) {
		super(context);
		this.zoomModel = zoomModel;
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(20);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(HEIGHT, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float zoom = zoomModel.getZoom();
		// The ticks move with the zoom, so the strip seems to roll under the finger.
		float offset = (zoom * PIXELS_PER_ZOOM) % TICK_SPACE;
		int h = getHeight();
		for (float x = offset; x < getWidth(); x += TICK_SPACE) {
			canvas.drawLine(x, h / 4, x, h * 3 / 4, paint);
		}
		String text = String.format("x%.1f", zoom);
		canvas.drawText(text, getWidth() - paint.measureText(text) - 4, h - 4, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			zoomModel.setZoom(zoomModel.getZoom() + (event.getX() - lastX) / PIXELS_PER_ZOOM);
			lastX = event.getX();
			invalidate();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}

/*
 * A bottom-aligned horizontal strip holding a ZoomRoll built on the given ZoomModel;
 * toggleZoomControls switches it between shown and gone, and each switch starts a 500 ms vertical
 * slide.
 */
package com.dralaren.document.views;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.dralaren.document.events.BringUpZoomControlsListener;
import com.dralaren.document.models.ZoomModel;

public class PageViewZoomControls extends LinearLayout implements
		BringUpZoomControlsListener {

	public PageViewZoomControls(Context context, ZoomModel zoomModel) {
		super(context);

		// This runs before layout, so getWidth() is 0 here and the slide goes from 0 to 0.
		show();

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.BOTTOM);

		ZoomRoll legacyControls = new ZoomRoll(context, zoomModel);
		addView(legacyControls);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void toggleZoomControls() {
		if (getVisibility() == View.VISIBLE) {
			hide();
		} else {
			show();
		}
	}

	public void show() {
		fade(View.VISIBLE, getWidth(), 0.0f);
	}

	public void hide() {
		fade(View.GONE, 0.0f, getWidth());
	}

	/**
	 * The width serves as the vertical offset: with width 300, show slides from 300 to 0 and hide
	 * from 0 to 300.
	 */
	private void fade(int visibility, float startY, float endY) {
		Animation anim = new TranslateAnimation(0.0f, 0.0f, startY, endY);
		anim.setDuration(500);
		startAnimation(anim);
		setVisibility(visibility);
	}
}

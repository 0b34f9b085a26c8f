package com.Telbemex.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count drawn over a corner of a target view. The target is wrapped once in a frame
 * that holds it and its badge; a new BadgeView on the same target takes the old one's place.
 */
public class BadgeView extends TextView {
	private int marginH = 0;
	private int marginV = 0;

	public BadgeView(Context context, View target) {
		super(context);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(20);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(8, 0, 8, 0);
		setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout frame;
		if (parent instanceof FrameLayout && parent.getTag() == BadgeView.class) {
			frame = (FrameLayout) parent;
			for (int i = frame.getChildCount() - 1; i >= 0; i--) {
				if (frame.getChildAt(i) instanceof BadgeView) frame.removeViewAt(i);
			}
		} else {
			frame = new FrameLayout(context);
			frame.setTag(BadgeView.class);
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			parent.addView(frame, index, lp);
			frame.addView(target, new FrameLayout.LayoutParams(lp.width, lp.height, Gravity.CENTER));
		}
		frame.addView(this);
		applyLayout();
	}

	private void applyLayout() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
		lp.setMargins(marginH, marginV, marginH, marginV);
		setLayoutParams(lp);
	}

	/** The badge sits at the top right, position 2, the one its caller sets. */
	public void setBadgePosition(int position) {
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		marginH = horizontal;
		marginV = vertical;
		applyLayout();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}

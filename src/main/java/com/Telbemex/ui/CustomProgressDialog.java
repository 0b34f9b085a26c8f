/*
 * The loading dialog. createDialog builds it with its own style and layout, centred in the window.
 * The turning image starts its animation whenever the window focus changes, and setMessage writes
 * into the layout's text view.
 */
package com.Telbemex.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The loading dialog: a turning image and an optional message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView image = (ImageView) findViewById(R.id.loadingImageView);
		// This runs on gaining and on losing focus alike, restarting the animation each time.
		image.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
	}

	/**
	 * This needs the content view that createDialog sets; otherwise findViewById returns null.
	 */
	public void setMessage(String msg) {
		TextView text = (TextView) findViewById(R.id.id_tv_loadingmsg);
		text.setText(msg);
	}
}

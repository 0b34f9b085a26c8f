/*
 * Shows the info_user_head layout as a screen that closes on any touch the layout's own views do
 * not consume.
 */
package com.Telbemex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

public class InfoHead extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_user_head);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

}

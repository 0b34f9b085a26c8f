package com.Telbemex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Telbemex.MainFrame;

/**
 * Dialog-style screen; it closes on Cancel, on a touch outside its panel, or together with
 * MainFrame.instance on confirm.
 */
public class Exit extends Activity {
	private LinearLayout layout_2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);

		layout_2 = (LinearLayout) findViewById(R.id.exit_layout);
		// A click listener makes the panel consume touches, so only touches outside it reach
		// onTouchEvent and close the dialog.
		layout_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Toast.makeText(getApplicationContext(), "Exit?", 0).show();

			}
		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void exitbutton1(View v) {
		finish();
	}

	/**
	 * Closes this dialog first, then the activity held in MainFrame.instance, so both screens go
	 * away together.
	 */
	public void exitbutton0(View v) {
		finish();
		MainFrame.instance.finish();

	}

}

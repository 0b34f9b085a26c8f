package com.Telbemex.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.data.ViewerPreferences;

/**
 * The logout confirmation of the settings tab. Confirming forgets the stored user and closes the
 * main screen, so the next start asks for a sign-in; cancelling or a touch outside just closes.
 */
public class ExitFromSettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog_from_settings);
		// A click listener makes the panel keep its touches, so only touches outside it close.
		findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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

	public void exitbutton0(View v) {
		new ViewerPreferences(this).removeUser();
		finish();
		if (MainFrame.instance != null)
			MainFrame.instance.finish();
	}
}

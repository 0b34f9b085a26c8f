/*
 * Dialog-style exit screen. Its title comes from the "title" extra when that is not blank, and
 * rtnCode comes from the "rtnCode" extra, default 0. A touch that reaches the activity closes it.
 * exitbutton1 closes without a result, and exitbutton0 returns rtnCode with "rtn" set to false.
 */
package com.Telbemex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Telbemex.R;

public class ExitForBack extends Activity {
	private LinearLayout layout;
	int rtnCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog_for_back);
		String title = getIntent().getStringExtra("title");
		rtnCode = getIntent().getIntExtra("rtnCode", 0);
		if (title != null && title.trim().length() > 0)
			setTitle(title);

		layout = (LinearLayout) findViewById(R.id.exit_layout2);
		// swallow clicks inside the dialog so they don't reach onTouchEvent
		layout.setOnClickListener(new View.OnClickListener() {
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

	/**
	 * An overload taking String, so the call in onCreate writes into the layout's title TextView,
	 * not the window title.
	 */
	public void setTitle(String t) {
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(t);
	}

	public void exitbutton1(View v) {
		this.finish();
	}

	public void exitbutton0(View v) {
		Intent data = new Intent();
		data.putExtra("rtn", false);
		setResult(rtnCode, data);
		this.finish();
	}
}

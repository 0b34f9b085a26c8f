/*
 * Asks the user to pick local or server and returns the choice as a boolean "result" extra with
 * result code 1012: the local button and the Back key give true, the server button gives false.
 * The activity adds itself to the application's activities list on create and removes itself on
 * destroy.
 */
package com.Telbemex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;

public class answer_select_open extends Activity
{
	private final int RESULT_OPEN = 1012;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_select_open_dialog);

		Button btnLocal = (Button) findViewById(R.id.btnLocal);
		Button btnServer = (Button) findViewById(R.id.btnServer);
		
		btnLocal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				close(true);
			}
		});

		btnServer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				close(false);
			}
		});
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.add(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back is treated as choosing local, not as a cancel.
			close(true);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void close(boolean rtn)
	{
			Intent data = new Intent();
			data.putExtra("result", rtn);
			// Both choices return the same code, so callers must read the "result" extra to know
			// which was picked.
			setResult(RESULT_OPEN,data);
			finish();	
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.remove(this);
	}
}

/*
 * Offers a choice between two buttons and returns it to the caller, with result code 9009, as the
 * boolean extra "result", then finishes. The activity adds itself to the application's activities
 * list on creation and removes itself on destroy.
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

public class notice_select_open extends Activity
{
	private final int RESULT_VERSION = 9009;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_select_dialog);
		Button btnLocal, btnServer;
		btnLocal = (Button) findViewById(R.id.btnLocal);
		btnServer = (Button) findViewById(R.id.btnServer);
		btnLocal.setOnClickListener(new  android.view.View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				close(false);
			}
			
		});
		btnServer.setOnClickListener(new android.view.View.OnClickListener(){
			
			@Override
			public void onClick(View v)
			{
				close(true);
			}
		});

		AndbookApp app = (AndbookApp) getApplication();
		app.activities.add(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key counts as the server choice and returns true, just as btnServer does.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			close(true);
		else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	private void close(boolean rtn)
	{
		Intent data = new Intent();
		data.putExtra("result", rtn);
		setResult(RESULT_VERSION, data);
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

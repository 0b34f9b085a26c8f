/*
 * Small activity that asks whether to open locally or from the server and returns that choice to
 * its caller. The local button and the back key both finish with result code 1012 and a boolean
 * extra "result" of true, while the server button sends false. The activity adds itself to the
 * app's activities list when created and removes itself when destroyed.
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

public class live_select_open extends Activity {

	private final int RESULT_OPEN = 1012;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_select_open_dialog);
		
		Button btnLocal = (Button) findViewById(R.id.btnLocal);
		Button btnServer = (Button) findViewById(R.id.btnServer);
		
		btnLocal.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				close(true);
			}
		});
		
		btnServer.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				close(false);
			}
		});
		

		// 获取全局的app对象
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.add(this);
	}
	
	public boolean onKeyDown(int iKeyCode, KeyEvent event) {
		boolean bReturn = true;
		switch (iKeyCode) {
		// Back returns true after close, so it always answers "local" and skips the default back
		// handling.
		case KeyEvent.KEYCODE_BACK: {
			close(true);
			break;
		}
		default: {
			bReturn = super.onKeyDown(iKeyCode, event);
			break;
		}
		}
		return bReturn;
	}

	private void close(boolean rtn) {
		Intent data = new Intent();
		data.putExtra("result", rtn);
		setResult(RESULT_OPEN, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 获取全局的app对象
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.remove(this);
	}

}

/*
 * Shows a two-button choice between opening locally or from the server and returns it to the
 * caller. The result code is 1012, and the boolean extra "result" is true for local and false for
 * server. Back counts as local. The activity adds itself to app.activities on create and removes
 * itself on destroy.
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

public class download_select_open extends Activity  {
	
    /**
     * Passed as the result code itself rather than RESULT_OK, so the caller must compare against
     * 1012.
     */
    private final int RESULT_OPEN  = 1012;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_select_open_dialog);
		Button btnLocal = (Button) findViewById(R.id.btnLocal);
		Button btnServer = (Button) findViewById(R.id.btnServer);
		//本地打开
		btnLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close(true);
			}
		});
		//服务器打开
		btnServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close(false);
			}
		});
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.add(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;		
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns true, the same answer as the local button.
			close(true);
			break;		
		default:
			result = super.onKeyDown(keyCode,event);
	        break;		
		}	
		return result;
	}
	/**
	 * Sets the result before finish() so the caller receives it in onActivityResult.
	 */
	private void close(boolean rtn){
		Intent data = new Intent();
		data.putExtra("result", rtn);
		setResult(RESULT_OPEN, data);
		finish();
	}
	
	protected void onDestroy(){
		super.onDestroy(); 
        AndbookApp app = (AndbookApp) getApplication();	    
	    app.activities.remove(this);
	}
	
}

/*
 * Asks the user to choose between local and server and returns the choice as the boolean extra
 * "result" with result code 9004. The local button returns false; the server button or the back
 * key returns true. The activity adds itself to the application's activities list on create and
 * removes itself on destroy.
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

public class version_select_open extends Activity {
	private final int RESULT_VERSION=9004;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_select_dialog);
		
		Button btnLocal=(Button) findViewById(R.id.btnLocal);
		Button btnServer=(Button) findViewById(R.id.btnServer);
		
		btnLocal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				close(false);
			}});
		 
		btnServer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				close(true);
			}});
		
		AndbookApp app=(AndbookApp) this.getApplication();
		app.activities.add(this);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn=true;
		// Back is answered as a server choice. Returning true keeps the default back handling from
		// also running.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			close(true);
		}else
			rtn=super.onKeyDown(keyCode, event);
		return rtn;
	}

	private void close(boolean rtn) {
		Intent data = new Intent();
		data.putExtra("result",rtn);
		setResult(RESULT_VERSION, data);
		finish();
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		AndbookApp app=(AndbookApp) this.getApplication();
		app.activities.remove(this);
	}
}

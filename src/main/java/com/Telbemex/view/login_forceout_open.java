/*
 * Shown when the user is forced offline, with two ways out. One choice deletes the stored user
 * through ViewerPreferences.removeUser and finishes both this screen and MainFrame.instance. The
 * other choice, and the back key too, schedules the app's launch intent to fire one second later
 * through AlarmManager and then ends the process with System.exit(0). The activity adds itself to
 * app.activities when created and removes itself when destroyed.
 */
package com.Telbemex.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.ViewerPreferences;

// 强制下线对话框
public class login_forceout_open extends Activity {

	private final int RESULT_VERSION = 9007;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_forceout_dialog);

		Button btnLocal = (Button) this.findViewById(R.id.btnLocal);
		Button btnServer = (Button) this.findViewById(R.id.btnServer);

		
		// 删除用户记录，退出程序
		btnLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close(false);
			}

		});
		
		// 重启应用程序
		btnServer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close(true);
			}

		});
		AndbookApp app=(AndbookApp)this.getApplication();
		app.activities.add(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back takes the restart path, not the path that removes the stored user.
			close(true);
			
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}

		return rtn;
	}
	
	private void close(boolean rtn){
		//如果用户确认，则一秒后重启应用程序
		if (rtn){
			Intent intent = getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			// FLAG_ONE_SHOT lets this pending intent fire only once.
			PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			// The RTC alarm is set for the current time plus 1000 ms, so the launch intent fires
			// after System.exit has ended this process.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, restartIntent);
			System.exit(0);

			
		}else{
			ViewerPreferences vp=new ViewerPreferences(this);
			vp.removeUser();
			this.finish();
			// Finishing the static MainFrame.instance as well closes the main screen along with
			// this dialog.
			MainFrame.instance.finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		AndbookApp app=(AndbookApp)this.getApplication();
		app.activities.remove(this);
	}
	

}

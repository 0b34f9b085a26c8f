/*
 * Shows a full-screen splash, stores the screen size in the application, and then signs in before
 * opening MainFrame. Without a saved user it opens login_activity and waits for its result. With a
 * saved user it logs in on a background thread. Worker threads and the login result report to
 * mHandler through message codes: 20 means a user is ready and configs are fetched next, 0 means
 * configs loaded and MainFrame opens, -21 means login failed and the login screen is shown again,
 * and -1 means offline and a confirmation dialog appears. The signed-in user is passed from the
 * worker threads to the handler through the andUser field.
 */
package com.Telbemex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.view.login_activity;

import java.util.Date;

public class SplashActivity extends Activity {


	@SuppressWarnings("deprecation")
	@TargetApi(7)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		viewerPreferences = new ViewerPreferences(this);
		AndbookApp app = (AndbookApp) getApplicationContext();
		Display display = getWindowManager().getDefaultDisplay();
		app.setScreenWidth(display.getWidth());
		app.setScreenHeight(display.getHeight());

		setContentView(R.layout.splash);
		app.activities.add(this);


	}
	
	
	public ViewerPreferences viewerPreferences;
	/**
	 * Serves both as the request code for the login screen and as the result code that screen must
	 * return for its answer to be read.
	 */
	private final int RESULT_PASSWORD = 1001;
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		
		
		
		final User u = viewerPreferences.getUser();
		if(u == null) {
			startLogin();
		}else {
			getUser(u);
		}
		
	}
	private void startLogin(){
		Intent intent = new Intent();
		intent.setClass(this, login_activity.class);
		startActivityForResult(intent, RESULT_PASSWORD);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.remove(this);

	}


	/**
	 * The result is read only when both codes are 1001 and data is present; any other result
	 * leaves the splash open with nothing further started. A false "result" ends the app. A true
	 * one takes the user from the application and continues through message 20.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (RESULT_PASSWORD == requestCode
				&& resultCode == RESULT_PASSWORD)
		{
			if (data != null) {
				boolean rtn = data.getBooleanExtra("result", false);
				if (!rtn) {
					finish();
					System.exit(0);
				} else {
					AndbookApp app = (AndbookApp) getApplicationContext();
					andUser= app.getUser_2();

					mHandler.sendEmptyMessage(20);
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	
	
		/**
		 * The app id is set before the download because the config request for this user runs
		 * after it. Success posts 0 to open MainFrame, and any exception posts -1 to offer offline
		 * mode.
		 */
		private void getConfigs(final User u) {
			new Thread() {
				@Override
				public void run() {
					try {
						Constant.appid = u.getAppid();
						Config.downloadConfigs(SplashActivity.this, u);
						mHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						mHandler.sendEmptyMessage(-1);
						e.printStackTrace();
					}
				}
			}.start();
		}
	private User andUser = null;
	/**
	 * Whole days since the last login are counted by truncation. For example, 29.9 days gives 29
	 * and is still accepted, while 30 days or no recorded login sends -21 to require a fresh
	 * login.
	 */
	private void offlineUser(final User user) {
		new Thread() {
			public void run() {
				try {
					Date lastlogin = viewerPreferences.getLoginTime();
					Date now = new Date();
					
					int dd = 0;
					if(lastlogin!=null) {
						 dd = (int)((now.getTime()
						        - lastlogin.getTime())/86400000);
					}
					if(lastlogin==null || dd>=30) {
						mHandler.sendEmptyMessage(-21);
					}else {
						AndbookApp app = (AndbookApp) getApplicationContext();
						app.setUser(user);
						loadPersonalData(user);
						andUser = user;
						mHandler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(-21);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Logs in again with the stored credentials. A null result means the login was rejected (-21).
	 * An exception instead falls back to the stored user and app id and offers offline mode (-1),
	 * so no network call is needed for that path.
	 */
	private void getUser(final User user) {
		new Thread() {
			public void run() {
				try {
					AndbookApp app = (AndbookApp) getApplicationContext();

					String userid = user.getUserid();
					String userpass = user.getPassword();
					User u = User.login(SplashActivity.this, userid, userpass);
					
					
					if (u == null) {
						mHandler.sendEmptyMessage(-21);
						return;
					}

					app.setUser(u);
					loadPersonalData(u);
					andUser = u;
					mHandler.sendEmptyMessage(20);
				} catch (Exception e) {
					AndbookApp app = (AndbookApp) getApplicationContext();
					
					app.setUser(user);
					app.setAppid(user.getAppid());
					
					mHandler.sendEmptyMessage(-1);
					
					
					
				}
			}
		}.start();
	}
	private void loadPersonalData(User user) {
		user.getPersonal(SplashActivity.this);
	}
	/**
	 * Created on the main thread, so every message is handled on the UI thread even when it is
	 * sent from the worker threads above.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0: {
					Intent intent = new Intent().setClass(SplashActivity.this,
							MainFrame.class);
					intent.putExtra("tabidx", 2);
					startActivity(intent);
					finish();
				}
					break;
				case 20: {
					// With no user, a toast is shown and the method returns, so configs are not
					// fetched and super.handleMessage is skipped.
					if(andUser == null) {
						C.showToast(SplashActivity.this, "用户登录失败");
						return;
					}
					getConfigs(andUser);
				}
					break;
				
				case -21:
				{
					C.showToast(SplashActivity.this, "用户登录失败无法使用");
					startLogin();
				}
					break;
				// Cancel ends the app. Confirm opens MainFrame with tab index 3 and an offline
				// flag, and the splash itself stays open.
				case -1: {
					C.showToast(SplashActivity.this,
							"没有联网,您处于离线模式");
					new AlertDialog.Builder(SplashActivity.this)
							.setIcon(R.drawable.ic_launcher).setTitle("请确认")
							.setMessage(R.string.network_desc)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
											System.exit(0);
										}
									})
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Intent intent = new Intent()
													.setClass(
															SplashActivity.this,
															MainFrame.class);
											intent.putExtra("tabidx", 3);
											intent.putExtra("offline", 1);
											startActivity(intent);
										}
									}).show();
				}
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * Back finishes the splash and ends the process at once, even while a login or config thread
	 * is still running.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

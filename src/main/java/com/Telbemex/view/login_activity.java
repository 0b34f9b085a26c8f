/*
 * Takes a user id and password, checks them on a background thread, and reports the outcome to the
 * starting activity through setResult with code 1001 and a boolean "result" extra. isOk starts
 * each attempt: it shows the progress dialog in pd and runs User.login with the md5 of the
 * password. On success it stores the user in AndbookApp, loads favourite, recent and up data, and
 * saves the user to ViewerPreferences. Only mHandler on the main thread reacts to MSG_LOGIN_OK or
 * MSG_LOGIN_ERROR, dismissing pd and then closing or showing an error.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.IO;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;

public class login_activity extends Activity {
	private EditText mPassEdit, mUserEdit;// 密码输入框、用户名输入框
	/**
	 * Never reset, so failed attempts add up for the life of this activity; the Done key counts
	 * the same as the OK button.
	 */
	private int count = 0;			// 记录尝试登录次数
	private final int RESULT_PASSWORD = 1001;

	public CustomProgressDialog pd;

	public ViewerPreferences viewerPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_password);
		viewerPreferences = new ViewerPreferences(this);
		Button btnOk = (Button) this.findViewById(R.id.btnOk);
		Button btnClose = (Button) this.findViewById(R.id.btnClose);
		mPassEdit = (EditText) findViewById(R.id.edit_password);	// 密码框
		mUserEdit = (EditText) findViewById(R.id.edit_userid);		// 用户名
		
		// 键盘自动弹起
		mUserEdit.setFocusable(true);
		mUserEdit.requestFocus();
		mUserEdit.setFocusableInTouchMode(true);
		
		/**
		 * 登录按钮
		 */
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isOk();
			}

		});
		
		/**
		 * 推出程序
		 */
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close(false);
			}

		});

		/**
		 * If the user press Done button on the keyboard,this program will treat
		 * this event as the user has click OK button on the screen.
		 */
		mUserEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Next on the user field moves to an emptied password field; returning false lets
				// the keyboard's own handling of the action still run.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mPassEdit.requestFocus();
					mPassEdit.setText("");
				}
				return false;
			}
		});
		mPassEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					isOk();
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back dismisses any showing progress dialog before closing with a false result, so no
			// dialog is left over the finished activity.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			close(false);
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}

		return rtn;
	}

	private void close(boolean rtn) {
		// The result code is RESULT_PASSWORD for both success and failure; callers tell them apart
		// only by the boolean "result" extra.
		Intent data = new Intent();
		data.putExtra("result", rtn);
		setResult(RESULT_PASSWORD, data);
		finish();
	}

	/**
	 * 读取个人信息
	 * @param user 用户
	 */
	private void loadPersonalData(User user) {
		// favorite
		user.getFavorite(this);
		// recent
		user.getRecent(this);
		// up
		user.getUp(this);
	}

	/**
	 * 以访客身份登录
	 */
	@SuppressWarnings("unused")
	private void isGuest() {

		// 显示一个加载框
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}

		Thread t = new Thread() {
			public void run() {
				// give the information to the data module.
				AndbookApp app = (AndbookApp) getApplicationContext();
				User user = new User();
				user.setUserid("0");
				user.setAppid(app.getAppid());
				user.setTruename("访客");
				user.setRole(0);
				app.setUser(user);
				
				viewerPreferences.addUser(user);
				mHandler.sendEmptyMessage(Constant.MSG_LOGIN_OK);
			}
		};

		t.start();

	}

	private void isOk() {
		count++;
		// 如果尝试登录超过5次，拒绝继续登录
		if (count > 5) {
			C.showToast(this, "输入超过最大次数，无法输入");
			close(false);
		} else {

			// 如果加载框为空
			if (pd == null) {
				pd = CustomProgressDialog.createDialog(this);
				pd.show();
			
				// 加载框按键事件
				pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
						boolean reg = false;
						// Back while the login runs dismisses the dialog and closes with result
						// false, the same as the close button.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (pd != null) {
								pd.dismiss();
								pd = null;

							}
							close(false);
							reg = true;
						}
						return reg;
					}

				});

			}

			// Both texts are read here on the UI thread and captured as finals, since the worker
			// thread below only sees these copies.
			final String pass = mPassEdit.getText().toString();
			final String userid = mUserEdit.getText().toString();
			
			// 线程验证密码
			Thread t = new Thread() {
				public void run() {
					try {
						// Runs off the UI thread. The outcome reaches the screen only through
						// mHandler: MSG_LOGIN_OK for success, MSG_LOGIN_ERROR for failure.
						User user = User.login(login_activity.this, userid, IO.md5(pass));

						if (user != null) { // 成功
							// give the information to the data module.
							AndbookApp app = (AndbookApp) getApplicationContext();
							app.setUser(user);
							
							// 加载个人信息：收藏、最近、顶
							loadPersonalData(user);
							// Set after the personal data loads, so the record passed to addUser
							// carries the md5 of the typed password, never the password itself.
							user.setPassword(IO.md5(pass));
							viewerPreferences.addUser(user);
							mHandler.sendEmptyMessage(Constant.MSG_LOGIN_OK);

						} else {
							mHandler.sendEmptyMessage(Constant.MSG_LOGIN_ERROR);
						}

					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(Constant.MSG_LOGIN_ERROR);
					}
				}
			};

			t.start();

		}
	}
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case Constant.MSG_LOGIN_OK: {
					
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					// A true result tells the caller the login worked and the user is now set in
					// AndbookApp.
					close(true);
				}
					break;
				case Constant.MSG_LOGIN_ERROR: {
					// 密码错误
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(login_activity.this, "密码或账号错误，请重新输入 ");
					// Focus goes back to the user id field so the next attempt can start there;
					// count keeps its value.
					mUserEdit.requestFocus();
				}
					break;

				default:
					break;

				}
			}
			super.handleMessage(msg);
		};
	};

}

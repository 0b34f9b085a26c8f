/*
 * Asks for a password passed in the "password" extra and returns a boolean "result" extra, true
 * only when the entry equals the trimmed expected text. OK and the keyboard's done action both
 * check the entry; Close and Back return false. The sixth check closes with false without
 * comparing. The activity adds itself to the application's activities list on create and removes
 * itself on destroy.
 */
package com.Telbemex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;

public class answer_password_activity extends Activity
{
    private EditText mEdit;
	private String mPassword = null;
	private int count = 0;
	/**
	 * Every outcome returns this same code; callers tell success from failure by the "result"
	 * extra.
	 */
	private final int RESULT_PASSWORD = 1010;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_details_password);
		mPassword = getIntent().getStringExtra("password");
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		Button btnClose = (Button) findViewById(R.id.btnClose);
		mEdit = (EditText) findViewById(R.id.edit_password);
		
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				isOk();
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				close(false);
			}
		});
		
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,KeyEvent arg2)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					isOk();
				}
				// Returning false leaves the editor's default done handling in place.
				return false;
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
			// Back goes through close so the caller always receives a result.
			close(false);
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
			setResult(RESULT_PASSWORD,data);
			finish();
	}
	
	private void isOk()
	{
		// Counted before the check, so attempts one to five are compared and the sixth press
		// closes with false. Only the expected text is trimmed: expected "abc " matches typed
		// "abc", but typed "abc " fails.
		count++;
		// 最多允许输入 5 次
		if(count>5)
		{
			C.showToast(answer_password_activity.this, "输入超过最大次数，无法输入");
			close(false);
			return;
		}
		
		String pass = mEdit.getText().toString();
		if (pass.equals(mPassword.trim()))
		{
			close(true);
		} 
		else
		{
			C.showToast(answer_password_activity.this, "密码错误，请重新输入");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.remove(this);
	}
}

/*
 * Profile screen: both back handlers simply close it, and head_xiaohei opens InfoHead on top of
 * it.
 */
package com.Telbemex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class InfoUser extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_user);
	}

	public void btn_back(View v) {
		finish();

	}
	
	public void btn_back_send(View v) {
		finish();

	}

	public void head_xiaohei(View v) {

		Intent intent = new Intent();
		intent.setClass(this, InfoHead.class);
		startActivity(intent);
	}
}

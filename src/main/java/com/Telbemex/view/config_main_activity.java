/*
 * Builds the management screen as a full activity, wiring each button in the config_list layout to
 * another screen. The notice and check-in buttons are enabled and wired only when Config.getForms
 * contains a form with id "memberDialog" or "checkin". The download button works only when
 * Config.isDownload allows it; otherwise its row is made invisible but keeps its space. Favorite,
 * recent, pay and logout are always wired, and the Back key is swallowed so this screen can only
 * be left through its buttons.
 */
package com.Telbemex.view;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Telbemex.R;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.Config;
import com.Telbemex.data.Form;

import java.util.ArrayList;

public class config_main_activity extends BaseActivity {
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static Context context; 
	private Button mBtnNotice = null;
	private Button mBtnCheckin = null;
	private Button mBtnFavorite = null;
	private Button mBtnRecent = null;
	private Button mBtnDownload = null;
	private Button mBtnPay = null;
	private Button mBtnLogout = null;

	private static LocalActivityManager manager; 
	private static LinearLayout container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_list);
		context = this; 
 
		initHead();

		tv_head.setText("管理中心");
		btn_leftTop.setVisibility(View.INVISIBLE);
		btn_rightTop.setVisibility(View.INVISIBLE);

		mBtnNotice = (Button)findViewById(R.id.btnNotice);
		mBtnCheckin = (Button) findViewById(R.id.btnCheckin);
		mBtnFavorite = (Button) findViewById(R.id.btnFavorite);
		mBtnRecent = (Button) findViewById(R.id.btnRecent);
		mBtnDownload = (Button) findViewById(R.id.btnDownload);
		mBtnPay = (Button) findViewById(R.id.btnPay);
		mBtnLogout = (Button) findViewById(R.id.btnLogout);
		
		Button btnName = (Button)findViewById(R.id.btnUserName);
		// Without Config.andUser the name button keeps the text from the layout.
		if (Config.andUser != null) {
			btnName.setText("欢迎：" + Config.andUser.getUserid());
		}
		
		// Each of isNotice, isCheckin and isDownload reloads its data from Config on every call;
		// here each runs once per onCreate.
		if (!isNotice()) {
			mBtnNotice.setEnabled(false);
		} else {
			mBtnNotice.setEnabled(true);
			mBtnNotice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					intent = new Intent(config_main_activity.this, contact_grid_activity.class);
					startActivity(intent);
				}
			});
		}

		if (!isCheckin()) {
			mBtnCheckin.setEnabled(false);
		} else { 
			mBtnCheckin.setEnabled(true);
			mBtnCheckin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					intent = new Intent(config_main_activity.this, class_list_activity.class);
					startActivity(intent);
				}
			});
		}
		
		mBtnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(config_main_activity.this, favorite_product_list_activity.class);
				startActivity(intent);
			}
		});

		mBtnRecent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(config_main_activity.this, recent_product_list_activity.class);
				startActivity(intent);
			}
		});
		
		// INVISIBLE hides the download row but leaves its space in the layout.
		if (!isDownload()) {
			mBtnDownload.setEnabled(false);
			RelativeLayout r = (RelativeLayout)findViewById(R.id.layout_btnDownload);
			r.setVisibility(View.INVISIBLE);
		} else {
			mBtnDownload.setEnabled(true);
			mBtnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					intent = new Intent(config_main_activity.this, DownLoadActivity.class);
					startActivity(intent);
				}
			});
		}
		
		// The pay button opens the settings screen config_set_activity.
		mBtnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(config_main_activity.this, config_set_activity.class);
				startActivity(intent);
			}
		});
		mBtnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(config_main_activity.this, ExitFromSettings.class);
				startActivity(intent);
			}
		});
	}

	// Swallows Back; other keys go to the default dispatch
	@Override   
	public boolean dispatchKeyEvent (KeyEvent  event) {
		// Because of the short-circuit, super never sees Back, so the default back handling that
		// would close the activity never runs.
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}	

	/**
	 * Linear scan that returns true at the first form whose id is "checkin"; an empty form list
	 * gives false.
	 */
	boolean isCheckin() {
		ArrayList<Form> forms = Config.getForms(this);
		for (int i = 0; i < forms.size(); i++) {
			Form f = forms.get(i);
			if (f.getFormid().equals("checkin")) {
				return true;
			}
		}
		return false;
	}
	
	boolean isNotice() {
		ArrayList<Form> forms = Config.getForms(this);
		for (int i = 0; i < forms.size(); i++) {
			Form f = forms.get(i);
			if (f.getFormid().equals("memberDialog")) {
				return true;
			}
		}
		return false;
	}
	
	boolean isDownload() {
		return Config.isDownload(this);
	}
}

/*
 * Presents a three-way download-state picker and returns the choice to the starting activity
 * through setResult. onCreate passes the incoming "state" extra to createAttrView, which checks
 * the matching button and then wires addStateListenEvent. The first selection change returns the
 * chosen button's tag as "state" and finishes; back or an unconsumed touch closes the picker
 * without a result.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Telbemex.R;
import com.Telbemex.data.BaseActivity;

import org.json.JSONException;

public class filter_download_list_activity extends BaseActivity {
	private int mState = -1;
	/**
	 * Result code 2008 keeps this picker's result apart from the answer and live pickers, which
	 * both use 1008.
	 */
	private final int RESULT_FILTER = 2008;

	private void addStateListenEvent(RadioGroup rg) {
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {

				int btnid = group.getCheckedRadioButtonId();
				Integer attrvalue = null;
				// Generated child ids are positive; -1 (nothing checked) leaves attrvalue null, so
				// "state" is put as a null Integer.
				if (btnid > 0) {
					RadioButton rb = (RadioButton) findViewById(btnid);
					attrvalue = (Integer) rb.getTag();
				}
				Intent data = new Intent();
				data.putExtra("state", attrvalue);
				setResult(RESULT_FILTER, data);
				finish();

				return;
			}
		});
	}

	@SuppressLint("NewApi")
	private void createAttrView(int state) throws JSONException {

		LinearLayout layout = (LinearLayout) findViewById(R.id.filter_product_layout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				80);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		RadioGroup stategroup = new RadioGroup(this);
		stategroup.setId(0);

		RadioButton radioStateAll = new RadioButton(this);
		RadioButton radioStateUnComplete = new RadioButton(this);
		RadioButton radioStateComplete = new RadioButton(this);
	
		stategroup.addView(radioStateAll, params);
		stategroup.addView(radioStateUnComplete, params);
		stategroup.addView(radioStateComplete, params);
		layout.addView(stategroup, params2);

		radioStateAll.setButtonDrawable(R.layout.radiobutton);
		radioStateUnComplete.setButtonDrawable(R.layout.radiobutton);		
	    radioStateComplete.setButtonDrawable(R.layout.radiobutton);
		// The dialog theme's text is light; the panel is white.
		radioStateAll.setTextColor(Color.BLACK);
		radioStateUnComplete.setTextColor(Color.BLACK);
		radioStateComplete.setTextColor(Color.BLACK);
	  	    
		
		
		radioStateAll.setText("全部");
		radioStateAll.setTag(-1);
		
		radioStateUnComplete.setText("下载中");
	    radioStateUnComplete.setTag(0);
	    
	    radioStateComplete.setText("已下载");
	    // Tags -1, 0 and 1 follow the button order here, unlike the answer picker.
	    radioStateComplete.setTag(1);
	    
	    
		// Example: state 1 checks radioStateComplete. Anything except 0 or 1, including an absent
		// key read as 0's neighbour -1, falls to radioStateAll; an absent key reads as 0 and
		// checks radioStateUnComplete.
		if (state == 0) {
			
			radioStateUnComplete.setChecked(true);
		}
		else if (state == 1) {
			
			radioStateComplete.setChecked(true);
		}
	
		else
			radioStateAll.setChecked(true);

		
		// Registered only after the preselection, otherwise setChecked above would return a result
		// and finish immediately.
		addStateListenEvent(stategroup);
		return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filter_answer_top_right);
		subtype_main_activity.appView = this;

		Intent intent = getIntent();
		mState = intent.getExtras().getInt("state");

		try {
			createAttrView(mState);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// KEYCODE_BACK finishes without calling setResult, so the caller receives RESULT_CANCELED
		// with no data.
		if (keyCode == 4) {
			finish();

			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs only for touches no child view consumes, such as outside the radio buttons.
		finish();
		
		return true;
	}

}

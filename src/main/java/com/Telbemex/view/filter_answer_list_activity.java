/*
 * Shows a picker of four assignment states as a radio group and returns the chosen state to the
 * activity that started it. onCreate reads the current state from the "state" extra and hands it
 * to createAttrView, which builds the buttons, checks the one matching that state and only then
 * attaches the listener from addStateListenEvent. The first change of selection puts the chosen
 * button's integer tag into a result Intent under "state" and finishes. The back key, or a touch
 * that no child view consumes, finishes without setting a result.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Telbemex.R;
import com.Telbemex.data.BaseActivity;

import org.json.JSONException;

public class filter_answer_list_activity extends BaseActivity {
	private int mState = -1;
	/**
	 * Passed to setResult as the result code in place of RESULT_OK, so the receiving
	 * onActivityResult has to compare against 1008.
	 */
	private final int RESULT_FILTER = 1008;

	private void addStateListenEvent(RadioGroup rg) {
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {

				// The buttons get no explicit id; RadioGroup assigns one to each child as it is
				// added. A value of -1 means nothing is checked, and the "state" extra is then
				// null.
				int btnid = group.getCheckedRadioButtonId();
				Integer attrvalue = null;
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
		RadioButton radioStateCommit = new RadioButton(this);

		stategroup.addView(radioStateAll, params);
		stategroup.addView(radioStateUnComplete, params);
		stategroup.addView(radioStateComplete, params);
		stategroup.addView(radioStateCommit, params);
		layout.addView(stategroup, params2);

		radioStateAll.setButtonDrawable(R.layout.radiobutton);
		radioStateUnComplete.setButtonDrawable(R.layout.radiobutton);		
	    radioStateComplete.setButtonDrawable(R.layout.radiobutton);
	    radioStateCommit.setButtonDrawable(R.layout.radiobutton);

		
		
		radioStateAll.setText("全部");
		// Tags are the values returned as "state": -1 for all, then 0, 2 and 1. The third and
		// fourth buttons carry 2 and 1, so the tag is not the button's position.
		radioStateAll.setTag(-1);
		
		radioStateUnComplete.setText("未完成作业");
	    radioStateUnComplete.setTag(0);
	    
	    radioStateComplete.setText("已批阅作业");
	    radioStateComplete.setTag(2);
	    
	    radioStateCommit.setText("已提交作业");
	    radioStateCommit.setTag(1);
	    
	    
		// Example: state 2 checks radioStateComplete. Any value other than 0, 1 or 2, including
		// -1, checks radioStateAll.
		if (state == 0) {
			
			radioStateUnComplete.setChecked(true);
		}
		else if (state == 2) {
			
			radioStateComplete.setChecked(true);
		}
		else if (state == 1) {
			
			radioStateCommit.setChecked(true);
		}
		else
			radioStateAll.setChecked(true);

		
		// Attached after the initial check so that preselecting a button does not fire the
		// listener and close the picker at once.
		addStateListenEvent(stategroup);
		return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filter_answer_top_right);
		subtype_main_activity.appView = this;

		Intent intent = getIntent();
		// An absent "state" key reads as 0 and preselects radioStateUnComplete.
		mState = intent.getExtras().getInt("state");

		try {
			createAttrView(mState);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is KeyEvent.KEYCODE_BACK.
		if (keyCode == 4) {
			finish();

			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		
		return true;
	}

}

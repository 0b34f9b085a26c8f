/*
 * Offers a picker for live-session states (all, not started, in progress, ended) and returns the
 * selection to the starting activity. onCreate feeds the "state" extra to createAttrView, which
 * builds four buttons, checks the one for that state and attaches the listener afterwards. The
 * first selection change sends the chosen tag back under "state" and finishes. Back or an
 * unconsumed touch closes the picker without a result.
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

public class filter_live_list_activity  extends BaseActivity{
	private int mState = -1;
	/**
	 * The same result code as filter_answer_list_activity, so only the request code tells their
	 * results apart.
	 */
	private final int RESULT_FILTER = 1008;

	private void addStateListenEvent(RadioGroup rg) {
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {

				int btnid = group.getCheckedRadioButtonId();
				Integer attrvalue = null;
				// When no button is checked, getCheckedRadioButtonId returns -1 and the extra is
				// sent as null.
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
		RadioButton radioStateUnstart = new RadioButton(this);
		RadioButton radioStatePlay = new RadioButton(this);
		RadioButton radioStateComplete = new RadioButton(this);
		

		stategroup.addView(radioStateAll, params);
		stategroup.addView(radioStateUnstart, params);
		stategroup.addView(radioStatePlay, params);
		stategroup.addView(radioStateComplete, params);
		layout.addView(stategroup, params2);

		radioStateAll.setButtonDrawable(R.layout.radiobutton);
		radioStateUnstart.setButtonDrawable(R.layout.radiobutton);		
	    radioStateComplete.setButtonDrawable(R.layout.radiobutton);
	    radioStatePlay.setButtonDrawable(R.layout.radiobutton);
		
		
		radioStateAll.setText("全部");
		// The all button returns -2 here, not the -1 used by the other pickers.
		radioStateAll.setTag(-2);
		
		radioStateUnstart.setText("未开始");
	    radioStateUnstart.setTag(0);
	    
	    radioStateComplete.setText("已结束");
	    radioStateComplete.setTag(2);
	    
	    radioStatePlay.setText("进行中");
	    radioStatePlay.setTag(1);
	    
	    
		// Only 0, 1 and 2 select a specific button, so -2, -1 or any other value preselects
		// radioStateAll. Example: state 1 checks radioStatePlay, the third button.
		if (state == 0) {
			
			radioStateUnstart.setChecked(true);
		}
		else if (state == 1) {
			
			radioStatePlay.setChecked(true);
		}
		else if (state == 2) {
			
			radioStateComplete.setChecked(true);
		}
		
	
		else
			radioStateAll.setChecked(true);

		
		// Comes after the preselection so that restoring the current state does not immediately
		// finish the activity.
		addStateListenEvent(stategroup);
		return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filter_answer_top_right);
		subtype_main_activity.appView = this;

		Intent intent = getIntent();
		// A missing "state" key yields 0, which preselects radioStateUnstart.
		mState = intent.getExtras().getInt("state");

		try {
			createAttrView(mState);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == 4) {
			finish();

			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Closing on an unconsumed touch returns RESULT_CANCELED, since setResult was never
		// called.
		finish();
		
		return true;
	}

}

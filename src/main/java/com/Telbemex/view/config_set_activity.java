/*
 * Shows a settings screen whose four toggles mirror values kept in ViewerPreferences, and writes
 * each toggle change straight back to those preferences. The toggles are first set from the stored
 * values and only then get their listeners, so opening the screen writes nothing. The logout
 * button and the back key both just close the screen.
 */
package com.Telbemex.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.Telbemex.R;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.ViewerPreferences;

public class config_set_activity extends BaseActivity {

	//定义上下文对象
	public static Context context;
	
	private ToggleButton mBtnRecent = null;
	private ToggleButton mBtnIcon = null;
	private ToggleButton mBtnOffline = null;
	private ToggleButton mBtnAnswer = null;
	private Button mBtnExit = null;
	ViewerPreferences vp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.config_set);
		context = this;
		vp = new ViewerPreferences(this);
		
		initHead();
		tv_head.setText("管理");
		btn_leftTop.setVisibility(View.INVISIBLE);
		btn_rightTop.setVisibility(View.INVISIBLE);
		
		mBtnRecent = (ToggleButton)findViewById(R.id.tbRecent);
		mBtnIcon = (ToggleButton)findViewById(R.id.tbIcontype); 
		mBtnOffline = (ToggleButton)findViewById(R.id.tbOffline); 
		mBtnAnswer = (ToggleButton)findViewById(R.id.tbAnswerscope);
		// Each toggle is checked only for one exact stored value (recent shown, icon type 1,
		// offline 1, answer scope -1); any other stored value shows it unchecked.
		if( vp.isShowRecent()){
			mBtnRecent.setChecked(true);
		}else{
			mBtnRecent.setChecked(false);
		}
		if(vp.iconType() == 1 ){
			mBtnIcon.setChecked(true);
		}else{
			mBtnIcon.setChecked(false);
		}
		if(vp.getOffline() == 1){
			mBtnOffline.setChecked(true);
		}else{
			mBtnOffline.setChecked(false);
		}
		// Unchecking this toggle later stores 0, so a stored scope other than -1 or 0 is replaced
		// with 0 on the first change.
		mBtnAnswer.setChecked(vp.getAnswerListScope() == -1);
		
		mBtnExit = (Button)this.findViewById(R.id.btnLogout);
		mBtnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config_set_activity.this.finish();
			}
		});
        
        // The listeners are attached after the initial setChecked calls above, so restoring state
        // fires no callback and causes no preference writes.
        mBtnRecent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {  
                // The button already holds this state when the callback runs, and
                // CompoundButton.setChecked does nothing when the state is unchanged, so this call
                // does not fire the listener again.
                mBtnRecent.setChecked(isChecked);  
                if(isChecked){
                	vp.showRecent();
                }else{
                	vp.hideRecent();
                } 
            }  
        });  
        
        mBtnIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {  
                mBtnIcon.setChecked(isChecked);  
                if(isChecked){
                	vp.setIconType(1);
                }else{
                	vp.setIconType(0);
                } 
            }  
        });  
        
        mBtnOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {  
                mBtnOffline.setChecked(isChecked);  
                if(isChecked){
                	vp.setOffline(1);
                }else{
                	vp.setOffline(0);
                } 
            }  
        });  
        
        mBtnAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {  
                mBtnAnswer.setChecked(isChecked);  
                if(isChecked){
                	vp.setAnswerListScope(-1);
                }else{
                	vp.setAnswerListScope(0);
                } 
            }  
        });  
	} 
	
	/**
	 * The back key closes the screen and returns true to mark the event as handled; every other
	 * key goes to the default handling and returns its result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();  
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}

/*
 * Base activity that registers itself in AndbookApp.activities from onCreate to onDestroy and
 * closes on Back.
 */
package com.Telbemex.data;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

public class BaseActivity extends Activity{

    protected Button btn_leftTop,btn_rightTop;
    protected TextView tv_head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndbookApp app = (AndbookApp)getApplication();
        app.activities.add(this);
    }

    /**
     * Call after setContentView, since findViewById returns null until the layout holding these
     * ids is set.
     */
    protected void initHead(){
        btn_leftTop = (Button)findViewById(R.id.btn_leftTop);
        btn_rightTop = (Button)findViewById(R.id.btn_rightTop);
        tv_head = (TextView)findViewById(R.id.tv_head);
    }


    /**
     * Back finishes the activity and consumes the key; every other key goes to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){

			finish();
			return true;
		}
		else {

			return   super.onKeyDown(keyCode,event);
		}

	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndbookApp app = (AndbookApp)getApplication();
        app.activities.remove(this);
    }

}

package com.Telbemex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.Telbemex.R;
import com.Telbemex.data.Constant;

/**
 * The grading list's top-right popup. Each entry returns 1092 with an int "rtn": 1 待批阅 (back to
 * the answers waiting for grading), 2 筛选 (filter), 3 布置任务 (assign a paper). A touch outside
 * the panel closes it with no result.
 */
public class exam_answer_page_top_menu extends Activity {
	private static final int[] ENTRIES = { R.id.layout_check, R.id.layout_type, R.id.layout_task };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_answer_top_right_dialog);

		// A click listener makes the panel keep its touches, so only touches outside it close.
		findViewById(R.id.main_dialog_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		for (int i = 0; i < ENTRIES.length; i++) {
			final int rtn = i + 1;
			findViewById(ENTRIES[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("rtn", rtn);
					setResult(Constant.SUB_MENU_CODE, intent);
					finish();
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}

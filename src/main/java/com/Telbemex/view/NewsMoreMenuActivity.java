package com.Telbemex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.Telbemex.R;
import com.Telbemex.data.Constant;

/**
 * The news filter popup. Each entry returns the caller's "rtnCode" (1093) with an int "rtn":
 * 1 all, 2 IT, 3 财经, 4 体育, 5 通知 (the list filters by type rtn - 1). A touch outside the panel
 * closes it with no result.
 */
public class NewsMoreMenuActivity extends Activity {
	private static final int[] ENTRIES = { R.id.layout_all, R.id.layout_it, R.id.layout_cj,
			R.id.layout_ty, R.id.layout_notice };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showMenu();
	}

	protected void showMenu() {
		showMenu(R.layout.news_more_menu, ENTRIES, getIntent().getIntExtra("rtnCode", Constant.NEWS_MORE_MENU));
	}

	/** Shows the layout; its entry i returns code with "rtn" i + 1. */
	protected void showMenu(int layout, int[] entries, final int code) {
		setContentView(layout);

		// A click listener makes the panel keep its touches, so only touches outside it close.
		findViewById(R.id.main_dialog_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		for (int i = 0; i < entries.length; i++) {
			final int rtn = i + 1;
			findViewById(entries[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("rtn", rtn);
					setResult(code, intent);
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

package com.Telbemex.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.Waits;

/** Steps on the homework screens that several tests take: the list tab, a row, a question page. */
class Homework {
	/** The homework tab once the list has loaded, refreshed from the stand-in by a pull. */
	static answer_list_frame list(MainFrame main) throws Exception {
		main.setTabItem(2);
		answer_list_frame list = (answer_list_frame) main.getSupportFragmentManager().getFragments().get(2);
		Waits.until(() -> list.pd == null);
		MyListView rows = (MyListView) list.getView().findViewById(R.id.my_listview);
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 2000, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 2000, 0));
		Waits.until(() -> list.pd == null);
		return list;
	}

	/** Shows the rows in that state, as the filter returns it. */
	static void show(MainFrame main, answer_list_frame list, int state) throws Exception {
		list.getView().findViewById(R.id.btn_rightTop).performClick();
		shadowOf(main).receiveResult(Host.nextStarted(main), 1008, new Intent().putExtra("state", state));
		Waits.until(() -> list.pd == null);
	}

	/** Row k as the list shows it. */
	static View row(answer_list_frame list, int k) {
		MyListView rows = (MyListView) list.getView().findViewById(R.id.my_listview);
		return rows.getAdapter().getView(k + 1, null, rows);
	}

	static int rows(answer_list_frame list) {
		ListAdapter a = ((MyListView) list.getView().findViewById(R.id.my_listview)).getAdapter();
		return a.getCount() - 2;
	}

	/** Taps the row with that title; returns the intent it starts. */
	static Intent tap(MainFrame main, answer_list_frame list, String title) throws Exception {
		MyListView rows = (MyListView) list.getView().findViewById(R.id.my_listview);
		for (int k = 0; k < rows(list); k++) {
			if (title.equals(text(row(list, k), R.id.title))) {
				rows.performItemClick(null, k + 1, 0);
				return Host.nextStarted(main);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The paper screen the intent starts, once its pages are shown. */
	static answer_page_activity open(Intent intent) throws Exception {
		answer_page_activity page = Host.start(intent, answer_page_activity.class);
		Waits.until(() -> page.mPagerAdapter != null);
		return page;
	}

	/** Turns to page n and returns its view. */
	static View page(answer_page_activity page, int n) throws Exception {
		((ViewPager) page.findViewById(R.id.tabpager)).setCurrentItem(n);
		Waits.until(() -> page.views.get(n) != null);
		return page.views.get(n);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}

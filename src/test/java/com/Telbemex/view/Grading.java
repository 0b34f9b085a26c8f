package com.Telbemex.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.Waits;
import com.Telbemex.data.Subtype;

import java.util.ArrayList;
import java.util.List;

/** Steps on the teacher's screens that several tests take: the grading list, the course and chapter pickers, the paper shelf. */
class Grading {
	/** The grading tab once its list has loaded, refreshed from the stand-in by a pull. */
	static exam_answer_list_frame list(MainFrame main) throws Exception {
		main.setTabItem(2);
		exam_answer_list_frame list = (exam_answer_list_frame) main.getSupportFragmentManager().getFragments().get(2);
		Waits.until(() -> list.pd == null);
		MyListView rows = (MyListView) list.getView().findViewById(R.id.my_listview);
		Object before = rows.getAdapter().getCount() > 2 ? rows.getAdapter().getItem(1) : null;
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 2000, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 2000, 0));
		Waits.until(() -> rows.getAdapter().getCount() > 2 && rows.getAdapter().getItem(1) != before);
		return list;
	}

	/** The rows' state lines ("试卷:<title>; <state>;用时:<n>秒"), top down. */
	static List<String> rows(exam_answer_list_frame list) {
		MyListView rows = (MyListView) list.getView().findViewById(R.id.my_listview);
		ListAdapter a = rows.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int k = 1; k < a.getCount() - 1; k++) {
			out.add(Homework.text(a.getView(k, null, rows), R.id.txtType));
		}
		return out;
	}

	/**
	 * Answers the course picker the caller started, and then its chapter picker; delivers the
	 * choice to the caller and returns it.
	 */
	static Intent pick(Activity caller, String course, String chapter) throws Exception {
		Intent ask = Host.nextStarted(caller);
		exam_subtype_shelf_activity courses = Host.start(ask, exam_subtype_shelf_activity.class);
		AdapterView<?> grid = (AdapterView<?>) courses.findViewById(R.id.bookShelf);
		for (int i = 0; i < grid.getCount(); i++) {
			if (((Subtype) grid.getItemAtPosition(i)).getSubtype().equals(course)) {
				grid.performItemClick(null, i, 0);
			}
		}
		Intent ask2 = Host.nextStarted(courses);
		directory_paper_list_activity chapters = Host.start(ask2, directory_paper_list_activity.class);
		AdapterView<?> list = (AdapterView<?>) chapters.findViewById(R.id.my_listview);
		Waits.until(() -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			if (((directory_paper_list_activity.ViewHolder) list.getItemAtPosition(i)).attrvalue.equals(chapter)) {
				list.performItemClick(null, i, 0);
			}
		}
		shadowOf(courses).receiveResult(ask2, shadowOf(chapters).getResultCode(), shadowOf(chapters).getResultIntent());
		Intent choice = shadowOf(courses).getResultIntent();
		shadowOf(caller).receiveResult(ask, shadowOf(courses).getResultCode(), choice);
		return choice;
	}

	/** The paper shelf, started from the grading tab, showing that course's papers of that chapter. */
	static exam_paper_shelf_activity shelf(MainFrame main, String course, String chapter) throws Exception {
		Grading.list(main).getView().findViewById(R.id.btn_rightBottom).performClick();
		exam_paper_shelf_activity shelf = Host.follow(main, exam_paper_shelf_activity.class);
		pick(shelf, course, chapter);
		AdapterView<?> papers = (AdapterView<?>) shelf.findViewById(R.id.gridview01);
		Waits.until(() -> papers.getCount() > 0);
		return shelf;
	}
}

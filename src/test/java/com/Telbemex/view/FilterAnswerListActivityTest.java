/*
 * Checks the homework filter from the student's side. The list's top-right button starts the
 * filter with the current state ticked, and tapping 已批阅作业 finishes it. Handing the filter's result
 * to the main frame reloads the list to show graded homework only. One graded paper is expected,
 * marked with the aw_check1 icon.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterAnswerListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void picksGradedHomeworkForTheList() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_list_frame list = Homework.list(main);
		list.getView().findViewById(R.id.btn_rightTop).performClick();
		Intent pick = Host.nextStarted(main);
		filter_answer_list_activity filter = Host.start(pick, filter_answer_list_activity.class);
		// The states are the radio buttons in the first child of the filter panel; child 1 is
		// ticked when the list has not yet been filtered.
		RadioGroup states = (RadioGroup) ((ViewGroup) filter.findViewById(R.id.filter_product_layout)).getChildAt(0);
		assertTrue(((RadioButton) states.getChildAt(1)).isChecked());
		assertEquals("已批阅作业", ((RadioButton) states.getChildAt(2)).getText().toString());
		states.getChildAt(2).performClick();
		assertTrue(filter.isFinishing());

		// The filter's result code and intent are delivered by hand to the main frame, using the
		// intent that started the filter, and the list then reloads.
		shadowOf(main).receiveResult(pick, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		Waits.until(() -> list.pd == null);
		assertEquals("作业列表[已批阅]", text(list.getView(), R.id.tv_head));
		assertEquals(1, Homework.rows(list));
		assertEquals("Java预习作业", text(Homework.row(list, 0), R.id.title));
		// Compares the resource id the drawable was created from, so the icon is checked without
		// comparing bitmaps.
		assertEquals(R.drawable.aw_check1, shadowOf(((ImageView) Homework.row(list, 0).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
	}
}

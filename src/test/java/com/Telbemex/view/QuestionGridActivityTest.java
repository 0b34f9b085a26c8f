/*
 * Checks the answer sheet's overview grid for homework Java第一次作业. Answering one question, opening
 * the grid and checking cell colours shows which questions are answered. Tapping a cell sends the
 * grid's result back to the answer page, which moves to that question.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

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
public class QuestionGridActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void marksAnsweredQuestionsAndJumpsToTheTappedOne() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_page_activity page = Homework.open(Homework.tap(main, Homework.list(main), "Java第一次作业"));
		((ViewGroup) Homework.page(page, 0).findViewById(R.id.layout_qt_options)).getChildAt(1).performClick();
		// btn_leftBottom starts the overview, and the test starts the grid itself from that
		// intent.
		page.findViewById(R.id.btn_leftBottom).performClick();
		Intent overview = Host.nextStarted(page);
		question_grid_activity grid = Host.start(overview, question_grid_activity.class);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		// The cells are built on a worker thread.
		Waits.until(() -> cells.getAdapter().getCount() > 0);
		assertEquals(5, cells.getAdapter().getCount());
		// An answered cell is #8BC53F and an unanswered one is white.
		assertEquals(Color.parseColor("#8BC53F"), background(cells, 0));
		assertEquals(Color.WHITE, background(cells, 1));

		cells.performItemClick(null, 3, 0);
		// Cell 3 is returned as the grid's result; the answer page then shows question 4 of 5.
		shadowOf(page).receiveResult(overview, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		assertEquals("4/5", text(page.getWindow().getDecorView(), R.id.tv_head));
	}

	/**
	 * Builds cell i from the adapter and reads tv_item's background, which must be a
	 * ColorDrawable.
	 */
	static int background(GridView cells, int i) {
		View cell = cells.getAdapter().getView(i, null, cells);
		return ((ColorDrawable) cell.findViewById(R.id.tv_item).getBackground()).getColor();
	}
}

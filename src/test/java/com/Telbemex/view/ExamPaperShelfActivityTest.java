/*
 * Checks the teacher's paper shelf, which lists the papers of the course and chapter chosen
 * through Grading's pickers. The top-right button reopens the pickers, and choosing 全部 widens the
 * grid from three papers to four. Picking one chapter again then shows that the grid keeps its old
 * rows until the loader's result has been handled.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamPaperShelfActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsThePapersOfTheCourseAndChapterPicked() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		exam_paper_shelf_activity shelf = Grading.shelf(main, "Java入门", "第一章");
		assertEquals("Java入门试卷资料", text(shelf.getWindow().getDecorView(), R.id.tv_head));
		assertEquals(Arrays.asList("Java预习作业", "Java第一次作业", "Java小测验"), titles(shelf));

		shelf.findViewById(R.id.btn_rightTop).performClick();
		Grading.pick(shelf, "Java入门", "全部");
		Waits.until(() -> titles(shelf).size() == 4);
		assertEquals("Java第二章练习", titles(shelf).get(3));

		// Back to one chapter: the grid, read before the loader's message is taken, still has the rows it was told of.
		shelf.findViewById(R.id.btn_rightTop).performClick();
		Grading.pick(shelf, "Java入门", "第一章");
		// Joins each thread whose class is an inner class of the shelf activity, so the background
		// load has ended before the grid is read; each join waits at most 20 seconds.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(exam_paper_shelf_activity.class.getName() + "$"))
				t.join(20000);
		assertEquals(4, titles(shelf).size());
		// Only when the queued result is processed on the main looper does the grid drop to the
		// chapter's three papers.
		Waits.until(() -> titles(shelf).size() == 3);
	}

	/**
	 * Builds each cell fresh from the adapter and reads its title, so the result follows the
	 * adapter's count rather than the cells laid out on screen.
	 */
	static List<String> titles(exam_paper_shelf_activity shelf) {
		AdapterView<?> grid = (AdapterView<?>) shelf.findViewById(R.id.gridview01);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			out.add(text(grid.getAdapter().getView(i, null, grid), R.id.title));
		}
		return out;
	}
}

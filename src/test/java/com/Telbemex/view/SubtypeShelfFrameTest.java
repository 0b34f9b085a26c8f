/*
 * Robolectric tests of the course shelf tab of MainFrame. Each test signs in through Host, uses
 * shelf to wait until the grid's adapter holds the expected number of subtypes, then clicks the
 * grid or a title bar button and checks the rows, toasts and intents that follow. The picker
 * activities are started from the intent MainFrame sent. Their result is handed back with
 * receiveResult, so the shelf reacts as it would after a real pick.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubtypeShelfFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** The course shelf tab once its grid holds count subtypes. */
	static GridView shelf(MainFrame main, int count) throws Exception {
		// If several shelf fragments are attached, the last one found wins; if there is none, grid
		// stays null and the wait condition below dereferences it.
		GridView grid = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof subtype_shelf_frame) {
				grid = (GridView) f.getView().findViewById(R.id.bookShelf);
			}
		}
		// The copy is needed because a lambda may only capture effectively final locals, and grid
		// is assigned inside the loop.
		GridView shelf = grid;
		// The grid may still be filling after sign-in, so the count is polled rather than read
		// once.
		Waits.until(() -> shelf.getAdapter().getCount() == count);
		return shelf;
	}

	@Test
	public void showsEachSubtypeWithCoverAndProgressAndOpensItsLessons() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		GridView grid = shelf(main, 4);
		subtype_shelf_frame.SubtypeHolder first = (subtype_shelf_frame.SubtypeHolder) grid.getAdapter().getItem(0);
		assertEquals("Java入门", first.sb.getSubtype());
		View java = grid.getAdapter().getView(0, null, grid);
		// One of the six steps of Java入门 (four lessons, two path points) is done.
		assertEquals(16, ((ProgressBar) java.findViewById(R.id.progress)).getProgress());
		// INVISIBLE rather than GONE: the lock icon is hidden but still keeps its place in the
		// row.
		assertEquals(View.INVISIBLE, java.findViewById(R.id.lock).getVisibility());
		// The cover name reaches the holder later than the row itself, so the test waits for it
		// before binding the row again.
		Waits.until(() -> "java.png".equals(first.picturename));
		// Passing the earlier row as convertView has the adapter bind it again now that the cover
		// has arrived, so the background is a bitmap.
		assertTrue(grid.getAdapter().getView(0, java, grid).findViewById(R.id.conver_bg).getBackground() instanceof BitmapDrawable);

		// The intent the click starts is taken from the shadow's queue of started activities
		// instead of launching the lesson screen.
		grid.performItemClick(java, 0, 0);
		Intent lesson = shadowOf(main).getNextStartedActivity();
		assertEquals(product_video_activity.class.getName(), lesson.getComponent().getClassName());
		assertEquals("编程基础", lesson.getStringExtra("supertype"));
		assertEquals("Java入门", lesson.getStringExtra("subtype"));
	}

	@Test
	public void refusesASubtypeWhosePrerequisiteIsNotDone() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		// teacher1's shelf holds five subtypes, and the fifth, at index 4, has a prerequisite that
		// is not done.
		GridView grid = shelf(main, 5);
		View reading = grid.getAdapter().getView(4, null, grid);
		assertEquals(View.VISIBLE, reading.findViewById(R.id.lock).getVisibility());
		// The click only raises a toast naming the subtype, so the queue of started activities
		// stays empty.
		grid.performItemClick(reading, 4, 4);
		assertEquals("课程英语阅读有前置课程没有完成", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theChosenSupertypeNarrowsAndTitlesTheShelf() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		GridView grid = shelf(main, 4);
		((View) grid.getParent()).findViewById(R.id.btn_rightTop).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		subtype_shelf_supertype_select_activity select = Host.start(pick, subtype_shelf_supertype_select_activity.class);
		ListView list = (ListView) select.findViewById(R.id.my_listview);
		// Two rows between the list's refresh header and its footer.
		Waits.until(() -> list.getAdapter().getCount() == 4);
		// Position 2 is the second supertype row, because position 0 is the refresh header.
		list.performItemClick(null, 2, 0);
		assertTrue(select.isFinishing());
		// The picker finishes itself with result code 9001, which is passed back unchanged below.
		assertEquals(9001, shadowOf(select).getResultCode());

		// Robolectric delivers the picker's result intent to MainFrame as if the picker had
		// returned, and the shelf then narrows to the chosen supertype's two subtypes.
		shadowOf(main).receiveResult(pick, 9001, shadowOf(select).getResultIntent());
		shelf(main, 2);
		assertEquals("英语学习的课程", ((TextView) ((View) grid.getParent()).findViewById(R.id.tv_head)).getText());
	}

	@Test
	public void opensTheRecentLessonChosen() throws Exception {
		LessonHost.media();
		MainFrame main = Host.startAs("student1", "stu123");
		GridView grid = shelf(main, 4);
		((View) grid.getParent()).findViewById(R.id.btn_leftTop).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		recent_product_select_activity select = Host.start(pick, recent_product_select_activity.class);
		ListView list = (ListView) select.findViewById(R.id.my_listview);
		Waits.until(() -> list.getAdapter().getCount() == 4);
		// As with the supertype picker, position 2 is the second row after the header; this picker
		// closes with 9002.
		list.performItemClick(null, 2, 0);
		assertEquals(9002, shadowOf(select).getResultCode());

		// Handing back this pick makes MainFrame start the chosen lesson, and the shelf also
		// narrows to two subtypes.
		shadowOf(main).receiveResult(pick, 9002, shadowOf(select).getResultIntent());
		Intent lesson = Host.nextStarted(main);
		assertEquals("日常问候", lesson.getStringExtra("productname"));
		assertEquals("英语口语", lesson.getStringExtra("subtype"));
		shelf(main, 2);
		// The lesson intent is then started for real so that its playback can be checked.
		Host.start(lesson, product_video_activity.class);
		LessonHost.playAt("greetings.mp4", 12000);
	}
}

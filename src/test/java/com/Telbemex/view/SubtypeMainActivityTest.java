/*
 * Drives the course group, subtype_main_activity, which hosts its pages through a
 * LocalActivityManager with Group.Hosted shadowing. The page helper waits until the group's
 * current activity is of a given type. The tests go from the course shelf to a lesson, from a
 * chapter directory to that chapter's lessons and back, and through the filter page. Grids and
 * lists fill asynchronously, so every count is awaited before cells are read.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Telbemex.Host;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group.Hosted is installed as a shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = Group.Hosted.class)
public class SubtypeMainActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** The page the group shows, once it is one of that type. */
	static <T extends Activity> T page(subtype_main_activity main, Class<T> type) throws Exception {
		// The group swaps its current activity as pages change, so the check is polled until it
		// has the wanted type.
		Waits.until(() -> type.isInstance(main.getLocalActivityManager().getCurrentActivity()));
		return type.cast(main.getLocalActivityManager().getCurrentActivity());
	}

	/** The lessons page once its grid shows count lessons. */
	static product_shelf_activity lessons(subtype_main_activity main, int count) throws Exception {
		product_shelf_activity lessons = page(main, product_shelf_activity.class);
		GridView grid = (GridView) lessons.findViewById(R.id.gridview01);
		// Waits until the grid holds exactly count lessons, since it fills asynchronously.
		Waits.until(() -> grid.getAdapter().getCount() == count);
		return lessons;
	}

	static String lesson(product_shelf_activity lessons, int i) {
		GridView grid = (GridView) lessons.findViewById(R.id.gridview01);
		// Builds cell i from the adapter and reads its title.
		return text(grid.getAdapter().getView(i, null, grid), R.id.title);
	}

	@Test
	public void showsTheCourseShelfFirstAndOpensACourse() throws Exception {
		Host.startAs("student1", "stu123");
		subtype_main_activity main = Group.open();
		GridView grid = (GridView) page(main, subtype_shelf_activity.class).findViewById(R.id.bookShelf);
		// The shelf has four courses, and cell 1 is 直播.
		Waits.until(() -> grid.getAdapter().getCount() == 4);
		assertEquals("直播", text(grid.getAdapter().getView(1, null, grid), R.id.title));
		// Cell 0 starts product_video_activity with subtype Java入门.
		grid.performItemClick(null, 0, 0);
		Intent lesson = Host.nextStarted(main);
		assertEquals(product_video_activity.class.getName(), lesson.getComponent().getClassName());
		assertEquals("Java入门", lesson.getStringExtra("subtype"));
	}

	@Test
	public void asksForAChapterThenShowsItsLessons() throws Exception {
		Host.startAs("student1", "stu123");
		subtype_main_activity main = Group.open();
		subtype_main_activity.changeToProductList("Java入门", null);
		// No chapter saved yet: the lessons page hands over to the chapter directory.
		directory_product_list_activity chapters = page(main, directory_product_list_activity.class);
		ListView list = (ListView) chapters.findViewById(R.id.my_listview);
		// The directory lists three rows for Java入门.
		Waits.until(() -> list.getAdapter().getCount() == 3);
		assertEquals("第二章", text(list.getAdapter().getView(2, null, list), R.id.title));
		// Row 2, 第二章, holds a single lesson, Java变量.
		list.performItemClick(null, 2, 0);
		product_shelf_activity lessons = lessons(main, 1);
		assertEquals("Java变量", lesson(lessons, 0));
		assertEquals("Java入门课程资料", text(lessons.getWindow().getDecorView(), R.id.tv_head));

		// btn_leftTop returns the group to the course shelf.
		lessons.findViewById(R.id.btn_leftTop).performClick();
		page(main, subtype_shelf_activity.class);
	}

	@Test
	public void theFilterPageNarrowsTheLessons() throws Exception {
		Host.startAs("student1", "stu123");
		subtype_main_activity main = Group.open();
		// The filter page is built from the first type's attributes.
		String attrs = Config.getTypes(main).get(0).getAttrs().toString();
		subtype_main_activity.changeToFilter2("Java入门", attrs, null);
		// The first filter group is tagged 0; its child 0 starts checked and child 1 is 第一章.
		RadioGroup chapters = (RadioGroup) page(main, filter_product_list_activity.class).getWindow().getDecorView().findViewWithTag(0);
		assertEquals("第一章", ((RadioButton) chapters.getChildAt(1)).getText());
		assertTrue(((RadioButton) chapters.getChildAt(0)).isChecked());
		// Picking 第一章 leaves three lessons, the second of which is Java讲义.
		chapters.getChildAt(1).performClick();
		assertEquals("Java讲义", lesson(lessons(main, 3), 1));
	}
}

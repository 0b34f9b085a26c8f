package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.Lists;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalogue screens that nothing in the app starts, started as a host would. */
@RunWith(RobolectricTestRunner.class)
public class LegacyCatalogueTest {
	@Rule
	public StandIn standIn = new StandIn();

	static <T extends Activity> T open(String userid, String password, Class<T> type, String filters) throws Exception {
		Host.startAs(userid, password);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("supertype", "编程基础")
				.putExtra("subtype", "Java入门").putExtra("filters", filters);
		// setup() drives the activity through create, start and resume and makes it visible, so
		// its load has begun by the time the screen is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String title(AdapterView<?> list, int pos) {
		// Asks the adapter for a new view at pos rather than reading a laid-out child, so rows off
		// screen can be read as well.
		return text(list.getAdapter().getView(pos, null, list), R.id.title);
	}

	@Test
	public void productListShowsTheLessonsOfACourse() throws Exception {
		product_list_activity screen = open("student1", "stu123", product_list_activity.class, null);
		ListView list = (ListView) screen.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(list) == 4);
		assertEquals("Java简介", title(list, 1));
		assertEquals("Java入门课程资料", text(screen.getWindow().getDecorView(), R.id.tv_head));
	}

	@Test
	public void productGridShowsTheLessonsOfTheChapterFiltered() throws Exception {
		// The filter is a JSON array of attribute name and value pairs; only the single 第二章 lesson
		// should remain.
		product_grid_activity screen = open("student1", "stu123", product_grid_activity.class, "[{\"attrname\":\"章节\",\"attrvalue\":\"第二章\"}]");
		GridView grid = (GridView) screen.findViewById(R.id.gridview01);
		Waits.until(() -> grid.getCount() == 1);
		assertEquals("Java变量", title(grid, 0));
		// The cell's icon: the doc type's own, or the common one where the type has none.
		Waits.until(() -> ((product_grid_activity.ViewHolder) grid.getItemAtPosition(0)).picture != null);
	}

	@Test
	public void subtypeListShowsEachCourse() throws Exception {
		subtype_list_activity screen = open("student1", "stu123", subtype_list_activity.class, null);
		ListView list = (ListView) screen.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(list) == 4);
		assertEquals("英语口语", title(list, 3));
		assertEquals("产品:英语学习", text(list.getAdapter().getView(3, null, list), R.id.info));
	}

	@Test
	public void subtypeListRowReusedForAnotherCourseLoadsThatCoursePicture() throws Exception {
		subtype_list_activity screen = open("student1", "stu123", subtype_list_activity.class, null);
		ListView list = (ListView) screen.findViewById(R.id.my_listview);
		Waits.until(() -> Lists.rows(list) == 4);
		View row = list.getAdapter().getView(1, null, list);
		subtype_list_activity.ViewHolder holder = (subtype_list_activity.ViewHolder) row.getTag();
		Waits.until(() -> holder.picture != null);
		Bitmap java = holder.picture;
		// Passes row 1's view back as convertView for row 3; the same holder must then load the
		// other course's picture, not keep the first bitmap.
		list.getAdapter().getView(3, row, list);
		Waits.until(() -> holder.picture != null && holder.picture != java);
	}

	@Test
	public void subtypeListGridGroupsTheCoursesBySupertype() throws Exception {
		subtype_list_grid_activity screen = open("teacher1", "tea123", subtype_list_grid_activity.class, null);
		ListView list = (ListView) screen.findViewById(R.id.my_listview);
		// getChildCount counts laid-out rows, here one for each supertype, and each row holds a
		// grid of its courses.
		Waits.until(() -> list.getChildCount() == 2);
		View english = list.getChildAt(1);
		assertEquals("英语学习", text(english, R.id.title));
		assertEquals("英语阅读", title((GridView) english.findViewById(R.id.gvTypes), 1));
	}

	@Test
	public void bookShelfShowsTheCoursesAndTheRecentLessons() throws Exception {
		BookShelfActivity screen = open("student1", "stu123", BookShelfActivity.class, null);
		GridView recent = (GridView) screen.findViewById(R.id.recentProducts);
		// The recent-lessons grid is filled asynchronously, so the test waits on its count before
		// reading it.
		Waits.until(() -> recent.getAdapter().getCount() == 2);
		assertEquals("日常问候", title(recent, 0));
		assertEquals("英语写作", title((GridView) screen.findViewById(R.id.bookShelf), 3));
	}
}

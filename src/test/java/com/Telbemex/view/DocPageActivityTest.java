/*
 * Opens a homework sheet by aw_id once Homework.list has loaded the student's list, then pages
 * through the ViewPager. Page 0 is the cover and pages 1 to 5 hold one question each. Each page is
 * read from the views list after its slot is filled. A graded sheet opens with its top-right
 * button and answer timer hidden.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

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
public class DocPageActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheCoverThenEachQuestionOfAHomeworkToTheLast() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		// The homework list is loaded before any sheet is opened, as when the student reaches the
		// sheet from that list.
		Homework.list(main);
		Intent open = new Intent(main, doc_page_activity.class).putExtra("aw_id", 5001);
		doc_page_activity page = Host.start(open, doc_page_activity.class);
		// Slots in views fill in as pages are created, so the test waits for the cover's slot
		// instead of reading it right after start.
		Waits.until(() -> page.mPagerAdapter != null && page.views.get(0) != null);
		assertEquals("Java第一次作业", text(page.views.get(0), R.id.pp_title));
		assertEquals("总题数:5道，客观题1，主观题4", text(page.views.get(0), R.id.pp_memo));
		ViewPager pager = (ViewPager) page.findViewById(R.id.tabpager);
		List<String> questions = new ArrayList<String>();
		for (int i = 1; i <= 5; i++) {
			// k copies i because the lambda below needs an effectively final value.
			int k = i;
			pager.setCurrentItem(k);
			Waits.until(() -> page.views.get(k) != null);
			questions.add(text(page.views.get(k), R.id.qt_content));
		}
		// After paging to item 5, the header shows current over total, which reads 5/5.
		assertEquals("5/5", text(page.getWindow().getDecorView(), R.id.tv_head));
		assertEquals(Arrays.asList("第1题:下列哪些是 Java 的基本数据类型？", "第2题:Java 源文件的扩展名是？", "第3题:判断下列说法：",
				"第4题:Java 中声明整数变量用关键字(int)，定义类用关键字(class)。", "第5题:简述 Java 程序从编写到运行的过程。"), questions);
	}

	@Test
	public void aGradedSheetOpensReadOnly() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Homework.list(main);
		// Sheet 5003 is the graded one. Both controls checked below are INVISIBLE rather than
		// GONE.
		Intent open = new Intent(main, doc_page_activity.class).putExtra("aw_id", 5003);
		doc_page_activity page = Host.start(open, doc_page_activity.class);
		Waits.until(() -> page.mPagerAdapter != null && page.views.get(0) != null);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_rightTop).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.timerAnswer).getVisibility());
	}
}

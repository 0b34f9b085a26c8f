package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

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
public class ExamPaperPageActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void previewsAPaperFromItsCoverToItsLastQuestion() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		exam_paper_page_activity page = open(Grading.shelf(main, "Java入门", "第二章"));
		View cover = page.views.get(0);
		assertEquals("Java第二章练习", text(cover, R.id.pp_title));
		assertEquals("所属课程Java入门", text(cover, R.id.pp_type));
		assertEquals("总题数:2道，客观题1，主观题1", text(cover, R.id.pp_memo));

		ViewPager pager = (ViewPager) page.findViewById(R.id.tabpager);
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		// The paper has two questions, so page 2 is the last one and the header reads 2/2; the
		// cover is not counted in the header.
		assertEquals("2/2", text(page.getWindow().getDecorView(), R.id.tv_head));
		assertEquals("第2题:简述类与对象的区别。", text(page.views.get(2), R.id.qt_content));
		pager.setCurrentItem(1);
		assertEquals("第1题:下列哪些是 Java 的访问修饰符？", text(page.views.get(1), R.id.qt_content));

		page.findViewById(R.id.btn_leftBottom).performClick();
		// The default of true makes a missing rtn extra fail the check, so only an explicit false
		// from the left-bottom button passes.
		assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("rtn", true));
	}

	/** Taps the shelf's first paper; returns its preview once the pages are shown. */
	static exam_paper_page_activity open(exam_paper_shelf_activity shelf) throws Exception {
		((AdapterView<?>) shelf.findViewById(R.id.gridview01)).performItemClick(null, 0, 0);
		exam_paper_page_activity page = Host.start(Host.nextStarted(shelf), exam_paper_page_activity.class);
		// The adapter is set only after the paper's pages are built, so callers can read views as
		// soon as this returns.
		Waits.until(() -> page.mPagerAdapter != null);
		return page;
	}
}

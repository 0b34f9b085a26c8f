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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocPageActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheQuestionsOfAHomework() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Homework.list(main);
		Intent open = new Intent(main, doc_page_activity.class).putExtra("aw_id", 5001);
		doc_page_activity page = Host.start(open, doc_page_activity.class);
		Waits.until(() -> page.mPagerAdapter != null);
		((ViewPager) page.findViewById(R.id.tabpager)).setCurrentItem(1);
		Waits.until(() -> page.views.get(1) != null);
		View screen = page.getWindow().getDecorView();
		assertEquals("1/5", text(screen, R.id.tv_head));
		assertEquals("第1题:Java 源文件的扩展名是？", text(page.views.get(1), R.id.qt_content));
	}
}

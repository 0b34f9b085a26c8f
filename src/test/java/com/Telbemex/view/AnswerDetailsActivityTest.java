/*
 * Opens homework sheets after login and walks their pages: the cover, then one question for each
 * tap on btn_rightBottom. answer_details_activity and answer_details_activity2 are checked on the
 * same aw_id, 5002, while 5003 gives a graded sheet whose cover lists scores. Each test waits
 * until pd is null and the list holds one view, because the sheet's ListView shows one page at a
 * time and page reads that view.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswerDetailsActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static View page(ListView list) {
		// Builds position 0 afresh with no convertView, so each call shows the page the adapter
		// holds at that moment.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void showsTheCoverThenEachQuestionOfTheHomework() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		// Homework.list runs before every sheet that is opened with an aw_id; the test without an
		// id skips it.
		Homework.list(main);
		answer_details_activity sheet = Host.start(new Intent(main, answer_details_activity.class).putExtra("aw_id", 5002),
				answer_details_activity.class);
		ListView list = (ListView) sheet.findViewById(R.id.my_listview);
		Waits.until(() -> sheet.pd == null && list.getCount() == 1);
		View cover = page(list);
		assertEquals("Java小测验", text(cover, R.id.pp_title));
		assertEquals("所属课程Java入门", text(cover, R.id.pp_type));
		assertEquals("限时2分", text(cover, R.id.exam_length));
		assertEquals("总题数:3道，客观题1，主观题2", text(cover, R.id.pp_memo));

		sheet.findViewById(R.id.btn_rightBottom).performClick();
		// tv_head is outside the page view, so it is read from the decor view.
		assertEquals("1/3", text(sheet.getWindow().getDecorView(), R.id.tv_head));
		assertEquals("第1题:Java 中输出一行文字用？", text(page(list), R.id.qt_content));
		sheet.findViewById(R.id.btn_rightBottom).performClick();
		View second = page(list);
		assertEquals("第2题:下列哪些是 Java 关键字？", text(second, R.id.qt_content));
		assertEquals(4, ((ViewGroup) second.findViewById(R.id.layout_qt_options)).getChildCount());
	}

	@Test
	public void theOlderTwinShowsTheCoverThenEveryQuestionToTheLast() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Homework.list(main);
		answer_details_activity2 sheet = Host.start(new Intent(main, answer_details_activity2.class).putExtra("aw_id", 5002),
				answer_details_activity2.class);
		ListView list = (ListView) sheet.findViewById(R.id.my_listview);
		Waits.until(() -> sheet.pd == null && list.getCount() == 1);
		assertEquals("所属课程Java入门", text(page(list), R.id.pp_type));
		List<String> questions = new ArrayList<String>();
		// Three taps move past the cover to questions 1, 2 and 3; a fourth tap on the last
		// question gives a toast instead of a new page.
		for (int i = 0; i < 3; i++) {
			sheet.findViewById(R.id.btn_rightBottom).performClick();
			questions.add(text(page(list), R.id.qt_content));
		}
		assertEquals(Arrays.asList("第1题:Java 中输出一行文字用？", "第2题:下列哪些是 Java 关键字？", "第3题:判断："), questions);
		sheet.findViewById(R.id.btn_rightBottom).performClick();
		assertEquals("已经是最后一题", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterAFailedSubmitTheOlderTwinsClockGoesOn() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Homework.list(main);
		answer_details_activity2 sheet = Host.start(new Intent(main, answer_details_activity2.class).putExtra("aw_id", 5002),
				answer_details_activity2.class);
		ListView list = (ListView) sheet.findViewById(R.id.my_listview);
		Waits.until(() -> sheet.pd == null && list.getCount() == 1);
		standIn.server.stop();
		sheet.findViewById(R.id.btn_rightTop).performClick();
		Waits.until(() -> "提交答题错误,请联系管理员".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed submit the clock must still be running: one idle second later it shows
		// elapsed time against the 120-second limit, which is the 2 minutes shown on the cover.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String clock = text(sheet.getWindow().getDecorView(), R.id.timerAnswer);
		assertTrue(clock, clock.startsWith("考试中,用时") && clock.endsWith("秒|限120秒"));
	}

	@Test
	public void backLeavesASheetThatWasOpenedWithoutAnId() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_details_activity sheet = Host.start(new Intent(main, answer_details_activity.class),
				answer_details_activity.class);
		Waits.until(() -> sheet.pd == null);
		// onKeyDown is called directly with a back key-down event.
		sheet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sheet.isFinishing());
	}

	@Test
	public void theCoverOfAGradedSheetListsEachQuestionsScore() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Homework.list(main);
		answer_details_activity sheet = Host.start(new Intent(main, answer_details_activity.class).putExtra("aw_id", 5003),
				answer_details_activity.class);
		ListView list = (ListView) sheet.findViewById(R.id.my_listview);
		Waits.until(() -> sheet.pd == null && list.getCount() == 1);
		ListView questions = (ListView) page(list).findViewById(R.id.listview);
		// Row 1 of the cover's own question list is the second question, with its type, full marks
		// and score in one title.
		assertEquals("第2题,主观题,总分10,得分0", text(questions.getAdapter().getView(1, null, questions), R.id.title));
	}
}

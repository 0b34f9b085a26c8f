/*
 * Opens the filter screen through the grading list's top menu. It picks the unsubmitted state,
 * then a course and chapter through Grading.pick, then a user through the input dialog, and hands
 * the result back. The list's header then names the course and the state, and three unsubmitted
 * sheets remain.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamFilterAnswerListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void filtersTheGradingListByStateCourseChapterAndUser() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		exam_answer_list_frame list = Grading.list(main);
		list.getView().findViewById(R.id.btn_rightTop).performClick();
		Intent ask = Host.nextStarted(main);
		exam_answer_page_top_menu menu = Host.start(ask, exam_answer_page_top_menu.class);
		menu.findViewById(R.id.layout_type).performClick();
		shadowOf(main).receiveResult(ask, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		Intent open = Host.nextStarted(main);
		exam_filter_answer_list_activity filter = Host.start(open, exam_filter_answer_list_activity.class);

		// btnUnCommit selects the not-submitted state that the resulting rows show.
		filter.findViewById(R.id.btnUnCommit).performClick();
		filter.findViewById(R.id.btnLesson).performClick();
		Grading.pick(filter, "Java入门", "第一章");
		assertEquals("已选择课程[Java入门]", text(filter.getWindow().getDecorView(), R.id.btnLesson));
		filter.findViewById(R.id.btnUser).performClick();
		// The user button opens inputUserDialog, which is read here as the latest dialog.
		inputUserDialog user = (inputUserDialog) ShadowDialog.getLatestDialog();
		((EditText) user.findViewById(R.id.pageUserTextEdit)).setText("student1");
		user.findViewById(R.id.okButton).performClick();
		filter.findViewById(R.id.btnOk).performClick();

		// The filter's result reaches the list through MainFrame, under the intent that started
		// the filter.
		shadowOf(main).receiveResult(open, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		Waits.until(() -> Grading.rows(list).size() == 3);
		assertEquals("课程Java入门-作业[未完成]", text(list.getView(), R.id.tv_head));
		assertEquals(Arrays.asList("试卷:Java期中测验; 未提交;用时:0秒", "试卷:Java小测验; 未提交;用时:0秒", "试卷:Java第一次作业; 未提交;用时:0秒"),
				Grading.rows(list));
	}
}

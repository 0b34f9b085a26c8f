/*
 * Drives the grading list fragment returned by Grading.list. Its top menu opens the filter screen
 * with request code 9006, the filter's result reloads the list, the bottom-left button resets it,
 * and the task entry opens the paper shelf. Two further tests call
 * ExamAnswerList.refreshAnswerList directly: with no user signed in it returns nothing, and an
 * entry saved for another teacher stays in the shared answer file.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.ExamAnswerList;
import com.Telbemex.data.IO;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamAnswerListFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void listsTheAnswersToGradeAndItsMenuFiltersResetsOrAssigns() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		exam_answer_list_frame list = Grading.list(main);
		assertEquals("作业[待批阅]", Homework.text(list.getView(), R.id.tv_head));
		assertEquals(Arrays.asList("试卷:英语阅读小测; 待批阅;用时:150秒", "试卷:Java第二章练习; 待批阅;用时:200秒"), Grading.rows(list));

		// The menu's intent is not used here; the filter screen it leads to is started next from
		// MainFrame.
		Intent menu = menu(main, list, R.id.layout_type);
		Intent filter = Host.nextStarted(main);
		assertEquals(exam_filter_answer_list_activity.class.getName(), filter.getComponent().getClassName());
		assertEquals(9006, filter.getIntExtra("rtnCode", 0));
		// State -1 with an empty user, subtype and filters widens the list from 2 rows to 7, the
		// last of which is graded.
		shadowOf(main).receiveResult(filter, 9006, new Intent().putExtra("state", -1).putExtra("userid", "")
				.putExtra("subtype", "").putExtra("filters", ""));
		Waits.until(() -> Grading.rows(list).size() == 7);
		assertEquals("试卷:Java预习作业; 已批阅;用时:95秒", Grading.rows(list).get(6));

		// The reset brings the list back to the two waiting rows once the loading dialog is gone.
		list.getView().findViewById(R.id.btn_leftBottom).performClick();
		Waits.until(() -> list.pd == null);
		assertEquals(2, Grading.rows(list).size());

		menu(main, list, R.id.layout_task);
		assertEquals(exam_paper_shelf_activity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void withNoUserSignedInTheListReloadsEmptyDespiteTheSavedAnswers() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		Grading.list(main);
		((AndbookApp) main.getApplication()).setUser(null);
		assertEquals(0, ExamAnswerList.refreshAnswerList(main).length());
	}

	@Test
	public void anotherTeachersSavedAnswersStayInTheSharedFile() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		String file = IO.get_ANSWER_FILENAME(main, "exam_answer_list.js");
		// An entry for another user is written over the file. Refresh still returns 7 entries, as
		// many as the unfiltered list showed, and the file keeps that entry.
		IO.writeOver(main, file, "[{\"aw_id\":9001,\"exam_userid\":\"teacher2\",\"aw_state\":-2}]");
		assertEquals(7, ExamAnswerList.refreshAnswerList(main).length());
		assertTrue(IO.readFile(file).contains("\"exam_userid\":\"teacher2\""));
	}

	/** Opens the top menu, picks the entry and hands its result back to the list. */
	private static Intent menu(MainFrame main, exam_answer_list_frame list, int entry) throws Exception {
		list.getView().findViewById(R.id.btn_rightTop).performClick();
		Intent ask = Host.nextStarted(main);
		// The menu activity is started from the captured intent, so its result can be handed back
		// under the same request.
		exam_answer_page_top_menu menu = Host.start(ask, exam_answer_page_top_menu.class);
		menu.findViewById(entry).performClick();
		shadowOf(main).receiveResult(ask, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		// The request intent is returned for callers that need it.
		return ask;
	}
}

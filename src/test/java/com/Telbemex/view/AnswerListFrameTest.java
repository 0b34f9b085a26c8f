/*
 * Checks the homework list screen after login: the rows of student1's unfinished homework, what a
 * tap opens, the header text, and that answers another user saved in answer_list.js survive a
 * refresh. Homework.list opens the list, and Homework.row with text reads a row's views.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.data.AnswerList;
import com.Telbemex.data.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswerListFrameTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void listsTheStudentsUnfinishedHomeworkNewestFirstAndOpensARow() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_list_frame list = Homework.list(main);
		assertEquals(3, Homework.rows(list));
		View first = Homework.row(list, 0);
		assertEquals("Java期中测验", text(first, R.id.title));
		assertEquals("Java入门;未提交;用时:0秒", text(first, R.id.txtType));
		assertEquals("2024-03-08 08:00:00", text(first, R.id.txtIntime));
		// The new-homework icon is compared by the resource id its drawable was created from.
		assertEquals(R.drawable.aw_new1, shadowOf(((ImageView) first.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, first.findViewById(R.id.lock).getVisibility());
		assertEquals("Java小测验", text(Homework.row(list, 1), R.id.title));
		assertEquals(View.INVISIBLE, Homework.row(list, 2).findViewById(R.id.lock).getVisibility());

		// Homework.tap returns the intent that the tap started, and the row's title goes with it
		// as the subtype extra.
		Intent open = Homework.tap(main, list, "Java第一次作业");
		assertEquals(answer_page_activity.class.getName(), open.getComponent().getClassName());
		assertEquals(5001, open.getIntExtra("aw_id", 0));
		assertEquals("Java第一次作业", open.getStringExtra("subtype"));
	}

	@Test
	public void theHeadNamesTheScopeThatTheListShows() throws Exception {
		answer_list_frame list = Homework.list(Host.startAs("student1", "stu123"));
		assertEquals("作业列表[未完成]", text(list.getView(), R.id.tv_head));
	}

	@Test
	public void anotherStudentsSavedAnswersStayInTheSharedFile() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		String file = IO.get_ANSWER_FILENAME(main, "answer_list.js");
		IO.writeOver(main, file, "[{\"aw_id\":9001,\"aw_userid\":\"student2\",\"aw_state\":0}]");
		// The refreshed list has 4 entries, and the shared file still holds student2's entry
		// afterwards, so a refresh for one user keeps other users' saved answers.
		assertEquals(4, AnswerList.refreshAnswerList(main).length());
		assertTrue(IO.readFile(file).contains("\"aw_userid\":\"student2\""));
	}
}

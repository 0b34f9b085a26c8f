/*
 * Opens the teacher's list of answers waiting to be graded, then checks the header and the answer
 * rows that sit between the list's first and last adapter items.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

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
public class ExamAnswerListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void listsTheAnswersWaitingToBeGraded() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		exam_answer_list_activity list = Host.start(new Intent(main, exam_answer_list_activity.class), exam_answer_list_activity.class);
		MyListView rows = (MyListView) list.findViewById(R.id.my_listview);
		// Four adapter items means two answer rows, since the loop below skips the first and the
		// last item.
		Waits.until(() -> list.pd == null && rows.getAdapter().getCount() == 4);
		assertEquals("作业[待批阅]", text(list.getWindow().getDecorView(), R.id.tv_head));
		ListAdapter a = rows.getAdapter();
		List<String> got = new ArrayList<String>();
		for (int k = 1; k < a.getCount() - 1; k++) {
			View row = a.getView(k, null, rows);
			// Each row joins the user and the sheet title with the type text, which holds the
			// state and the time used in seconds.
			got.add(text(row, R.id.title) + " " + text(row, R.id.txtType));
		}
		assertEquals(Arrays.asList("王小红[student2] 试卷:英语阅读小测; 待批阅;用时:150秒",
				"王小红[student2] 试卷:Java第二章练习; 待批阅;用时:200秒"), got);
	}
}

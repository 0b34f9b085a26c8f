/*
 * Follows one paper from a teacher to a student. The teacher opens the chapter-two preview, and
 * its bottom-right button starts the send-to list, where a class is tapped. Each activity result
 * is handed back by hand through the chain: send-to list, then preview, then shelf. After the
 * teacher's login is removed, the student's homework list must hold the sent paper.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AdapterView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.ViewerPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamSendtoListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void sendsAPaperToAClassAndItsStudentFindsItInTheHomeworkList() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		exam_paper_shelf_activity shelf = Grading.shelf(main, "Java入门", "第二章");
		exam_paper_page_activity page = ExamPaperPageActivityTest.open(shelf);
		page.findViewById(R.id.btn_rightBottom).performClick();
		Intent ask = Host.nextStarted(page);
		exam_sendto_list_activity to = Host.start(ask, exam_sendto_list_activity.class);
		AdapterView<?> grid = (AdapterView<?>) to.findViewById(R.id.contactList);
		Waits.until(() -> grid.getCount() == 6);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 6; i++)
			names.add(((exam_sendto_list_activity.ViewHolder) grid.getItemAtPosition(i)).strTitle);
		// Each class entry is followed by its members, so teacher1 appears under both classes.
		assertEquals(Arrays.asList("一班", "张小明[student1]", "李老师[teacher1]", "二班", "李老师[teacher1]", "王小红[student2]"), names);
		// Position 0 is the 一班 entry, the class that student1 belongs to per the list above.
		grid.performItemClick(null, 0, 0);
		Waits.until(to::isFinishing);
		// The send-to result goes back to the preview with the intent that started it; the preview
		// then finishes, and its own result goes on to the shelf.
		shadowOf(page).receiveResult(ask, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		Waits.until(page::isFinishing);
		shadowOf(shelf).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals("发送作业成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shelf.isFinishing());

		// Clears the saved login so the next sign-in is the student's, not the teacher's.
		new ViewerPreferences(main).removeUser();
		MainFrame student = Host.startAs("student1", "stu123");
		Intent open = Homework.tap(student, Homework.list(student), "Java第二章练习");
		// 0 is the default for a missing extra, so the check fails unless the row opens the paper
		// with an aw_id set.
		assertEquals(5008, open.getIntExtra("aw_id", 0));
	}
}

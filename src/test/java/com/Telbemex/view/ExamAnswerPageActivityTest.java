/*
 * Grades an answer sheet from the teacher's list from start to finish. open taps a row and
 * captures the page intent. The page checks the objective question and moves to the first manual
 * one, where the seek bar sets the score. The confirm dialog's result then saves the check. The
 * uploaded sheet is read back from the StandIn server, and the page's result is handed to the
 * list, which reloads. A second test opens a sheet that was never submitted and finds its cover
 * shown with grading hidden.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.WebUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamAnswerPageActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void gradesEveryPageUploadsTheCheckAndTheListShowsItGraded() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		exam_answer_list_frame list = Grading.list(main);
		// Row 1 of the waiting list opens aw_id 5006.
		Intent open = open(main, list, 1);
		assertEquals(5006, open.getIntExtra("aw_id", 0));
		exam_answer_page_activity page = Host.start(open, exam_answer_page_activity.class);
		Waits.until(() -> page.mPagerAdapter != null);

		// The first press checks the objective question at a full 10 of 10, shows a toast and
		// jumps to page 2.
		page.findViewById(R.id.btn_rightBottom).performClick();
		assertEquals("得10分,总10分，参考答案：1,2", text(page.views.get(1), R.id.qt_check_info));
		assertEquals("定位到需要手工批阅的题目", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((ViewPager) page.findViewById(R.id.tabpager)).getCurrentItem());
		View essay = page.views.get(2);
		assertEquals("第2题:简述类与对象的区别。", text(essay, R.id.qt_content));
		((SeekBar) essay.findViewById(R.id.seekbar_answer_score)).setProgress(7);
		assertEquals("总分:10,得分:7,参考答案:类是模板，对象是类的实例。", text(essay, R.id.qt_check_info));

		// The second press asks to save, with a total of 10 + 10 = 20 and a score of 10 + 7 = 17.
		page.findViewById(R.id.btn_rightBottom).performClick();
		Intent ask = Host.nextStarted(page);
		assertEquals("批阅结果:总分20,得分17,是否保存批阅", ask.getStringExtra("title"));
		ExitForBack confirm = Host.start(ask, ExitForBack.class);
		// exitbutton0 is the confirming choice; its result goes back to the page under the same
		// intent.
		confirm.exitbutton0(null);
		shadowOf(page).receiveResult(ask, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		Waits.until(page::isFinishing);

		// The uploaded check for this student's sheet is fetched back; aw_state 2 marks it as
		// graded.
		JSONObject sheet = new JSONObject(WebUtils.getWebContent(standIn.base() + "/data/1/answer/check/student2-15-java_hw3.paper"));
		assertEquals(2, sheet.getInt("aw_state"));
		assertEquals(17, sheet.getInt("aw_score"));
		assertEquals("得分17,总分20", sheet.getString("pp_check_info"));
		// The question checks are stored as a string holding a JSON array, and index 1 is the
		// essay.
		JSONObject essayCheck = new JSONObject(new JSONArray(sheet.getString("questions")).getString(1));
		assertEquals(7, essayCheck.getInt("qt_answer_score"));

		// Handing the page's result to MainFrame reloads the list down to its one remaining
		// waiting row.
		shadowOf(main).receiveResult(open, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Waits.until(() -> Grading.rows(list).size() == 1);
		// Filtering by state 2 for this student shows the sheet just graded, now labelled as
		// graded.
		list.onActivityResult(9006, 9006, new Intent().putExtra("state", 2).putExtra("userid", "student2")
				.putExtra("subtype", "").putExtra("filters", ""));
		Waits.until(() -> Grading.rows(list).size() == 1 && Grading.rows(list).get(0).contains("Java第二章练习"));
		assertEquals(Arrays.asList("试卷:Java第二章练习; 已批阅;用时:200秒"), Grading.rows(list));
	}

	@Test
	public void anAnswerNotYetSubmittedOpensOnItsCoverWithoutGrading() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		exam_answer_list_frame list = Grading.list(main);
		// Filtering by state 0 lists four unsubmitted rows.
		list.onActivityResult(9006, 9006, new Intent().putExtra("state", 0).putExtra("userid", "")
				.putExtra("subtype", "").putExtra("filters", ""));
		Waits.until(() -> Grading.rows(list).size() == 4);
		exam_answer_page_activity page = Host.start(open(main, list, 1), exam_answer_page_activity.class);
		Waits.until(() -> page.mPagerAdapter != null);
		// Opening row 1 shows a toast saying it is unsubmitted and hides the grading button. The
		// cover shows 3 questions: 1 objective and 2 subjective.
		assertEquals("还未提交，无法阅卷", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_rightBottom).getVisibility());
		assertEquals("Java小测验", text(page.views.get(0), R.id.pp_title));
		assertEquals("总题数:3道，客观题1，主观题2", text(page.views.get(0), R.id.pp_memo));
	}

	/** Taps row k of the grading list; returns the intent it starts. */
	static Intent open(MainFrame main, exam_answer_list_frame list, int k) throws Exception {
		((MyListView) list.getView().findViewById(R.id.my_listview)).performItemClick(null, k + 1, 0);
		return Host.nextStarted(main);
	}
}

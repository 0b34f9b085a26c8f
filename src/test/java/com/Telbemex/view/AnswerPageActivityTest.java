/*
 * Drives answer_page_activity in Robolectric against the server run by the StandIn rule, and
 * checks both the screen and what the server stored. Each test signs in with Host.startAs and taps
 * a paper in the homework list. It then steps through the question pages with Homework.page before
 * acting on them. Server data is read back by URL through WebUtils: post builds servlet queries,
 * and question unpacks one entry of a sheet's questions string. Robolectric passes no activity
 * result on its own, so leave and the list refresh hand results back with receiveResult.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.ImagePopup;
import com.Telbemex.data.WebUtils;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.File;
import java.net.URLEncoder;

import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Server;

@RunWith(RobolectricTestRunner.class)
public class AnswerPageActivityTest {
	/**
	 * Its base() is the URL prefix of every server read below, and its server field is stopped or
	 * replaced by tests that need the network to fail.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/** 返回, with the question that it asks answered yes. */
	private static void leave(answer_page_activity page) throws Exception {
		// The top-left button does not finish the page at once: it starts an ExitForBack screen,
		// whose intent is taken next and run.
		page.findViewById(R.id.btn_leftTop).performClick();
		Intent ask = Host.nextStarted(page);
		ExitForBack exit = Host.start(ask, ExitForBack.class);
		exit.exitbutton0(null);
		// Robolectric delivers no results between activities, so the yes answer from exitbutton0
		// is passed back to the page here under the same request intent.
		shadowOf(page).receiveResult(ask, shadowOf(exit).getResultCode(), shadowOf(exit).getResultIntent());
	}

	@Test
	public void answersAMixedPaperSavesAndSubmitsIt() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_list_frame list = Homework.list(main);
		Intent open = Homework.tap(main, list, "Java第一次作业");
		answer_page_activity page = Homework.open(open);
		View screen = page.getWindow().getDecorView();
		// The head shows the current page over the number of questions, so this paper has five.
		assertEquals("1/5", text(screen, R.id.tv_head));

		ViewGroup options = (ViewGroup) Homework.page(page, 0).findViewById(R.id.layout_qt_options);
		// Tapping the first and third options of this multiple-choice question marks A and C, as
		// the answer line then reads.
		options.getChildAt(0).performClick();
		options.getChildAt(2).performClick();
		assertEquals("回答(A,C)", text(page.views.get(0), R.id.qt_answer_display));
		options = (ViewGroup) Homework.page(page, 1).findViewById(R.id.layout_qt_options);
		((ViewGroup) options.getChildAt(0)).getChildAt(1).performClick();
		// The true/false buttons are found by tag, question number then _t or _f: question 1 is
		// marked true and question 2 false.
		View tf = Homework.page(page, 2);
		tf.findViewWithTag("1_t").performClick();
		tf.findViewWithTag("2_f").performClick();
		// Each fill-in row holds an EditText as its first child.
		options = (ViewGroup) Homework.page(page, 3).findViewById(R.id.layout_qt_options);
		((EditText) ((ViewGroup) options.getChildAt(0)).getChildAt(0)).setText("int");
		((EditText) ((ViewGroup) options.getChildAt(1)).getChildAt(0)).setText("class");
		// Reaching the last page leaves its question unanswered, which the submitted sheet later
		// shows as an empty answer.
		Homework.page(page, 4);
		// Three idle seconds on the main looper advance the answer clock, so the timer line ends
		// in a total of 3 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(text(screen, R.id.timerAnswer).endsWith("总计3秒"));

		// The bottom-right button saves progress to the server, and the wait ends on the
		// save-success toast.
		page.findViewById(R.id.btn_rightBottom).performClick();
		Waits.until(() -> "保存答题成功".equals(ShadowToast.getTextOfLatestToast()));
		// Saved progress comes back as value, a JSON string whose content is another JSON string
		// holding the paper.
		JSONObject saved = post("ajGetStudyProgressByProductid", "userid=student1&productid=5001&type=4&taskid=0");
		// Options are stored as 1-based numbers, so A and C become 1,3.
		assertEquals("1,3", question(new JSONObject(new JSONObject(saved.getString("value")).getString("content")), 0).getString("qt_answer"));

		// Submitting first asks for confirmation. After the positive press a second dialog
		// replaces it, and its positive button finishes the page.
		page.findViewById(R.id.btn_rightTop).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(page::isFinishing);

		// The committed sheet holds state 1 and a score of 20, and the second question earned 0.
		// The second blank keeps class inside a JSON array of content objects, and the untouched
		// fifth question is an empty string.
		JSONObject sheet = new JSONObject(WebUtils.getWebContent(standIn.base() + "/data/1/answer/commit/student1-11-java_hw1.paper"));
		assertEquals(1, sheet.getInt("aw_state"));
		assertEquals(20, sheet.getInt("aw_score"));
		assertEquals(0, question(sheet, 1).getInt("qt_answer_score"));
		assertEquals("class", new JSONArray(question(sheet, 3).getString("qt_answer")).getJSONObject(1).getString("content"));
		assertEquals("", question(sheet, 4).getString("qt_answer"));

		// The page's result, handed to the main frame, lets the list reload. In list view 1 the
		// list has one row, giving the paper's id, its submitted state and the 3 seconds used.
		shadowOf(main).receiveResult(open, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Homework.show(main, list, 1);
		assertEquals(1, Homework.rows(list));
		assertEquals("考试id:5001; 已提交;用时:3秒", text(Homework.row(list, 0), R.id.txtType));
	}

	@Test
	public void opensEachAttachmentInItsViewer() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_page_activity page = Homework.open(Homework.tap(main, Homework.list(main), "Java第一次作业"));
		// Cleared first so the wait below sees a popup opened by this tap, not one left by an
		// earlier test.
		ImagePopup.pop = null;
		Homework.page(page, 0).findViewById(R.id.layout_qt_attach).performClick();
		Waits.until(() -> ImagePopup.pop != null && ImagePopup.pop.isShowing());
		// Each row gives the viewer class, MIME type and file name expected for the attachment on
		// pages 1 to 3, read as viewers[n - 1]. Page 0's image opens in the popup instead.
		String[][] viewers = { { FlipBook.class.getName(), "html/*", "hw_chapter.html" },
				{ TurnBook.class.getName(), "txt/*", "hw_notes.txt" },
				{ VideoPlayerActivity.class.getName(), "video/*", "hw_listen.wav" } };
		for (int n = 1; n <= 3; n++) {
			Homework.page(page, n).findViewById(R.id.layout_qt_attach).performClick();
			Intent viewer = Host.nextStarted(page);
			assertEquals(viewers[n - 1][0], viewer.getComponent().getClassName());
			assertEquals(viewers[n - 1][1], viewer.getType());
			assertEquals(standIn.base() + "/data/1/paper/attach/" + viewers[n - 1][2], viewer.getDataString());
		}
	}

	@Test
	public void anImageAttachmentShowsOnItsPageWhileTheNextPageIsBuilt() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_page_activity page = Homework.open(Homework.tap(main, Homework.list(main), "Java第一次作业"));
		Homework.page(page, 1);
		// Moving to page 1 builds the next page, and the wait lets page 0's image arrive
		// meanwhile; views.get(0) still holds that first page.
		Waits.loaded(answer_page_activity.class);
		ImageView image = (ImageView) page.views.get(0).findViewById(R.id.imgAttach);
		// hw_types.png is 24 pixels wide; the placeholder is wider.
		assertEquals(24, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void leavingUnfinishedAsksFirstAndKeepsTheAnswersOnTheDevice() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Intent open = Homework.tap(main, Homework.list(main), "Java第一次作业");
		answer_page_activity page = Homework.open(open);
		((ViewGroup) Homework.page(page, 0).findViewById(R.id.layout_qt_options)).getChildAt(1).performClick();
		// The port is kept so the restarted server answers at the same address.
		int port = standIn.server.getPort();
		standIn.server.stop();
		leave(page);
		assertTrue(page.isFinishing());

		// The restarted server reads its data files again, and the B answer is expected to come
		// back from the copy kept on the device.
		standIn.server = Server.start(port, new File("stubs/server-data"));
		page = Homework.open(open);
		assertEquals("回答(B)", text(Homework.page(page, 0), R.id.qt_answer_display));
	}

	@Test
	public void aSubmitTheServerMissesLeavesThePaperUnsubmitted() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_page_activity page = Homework.open(Homework.tap(main, Homework.list(main), "Java第一次作业"));
		standIn.server.stop();
		page.findViewById(R.id.btn_rightTop).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(() -> "提交答题错误,请联系管理员".equals(ShadowToast.getTextOfLatestToast()));
		leave(page);
		// The page's result still reports state 0, unsubmitted; the default of -1 would show up if
		// the extra were missing.
		assertEquals(0, shadowOf(page).getResultIntent().getIntExtra("aw_state", -1));
	}

	@Test
	public void aGradedPaperShowsItsScoreAndChecks() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_list_frame list = Homework.list(main);
		Homework.show(main, list, 2);
		answer_page_activity page = Homework.open(Homework.tap(main, list, "Java预习作业"));
		View screen = page.getWindow().getDecorView();
		// A graded paper's head shows score over total, here 18 of 30, and its submit button is
		// hidden.
		assertEquals("考试得18/30分", text(screen, R.id.tv_head));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_rightTop).getVisibility());
		// Each page shows a right or wrong mark, compared by the drawable's source resource, and a
		// wrong answer also names the reference answer.
		assertEquals(R.drawable.answer_right, checkMark(Homework.page(page, 0)));
		View second = Homework.page(page, 1);
		assertEquals(R.drawable.answer_wrong, checkMark(second));
		assertEquals("回答错误，参考答案：2", text(second, R.id.qt_check_info));
		assertEquals("基本正确，可再说明它运行字节码。", text(Homework.page(page, 2), R.id.qt_check_info));

		// The bottom-left button opens the question grid, where the first, right question is green
		// and the second, wrong one is grey.
		page.findViewById(R.id.btn_leftBottom).performClick();
		GridView cells = (GridView) Host.start(Host.nextStarted(page), question_grid_activity.class).findViewById(R.id.gridview);
		Waits.until(() -> cells.getAdapter().getCount() > 0);
		assertEquals(Color.parseColor("#8BC53F"), QuestionGridActivityTest.background(cells, 0));
		assertEquals(Color.parseColor("#dadada"), QuestionGridActivityTest.background(cells, 1));
	}

	@Test
	public void timeRunningOutSubmitsAnObjectivePaperWhichTheStandInGrades() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_page_activity page = Homework.open(Homework.tap(main, Homework.list(main), "Java小测验"));
		((ViewGroup) ((ViewGroup) Homework.page(page, 0).findViewById(R.id.layout_qt_options)).getChildAt(0)).getChildAt(0).performClick();
		((ViewGroup) Homework.page(page, 1).findViewById(R.id.layout_qt_options)).getChildAt(0).performClick();
		Homework.page(page, 2).findViewWithTag("1_t").performClick();
		// 121 idle seconds run the countdown past its limit, so the page shows the time-up toast
		// and submits the paper by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("时间到，考试停止并自动提交", ShadowToast.getTextOfLatestToast());
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// The graded sheet sits under check rather than commit, with state 2 and 20 points, and
		// ajGetAnswers lists the paper with state 2 as well.
		JSONObject sheet = new JSONObject(WebUtils.getWebContent(standIn.base() + "/data/1/answer/check/student1-12-java_hw2.paper"));
		assertEquals(2, sheet.getInt("aw_state"));
		assertEquals(20, sheet.getInt("aw_score"));
		assertEquals(0, question(sheet, 1).getInt("qt_answer_score"));
		JSONObject listed = post("ajGetAnswers", "userid=student1&aw_id=5001").getJSONArray("answers").getJSONObject(0);
		assertEquals(2, listed.getInt("aw_state"));
	}

	@Test
	public void aPaperWithAQuestionTypeTheAppDoesNotKnowIsNotOpened() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Intent open = Homework.tap(main, Homework.list(main), "Java第一次作业");
		// Saved progress whose single question has type 5 is stored for this paper before the page
		// opens, and the page is expected to load it in place of the paper's own questions.
		JSONArray questions = new JSONArray().put(new JSONObject().put("qt_id", 1).put("qt_type", 5).put("qt_content", "画图"));
		JSONObject saved = post("ajSetStudyProgress", "userid=student1&productid=5001&type=4&taskid=0&filename=java_hw1.paper&content="
				+ URLEncoder.encode(new JSONObject().put("aw_state", 0).put("questions", questions.toString()).toString(), "UTF-8"));
		// rtn 1 is the server accepting the save.
		assertEquals(1, saved.getInt("rtn"));
		answer_page_activity page = Host.start(open, answer_page_activity.class);
		// The wait ends on whichever comes first, a dialog or a built pager; a null adapter then
		// shows the paper was not opened.
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null || page.mPagerAdapter != null);
		assertNull(page.mPagerAdapter);
	}

	@Test
	public void aPaperLeftUntouchedRunsNoClockOnceItIsGone() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		Intent open = Homework.tap(main, Homework.list(main), "Java小测验");
		// Built through a controller so the test can pause, stop and destroy the page itself after
		// it finishes.
		ActivityController<answer_page_activity> screen = Robolectric.buildActivity(answer_page_activity.class, open).setup();
		answer_page_activity page = screen.get();
		Waits.until(() -> page.mPagerAdapter != null);
		leave(page);
		assertTrue(page.isFinishing());
		screen.pause().stop().destroy();
		// If the countdown outlived the destroyed page, these 121 seconds would raise the time-up
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertFalse(ShadowToast.showedToast("时间到，考试停止并自动提交"));
	}

	private static int checkMark(View question) {
		// Reads, through the Robolectric shadow, the drawable resource the check ImageView's image
		// was made from.
		return shadowOf(((ImageView) question.findViewById(R.id.imgCheck)).getDrawable()).getCreatedFromResId();
	}

	private JSONObject post(String servlet, String query) throws Exception {
		// Every request puts appid=1 ahead of the given query on base/servlet/name.
		return WebUtils.GetJsonFromUrl(standIn.base() + "/servlet/" + servlet + "?appid=1&" + query);
	}

	private static JSONObject question(JSONObject sheet, int i) throws Exception {
		// A sheet's questions field is a JSON string of an array whose entries are themselves JSON
		// strings; i counts from 0.
		return new JSONObject(new JSONArray(sheet.getString("questions")).getString(i));
	}
}

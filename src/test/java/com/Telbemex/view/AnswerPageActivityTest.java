package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.WebUtils;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswerPageActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void answersAMixedPaperSavesAndSubmitsIt() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_list_frame list = Homework.list(main);
		Intent open = Homework.tap(main, list, "Java第一次作业");
		answer_page_activity page = Homework.open(open);
		View screen = page.getWindow().getDecorView();
		assertEquals("1/5", text(screen, R.id.tv_head));

		ViewGroup options = (ViewGroup) Homework.page(page, 0).findViewById(R.id.layout_qt_options);
		options.getChildAt(0).performClick();
		options.getChildAt(2).performClick();
		assertEquals("回答(A,C)", text(page.views.get(0), R.id.qt_answer_display));
		options = (ViewGroup) Homework.page(page, 1).findViewById(R.id.layout_qt_options);
		((ViewGroup) options.getChildAt(0)).getChildAt(1).performClick();
		View tf = Homework.page(page, 2);
		tf.findViewWithTag("1_t").performClick();
		tf.findViewWithTag("2_f").performClick();
		options = (ViewGroup) Homework.page(page, 3).findViewById(R.id.layout_qt_options);
		((EditText) ((ViewGroup) options.getChildAt(0)).getChildAt(0)).setText("int");
		((EditText) ((ViewGroup) options.getChildAt(1)).getChildAt(0)).setText("class");
		Homework.page(page, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(text(screen, R.id.timerAnswer).endsWith("总计3秒"));

		page.findViewById(R.id.btn_rightBottom).performClick();
		Waits.until(() -> "保存答题成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject saved = post("ajGetStudyProgressByProductid", "userid=student1&productid=5001&type=4&taskid=0");
		assertEquals("1,3", question(new JSONObject(new JSONObject(saved.getString("value")).getString("content")), 0).getString("qt_answer"));

		page.findViewById(R.id.btn_rightTop).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(page::isFinishing);

		JSONObject sheet = new JSONObject(WebUtils.getWebContent(standIn.base() + "/data/1/answer/commit/student1-11-java_hw1.paper"));
		assertEquals(1, sheet.getInt("aw_state"));
		assertEquals(20, sheet.getInt("aw_score"));
		assertEquals(0, question(sheet, 1).getInt("qt_answer_score"));
		assertEquals("class", new JSONArray(question(sheet, 3).getString("qt_answer")).getJSONObject(1).getString("content"));
		assertEquals("", question(sheet, 4).getString("qt_answer"));

		shadowOf(main).receiveResult(open, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		list.getView().findViewById(R.id.btn_rightTop).performClick();
		shadowOf(main).receiveResult(Host.nextStarted(main), 1008, new Intent().putExtra("state", 1));
		Waits.until(() -> list.pd == null);
		assertEquals(1, Homework.rows(list));
		assertEquals("考试id:5001; 已提交;用时:3秒", text(Homework.row(list, 0), R.id.txtType));
	}

	private JSONObject post(String servlet, String query) throws Exception {
		return WebUtils.GetJsonFromUrl(standIn.base() + "/servlet/" + servlet + "?appid=1&" + query);
	}

	private static JSONObject question(JSONObject sheet, int i) throws Exception {
		return new JSONObject(new JSONArray(sheet.getString("questions")).getString(i));
	}
}

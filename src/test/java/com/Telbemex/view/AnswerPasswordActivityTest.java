/*
 * Tests answer_password_activity, the screen that comes between a password-protected paper and its
 * questions. The first test reaches it from the homework list and hands its result back to the
 * page by hand. The second builds it with only a password extra, to count failed tries. enter
 * types into the password field and presses OK.
 */
package com.Telbemex.view;

import static com.Telbemex.view.Homework.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswerPasswordActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void refusesAWrongPasswordAndOpensThePaperWithTheRightOne() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		answer_page_activity page = Host.start(Homework.tap(main, Homework.list(main), "Java期中测验"), answer_page_activity.class);
		// Opening this paper starts the password screen before any question page is built.
		Intent ask = Host.nextStarted(page);
		answer_password_activity password = Host.start(ask, answer_password_activity.class);
		enter(password, "0000");
		assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
		assertFalse(password.isFinishing());
		enter(password, "1234");
		assertTrue(password.isFinishing());

		// Once the right password's result reaches the page, the page builds its pager of three
		// questions.
		shadowOf(page).receiveResult(ask, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
		Waits.until(() -> page.mPagerAdapter != null);
		assertEquals("1/3", text(page.getWindow().getDecorView(), R.id.tv_head));
	}

	@Test
	public void givesUpAfterFiveTries() throws Exception {
		answer_password_activity password = Robolectric.buildActivity(answer_password_activity.class,
				new Intent().putExtra("password", "1234")).setup().get();
		for (int i = 0; i < 5; i++) {
			enter(password, "0000");
		}
		// Five wrong entries leave the screen open. The sixth, though correct, finishes it with
		// result false, and the default of true would catch a missing extra.
		assertFalse(password.isFinishing());
		enter(password, "1234");
		assertTrue(password.isFinishing());
		assertFalse(shadowOf(password).getResultIntent().getBooleanExtra("result", true));
	}

	private static void enter(answer_password_activity password, String text) {
		((EditText) password.findViewById(R.id.edit_password)).setText(text);
		password.findViewById(R.id.btnOk).performClick();
	}
}

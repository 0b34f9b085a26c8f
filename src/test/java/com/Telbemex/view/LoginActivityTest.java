/*
 * Tests login_activity against the standIn rule's server. signIn fills the id and password fields,
 * taps OK and waits until the screen is finishing or a toast has appeared. It resets toasts first
 * so a toast from an earlier try cannot end the wait. One test checks a good sign-in and what it
 * stores. The other counts failed tries until a right password is refused and the screen closes.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.IO;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	private login_activity signIn(login_activity activity, String userid, String password) throws Exception {
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.edit_userid)).setText(userid);
		((EditText) activity.findViewById(R.id.edit_password)).setText(password);
		activity.findViewById(R.id.btnOk).performClick();
		Waits.until(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return activity;
	}

	@Test
	public void signsInAndStoresTheUser() throws Exception {
		login_activity activity = Robolectric.buildActivity(login_activity.class).setup().get();
		signIn(activity, "student1", "stu123");

		assertTrue(activity.isFinishing());
		// The screen must finish with result code 1001 and a true result extra.
		assertEquals(1001, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("result", false));
		User user = ((AndbookApp) activity.getApplicationContext()).getUser_2();
		assertEquals(100, user.getRole());
		// The server is stopped before the user is queried, so favorite, recent and up-count data
		// must already be held from sign-in and not fetched later.
		standIn.server.stop();
		assertTrue(user.isFavorite("java_notes.pdf"));
		assertEquals("java_intro.mp4", user.getRecent(activity).getJSONObject(0).getString("resourceurl"));
		assertEquals(2, user.getUpCount("java_intro.mp4"));
		User stored = new ViewerPreferences(activity).getUser();
		assertEquals("student1", stored.getUserid());
		// The stored password must be the MD5 of the typed one, not the plain text.
		assertEquals(IO.md5("stu123"), stored.getPassword());
	}

	@Test
	public void refusesAnEmptyIdAndWrongPasswordsAndClosesAfterFiveTries() throws Exception {
		login_activity activity = Robolectric.buildActivity(login_activity.class).setup().get();
		EditText user = (EditText) activity.findViewById(R.id.edit_userid);
		assertNotNull(user);
		assertNotNull(activity.findViewById(R.id.edit_password));
		assertTrue(user.hasFocus());

		// An empty id fails with the same message as a wrong password; it is try 1, and the loop
		// adds tries 2 to 5.
		signIn(activity, "", "");
		assertEquals("密码或账号错误，请重新输入 ", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 4; i++) {
			signIn(activity, "student1", "wrong");
			assertEquals("密码或账号错误，请重新输入 ", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(activity.isFinishing());
		// While every try has failed, no user is stored.
		assertNull(new ViewerPreferences(activity).getUser());

		// The sixth try has the right password yet is refused; the screen finishes with a false
		// result extra.
		signIn(activity, "student1", "stu123");
		assertEquals("输入超过最大次数，无法输入", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("result", true));
	}
}

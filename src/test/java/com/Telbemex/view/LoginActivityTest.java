package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.Telbemex.R;
import com.Telbemex.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void showsTheSignInFieldsAndRefusesAnEmptyUserId() throws Exception {
		login_activity activity = Robolectric.buildActivity(login_activity.class).setup().get();
		EditText user = (EditText) activity.findViewById(R.id.edit_userid);
		EditText pass = (EditText) activity.findViewById(R.id.edit_password);
		assertNotNull(user);
		assertNotNull(pass);
		assertTrue(user.hasFocus());

		activity.findViewById(R.id.btnOk).performClick();
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码或账号错误，请重新输入 ", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
	}
}

/*
 * Opens the user info screen after login, taps the head picture to open InfoHead, and checks that
 * one touch closes InfoHead and that the back control closes the info screen.
 */
package com.Telbemex.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoUserTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theHeadPictureOpensLargeUntilTouchedAndBackCloses() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		InfoUser info = Host.start(new Intent(main, InfoUser.class), InfoUser.class);
		// Views are found by position: child 1 of the layout root is the head picture, and the
		// first child of child 0 is the back control.
		ViewGroup screen = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		screen.getChildAt(1).performClick();
		InfoHead head = Host.follow(info, InfoHead.class);
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(head.isFinishing());
		((ViewGroup) screen.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(info.isFinishing());
	}
}

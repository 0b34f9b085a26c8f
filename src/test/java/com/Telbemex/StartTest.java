package com.Telbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.Telbemex.data.AndbookApp;
import com.Telbemex.view.answer_list_frame;
import com.Telbemex.view.exam_answer_list_frame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void aStudentSignsInAndReachesTheCourseShelf() throws Exception {
		MainFrame main = Host.startAs("student1", "stu123");
		ViewPager pager = (ViewPager) main.findViewById(R.id.tabpager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(main.getSupportFragmentManager().getFragments().get(2) instanceof answer_list_frame);
		// The signed-in user is read back from the application object, which checks that the login
		// reached app-wide state.
		assertEquals("student1", ((AndbookApp) main.getApplication()).getUser_2().getUserid());
	}

	@Test
	public void aTeachersHomeworkTabIsTheGradingList() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		assertTrue(main.getSupportFragmentManager().getFragments().get(2) instanceof exam_answer_list_frame);
	}

	@Test
	public void aStoredUserIsSignedInWithoutTheLoginScreen() throws Exception {
		Host.startAs("student1", "stu123");
		// Host.startAs above stored the user, so this fresh splash is expected to go straight to
		// MainFrame and finish itself.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Host.nextStarted(splash);
		assertEquals(MainFrame.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}

package com.Telbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.Telbemex.data.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void withoutTheServerAStoredUserMayGoOnOfflineOrQuit() throws Exception {
		// Signing in once leaves a stored user, which is what lets the splash offer to go on
		// offline.
		Host.startAs("student1", "stu123");
		standIn.server.stop();
		// A new process: nothing is loaded yet.
		Config.andUser = null;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offline = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = Host.nextStarted(splash);
		MainFrame main = Host.start(next, MainFrame.class);
		// Lets the main screen's worker threads run for 1.5 seconds of wall time, with the looper
		// idled meanwhile, before the tab switch.
		long end = System.currentTimeMillis() + 1500;
		Waits.until(() -> System.currentTimeMillis() > end);
		main.setTabItem(4);
		Waits.until(() -> true);
		assertEquals(4, main.currIndex);

		assertTrue(Exits.trap(() -> {
			offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// The looper is idled inside trap so that an exit reached through posted work is
			// caught as well.
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(splash.isFinishing());
	}
}

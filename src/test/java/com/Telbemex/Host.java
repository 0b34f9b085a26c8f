package com.Telbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.Telbemex.view.login_activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does the host's part: starts the activities the app asks for, as a device would. */
public class Host {
	/** The activity that the given one started last, created and resumed. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
		return start(nextStarted(from), type);
	}

	/** Waits until the activity starts another one and returns its intent. */
	public static Intent nextStarted(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		Waits.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the activity the intent names, as a device does: only one the manifest declares. */
	public static <T extends Activity> T start(Intent intent, Class<T> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertNotNull(type.getName() + " is declared", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Launches the app and, when it asks, signs in on the login screen. */
	public static MainFrame startAs(String userid, String password) throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = nextStarted(splash.get());
		if (next.getComponent().getClassName().equals(login_activity.class.getName())) {
			login_activity login = start(next, login_activity.class);
			((EditText) login.findViewById(R.id.edit_userid)).setText(userid);
			((EditText) login.findViewById(R.id.edit_password)).setText(password);
			login.findViewById(R.id.btnOk).performClick();
			Waits.until(() -> login.isFinishing());
			shadowOf(splash.get()).receiveResult(next, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			next = nextStarted(splash.get());
		}
		MainFrame main = start(next, MainFrame.class);
		Waits.until(() -> true);
		return main;
	}
}

package com.Telbemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Telbemex.view.login_activity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the host: runs the server stand-in, launches SplashActivity,
 * signs in with -Dstart.user / -Dstart.password when the app asks, and shows each screen it
 * reaches: its visible text on stdout and a PNG under target/screens/. Not part of the test run;
 * README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void start() throws Exception {
		// Native graphics set up their JNI classes on first use; done here on the main thread, so
		// that the app's image threads do not do it: a resource decode, and a file decode, whose
		// file-descriptor path is its own (the same icon, read from its source file).
		BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.ic_launcher);
		BitmapFactory.decodeFile("src/main/res/drawable/ic_launcher.png");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash);
		Intent next = Host.nextStarted(splash);
		if (next.getComponent().getClassName().equals(login_activity.class.getName())) {
			login_activity login = Host.start(next, login_activity.class);
			((EditText) login.findViewById(R.id.edit_userid)).setText(System.getProperty("start.user", "student1"));
			((EditText) login.findViewById(R.id.edit_password)).setText(System.getProperty("start.password", "stu123"));
			show(login);
			login.findViewById(R.id.btnOk).performClick();
			Waits.until(() -> login.isFinishing());
			shadowOf(splash).receiveResult(next, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			next = Host.nextStarted(splash);
		}
		MainFrame main = Host.start(next, MainFrame.class);
		long end = System.currentTimeMillis() + 3000;
		Waits.until(() -> System.currentTimeMillis() > end);
		show(main);
	}

	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + name);
		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screenshot target/screens/" + name + ".png");
	}

	private static void print(View v) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text.length() == 0) text = ((TextView) v).getHint();
			if (text != null && text.length() > 0) System.out.println("   " + text.toString().replace('\n', ' '));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

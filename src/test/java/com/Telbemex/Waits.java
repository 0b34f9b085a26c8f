package com.Telbemex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until the app's worker threads have posted what a test waits for. */
public class Waits {
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Until none of the screen's own worker threads is running and the looper has taken what they posted. */
	public static void loaded(Class<?> screen) throws Exception {
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(screen.getName() + "$")));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package com.Telbemex.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.Formatter;
import java.util.List;

public class Utils {
	
	//define a constant Log tag
	public static final String TAG = "AndBook";
	
	//define a enable_Debug
	public static final boolean ENABLE_DEBUG = false;
	
	/**
	 * Each thread gets its own ReusableFormatter because StringBuilder and Formatter are not
	 * thread-safe. This lets the buffer be reused without locking.
	 */
	private static final ThreadLocal<ReusableFormatter> thread_local_formatter
		= new ThreadLocal<ReusableFormatter>()
	{
		@Override
		protected ReusableFormatter initialValue() {
			return new ReusableFormatter();
		}
	};
	
	private static class ReusableFormatter {

		private StringBuilder builder;
		private Formatter formatter;

		public ReusableFormatter() {
			builder = new StringBuilder();
			formatter = new Formatter(builder);
		}

		public String format(String msg, Object... args) {
			formatter.format(msg, args);
			String s = builder.toString();
			// Clearing after each call keeps the next message from starting with this one's text.
			builder.setLength(0);
			return s;
		}
	}
	
	/*
	 * Utility method to get the name of currently executing Java method
	 * */
	public static String getCurrentMethodName() {
		// The frame index counts from the top of the current stack, so 3 names the right method
		// only when this is called directly. Calling it through another helper shifts the result
		// by one frame.
		return Thread.currentThread().getStackTrace()[3].getClassName() + "."
		+ Thread.currentThread().getStackTrace()[3].getMethodName();
	}
	
	/*
	 * Utility method to get the name of calling method
	 * */
	public static String getParentMethodName() {
		// One frame deeper than getCurrentMethodName, so it names the caller of the method that
		// called this.
		return Thread.currentThread().getStackTrace()[4].getClassName() + "."
		+ Thread.currentThread().getStackTrace()[4].getMethodName();
	}
	
	public static boolean isActive(Activity activity,String packageName){
		
		ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent. The result is true only when that task's top
		// activity belongs to packageName. A null packageName throws. Since API 21 getRunningTasks
		// is deprecated and returns only the caller's own tasks.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if(tasksInfo.size() > 0) {
			Log.v("my", "package name:" + tasksInfo.get(0).topActivity.getPackageName());
			if(packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	/*
	 * Utility method that takes a message
	 * sprintf-style format string and a variable number of parameters,
	 * formats it, and returns it.
	 * */
	public static String format(String msg, Object... args) {
		ReusableFormatter formatter 
			= thread_local_formatter.get();
		return formatter.format(msg, args);
	}
	

	
	/*
	 * Utility method to compose and print debug logs
	 * */
	public static void d(String msg) {
		// Uses the same fixed index 3 as getCurrentMethodName to name whoever called d. The stack
		// is captured twice per call.
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		// msg is logged as is, so a '%' prints literally here. In the overloads taking args it
		// goes through the formatter and must be written '%%'.
		Log.d(TAG, msg + " at method:" + method);
	}
	
	/*
	 * Utility method to compose and print debug logs
	 * */
	public static void d(String msg, Object... args) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		msg = Utils.format(msg, args);
		Log.d(TAG, msg + " at method:" + method);
	}
	
	public static void d(Throwable err, String msg, Object... args) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		msg = Utils.format(msg, args);
		Log.d(TAG, msg + " at method:" + method, err);
	}
	
	/*
	 * Utility method to compose and print info logs
	 * */
	public static void i(String msg) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		Log.i(TAG, msg + " at method:" + method);
	}
	
	/*
	 * Utility method to compose and print info logs
	 * */
	public static void i(String msg, Object... args) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		msg = Utils.format(msg, args);
		Log.i(TAG, msg + " at method:" + method);
	}
	
	public static void i(Throwable err, String msg, Object... args) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		msg = Utils.format(msg, args);
		Log.i(TAG, msg + " at method:" + method, err);
	}
	
	/*
	 * Utility method to compose and print warning logs
	 * */
	public static void w(String msg) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		
		Log.w(TAG, msg + " at method:" + method);
	}
	
	/*
	 * Utility method to compose and print warning logs
	 * */
	public static void w(String msg, Object... args) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		msg = Utils.format(msg, args);
		Log.w(TAG, msg + " at method:" + method);
	}
	
	public static void w(Throwable err, String msg, Object... args) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		msg = Utils.format(msg, args);
		Log.w(TAG, msg + " at method:" + method, err);
	}
	
	/*
	 * Utility method to compose and print error logs
	 * */
	public static void e(String msg) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		
		Log.e(TAG, msg + " at method:" + method);
	}
	
	/*
	 * Utility method to compose and print error logs
	 * */
	public static void e(String msg, Object... args) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		msg = Utils.format(msg, args);
		Log.e(TAG, msg + " at method:" + method);
	}
	
	public static void e(Throwable err, String msg, Object... args) {
		String method = Thread.currentThread().getStackTrace()[3].getClassName() + "."
					+ Thread.currentThread().getStackTrace()[3].getMethodName();
		msg = Utils.format(msg, args);
		Log.e(TAG, msg + " at method:" + method, err);
	}
	
	/**
	 * "class.method" of the frame depth steps above the Utils method that asks (1: its caller); a
	 * shorter stack (a thread's first method) gives its last frame.
	 */
	private static String caller(int depth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		StackTraceElement e = stack[Math.min(depth + 1, stack.length - 1)];
		return e.getClassName() + "." + e.getMethodName();
	}

	public static void log(String msg) {
		String method = caller(1);
		// Unlike d/i/w/e, which append the method after " at method:", log puts the method name
		// first.
		Log.v(TAG, method + ":" + msg);
	}
	
	public static void log(String tag, String msg) {
		String method = caller(1);
		Log.v(tag, method + ":" + msg);
	}
	
	public static void logp(String msg) {
		// One frame further, so the logged name is the caller of the method that called logp.
		String method = caller(2);
		Log.v(TAG, method + ":" + msg);
	}

}

/*
 * A thin gate over android.util.Log: the flag is read on every call, so switching
 * Constants.sOpenLog takes effect at the next message and call sites need no check of their own.
 */
package com.calsario.channel;

import android.util.Log;

/**
 * The SDK's log: every call writes to Android's log only while Constants.sOpenLog is on.
 */
public class LogUtil {

	public static void v(String tag, String msg) {
		if (Constants.sOpenLog) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (Constants.sOpenLog) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (Constants.sOpenLog) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (Constants.sOpenLog) {
			Log.w(tag, msg);
		}
	}

	/**
	 * Logs the throwable's stack trace at warning level.
	 */
	public static void w(String tag, Throwable tr) {
		if (Constants.sOpenLog) {
			Log.w(tag, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (Constants.sOpenLog) {
			Log.e(tag, msg);
		}
	}

}

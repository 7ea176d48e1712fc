package com.elvalio.itelmobiledialer.util;

import android.util.Log;

/**
 * Level markers. The calls carry no text, so each logs the calling thread's name at its level.
 */
public final class DebugLog {
	private static final String TAG = "Dialer";

	private static void print(int priority) {
		Log.println(priority, TAG, Thread.currentThread().getName());
	}

	public static void verbose() {
		print(Log.VERBOSE);
	}

	public static void debug() {
		print(Log.DEBUG);
	}

	public static void info() {
		print(Log.INFO);
	}

	public static void warn() {
		print(Log.WARN);
	}

	public static void error() {
		print(Log.ERROR);
	}
}

/*
 * Every level except the two error methods has an empty body, so those calls are discarded. error
 * and errorWithThrowable forward to android.util.Log.e, and the latter also passes the throwable.
 */
package app.quiz.render;

import android.util.Log;

/**
 * Logging helper; only errors reach the Android log.
 */
abstract public class Logger {
	
	public static void verbose(String tag, String message) {
	}

	public static void debug(String tag, String message) {
	}

	public static void info(String tag, String message) {
	}

	public static void warn(String tag, String message) {
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void warnWithThrowable(String tag, String message, Throwable ex) {
	}

	public static void errorWithThrowable(String tag, String message, Throwable ex) {
		Log.e(tag, message, ex);
	}
}

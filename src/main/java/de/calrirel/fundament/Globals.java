package de.calrirel.fundament;

import android.os.Debug;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class Globals {

	/**
	 * Uses the tag set in App.onCreate, which is null before onCreate runs.
	 */
	public static void log(Object object) {
		log(App.TAG, object);
	}

	public static void log(String tag, Object object) {
		// A null object is logged as a fixed message under the default tag, not under the given
		// tag.
		if (object == null) {
			log("message was null");
		} else {
			ArrayList<String> subs = truncateLogString(object.toString());

			for (String sub : subs) {
				Log.v(tag, sub);
			}
		}
	}

	public static void error(Exception e) {
		error(App.TAG, e);
	}

	/**
	 * Writes the full stack trace into a string so it can be split and logged like any other
	 * message.
	 */
	public static void error(String tag, Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		error(tag, sw.toString());
	}

	/**
	 * Logs the given message at {@link Log#ERROR ERROR} level.
	 * 
	 * @param object the message to be logged
	 */
	public static void error(Object object) {
		error(App.TAG, object);
	}

	/**
	 * Logs the given message at {@link Log#ERROR ERROR} level.
	 * 
	 * @param object the message to be logged
	 */
	public static void error(String tag, Object object) {
		if (object != null) {
			ArrayList<String> subs = truncateLogString(object.toString());

			for (String sub : subs) {
				Log.e(tag, sub);
			}
		} else {
			error(tag, "message was null");
		}
	}

	/*
	 * Truncates the given string into several substrings of not more than 4000 characters each to stay within the size limit of android.util.Log
	 * 
	 * @param string the string to be truncated
	 * 
	 * @return an array list with several substrings of not more than 4000 characters each
	 */
	private static ArrayList<String> truncateLogString(String string) {
		ArrayList<String> result = new ArrayList<String>();

		// Each chunk holds at most 4000 characters; for example, 9000 characters give chunks of
		// 4000, 4000 and 1000.
		while (string.length() > 4000) {
			result.add(string.substring(0, 4000));
			string = string.substring(4000);
		}

		// The remainder is always added, so an empty string still produces one empty chunk.
		result.add(string);

		return result;
	}

	public static void logHeap() {
		NumberFormat formatter = new DecimalFormat("0.00 MB");

		float allocated = Float.valueOf(Debug.getNativeHeapAllocatedSize()) / (1024 * 1024);
		float size = Float.valueOf(Debug.getNativeHeapSize()) / (1024 * 1024);
		float max = Float.valueOf(Runtime.getRuntime().maxMemory()) / (1024 * 1024);

		log("\theap " + formatter.format(allocated) + " von " + formatter.format(size) + " begelgt, max: " + formatter.format(max));
	}

}

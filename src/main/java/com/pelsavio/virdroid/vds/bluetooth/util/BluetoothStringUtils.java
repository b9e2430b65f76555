/*
 * Static helpers that remove all whitespace from a string and write debug log lines.
 */
package com.pelsavio.virdroid.vds.bluetooth.util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothStringUtils {

	private static final String TAG = BluetoothStringUtils.class.getSimpleName();

	public static String stripWhitespace(String string) {
		// Null input gives an empty string. Every whitespace character is removed, so AA: BB
		// followed by a newline becomes AA:BB.
		String result = "";
		if (string != null) {
			Pattern compiledPattern = Pattern.compile("\\s*|\t|\r|\n");
			Matcher matcher = compiledPattern.matcher(string);
			result = matcher.replaceAll("");
		}
		return result;
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}

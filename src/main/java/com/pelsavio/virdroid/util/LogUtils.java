/*
 * Writes debug messages to logcat in pieces of at most 2000 characters, and only when the tag is
 * loggable at DEBUG.
 */
package com.pelsavio.virdroid.util;

import android.util.Log;

public class LogUtils {

    private static final int MAX_LOG_LENGTH = 2000;

    private static void printChunked(int level, String tag, String msg) {
        // A 4500-character message gives 2 here and prints three lines: 0-2000, 2000-4000 and
        // 4000-4500.
        int chunkCount = msg.length() / MAX_LOG_LENGTH;
        for (int i = 0; i <= chunkCount; i++) {
            int max = MAX_LOG_LENGTH * (i + 1);
            if (max > msg.length()) {
                Log.println(level, tag, msg.substring(MAX_LOG_LENGTH * i, msg.length()));
            } else {
                Log.println(level, tag, msg.substring(MAX_LOG_LENGTH * i, max));
            }
        }
    }

    public static void debug(String tag, String msg) {
        debugWithTrace(tag, msg, null);
    }

    public static void debugWithTrace(String tag, String msg, Throwable throwable) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            // A null throwable adds an empty trace after the newline.
            printChunked(Log.DEBUG, tag, msg + "\n" + Log.getStackTraceString(throwable));
        }
    }
}

package com.pelsavio.virdroid.util;

/**
 * Static, mutable, process-wide state that defaults to an empty label and disabled.
 */
public class AppState {
    public static String label = "";
    public static boolean enabled = false;
}

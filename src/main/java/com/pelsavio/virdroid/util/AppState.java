package com.pelsavio.virdroid.util;

/**
 * Static, mutable, process-wide state that defaults to an empty server and auto-login off.
 */
public class AppState {
    public static String defaultServer = "";
    public static boolean autoLogin = false;
}

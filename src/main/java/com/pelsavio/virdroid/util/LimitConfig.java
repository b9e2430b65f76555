package com.pelsavio.virdroid.util;

/**
 * Counters of the push notifications: the next notification id, from 1,000 up, and the next
 * request code of their pending intents, from 100 up.
 */
public class LimitConfig {
    public static int nextNotificationId = 1_000;
    public static int nextRequestCode = 100;
}

package com.pelsavio.virdroid.util;

/**
 * Static, mutable limits that default to 1,000 entries and batches of 100.
 */
public class LimitConfig {
    public static int maxEntries = 1_000;
    public static int batchSize = 100;
}

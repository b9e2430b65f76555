/*
 * Tests how FileLogger picks its log file and how it prunes old ones. Each test places pre-sized
 * files named yyyy_MM_dd_N.log in a Log folder under a temporary directory, calls init, and sees
 * which file grew. The logger keeps its state in static fields, so forget resets them by
 * reflection after each test, and LogActivityTest reuses forget for the same purpose.
 */
package com.pelsavio.virdroid.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.virdroid.util.FileLogger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Leaves the logger off and pointing nowhere, as in a new process, for the tests after. */
    @After
    public void forget() throws Exception {
        // Clears the three static path fields so that the next init works them out again from the
        // base it is given.
        for (String name : new String[] {"logDirectory", "logFilePath", "zipPath"}) {
            Field f = FileLogger.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field enabled = FileLogger.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, false);
        FileLogger.setVerbose(false);
    }

    /**
     * Returns the date offset days from today in the logger's file-name form. Calendar rolls the
     * month and year, so an offset of -1 on the 1st gives the last day of the month before.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(c.getTime());
    }

    /**
     * Creates or truncates a file to exactly size bytes. A multiple of 1024 marks a file the
     * logger has not written to, because logOnce takes any other length as the file that got the
     * line.
     */
    private static File file(File dir, String name, long size) throws Exception {
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(size);
        }
        return f;
    }

    /** Starts the logger over the folder and writes one line; returns the file that got it. */
    private File logOnce(File base, File... candidates) {
        FileLogger.enable();
        // Verbose is on only while init runs and is cleared straight after.
        FileLogger.setVerbose(true);
        FileLogger.init(RuntimeEnvironment.getApplication(), base.getPath());
        FileLogger.setVerbose(false);
        for (File f : candidates) {
            // The first candidate that exists with a length that is not a multiple of 1024 is the
            // one written. Missing files and untouched 1024-byte files are skipped, and null means
            // no candidate grew.
            if (f.exists() && f.length() % 1024 != 0) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void rollOverPicksTheHighestNumberPastNineAndMovesOnWhenFull() throws Exception {
        File base = tmp.newFolder();
        File dir = new File(base, "Log");
        dir.mkdirs();
        String today = day(0);
        // Both _9 and _10 exist. Choosing _10 shows the number is compared as an integer, because
        // a text comparison would rank _9 above _10.
        file(dir, today + "_9.log", 1024);
        File ten = file(dir, today + "_10.log", 1024);
        File eleven = new File(dir, today + "_11.log");
        assertEquals(ten, logOnce(base, ten, eleven));

        // Resizing _10 to 5,243,904 bytes, just over 5 MiB and still a multiple of 1024, makes it
        // count as full. The line then goes to a new _11.
        file(dir, today + "_10.log", 5 * 1024 * 1024 + 1024);
        assertEquals(eleven, logOnce(base, ten, eleven));
    }

    @Test
    public void cleanUpKeepsTheLastTwoDaysAndToday() throws Exception {
        File base = tmp.newFolder();
        File dir = new File(base, "Log");
        dir.mkdirs();
        // Files from three days back and from tomorrow fall outside the kept window and are
        // deleted. Yesterday's _4 does not carry over, so today's file still starts at _1.
        File old = file(dir, day(-3) + "_1.log", 10);
        File twoDaysBack = file(dir, day(-2) + "_1.log", 10);
        File yesterday = file(dir, day(-1) + "_4.log", 10);
        File tomorrow = file(dir, day(1) + "_1.log", 10);
        logOnce(base);
        assertFalse(old.exists());
        assertTrue(twoDaysBack.exists());
        assertTrue(yesterday.exists());
        assertFalse(tomorrow.exists());
        assertTrue(new File(dir, day(0) + "_1.log").exists());
    }
}

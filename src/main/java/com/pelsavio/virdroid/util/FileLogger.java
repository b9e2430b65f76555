/*
 * Appends timestamped log lines to daily, size-capped files in a Log directory and can zip that
 * directory. Nothing is written until enable() and then init() have run: init resolves the
 * directories, deletes logs outside the kept days, and picks the file that later writes append to.
 * Unless verbose is set, only lines at level f from logFine are written.
 */
package com.pelsavio.virdroid.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    /**
     * enabled gates init; logFilePath stays null, so every write is dropped, until init has run.
     */
    private static boolean enabled = false;
    private static boolean verbose = false;
    private static String logDirectory;
    private static String logFilePath;
    private static String zipPath;
    private static String todayDate;

    public static void enable()
    {
        enabled = true;
    }

    private static void writeLog(char level, String tag, String msg) {
        if (!enabled || null == logFilePath) return;

        // Without verbose only the f level passes, so the verbose start marker written by init
        // appears only if setVerbose(true) came first.
        if (!verbose && (level != 'f'))
            return;
        if (!new File(logFilePath).exists()) {
            Log.v("LogUtil", logFilePath + " not exists");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS",
                Locale.getDefault());
        int threadId = android.os.Process.myTid();
        String date = sdf.format(new Date());
        // Each line holds month-day time with milliseconds, the thread id, the level letter, the
        // tag and the message, joined as date__tid__level/tag:  message.
        String content = String.format(Locale.getDefault(), "%s__%d__%c/%s:  %s\n",
                date, threadId, level, tag, msg);
        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            // The file is opened in append mode and closed on every call, so no handle is kept
            // between writes.
            fos = new FileOutputStream(logFilePath, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != writer)
                    writer.close();
                if (null != fos)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void init(Context context, String newLogDir) {
        if (!enabled) {
            Log.d("LogUtil", "log is close!");
            return;
        }

        resolveDirs(context, newLogDir);

        File logDir = new File(logDirectory);
        if (!logDir.exists()) {
            if (!logDir.mkdirs()) {
                Log.e("LogUtil", "mkdirs error");
            }
        }
        // Order matters here: cleanOldLogs sets todayDate, which chooseLogFile needs to build
        // names.
        cleanOldLogs();
        logFilePath = chooseLogFile();
        Log.d("LogUtil", "log path = " + logFilePath);
        logVerbose("LogUtil", "*************start*************\n");

    }

    public static void logVerbose(String TAG, String msg) {
        writeLog('v', TAG, msg);
    }

    public static void setVerbose(boolean b) {
        verbose = b;
    }

    /**
     * Reports whether the Log directory exists, not whether any file is in it, resolving the
     * default location first if init never ran.
     */
    public static boolean logFileExists(Context context) {
        if (null == logDirectory)
            resolveDirs(context, null);
        File logDir = new File(logDirectory);
        if (logDir.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static void cleanOldLogs() {
        if (logDirectory == null) {
            Log.d("LogUtil", "log file path is null");
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd",
                Locale.getDefault());
        Date date = new Date();
        todayDate = sdf.format(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar is lenient, so going back two days from the 1st rolls into the previous month;
        // the format and parse round trip drops the time of day.
        calendar.set(Calendar.DAY_OF_MONTH,
                calendar.get(Calendar.DAY_OF_MONTH) - 2);
        Date twoDaysAgo = null;
        try {
            twoDaysAgo = sdf.parse(sdf.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String expiredSince = sdf.format(twoDaysAgo);
        File dir = new File(logDirectory);
        for (File file : dir.listFiles()) {
            String fileName = file.getName();
            // With today as day D, names from D-2, D-1 and D are kept, because a D-2 name extends
            // the cutoff string and so sorts after it; D-3 and older, and names sorting after
            // today, are deleted.
            if ((fileName.compareTo(expiredSince) > 0)
                    && (fileName.substring(0, todayDate.length())
                            .compareTo(todayDate) <= 0)) {
                continue;
            }
            if (!file.delete()) {
                Log.w("LogUtil", String.format("delete %s error", fileName));
            }
        }
    }

    public static void initDefault(Context context) {
        init(context, null);
    }

    private static void resolveDirs(Context context, String newLogDir) {
        String baseDir = newLogDir;
        // An empty or null directory falls back to the app's internal files directory; logs go in
        // its Log subfolder and the zip beside it.
        if (TextUtils.isEmpty(baseDir))
            baseDir = context.getFilesDir().getPath();
        logDirectory = baseDir + File.separator + "Log";
        zipPath = baseDir + File.separator + "log.zip";
    }

    public static void logDebug(String TAG, String msg) {
        writeLog('d', TAG, msg);
    }

    public static String zipLogs(Context context) {
        if (null == logDirectory)
            resolveDirs(context, null);
        // Returns the zip path when a zip file exists after zipping, otherwise null.
        Utils.zipFiles(logDirectory, zipPath);
        File logZipFile = new File(zipPath);
        if (logZipFile.exists())
            return zipPath;
        else
            return null;
    }

    public static void logFine(String TAG, String msg) {
        writeLog('f', TAG, msg);
    }

    public static boolean isVerbose() {
        return verbose;
    }

    /**
     * Picks today's highest-numbered file, starting at _1.log. Once that file passes 5 MB the next
     * number is used, so _2.log becomes _3.log.
     */
    private static String chooseLogFile() {
        String filePath = null;
        File logDir = new File(logDirectory);
        String newestFile = todayDate;
        for (File file : logDir.listFiles()) {
            String fn = file.getName();
            // Today's names differ only in their number, so a longer name holds a higher one
            // (_10.log after _9.log); equal lengths compare as text.
            if (fn.contains(todayDate) && (fn.length() > newestFile.length()
                    || fn.length() == newestFile.length() && fn.compareTo(newestFile) > 0)) {
                newestFile = fn;
            }
        }
        if (newestFile.equals(todayDate)) {
            newestFile = todayDate + "_1.log";
        } else {
            int fileSize = 5 * 1024 * 1024;
            // 5 MB is 5,242,880 bytes; a file at or below it keeps being appended to.
            if (new File(logDir + File.separator + newestFile).length() > fileSize) {
                int num = 1;
                int begin = newestFile.lastIndexOf("_") + 1;
                int end = newestFile.lastIndexOf(".");
                try {
                    // For a name ending _3.log the text between the last underscore and the dot is
                    // 3, giving _4.log; if it does not parse, the name falls back to _1.log.
                    num = Integer.valueOf(newestFile.substring(begin, end));
                    num++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                newestFile = todayDate + "_" + String.valueOf(num) + ".log";
            }
        }
        filePath = logDir + File.separator + newestFile;
        return filePath;
    }

}

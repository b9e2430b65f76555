/*
 * Reads device limits and handles local sign-in cleanup: total RAM from /proc/meminfo, available
 * RAM and OpenGL ES support from ActivityManager, and free external storage through StatFs.
 * hasEnoughResources combines the two memory readings and the OpenGL check into one gate. The only
 * shared state is statPath, which a caller sets beforehand to change which volume getAvailableSize
 * measures; while it is null, external storage is measured.
 */
package com.pelsavio.virdroid.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.lockscreen.LockSettings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Parses the first line of /proc/meminfo, which is in kB, and divides by 1000, so "MemTotal:
     * 2048000 kB" gives 2048. Returns 0 on a read failure or when the line does not hold exactly
     * one run of digits.
     */
    public static long getTotalMemoryMb() {
        long totalMb = 0;
        RandomAccessFile reader = null;
        String firstLine;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            firstLine = reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
            // The finally block still closes the file before this return takes effect.
            return totalMb;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                // ignore
            }
        }
        Pattern p = Pattern.compile("^\\D*(\\d+)\\D*$");
        Matcher m = p.matcher(firstLine);
        if (m.matches()) {
            totalMb = Long.parseLong(m.group(1)) / 1000;
        }
        return totalMb;
    }

    /**
     * Drops the signed-in flag and clears SafeMobileApplication.unia, then commits synchronously
     * so the removal is stored before returning, and only then resets the lock settings.
     */
    public static void clearSignInState(Context context) {
        SharedPreferences.Editor spEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spEdit.remove("pref_has_signed");
        SafeMobileApplication.unia = null;
        spEdit.commit();
        new LockSettings(context).reset();
    }

    /**
     * A missing path counts as success. Otherwise the result is whether the path itself is gone
     * after the final delete, and failures on children are not reported.
     */
    public static boolean deleteRecursively(File file) {
        boolean success = true;
        if (file.exists()) {
            if (file.isFile()) {
                // A file is deleted here and again at the final delete, which then fails, but the
                // !exists check still reports success.
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                // listFiles gives null on an I/O error, so the children are skipped and the final
                // delete of a non-empty folder fails.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        deleteRecursively(files[i]);
                    }
                }
            }
            success = file.delete() || !file.exists();
        }
        return success;
    }

    private static File statPath;

    // The free space is measured on the folder that holds the stat path.
    public static void setStatPath(File path) {
        statPath = path;
    }

    // No setting picks another protocol, so the default one is used.
    public static boolean useDefaultProtocol(Context context) {
        return true;
    }

    public static int getAvailableSize() {
        String status = Environment.getExternalStorageState();
        // With no stat path set, the root of external storage is measured.
        File pathFile = statPath != null ? statPath.getParentFile() : Environment.getExternalStorageDirectory();
        android.os.StatFs statFs = new android.os.StatFs(pathFile.getPath());
        int blockAvailableTotal = 0;
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            long blockSize = statFs.getBlockSize();
            long blockavailable = statFs.getAvailableBlocks();
            // Bytes are divided by 1000*1000, so 4096-byte blocks times 250000 free blocks give
            // 1024; when storage is not mounted the result stays 0.
            long blockavailableTotal = blockSize * blockavailable / 1000 / 1000;
            blockAvailableTotal = (int) blockavailableTotal;
            Log.i(TAG, "sdcard blockavailableTotal: " + blockavailableTotal);
        }
        return blockAvailableTotal;
    }

    public static boolean hasEnoughResources(Context context) {
        long available = DeviceUtils.getAvailableMemoryMb(context);
        long total = DeviceUtils.getTotalMemoryMb();

        Log.d(TAG, "Current available memory: " + available + "MB");
        Log.d(TAG, "Total memory: " + total + "MB");


        // Available memory is in 1024*1024 units while total memory is in 1000 units, and the GL
        // check runs only when both memory limits pass.
        return available >= 100 && total >= 500 && isGlEs2Supported(context);
    }

    public static boolean isGlEs2Supported(Context context) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means version
        // 2.0.
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        Log.d(TAG, "glversion: " + configurationInfo.reqGlEsVersion);

        return supportsEs2;
    }

    public static long getAvailableMemoryMb(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.availMem / (1024 * 1024);
    }
}

/*
 * Asks for Android runtime permissions through whichever activity is available and explains a
 * denied permission in a dialog. Activities register themselves in the volatile currentActivity
 * field, which requestPermissionsIfNeeded reads both on the calling thread and on the helper
 * threads it starts. When no suitable activity is ready, a background thread polls for one and
 * makes the request later. Results therefore arrive through the activity's permission callback
 * with request code 0, not through the return value.
 */
package com.pelsavio.virdroid.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.vmi.android.R;

import java.util.Arrays;

public class PermissionUtils {

    /**
     * Volatile so that the polling threads see an activity set from the main thread.
     */
    private static volatile Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        PermissionUtils.currentActivity = currentActivity;
    }

    public static void showPermissionDialog(Activity activity, String permission) {

        String permissionName = null;

        // Only camera, location, phone and microphone have display names; any other permission
        // returns without a dialog.
        switch (permission) {
            case Manifest.permission.CAMERA:
                permissionName = activity.getString(R.string.permission_display_camera);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                permissionName = activity.getString(R.string.permission_display_location);
                break;
            case Manifest.permission.READ_PHONE_STATE:
                permissionName = activity.getString(R.string.permission_display_phone);
                break;
            case Manifest.permission.RECORD_AUDIO:
                permissionName = activity.getString(R.string.permission_display_microphone);
                break;
            default:
                return;
        }

        // The template receives the display name in both of its format arguments.
        String msg = activity.getString(R.string.permission_template, permissionName, permissionName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The OK listener does nothing beyond dismissing the dialog, and setCancelable(false)
        // leaves OK as the only way to close it.
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false);
        builder.show();

    }

    /**
     * Returns true on platforms before M, or when the app targets below M, because no runtime
     * check applies; otherwise it returns true only if every permission is already granted. A
     * false result means a request was started or, for an unknown activity, only logged.
     */
    public static boolean requestPermissionsIfNeeded(final Context context, final String[] permissions) {
        boolean allGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            for (String s : permissions) {
                if (ActivityCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                Log.d("PermissionUtil", "need request permission " + Arrays.toString(permissions));

                // With no registered activity, a thread checks every 200 ms for up to 30 tries,
                // about six seconds, then gives up with a log line.
                if (currentActivity == null) {
                    Log.d("PermissionUtil", "wait for Paged");

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            int retryTimes = 30;
                            // An interrupt is logged and the loop goes on, still counting down.
                            while (retryTimes-- > 0 && currentActivity == null) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (currentActivity != null) {
                                ActivityCompat.requestPermissions(currentActivity, permissions, 0);
                            } else {
                                Log.d("PermissionUtil", "req Paged timeout");
                            }

                        }
                    }).start();

                } else {

                    // The launcher is matched by class name; while it is still launching, the
                    // request waits for the HybridActivity instance instead, polled the same way.
                    if (currentActivity.getComponentName().getClassName().equals("com.pelsavio.virdroid.launcher.PagedLauncher")) {

                        if (PagedLauncher.isLaunching()) {

                            Log.d("PermissionUtil", "wait for Hybrid");

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    HybridActivity hybridActivity = HybridActivity.getInstance();
                                    int retryTimes = 30;
                                    while (retryTimes-- > 0 && hybridActivity == null) {
                                        try {
                                            Thread.sleep(200);
                                            hybridActivity = HybridActivity.getInstance();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (hybridActivity != null) {
                                        ActivityCompat.requestPermissions(hybridActivity, permissions, 0);
                                    } else {
                                        Log.d("PermissionUtil", "req Hybrid timeout");
                                    }

                                }
                            }).start();

                        } else {
                            Log.d("PermissionUtil", "request Paged");
                            // The launcher has finished launching, so the request goes through it
                            // at once on the calling thread.
                            ActivityCompat.requestPermissions(currentActivity, permissions, 0);
                        }


                    } else if (currentActivity.getComponentName().getClassName().equals("com.pelsavio.virdroid.ui.HybridActivity")) {
                        Log.d("PermissionUtil", "request Hybrid");
                        // The request on HybridActivity is delayed by 500 ms and uses whatever
                        // activity is registered at that moment, and it is skipped if none is.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (currentActivity != null) {
                                    ActivityCompat.requestPermissions(currentActivity, permissions, 0);
                                }
                            }
                        }).start();

                    } else {
                        // Any other activity gets no request, yet false is still returned.
                        Log.d("PermissionUtil", "request ?");
                    }
                }
            }
        }
        return allGranted;
    }

}

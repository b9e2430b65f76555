/*
 * Turns badge notifications from the remote side into local badge counts. Each message is JSON
 * carrying a package, an optional class name and a count. The count is stored in AppInfoDatabase
 * under the package name alone, or under "package:class" when the package runs several
 * sub-processes. A content-free local broadcast then tells listeners to re-read the counts.
 */
package com.pelsavio.virdroid.vds.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import org.json.JSONObject;

public class NotificationChannel extends AbstractVirtualDevice {
    public static String getChannelName() {
        return "vnotification";
    }

    @Override
    public void onOpen(int channel) {

    }

    @Override
    public void onClose(int channel) {

    }

    /**
     * The broadcast carries only its action, so receivers must read the counts from
     * AppInfoDatabase themselves.
     */
    public static void broadcastBadgeUpdate(Context context, String app, int count) {
        Intent intent = new Intent("action.VNOTIFICATION_UPDATED");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public boolean handleMessage(int channel, String message) {
        if (this.context == null) {
            return false;
        }
        boolean result = false;

        Log.i("VirtualNotification", "VDS newNotification msg: " + message + ", update badge");
        try {
            // optString returns "" and optInt returns 0 for missing keys, so a message without
            // "badge" sets the count to 0; invalid JSON throws and the method returns false.
            JSONObject jobj = new JSONObject(message);
            String packageName = jobj.optString("packagename");
            String className = jobj.optString("className");
            int badge = jobj.optInt("badge");

            // For example, a package with sub-processes and className "X" is stored under "pkg:X",
            // while a single-process package is stored under "pkg" whatever the class name.
            if (!AppInfoDatabase.getInstance().hasSubProcesses(packageName) || TextUtils.isEmpty(className)) {
                //only have one instance, don't care className, otherwise use className if process has many instances
                AppInfoDatabase.getInstance().updateBadge(packageName, badge);
            } else { //that's handling few special case
                // These class names are mapped onto a single class name per feature, so badges
                // reported by those activities land under the same key.
                if (className.equals("com.lotus.sync.traveler.todo.ExpiredTodoAlarmsActivity")) {
                    className = "com.lotus.sync.traveler.todo.LotusToDo";
                } else if (className.equals("com.lotus.sync.traveler.calendar.ExpiredCalendarAlarmsActivity")) {
                    className = "com.lotus.sync.traveler.calendar.LotusCalendar";
                } else if (className.equals("com.lotus.sync.traveler.MailActivity") ||
                        className.equals("com.lotus.android.common.launch.LaunchSequenceActivity")) {
                    className = "com.lotus.sync.traveler.LotusMail";
                }
                AppInfoDatabase.getInstance().updateBadge(packageName + ":" + className, badge);
            }
            // The broadcast is sent for both key forms.
            broadcastBadgeUpdate(context, packageName, badge);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}

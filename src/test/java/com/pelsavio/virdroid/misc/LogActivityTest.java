/*
 * Drives LogActivity through a whole log collection. The collect button turns verbose logging on
 * and posts an ongoing notification with id 2. Tapping that notification reopens LogActivity with
 * a stop confirmation, and once logging is stopped the send button shares the logs as a zip
 * through a chooser and a content provider. The second test delivers the tap to the screen that is
 * already open, through newIntent. FileLogger's static state is reset after each test by calling
 * FileLoggerTest.forget.
 */
package com.pelsavio.virdroid.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Button;

import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.ui.LogActivity;
import com.pelsavio.virdroid.util.FileLogger;
import com.pelsavio.vmi.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    @After
    public void forget() throws Exception {
        // Reuses the reflective reset so that verbose logging and log paths set during collection
        // do not carry over into later tests.
        new FileLoggerTest().forget();
    }

    @Test
    public void collectStopFromTheNotificationThenSendTheZipThroughTheShareChooser() throws Exception {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        Button collect = activity.findViewById(R.id.collect);
        Button send = activity.findViewById(R.id.send);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        collect.performClick();
        assertTrue(FileLogger.isVerbose());
        assertFalse(send.isEnabled());
        // While collecting, the collect button becomes the stop action and send is unavailable.
        // Both change back after the stop.
        assertEquals(activity.getString(R.string.stop_collect_log), collect.getText().toString());
        Notification ongoing = shadowOf(nm).getNotification(2);
        assertNotNull(ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // On Android 8 and later a notification posted to a channel that does not exist is
        // dropped, so the channel must be registered.
        assertNotNull(nm.getNotificationChannel(ongoing.getChannelId()));
        // Written while verbose is on. This line is what the zip check at the end looks for in the
        // _1.log entry.
        FileLogger.logVerbose("LogActivityTest", "a line to send");

        // the notification's tap comes back to LogActivity, which asks to stop
        Intent tap = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(LogActivity.class.getName(), tap.getComponent().getClassName());
        // Building a new LogActivity from the saved intent acts like the notification tap starting
        // the screen fresh.
        Robolectric.buildActivity(LogActivity.class, tap).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.stop_log), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive click queued on the main looper before checking that logging
        // has stopped.
        ShadowLooper.idleMainLooper();
        assertFalse(FileLogger.isVerbose());
        // Stopping also removes the ongoing notification with the same id 2.
        assertEquals(null, shadowOf(nm).getNotification(2));

        LogActivity again = Robolectric.buildActivity(LogActivity.class).setup().get();
        send = again.findViewById(R.id.send);
        assertTrue(send.isEnabled());
        send.performClick();
        Intent[] started = new Intent[1];
        // The chooser is polled for rather than read once. The one-element array carries the
        // started intent out of the lambda.
        TestKit.waitFor("the share chooser", () -> (started[0] = shadowOf(again).getNextStartedActivity()) != null);
        Intent chooser = started[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // the provider serves the zip under that URI
        Cursor meta = again.getContentResolver().query(uri, null, null, null, null);
        assertTrue(meta.moveToFirst());
        assertEquals("log.zip", meta.getString(meta.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        meta.close();
        boolean found = false;
        // The zip is read directly as log.zip in the files directory. ZipInputStream.readAllBytes
        // reads only up to the end of the current entry, so each entry's text is checked on its
        // own.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(again.getFilesDir(), "log.zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                found |= e.getName().endsWith("_1.log")
                        && new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("a line to send");
            }
        }
        assertTrue(found);
    }

    @Test
    public void stopFromTheNotificationOnTheOpenScreenTurnsSendOn() {
        ActivityController<LogActivity> screen = Robolectric.buildActivity(LogActivity.class).setup();
        LogActivity activity = screen.get();
        activity.findViewById(R.id.collect).performClick();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
        // the tap reaches the screen that is open
        screen.newIntent(tap);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(FileLogger.isVerbose());
        // After the stop confirmed through newIntent, send is enabled on the same instance, so the
        // open screen must refresh its buttons itself.
        assertTrue(activity.findViewById(R.id.send).isEnabled());
    }
}

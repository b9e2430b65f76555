/*
 * Checks two Firebase services. The messaging service, given a MESSAGING_EVENT intent, writes the
 * badge count into the matching app's row and posts one notification that opens PagedLauncher on
 * that package. The instance-ID service stores the current token in SafeMobileApplication.fcmToken
 * and registers it on the server for the signed-in user. The first test seeds AppInfoDatabase with
 * a single app, so the package name in the message body has a row to update.
 */
package com.pelsavio.virdroid.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.launcher.AppInfo;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.service.VMIFirebaseInstanceIDService;
import com.pelsavio.virdroid.service.VMIFirebaseMessagingService;
import com.pelsavio.vmi.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void pushedMessageSetsTheBadgeAndPostsANotificationThatOpensTheLauncherOnTheApp() {
        TestKit.resetApp();
        Application app = RuntimeEnvironment.getApplication();
        AppInfo mail = new AppInfo();
        mail.id = 7;
        mail.name = "Mail";
        mail.packageName = "com.example.mail";
        mail.iconUrl = "static/icons/com.example.mail.png";
        // The single row's package name equals the message body, so the badge lookup finds exactly
        // this row.
        AppInfoDatabase.getInstance().replaceAppInfos(Collections.singletonList(mail));

        // what the host delivers: a MESSAGING_EVENT whose extras are the message
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("body", "com.example.mail").putExtra("title", "Mail")
                .putExtra("badge", "3").putExtra("voice", "1");
        // Creating the service and starting it with the intent hands the message to the service as
        // a delivered event. Every extra is a string, including the badge, which is given as 3.
        Robolectric.buildService(VMIFirebaseMessagingService.class, message).create().startCommand(0, 1);

        Cursor row = AppInfoDatabase.getInstance().queryByPackage("com.example.mail");
        row.moveToFirst();
        // The badge, sent as the string 3, must be stored as the integer 3 in the badge column.
        assertEquals(3, row.getInt(row.getColumnIndexOrThrow("badge")));
        row.close();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected for the one message.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Mail", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text_new), n.extras.getString(Notification.EXTRA_TEXT));
        // The message carries voice 1, and the notification must have a sound.
        assertNotNull(n.sound);
        // the channel it posts to exists, or Android 8+ drops the notification
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PagedLauncher.class.getName(), tap.getComponent().getClassName());
        // The tap targets the launcher and passes the message body's package under the packagename
        // extra.
        assertEquals("com.example.mail", tap.getStringExtra("packagename"));
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheServer() {
        TestKit.signIn();
        // The token is read before the service runs, and it must be the same one the service
        // stores and sends.
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(VMIFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertEquals(token, SafeMobileApplication.fcmToken);
        // Registration reaches the server some time later, so the test polls the server's record
        // for the user.
        TestKit.waitFor("the token on the server", () -> token.equals(TestKit.server().deviceToken(TestKit.USER)));
    }
}

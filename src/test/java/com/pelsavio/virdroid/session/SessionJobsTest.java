/*
 * Exercises a live remote session end to end. connect signs in and runs UniaService until
 * UniaManager reports a connection, and openApp taps the first launcher app to open
 * HybridActivity. Each test then either drives input, sensors, settings or dialogs on the device
 * and checks the lines the VM endpoint receives, or has the VM send lines and checks the device's
 * response. The service and session-screen controllers kept in fields are destroyed after each
 * test. startedSoFar keeps started intents between calls to started, and the static sensorTime
 * keeps the sensor clock rising across feeds.
 */
package com.pelsavio.virdroid.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.GridView;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.WindowManager;
import com.pelsavio.virdroid.ui.BackHomeView;
import com.pelsavio.virdroid.ui.NetworkIndicatorGuideActivity;
import com.pelsavio.virdroid.ui.QrScanGuideActivity;
import com.pelsavio.virdroid.ui.WatermarkView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import android.widget.TextView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.pelsavio.virdroid.ui.InputHandleActivity;
import com.pelsavio.virdroid.ui.LandscapeInputActivity;
import com.pelsavio.virdroid.ui.VdsRotationController;
import com.pelsavio.virdroid.ui.VmiInputHandleView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import java.util.ArrayList;
import java.util.List;

import com.pelsavio.stubserver.VmEndpoint;
import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.service.UniaService;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.vmi.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The remote-session jobs (issue 8), from a real sign-in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * Kept so that tearDown can destroy the service this test started.
     */
    private ServiceController<UniaService> service;
    private ActivityController<HybridActivity> hybrid;

    /** Runs the service the sign-in started, as the system would, until the session is up. */
    private UniaManager connect() throws InterruptedException {
        Intent start = TestKit.signIn();
        service = TestKit.uniaService();
        // Robolectric does not run a started service by itself, so the test delivers the start
        // intent from signIn.
        service.withIntent(start).startCommand(0, 1);
        final UniaManager manager = UniaManager.getInstance(RuntimeEnvironment.getApplication());
        // the token check polls on the main looper's clock (the VM's boot time, then every 2 s)
        long end = System.currentTimeMillis() + 10000;
        while (!manager.isConnected()) {
            assertTrue("timed out waiting for the session", System.currentTimeMillis() < end);
            // Advancing the shadow main looper by 100 ms per pass moves that clock so the 2 s
            // token polls fire. The short real sleep gives background threads time to run, and the
            // 10 s wall-clock limit fails the test instead of letting it hang.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return manager;
    }

    /** Taps the first app of the launcher and opens the session screen it starts. */
    private HybridActivity openApp(String[] tapped) {
        PagedLauncher launcher = Robolectric.buildActivity(PagedLauncher.class,
                new Intent().putExtra("skip_verify", true)).setup().get();
        ViewPager pager = launcher.findViewById(R.id.app_pager);
        // The pager fills its pages over time, so the test waits until the first page's grid holds
        // at least one app.
        TestKit.waitFor("the apps", () -> pager.getChildCount() > 0
                && ((GridView) pager.getChildAt(0)).getCount() > 0);
        GridView grid = (GridView) pager.getChildAt(0);
        // The tapped package is returned through the one-element array so that the caller can
        // build the launch line it expects the VM to get.
        tapped[0] = ((com.pelsavio.virdroid.launcher.AppInfo) grid.getItemAtPosition(0)).packageName;
        grid.performItemClick(null, 0, 0);
        // The click only records the intent it started. The test builds HybridActivity from that
        // intent itself and keeps the controller for tearDown.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HybridActivity.class.getName(), next.getComponent().getClassName());
        hybrid = Robolectric.buildActivity(HybridActivity.class, next).setup();
        return hybrid.get();
    }

    private static VmEndpoint vm() {
        return TestKit.server().vm();
    }

    private static void waitForLine(String what, String prefix) {
        // Polls until any line the VM has received starts with the prefix. Lines from before the
        // action count too, so the prefix must be specific to the step.
        TestKit.waitFor(what, () -> vm().received().stream().anyMatch(l -> l.startsWith(prefix)));
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order. The null checks cover tests that never
        // opened an app or started the service.
        if (hybrid != null) {
            hybrid.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void openRemoteApp() throws Exception {
        connect();
        String[] tapped = new String[1];
        HybridActivity activity = openApp(tapped);
        // The expected line puts a JSON object with type 0 and the tapped package, Base64-encoded
        // with NO_WRAP, inside a launch_app JSON object. The comparison is therefore exact to the
        // character.
        String launch = "{\"launch_app\":\"" + Base64.encodeToString(
                ("{\"type\":0,\"package_name\":\"" + tapped[0] + "\"}").getBytes(), Base64.NO_WRAP) + "\"}";
        waitForLine("launch_app", "SETTING " + launch);
        assertTrue(HybridActivity.isRunning());
        assertFalse(activity.isFinishing());
    }

    private static int sent() {
        // Counts the lines received so far. Taking the count before an action lets expectLines
        // skip the traffic that came earlier.
        return vm().received().size();
    }

    /** Waits for the VM to receive these lines, in this order, after the first 'from' lines. */
    private static void expectLines(int from, String... lines) {
        // Each pattern is a regular expression matched against a whole line. Patterns must match
        // in order, but other lines may come between them. For example, with lines [X, M1, Y, K1],
        // from 1 and patterns M.* and K.*, M1 matches at index 1, Y is skipped and K1 matches at
        // index 3, so k reaches 2 and the wait ends.
        TestKit.waitFor(String.join(" | ", lines), () -> {
            List<String> got = vm().received();
            int k = 0;
            for (int i = from; i < got.size() && k < lines.length; i++) {
                if (got.get(i).matches(lines[k])) {
                    k++;
                }
            }
            return k == lines.length;
        });
    }

    @Test
    public void touchAndKeysReachTheVm() throws Exception {
        connect();
        HybridActivity activity = openApp(new String[1]);
        int from = sent();
        // Down time and event time are both 1500 ms, and the expected MOTION line carries
        // 1500000000, the same time times a million.
        MotionEvent down = MotionEvent.obtain(1500, 1500, MotionEvent.ACTION_DOWN, 120, 340, 0);
        activity.dispatchTouchEvent(down);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        // A second back down followed by a repeat flagged as a long press makes a long press. No
        // up event is sent for it, yet both the press and the release of Home are expected.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, 100, 1, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        expectLines(from, "MOTION 0 1500000000 120,340",
                "KEY 65307 1", "KEY 65307 0", // Back = XK_Escape
                "KEY 65515 1", "KEY 65515 0", // long Back = Home (XK_Super_L)
                "KEY 65383 1", "KEY 65383 0"); // Menu
    }

    /**
     * Holds intents drained from the shadow's started queue but not yet claimed. The queue gives
     * each intent out only once, so intents drained while looking for one type stay here for later
     * calls.
     */
    private final List<Intent> startedSoFar = new ArrayList<>();

    /** An activity of this type started since the test began (the guides etc. passed over). */
    private Intent started(android.app.Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        TestKit.waitFor(type.getSimpleName(), () -> {
            // Drains every newly started activity into the list, keeps the last one of the wanted
            // type, and removes it, so a second call for the same type needs a new start.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                startedSoFar.add(i);
            }
            for (Intent i : startedSoFar) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            startedSoFar.remove(found[0]);
            return found[0] != null;
        });
        return found[0];
    }

    private void vmSends(String line) {
        // The return value must be 1. signOutFromTheSession expects 0 from the same call once the
        // session has ended.
        assertEquals(1, vm().sendLine(line));
    }

    @Test
    public void typeWithTheLocalKeyboard() throws Exception {
        connect();
        HybridActivity activity = openApp(new String[1]);
        // The connect message goes on channel 0. The set message that follows and the QEMU lines
        // the input screen sends all carry 31.
        vmSends("MSG 0 connect:vime:1f");
        vmSends("MSG 31 set:vime:{\"inputType\":1,\"imeOptions\":6,\"orientation\":1,\"extractedText\":\"\"}");
        Intent ime = started(activity, InputHandleActivity.class);
        ActivityController<InputHandleActivity> input = Robolectric.buildActivity(InputHandleActivity.class, ime).setup();
        VmiInputHandleView field = input.get().findViewById(R.id.inputHandler);
        TextView sso = input.get().findViewById(R.id.sso_text);
        // The sso_text view shows the signed-in user, and tapping it later sends the
        // commitPassword line.
        assertEquals(TestKit.USER, sso.getText().toString());
        int from = sent();
        InputConnection ic = field.onCreateInputConnection(new EditorInfo());
        ic.setComposingText("h", 1);
        ic.commitText("hi", 1);
        ic.deleteSurroundingText(1, 0);
        sso.performClick();
        // Backslashes are escaped once for Java and once for the regex, so these patterns match a
        // literal backslash followed by n.
        expectLines(from, "QEMU 31 setComposingText:aA==\\\\n:1", "QEMU 31 commitText:aGk=\\\\n:1",
                "QEMU 31 deleteSurroundingText:1:0", "QEMU 31 finishComposingText", "QEMU 31 commitPassword:.+:1");
        // A set with 0 in place of a JSON config closes the input screen.
        vmSends("MSG 31 set:vime:0");
        TestKit.waitFor("the input screen to close", input.get()::isFinishing);
    }

    @Test
    public void landscapeKeyboardForOrientation2() throws Exception {
        connect();
        HybridActivity activity = openApp(new String[1]);
        vmSends("MSG 0 connect:vime:1f");
        // With orientation 2, the landscape input screen starts instead of InputHandleActivity.
        vmSends("MSG 31 set:vime:{\"inputType\":129,\"orientation\":2,\"selectionStart\":1,\"selectionEnd\":2}");
        started(activity, LandscapeInputActivity.class);
    }

    // the stored-value button is offered for an empty field: one the screen was opened without
    // text for, and one the VM moves to after a filled one
    @Test
    public void landscapeInputOffersTheStoredValueForAnEmptyField() {
        TestKit.resetApp();
        TestKit.uniaService();
        // Opened with no extractedText extra, the field counts as empty.
        LandscapeInputActivity bare = Robolectric.buildActivity(LandscapeInputActivity.class).setup().get();
        assertEquals(View.VISIBLE, bare.findViewById(R.id.sso_layout).getVisibility());
        LandscapeInputActivity filled = Robolectric.buildActivity(LandscapeInputActivity.class,
                new Intent().putExtra("extractedText", "abc")).setup().get();
        assertEquals(View.GONE, filled.findViewById(R.id.sso_layout).getVisibility());
        // A synchronous local broadcast with empty extractedText acts like the VM moving to an
        // empty field. The screen that was opened filled must show the button again without being
        // reopened.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(
                new Intent("com.pelsavio.vmi.action.IME_CONFIG_CHANGE").putExtra("extractedText", ""));
        assertEquals(View.VISIBLE, filled.findViewById(R.id.sso_layout).getVisibility());
    }

    @Test
    public void rotateFromTheAccelerometer() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before connect and openApp, so it already exists when the
        // session screen looks for it.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        connect();
        HybridActivity activity = openApp(new String[1]);
        List<Integer> rotations = TestKit.autoRotateReports();
        int from = sent();
        // device turned onto its side: gravity along +x, a little jitter, a sample every 250 ms
        feedAccelerometer(new float[][] {{9.7f, 0.2f, 0f}, {9.8f, 0.1f, 0f}, {9.7f, 0.2f, 0f}, {9.8f, 0.1f, 0f}});
        // The braces are escaped because each expected line is a regular expression.
        expectLines(from, "SETTING \\{\"rotation\":\"1\"\\}");
        TestKit.waitFor("the ROTATE broadcast", () -> rotations.contains(1));
        // The static rotation must also hold 1 after the report.
        assertEquals(1, VdsRotationController.rotation);
    }

    // auto-rotate off forces 0; on again, with the phone still on its side, 1 is sent again
    @Test
    public void autoRotateBackOnSendsTheLandscapeRotationAgain() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        connect();
        openApp(new String[1]);
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.net.Uri autoRotate = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // Auto-rotate is switched on as the starting state, before any samples are fed.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        float[][] onItsSide = {{9.7f, 0.2f, 0f}, {9.8f, 0.1f, 0f}, {9.7f, 0.2f, 0f}, {9.8f, 0.1f, 0f}};
        int from = sent();
        feedAccelerometer(onItsSide);
        expectLines(from, "SETTING \\{\"rotation\":\"1\"\\}");
        from = sent();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        // notifyChange is called explicitly so that observers of the setting see the change.
        resolver.notifyChange(autoRotate, null);
        expectLines(from, "SETTING \\{\"rotation\":\"0\"\\}");
        from = sent();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        resolver.notifyChange(autoRotate, null);
        // Moves the sensor clock 3 s ahead before the same four samples are fed again.
        sensorTime += 3_000_000_000L;
        feedAccelerometer(onItsSide);
        expectLines(from, "SETTING \\{\"rotation\":\"1\"\\}");
    }

    /**
     * Sensor clock in nanoseconds. It is static, so it keeps rising across feeds. Starting from 1
     * s, the first four samples are stamped at 1.25, 1.5, 1.75 and 2 s.
     */
    private static long sensorTime = 1_000_000_000L;

    private static void feedAccelerometer(float[][] samples) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float[] v : samples) {
            sensorTime += 250_000_000L;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(v).setTimestamp(sensorTime).build());
        }
    }

    @Test
    public void disconnectAsksToReconnectAndReconnects() throws Exception {
        UniaManager manager = connect();
        HybridActivity activity = openApp(new String[1]);
        // When the VM ends the session with DISCONNECT 1, the session screen asks to reconnect and
        // stays open.
        vmSends("DISCONNECT 1");
        TestKit.waitFor("the reconnect dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog reconnect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reconnect_message), shadowOf(reconnect).getMessage().toString());
        reconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting shows a progress dialog, which must be gone once the manager is connected
        // again.
        TestKit.waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        TestKit.waitFor("the session again", () -> manager.isConnected() && !progress.isShowing());
        assertFalse(activity.isFinishing());
        vmSends("NETQ 3");
        TestKit.waitFor("the poor-quality toast", () -> activity.getString(R.string.connection_slow)
                .equals(ShadowToast.getTextOfLatestToast()));
        final List<Integer> slow = new ArrayList<>();
        // The receiver is registered only now, so it sees the SLOW report sent next. A value of -1
        // marks a missing network_slow extra.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                slow.add(intent.getIntExtra("network_slow", -1));
            }
        }, new IntentFilter("com.pelsavio.virdroid.service.NETWORK_SLOW"));
        vmSends("SLOW 5");
        TestKit.waitFor("the slow-network report", () -> slow.contains(5));
        vmSends("NETQ 1");
        // For NETQ 1 only the toast count is checked, not its text.
        TestKit.waitFor("the good-quality report", () -> ShadowToast.shownToastCount() >= 1);
        assertTrue(manager.isConnected());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void overlaysHomeKeyWatermarkAndGuides() throws Exception {
        connect();
        HybridActivity activity = openApp(new String[1]);
        // Both guide screens are started once the session screen opens. Consuming them here keeps
        // them out of later lookups.
        started(activity, NetworkIndicatorGuideActivity.class);
        started(activity, QrScanGuideActivity.class);
        vmSends("MSG 0 connect:settings:2");
        // Once settings is connected on channel 0, watermark_change on channel 2 brings up the
        // watermark overlay.
        vmSends("MSG 2 watermark_change");
        TestKit.waitFor("the watermark", () -> overlay(WatermarkView.class) != null);
        int from = sent();
        // The home-key overlay sends a Home press and release and finishes the session screen.
        overlay(BackHomeView.class).performClick();
        expectLines(from, "KEY 65515 1", "KEY 65515 0");
        assertTrue(activity.isFinishing());
    }

    private static View overlay(Class<? extends View> type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Overlays are added through the window manager, so they are searched for among the views
        // the shadow recorded. The first view of the type is returned, or null if there is none.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void signOutFromTheSession() throws Exception {
        connect();
        HybridActivity activity = openApp(new String[1]);
        // appListAllowed is true while the session is live at the server and false once it has
        // ended.
        assertTrue(TestKit.appListAllowed());
        vmSends("MSG 0 connect:settings:2");
        vmSends("MSG 2 log_out");
        TestKit.waitFor("the launcher", activity::isFinishing);
        // the session ended at the server (stopunia) before the launcher was started
        assertFalse(TestKit.appListAllowed());
        assertEquals(PagedLauncher.class.getName(), started(activity, PagedLauncher.class).getComponent().getClassName());
        // The VM must have received BYE, and HybridActivity must report that it is no longer
        // running.
        assertTrue(vm().received().contains("BYE"));
        assertFalse(HybridActivity.isRunning());
        // No connection remains, so a line sent by the VM reaches no one.
        assertEquals(0, vm().sendLine("NETQ 1"));
    }
}

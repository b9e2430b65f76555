/*
 * Drives a signed-in session under Robolectric and checks four behaviours. The first is how each
 * disconnect type sent on the local DISCONNECT broadcast leads to a dialog, a reconnect or a
 * return to the launcher. The second is how FitToScreenInputHandler turns a multi-touch event into
 * surface-relative points for a RemoteInputSink, and the third is how VdsRotationController
 * filters accelerometer readings before it reports a rotation. The fourth is how vime lines from
 * the test server's VM open, configure and close InputHandleActivity. The session helper starts
 * UniaService with a sign-in intent, waits for UniaManager to connect and builds HybridActivity,
 * and tearDown releases whichever controllers a test created. Tests idle the main looper after
 * each stimulus so that posted work runs before the assertions.
 */
package com.pelsavio.virdroid.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.service.UniaService;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.virdroid.ui.InputHandleActivity;
import com.pelsavio.virdroid.ui.VdsRotationController;
import com.pelsavio.virdroid.ui.VmiInputHandleView;
import com.pelsavio.virdroid.util.FitToScreenInputHandler;
import com.pelsavio.virdroid.util.RemoteInputSink;
import com.pelsavio.vmi.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Rules the session jobs (issue 8) rest on: disconnect types, pointer transform, rotation filter, IME messages. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that need them; tearDown skips whichever is still null.
     */
    private ServiceController<UniaService> service;
    private ActivityController<HybridActivity> hybrid;

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy as on a device, and it is taken down
        // before the service.
        if (hybrid != null) hybrid.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /** A signed-in session, and the session screen. */
    private UniaManager session() {
        Intent start = TestKit.signIn();
        service = TestKit.uniaService();
        service.withIntent(start).startCommand(0, 1);
        UniaManager manager = UniaManager.getInstance(app);
        // The connect finishes after startCommand returns, so waitFor polls isConnected before the
        // session screen is built against it.
        TestKit.waitFor("the session", manager::isConnected);
        hybrid = Robolectric.buildActivity(HybridActivity.class).setup();
        return manager;
    }

    /** Sends DISCONNECT as VdsRotationController does for an engine disconnect; the dialog it shows (title, message). */
    private AlertDialog disconnect(int type, int title, int message) {
        // sendBroadcastSync delivers to local receivers before it returns, and idling the looper
        // then runs what they posted, such as showing the dialog.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent("com.pelsavio.virdroid.service.DISCONNECT").putExtra("disconnect_type", type));
        ShadowLooper.idleMainLooper();
        AlertDialog d = TestKit.showingDialog();
        // A title of 0 means no dialog is expected, so both sides must be null. Otherwise both
        // sides are compared as "title/message"; for example, type 3 expects
        // session_terminated_title and server_not_available joined by a slash.
        assertEquals("type " + type, title == 0 ? null : app.getString(title) + "/" + app.getString(message),
                d == null ? null : shadowOf(d).getTitle() + "/" + shadowOf(d).getMessage());
        return d;
    }

    private void networkChange() {
        // A plain sendBroadcast is queued on the main looper, so the idle call is what delivers
        // the connectivity change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private static int apps() {
        // Try-with-resources closes the cursor after it is counted, even if getCount throws.
        try (Cursor c = AppInfoDatabase.getInstance().getVisibleApps()) {
            return c.getCount();
        }
    }

    @Test
    public void eachDisconnectTypeLeadsToItsDialogOrReconnect() throws Exception {
        UniaManager manager = session();
        HybridActivity activity = hybrid.get();
        // Type 0 shows the reconnect dialog, and pressing its positive button starts a new connect
        // that the next line waits for.
        disconnect(0, R.string.reconnect_title, R.string.reconnect_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.waitFor("the reconnect", manager::isConnected);
        disconnect(0, 0, 0); // ignored once the user chose to reconnect
        // Type 1 shows the same dialog, but dismissing it leaves the session down until a
        // connectivity change brings it back.
        disconnect(1, R.string.reconnect_title, R.string.reconnect_message).dismiss();
        assertFalse(manager.isConnected());
        networkChange();
        TestKit.waitFor("the reconnect on a network change", manager::isConnected);
        // Type 2 shows the kicked-off dialog. The loop below checks over 30 rounds of about 10 ms
        // that a network change does not reconnect while the dialog is up.
        AlertDialog d = disconnect(2, R.string.sign_out_title, R.string.kicked_off_message);
        networkChange();
        for (int i = 0; i < 30; i++) { // no reconnect under the kicked-off dialog
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            assertFalse(manager.isConnected());
        }
        d.dismiss();
        // Apps must be listed before type 3 so that the count of 0 after its dialog shows that
        // type 3 cleared them.
        TestKit.waitFor("the apps", () -> apps() > 0);
        disconnect(3, R.string.session_terminated_title, R.string.server_not_available).dismiss();
        assertEquals(0, apps());
        // Forgets earlier UniaService starts so that nextUniaStart sees only the one the next
        // broadcast causes.
        TestKit.clearStarted();
        // Type -2 with a token set shows no dialog and restarts UniaService with CONNECT_UNIA,
        // carrying the token in the "toke" extra.
        disconnect(-2, 0, 0);
        Intent[] again = new Intent[1];
        TestKit.waitFor("the reconnect after a ping", () -> (again[0] = TestKit.nextUniaStart()) != null);
        assertEquals("com.pelsavio.virdroid.action.CONNECT_UNIA", again[0].getAction());
        assertEquals(SafeMobileApplication.vncToken, again[0].getStringExtra("toke"));
        // With no token, type -2 shows the session-terminated dialog instead, and its positive
        // button finishes the activity and opens PagedLauncher.
        SafeMobileApplication.vncToken = null;
        d = disconnect(-2, R.string.session_terminated_title, R.string.server_not_available);
        TestKit.click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(PagedLauncher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pointerTransformUnpacksAndOffsetsTouches() {
        // The sink below is a local recorder, so the session does not have to be connected for
        // this test.
        TestKit.resetApp();
        service = TestKit.uniaService();
        UniaManager manager = UniaManager.getInstance(app);
        ShadowLooper.idleMainLooper();
        final List<Point> points = new ArrayList<>();
        final long[] time = new long[1];
        // Records the points and the time of each sendTouch call; the other sink methods ignore
        // their input.
        RemoteInputSink sink = new RemoteInputSink() {
            public void sendData(int c, byte[] d, byte m) { }
            public void sendKey(int k, int m, boolean p) { }
            public void sendText(int c, String t) { }
            public void sendCommand(String c) { }
            public void sendTouch(int a, Point[] p, long t) {
                points.addAll(Arrays.asList(p));
                time[0] = t;
            }
        };
        View surface = new View(app);
        // Puts the surface's left edge at 30 and its top at 50, so each expected point is the raw
        // position minus (30, 50).
        surface.layout(30, 50, 330, 650);
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        // Raw x,y pairs for the three pointers: (130,250), (31.7,51) and (40,20).
        float[] xy = {130, 250, 31.7f, 51, 40, 20};
        for (int i = 0; i < 3; i++) {
            (props[i] = new MotionEvent.PointerProperties()).id = i;
            (coords[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // ACTION_MOVE with three pointers, and both the down time and the event time at 7 ms.
        MotionEvent e = MotionEvent.obtain(7, 7, MotionEvent.ACTION_MOVE, 3, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // (130,250) becomes (100,200). (31.7,51) becomes (1.7,1), and 1.7 is truncated to 1.
        // (40,20) becomes (10,-30), and the negative y survives the packing.
        new FitToScreenInputHandler(sink, manager, surface).onTouchEvent(e);
        // relative to the surface, x from the low 16 bits, y (with its sign) from the high ones
        assertEquals(Arrays.asList(new Point(100, 200), new Point(1, 1), new Point(10, -30)), points);
        // The 7 ms event time is passed on in nanoseconds: 7 × 1,000,000.
        assertEquals(7_000_000L, time[0]);
    }

    /**
     * Sensor timestamps in nanoseconds, starting at 5 s. Each hold call advances them, so every
     * reading is later than the one before it, across calls as well.
     */
    private long sensorTime = 5_000_000_000L;

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Holds the device at a roll (degrees from upright) and pitch for n samples 250 ms apart. */
    private void hold(double roll, double pitch, double g, int n) {
        SensorManager sm = sensors();
        double r = Math.toRadians(roll), p = Math.toRadians(pitch);
        for (int i = 0; i < n; i++) {
            sensorTime += 250_000_000L;
            float jitter = (i % 2) * 0.1f; // unmoved readings are dropped
            // Gravity g is split over the axes as x = g·cos(pitch)·sin(roll), y =
            // g·cos(pitch)·cos(roll) and z = g·sin(pitch). At roll 0, pitch 0 and g 9.8 this is
            // (0, 9.8, 0), the upright case.
            float[] v = {(float) (g * Math.cos(p) * Math.sin(r)), (float) (g * Math.cos(p) * Math.cos(r)),
                    (float) (g * Math.sin(p)) + jitter};
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(v).setTimestamp(sensorTime).build());
        }
        // Runs what the controller posted in response to the readings before the caller checks the
        // reports.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rotationFilterMarginsAndRejections() {
        TestKit.resetApp();
        // Registers an accelerometer so that getDefaultSensor in hold returns one to tag the
        // events with.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The reported rotations, in order; the assertions compare the whole list each time.
        List<Integer> rotations = TestKit.autoRotateReports();
        service = TestKit.uniaService();
        // The controller is told the connection finished before any reading is sent.
        new VdsRotationController(app).onConnectFinished();
        hold(0, 0, 9.8, 4);
        assertEquals("upright, first report", Arrays.asList(0), rotations);
        hold(55, 0, 9.8, 6);
        assertEquals("roll 55: in the margin of sector 1", Arrays.asList(0), rotations);
        // At 80° the roll is well into sector 1, so 1 is reported and the static rotation field
        // follows.
        hold(80, 0, 9.8, 4);
        assertEquals(Arrays.asList(0, 1), rotations);
        assertEquals(1, VdsRotationController.rotation);
        // This hold and the next two are each rejected by the filter (tilted mostly flat, too
        // little gravity, too much), so none of them adds a report.
        hold(0, 80, 9.8, 6); // flat on a table
        hold(0, 0, 3, 6); // falling
        hold(0, 0, 16, 6); // shaken
        // Three samples at 80° keep the device in sector 1 and add no report, since 1 was the last
        // rotation reported.
        hold(80, 0, 9.8, 3);
        hold(30, 0, 9.8, 6); // inside the margin of sector 0 when coming from 1
        assertEquals(Arrays.asList(0, 1), rotations);
        // At 10° the roll is clear of sector 0's margin, so 0 is reported again.
        hold(10, 0, 9.8, 4);
        assertEquals(Arrays.asList(0, 1, 0), rotations);
        // With the system auto-rotate setting off, the controller reports 0 and ignores the 80°
        // readings that follow.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        hold(80, 0, 9.8, 4);
        assertEquals("auto-rotate off: 0 forced, readings ignored", Arrays.asList(0, 1, 0, 0), rotations);
    }

    private static void vmSends(String line) {
        // Fails unless sendLine returns 1 for the line sent from the VM.
        assertEquals(1, TestKit.server().vm().sendLine(line));
    }

    @Test
    public void imeMessagesOnTheVimeChannel() {
        session();
        // Opens vime on channel 0x1f, which is 31, the number the later MSG and QEMU lines carry.
        vmSends("MSG 0 connect:vime:1f");
        // inputType 129 is TYPE_CLASS_TEXT (1) plus the password variation (128), so sso_text
        // shows a mask.
        vmSends("MSG 31 set:vime:{\"inputType\":129}");
        Intent[] ime = new Intent[1];
        // The set message makes HybridActivity start InputHandleActivity, and each poll takes the
        // next started activity until that one appears.
        TestKit.waitFor("the input screen", () -> (ime[0] = shadowOf(hybrid.get()).getNextStartedActivity()) != null
                && ime[0].getComponent().getClassName().equals(InputHandleActivity.class.getName()));
        ActivityController<InputHandleActivity> input = Robolectric.buildActivity(InputHandleActivity.class, ime[0]).setup();
        VmiInputHandleView field = input.get().findViewById(R.id.inputHandler);
        TextView sso = input.get().findViewById(R.id.sso_text);
        assertEquals("password: masked", "******", sso.getText().toString());
        // A config message updates the open field in place; afterwards the field is plain text and
        // sso_text shows the user.
        vmSends("MSG 31 config:vime:{\"inputType\":0,\"imeOptions\":6}");
        TestKit.waitFor("the new field config", () -> field.getImeOptions() == 6);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        assertEquals(TestKit.USER, sso.getText().toString());
        // Remembers how many lines the VM has received so that only lines caused from here on are
        // compared.
        int from = TestKit.server().vm().received().size();
        InputConnection ic = field.onCreateInputConnection(new EditorInfo());
        ic.setComposingText("ab", 2);
        // Starting to compose text hides the sso layout.
        assertEquals(View.GONE, input.get().findViewById(R.id.sso_layout).getVisibility());
        ic.setComposingRegion(0, 2);
        ic.commitText("a b", 1);
        ic.deleteSurroundingText(2, 1);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        ic.clearMetaKeyStates(1);
        field.setSelection(0, 1); // portrait: not sent
        field.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        // In landscape the same call is sent, so setSelection:1:1 is in the expected list.
        field.setSelection(1, 1);
        // Back before the IME finishes the input and sends set:vime:0.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Texts travel as Base64 followed by an escaped newline. Only the DPAD_LEFT press (key 21,
        // meta 0) is expected; the KEYCODE_A press is not.
        List<String> want = Arrays.asList("setComposingText:YWI=\\n:2", "setComposingRegion:0:2", "commitText:YSBi\\n:1",
                "deleteSurroundingText:2:1", "sendKeyEvent:21:0", "clearMetaKeyStates:1", "setSelection:1:1", "set:vime:0");
        TestKit.waitFor("the vime messages", () -> TestKit.server().vm().received().contains("QEMU 31 set:vime:0"));
        List<String> got = TestKit.server().vm().received();
        // Keeps the lines on channel 31, strips the 8-character "QEMU 31 " prefix, and compares
        // them in order.
        assertEquals(want, got.subList(from, got.size()).stream().filter(l -> l.startsWith("QEMU 31 "))
                .map(l -> l.substring(8)).collect(java.util.stream.Collectors.toList()));
        // A second vime channel opens on 0x1e, which is 30.
        vmSends("MSG 0 connect:vime:1e");
        vmSends("MSG 30 set:vime:0"); // another channel's close leaves the keyboard up
        vmSends("MSG 31 config:vime:{\"imeOptions\":5}");
        // Waiting for the later config to apply makes sure the channel-30 message was handled
        // before isFinishing is checked.
        TestKit.waitFor("the next config", () -> field.getImeOptions() == 5);
        assertFalse(input.get().isFinishing());
        // Only a close on channel 31, the channel the field came from, finishes the input screen.
        vmSends("MSG 31 set:vime:0");
        TestKit.waitFor("the input screen to close", input.get()::isFinishing);
    }
}

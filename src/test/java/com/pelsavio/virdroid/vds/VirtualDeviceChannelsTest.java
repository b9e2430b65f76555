/*
 * Drives each channel type through VirtualDeviceManager.dispatchMessage the way the VM would. A
 * "connect:<name>:<hex id>" message on channel 0 opens a device on that id. Later messages sent to
 * the id reach that device, and its replies land in the SinkRecorder attached in setUp, read back
 * per channel with sink.on. Robolectric shadows supply location, sensors, power, broadcasts and
 * activity starts, so each test first sets the shadow state, then opens the channel, then checks
 * the replies. setUp resets the app and fetches the manager, and tearDown destroys it after every
 * test.
 */
package com.pelsavio.virdroid.vds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.ui.VirtualCameraActivity;
import com.pelsavio.virdroid.vds.audio.AudioInDevice;
import com.pelsavio.virdroid.vds.gps.GpsChannel;
import com.pelsavio.virdroid.vds.misc.IntentTransferChannel;
import com.pelsavio.virdroid.vds.misc.NotificationChannel;
import com.pelsavio.virdroid.vds.power.PowerSwitchChannel;
import com.pelsavio.virdroid.vds.sensors.SensorChannel;
import com.pelsavio.vmi.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Issue 9: the channels the VM opens on channel 0, driven through VirtualDeviceManager.dispatchMessage
 * as UniaService hands messages on, with Robolectric's shadows as the phone's hardware.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualDeviceChannelsTest {
    private Application app;
    private VirtualDeviceManager manager;
    private SinkRecorder sink;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app state is reset and the service set up before getInstance, so the manager is only
        // fetched once both are in place.
        TestKit.resetApp();
        TestKit.uniaService();
        manager = VirtualDeviceManager.getInstance(app);
        // Only these five devices get the recorder; the notification channel is opened below
        // without it, so its effect is checked through a local broadcast instead of the sink.
        sink = SinkRecorder.attach(manager, GpsChannel.getChannelName(), SensorChannel.getChannelName(),
                PowerSwitchChannel.getChannelName(), AudioInDevice.getDeviceName(), IntentTransferChannel.getChannelName());
    }

    @After
    public void tearDown() {
        // The manager is fetched anew in each setUp and destroyed here once the test is done, so
        // channels opened in one test are closed before the next.
        manager.destroy();
    }

    /**
     * Builds the channel-0 connect request with the id in hex, so 0x31 becomes
     * "connect:<name>:31", and returns what dispatchMessage reports.
     */
    private boolean open(String name, int channel) {
        return manager.dispatchMessage(0, "connect:" + name + ":" + Integer.toHexString(channel));
    }

    /**
     * Runs the tasks already due on the main looper, where broadcast receivers and posted replies
     * run, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsAnswersProviderStateAndStopsWithoutThePermissionGate() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // GPS on and network off, set just above, are what the "t" query reports as state:1,0.
        assertTrue(open(GpsChannel.getChannelName(), 0x31));
        // "t", "stop" and "quit" pass the location gate; "start" outside the session screen does not
        assertTrue(manager.dispatchMessage(0x31, "t"));
        assertEquals(Collections.singletonList("state:1,0"), sink.on(0x31));
        assertTrue(manager.dispatchMessage(0x31, "stop"));
        assertTrue(manager.dispatchMessage(0x31, "quit"));
        // Besides being refused, start off the session screen is not parked either, which the null
        // pending message confirms.
        assertFalse(manager.dispatchMessage(0x31, "start"));
        assertNull(VirtualDeviceManager.getPendingMessage());
    }

    @Test
    public void sensorReadingsGoBackAndUnknownSensorsAreRefused() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager ssm = shadowOf(sm);
        // Only the accelerometer is registered, so a start for it can attach a listener while the
        // pressure request below finds no sensor.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ssm.addSensor(accel);
        assertTrue(open(SensorChannel.getChannelName(), 0x32));
        assertTrue(manager.dispatchMessage(0x32, "start:" + Sensor.TYPE_ACCELEROMETER));
        // Exactly one listener shows that start registered with the SensorManager; stop at the end
        // must leave none.
        assertEquals(1, ssm.getListeners().size());
        ssm.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accel, new float[]{1.5f, 0f, 0f})
                .setTimestamp(42).setAccuracy(3).build());
        // The reading is reported as sensor type (accelerometer is 1), timestamp 42, accuracy 3,
        // then each value with six decimals, separated by commas.
        assertEquals(Collections.singletonList("1:42:3:1.500000,0.000000,0.000000"), sink.on(0x32));
        assertTrue(manager.dispatchMessage(0x32, "start:" + Sensor.TYPE_PRESSURE));
        // The refusal is the second entry, after the accelerometer reading, and dispatch still
        // returns true for it.
        assertEquals("ko:" + Sensor.TYPE_PRESSURE, sink.on(0x32).get(1));
        assertTrue(manager.dispatchMessage(0x32, "stop"));
        assertTrue(ssm.getListeners().isEmpty());
    }

    @Test
    public void powerChannelSendsBatteryScreenAndPowerSaveState() {
        // The sticky battery broadcast is what the channel reads when it opens: level 40 of scale
        // 80 is reported as 50, and charging status and USB plug are both the constant 2, which
        // gives battery:50,2,2.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        assertTrue(open(PowerSwitchChannel.getChannelName(), 0x33));
        idle();
        // The three opening reports are not relied on to come in a fixed order, so they are sorted
        // before comparing.
        List<String> state = new ArrayList<>(sink.on(0x33));
        Collections.sort(state);
        assertEquals(Arrays.asList("battery:50,2,2", "power:0", "screen:1"), state);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off is appended as the fourth entry, after the three opening ones.
        assertEquals("screen:0", sink.on(0x33).get(3));
        assertTrue(manager.dispatchMessage(0x33, "get"));
        // get resends all three states: 3 opening reports, 1 screen change and 3 more make 7.
        assertEquals(7, sink.on(0x33).size());
    }

    @Test
    public void notificationBadgeIsBroadcastToTheLauncher() {
        List<Intent> got = new ArrayList<>();
        // The badge update is a local broadcast, so the receiver is registered with
        // LocalBroadcastManager, not on the application context.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("action.VNOTIFICATION_UPDATED"));
        assertTrue(open(NotificationChannel.getChannelName(), 0x34));
        assertTrue(manager.dispatchMessage(0x34, "{\"packagename\":\"com.example.mail\",\"className\":\"\",\"badge\":3}"));
        // Malformed JSON is refused, and the count of 1 below shows it sent no broadcast.
        assertFalse(manager.dispatchMessage(0x34, "not json"));
        idle();
        assertEquals(1, got.size());
    }

    @Test
    public void intentTransferStartsVmIntentsAndRefusesOwnPackage() {
        assertTrue(open(IntentTransferChannel.getChannelName(), 0x35));
        // In the JSON form the action and data fields become the started intent's action and data.
        assertTrue(manager.dispatchMessage(0x35, "{\"action\":\"android.intent.action.VIEW\",\"data\":\"https://example.com/a\"}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // channel must set it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // the URI form; an intent for this application itself is not started
        assertTrue(manager.dispatchMessage(0x35, "intent:#Intent;action=android.intent.action.MAIN;package=" + app.getPackageName() + ";end"));
        // Null means nothing was started for the MAIN intent aimed at this application's package.
        assertNull(shadowOf(app).getNextStartedActivity());
        // IMAGE_CAPTURE passes the camera gate once granted and opens the virtual camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(manager.dispatchMessage(0x35, "{\"action\":\"" + MediaStore.ACTION_IMAGE_CAPTURE + "\"}"));
        // The clock is moved 600 ms so that any delayed start of the camera screen has run before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(VirtualCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The channel id reaches the camera screen as the "channel" extra, 0x35 here.
        assertEquals(0x35, camera.getIntExtra("channel", -1));
    }

    // the camera answers OK without a result, no output file asked for: the screen goes on to send
    @Test
    public void cameraAnsweringOkWithoutAResult() {
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A resolvable camera activity is registered so that the IMAGE_CAPTURE intent the screen
        // sends has a target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        VirtualCameraActivity activity = Robolectric.buildActivity(VirtualCameraActivity.class,
                new Intent().putExtra("channel", 0x35)).setup().get();
        // setup takes the screen through create and resume, by which point it has started its
        // capture request for a result.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // RESULT_OK with null data, so there is neither a returned image nor an output file.
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        // The visible saving layout shows the screen went on to sending instead of treating the
        // null result as a failure.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.savingLayout).getVisibility());
    }

    @Test
    public void permissionGateParksOneMessageUntilTheTimeout() {
        // RECORD_AUDIO is never granted in this test, so every keep-alive meets the permission
        // gate.
        assertTrue(open(AudioInDevice.getDeviceName(), 0x36));
        // no RECORD_AUDIO: the keep-alive is parked, and the channel drops messages meanwhile
        assertFalse(manager.dispatchMessage(0x36, "i"));
        // The pending channel and message are static state on the manager, one slot for the whole
        // process, read through static getters.
        assertEquals(0x36, VirtualDeviceManager.getPendingChannel());
        assertEquals("i", VirtualDeviceManager.getPendingMessage());
        // A second keep-alive while one is parked is dropped, not queued behind it.
        assertFalse(manager.dispatchMessage(0x36, "i"));
        // Advancing the main looper 21 s runs the timeout, which clears the parked message and
        // resets the pending channel to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(VirtualDeviceManager.getPendingMessage());
        assertEquals(0, VirtualDeviceManager.getPendingChannel());
        // unblocked: the next keep-alive is parked again
        assertFalse(manager.dispatchMessage(0x36, "i"));
        assertEquals(0x36, VirtualDeviceManager.getPendingChannel());
    }

    @Test
    public void connectAndDisconnectParsing() {
        // An unknown device name opens nothing.
        assertFalse(open("no-such-device", 0x40));
        // The id must parse as hex and be positive: zz does not parse, 0 is the control channel
        // itself and -1 is negative, and each is refused.
        assertFalse(manager.dispatchMessage(0, "connect:" + GpsChannel.getChannelName() + ":zz"));
        assertFalse(manager.dispatchMessage(0, "connect:" + GpsChannel.getChannelName() + ":0"));
        assertFalse(manager.dispatchMessage(0, "connect:" + GpsChannel.getChannelName() + ":-1"));
        // wifi is registered only up to Android 8.1
        assertFalse(open("wifi", 0x41));
        assertTrue(open(GpsChannel.getChannelName(), 0x42));
        // the same class again on an open channel is not reopened
        assertFalse(open(GpsChannel.getChannelName(), 0x42));
        // another class replaces it, and the old one is closed: its messages no longer reach it
        assertTrue(open(SensorChannel.getChannelName(), 0x42));
        // GPS answered "t" before; its refusal now shows the sensor channel has taken 0x42.
        assertFalse(manager.dispatchMessage(0x42, "t"));
        // disconnect goes by id only
        assertTrue(manager.dispatchMessage(0, "disconnect:whatever:42"));
        assertFalse(manager.dispatchMessage(0x42, "stop"));
        // A second disconnect of the same id fails, since nothing is open there any more.
        assertFalse(manager.dispatchMessage(0, "disconnect:whatever:42"));
        // Even an empty message to the closed id is refused.
        assertFalse(manager.dispatchMessage(0x42, ""));
    }
}

/*
 * Handles device-side state for a remote session. Lifecycle calls such as startConnect,
 * onConnectFinished and onDisconnect become local broadcasts and VirtualDeviceManager actions.
 * Between connect-finished and disconnect, an accelerometer listener and an auto-rotate settings
 * observer turn device tilt into a rotation from 0 to 3. Each new rotation is broadcast locally as
 * action.ROTATE, sent to the remote side as a {"rotation":"n"} command through InRfbProtocolImpl,
 * and stored in the static rotation field. onDisconnect unregisters both and clears the last
 * reported orientation, so the next connection reports it again.
 */
package com.pelsavio.virdroid.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.pelsavio.virdroid.util.FileLogger;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class VdsRotationController {
    private Context context;
    /**
     * Last rotation sent by either the sensor path or the auto-rotate observer. It is static, so
     * all instances share it.
     */
    public static int rotation;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private OrientationListener orientationListener;
    private InRfbProtocolImpl inRfbProtocol;
    private LocalBroadcastManager broadcastManager;
    private RotationObserver rotationObserver;

    public VdsRotationController(Context context) {
        this.context = context.getApplicationContext();
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationListener = new OrientationListener(this.context);
        inRfbProtocol = new InRfbProtocolImpl(this.context);
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
        // RotationObserver's field initializer reads context, so it must be created after context
        // is assigned. new Handler() binds its callbacks to the constructing thread's looper,
        // which that thread must have.
        rotationObserver = new RotationObserver(new Handler());
    }

    public void startConnect() {
        if (broadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.pelsavio.virdroid.service.START_CONNECT");
            intent.setPackage(context.getPackageName());
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void onDisconnect(int reason) {
        FileLogger.logVerbose("OutRfbProtocolImpl", "on disconnect type :" + reason);
        // Reason -1 suppresses the DISCONNECT broadcast, but device teardown and listener removal
        // still run.
        if (broadcastManager != null && reason != -1) {
            Intent intent = new Intent();
            intent.setAction("com.pelsavio.virdroid.service.DISCONNECT");
            intent.putExtra("disconnect_type", reason);
            intent.setPackage(context.getPackageName());
            broadcastManager.sendBroadcast(intent);
        }
        if (context != null) {
            VirtualDeviceManager.getInstance(context).destroy();
        }
        orientationListener.resetLastOrientation();
        sensorManager.unregisterListener(orientationListener);
        rotationObserver.unregister();
    }

    public boolean handleVdsMessage(int channel, String msg) {
        FileLogger.logVerbose("OutRfbProtocolImpl", "handle vds message channel: " + channel + ", message: " + msg);
        if (msg == null || context == null) {
            return false;
        }
        // Returns VirtualDeviceManager's dispatch result, and also logs the channel and message
        // when the result is false.
        boolean result = VirtualDeviceManager.getInstance(context).dispatchMessage(channel, msg);
        if (!result) {
            Log.e("OutRfbProtocolImpl", "unhandled virtual device message for channel " + channel + ": " + msg);
        }
        return result;
    }

    public void onConnectFinished() {
        if (broadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.pelsavio.virdroid.service.FINISHED_CONNECT");
            intent.setPackage(context.getPackageName());
            broadcastManager.sendBroadcast(intent);
        }
        // Settings are synced only if a device is registered under the settings channel name. The
        // sensor listener and settings observer are registered after that, so rotation reports
        // start only once connection setup has finished.
        VirtualSettingsChannel settingsDevice = (VirtualSettingsChannel) VirtualDeviceManager.getInstance(context)
                .getDeviceByName(VirtualSettingsChannel.getChannelName());
        if (settingsDevice != null) {
            settingsDevice.syncSettings();
        }

        sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        rotationObserver.register();
    }

    public void onFirstImageReady() {
        if (broadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.pelsavio.virdroid.service.FIRST_IMAGE_READY");
            intent.setPackage(context.getPackageName());
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void resumeVds() {
        if (context != null) {
            VirtualDeviceManager.getInstance(context).resumeAll();
        }
    }

    public void pauseVds() {
        if (context != null) {
            VirtualDeviceManager.getInstance(context).pauseAll();
        }
    }

    /**
     * Turns accelerometer readings into a screen orientation from 0 to 3. onSensorChanged
     * throttles events and remaps their axes. processAcceleration low-pass filters the values,
     * converts them to pitch and roll, and applies tilt limits and hysteresis. recordSample then
     * requires the orientation to stay steady before it is reported.
     */
    class OrientationListener implements SensorEventListener {
        /**
         * Read once at construction, so later display rotations do not change how the axes are
         * remapped.
         */
        private int displayRotation = 0;
        private Context context;

        public OrientationListener(Context context) {
            this.context = context;
            WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            displayRotation = display.getRotation();
            Log.d("OutRfbProtocolImpl", "mRotation" + displayRotation);
        }

        private static final int ROTATION_0 = 0;
        private static final int ROTATION_90 = 1;
        private static final int ROTATION_180 = 2;
        private static final int ROTATION_270 = 3;

        private static final float ONE_DEGREE = 1.0f;

        private static final int HORIZONTAL_EXIT_THRESHOLD_DEGREES = 22;

        private static final int MAX_TILT = 75;

        private static final int NANOS_PER_MILLI = 1000000;

        private long lastSensorTime = 0L;
        private static final int MAX_ORIENTATION_CHANGE_STEPS = 20;

        private static final int MIN_ORIENTATION_STABLE_TIME_MILLIS = 200;
        private static final int INITIAL_ORIENTATION_STABLE_TIME_MILLIS = 500;

        private int lastReportedOrientation = -1;
        private long lastFilteredTimeNanos = Long.MAX_VALUE;
        private float lastX;
        private float lastY;
        private float lastZ;
        private float filteredX;
        private float filteredY;
        private float filteredZ;

        private int sampleCount;
        private int sampleIndex;
        /**
         * Ring buffers of the last 20 samples for the current candidate. sampleIndex is the next
         * write slot and sampleCount is the number of valid entries.
         */
        private final long[] sampleTimeMs = new long[MAX_ORIENTATION_CHANGE_STEPS];
        private final float[] sampleMagnitude = new float[MAX_ORIENTATION_CHANGE_STEPS];
        private final int[] samplePitch = new int[MAX_ORIENTATION_CHANGE_STEPS];
        private final int[] sampleRoll = new int[MAX_ORIENTATION_CHANGE_STEPS];

        private int candidateOrientation;
        private long orientationStartTime;
        private boolean orientationStable;

        private static final int ORIENTATION_MIN_LIMIT = 0;
        private static final int ORIENTATION_MAX_LIMIT = 1;
        /**
         * Allowed pitch range in degrees for each orientation index 0 to 3, stored as {min, max}.
         * For example, orientation 2 accepts pitch from -25 to 60.
         */
        private final int[][] orientationRange = { { -25, 70 }, { -25, 65 }, { -25, 60 }, { -25, 65 } };

        /**
         * Starting a new candidate clears the buffer and restarts its clock. A first sample of a
         * new orientation is therefore never stable by itself: the loop does not run and nowMs -
         * orientationStartTime is 0.
         */
        private void recordSample(int orientation, long nowMs, float magnitude, int pitch, int roll) {
            // New orientation
            if (candidateOrientation != orientation) {
                candidateOrientation = orientation;
                orientationStartTime = nowMs;

                sampleCount = 0;
                sampleIndex = 0;
            }

            int currentIndex = sampleIndex;
            sampleTimeMs[currentIndex] = nowMs;
            sampleMagnitude[currentIndex] = magnitude;
            samplePitch[currentIndex] = pitch;
            sampleRoll[currentIndex] = roll;
            sampleIndex = (currentIndex + 1) % MAX_ORIENTATION_CHANGE_STEPS;
            if (sampleCount < MAX_ORIENTATION_CHANGE_STEPS) {
                sampleCount++;
            }

            // Check orientation stay status
            long maxDeltaTimeMs = 0;
            for (int i = 1; i < sampleCount; i++) {
                // Steps back from the previous sample (i = 1) toward the oldest one, using modular
                // indexing so the ring wraps around.
                int index = (currentIndex + MAX_ORIENTATION_CHANGE_STEPS - i) % MAX_ORIENTATION_CHANGE_STEPS;

                // Stops at the first older sample whose magnitude differs by more than 1.96133, or
                // whose pitch or roll differs by more than 8 degrees measured the short way round
                // the circle.
                if (Math.abs(sampleMagnitude[index] - magnitude) > 1.96133f
                        || angleDiff(samplePitch[index], pitch) > ONE_DEGREE * 8
                        || angleDiff(sampleRoll[index], roll) > ONE_DEGREE * 8) {
                    break;
                }
                // Span back to the oldest consistent sample. Events already arrive at least 200 ms
                // apart, so a single consistent previous sample is enough.
                maxDeltaTimeMs = nowMs - sampleTimeMs[index];
                if (maxDeltaTimeMs >= MIN_ORIENTATION_STABLE_TIME_MILLIS) {
                    break;
                }
            }

            // Stable if 200 ms of consistent samples exist, or if the candidate has been held for
            // 500 ms even while jittering.
            orientationStable = (maxDeltaTimeMs >= MIN_ORIENTATION_STABLE_TIME_MILLIS)
                    || ((nowMs - orientationStartTime) >= INITIAL_ORIENTATION_STABLE_TIME_MILLIS);
        }

        private int currentOrientation() {
            return orientationStable ? candidateOrientation : -1;
        }

        private void processAcceleration(long elapsedNanos, float x, float y, float z) {
            boolean skipSample;
            // nanoseconds to milliseconds
            float timeDeltaMs = (elapsedNanos - lastFilteredTimeNanos) * 0.000001f;
            // lastFilteredTimeNanos starts at Long.MAX_VALUE, so the first call gets a negative
            // delta and is skipped. A gap over 1000 ms or an all-zero reading is also skipped. A
            // skipped reading resets the candidate and reseeds the filter with the raw values.
            boolean skipFilter = timeDeltaMs <= 0 || timeDeltaMs > 1000 || x == 0 && y == 0 && z == 0;

            // Try filter
            if (skipFilter) {
                skipSample = true;

                // Clear data
                resetOrientation();
            } else {
                skipSample = false;

                // The filter weight grows with the time gap: at 200 ms alpha is 200/300, so the
                // filtered value moves two thirds of the way toward the new reading.
                float alpha = timeDeltaMs / (timeDeltaMs + 100f);
                x = filteredX + alpha * (x - filteredX);
                y = filteredY + alpha * (y - filteredY);
                z = filteredZ + alpha * (z - filteredZ);
            }
            lastFilteredTimeNanos = elapsedNanos;
            filteredX = x;
            filteredY = y;
            filteredZ = z;

            int oldOrientation = currentOrientation();

            // Get pitch and roll
            if (!skipSample) {
                float gravityMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
                // check min/max gravity
                boolean gravityOutOfRange = gravityMagnitude < 4.903325f
                        || gravityMagnitude > 14.709975f;
                // A filtered magnitude outside 4.903325 to 14.709975 resets the candidate instead
                // of being measured.
                if (gravityOutOfRange) {
                    // Clear data
                    resetOrientation();
                } else {
                    float nz = z / gravityMagnitude;
                    // Pitch is the angle in degrees between the z axis and the measured vector.
                    // Beyond ±75 (MAX_TILT), no orientation is taken.
                    int pitch = (int) Math.round(Math.asin(nz) * (float) (180 / Math.PI));
                    if (Math.abs(pitch) > MAX_TILT) {
                        resetOrientation();
                    } else {
                        // Roll in degrees, shifted into the range 0 to 359. Example: x = 0, y =
                        // 9.8 gives 0; x = 9.8, y = 0 gives -atan2(-9.8, 0) = 90.
                        int roll = (int) Math.round(-Math.atan2(-x, y) * (float) (180 / Math.PI));
                        if (roll < 0) {
                            roll += 360;
                        }

                        // Rounds roll to the nearest quarter turn: 90 gives (90+45)/90 = 1, 44
                        // gives 0, and 330 gives 4, which wraps to 0.
                        int orientation = (roll + (90 / 2)) / 90;
                        if (orientation == 4) {
                            orientation = 0;
                        }

                        // |orientation| shall be in the range [0, 3]
                        if (isInRange(orientation, pitch)) {
                            // Record sample
                            if (isAllowedTransition(orientation, roll)) {
                                recordSample(orientation, elapsedNanos / NANOS_PER_MILLI, gravityMagnitude, pitch, roll);
                            } else {
                                resetOrientation();
                            }
                        } else {
                            // Clear data
                            resetOrientation();
                        }
                    }
                }
            }

            // Get proposed orientation
            int newOrientation = currentOrientation();
            // Reports only when the stable orientation changed during this call, is not -1, and
            // differs from the value last sent.
            if (newOrientation != oldOrientation && newOrientation >= 0) {
                if (lastReportedOrientation != newOrientation) {
                    try {
                        Log.d("OutRfbProtocolImpl", "screen orientation: " + newOrientation);
                        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
                        Intent intent = new Intent("action.ROTATE");
                        intent.putExtra("extra.ROTATION", newOrientation);
                        mgr.sendBroadcast(intent);
                        JSONObject json = new JSONObject();
                        json.put("rotation", String.valueOf(newOrientation));
                        rotation = newOrientation;
                        inRfbProtocol.sendCommand(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("OutRfbProtocolImpl", "proposedRotation=" + String.valueOf(newOrientation));
                }
                lastReportedOrientation = newOrientation;
            }
        }

        private boolean isInRange(int orientation, int pitch) {
            return pitch >= orientationRange[orientation][ORIENTATION_MIN_LIMIT]
                    && pitch <= orientationRange[orientation][ORIENTATION_MAX_LIMIT];
        }

        /**
         * Hysteresis against the last reported orientation. While nothing has been reported yet
         * (-1), every orientation is allowed.
         */
        private boolean isAllowedTransition(int newOrientation, int roll) {
            if (lastReportedOrientation >= 0) {
                boolean rollInExitRange = false;

                // Moving up from the lower neighbour, or staying put, requires roll to reach
                // rollMin = newOrientation*90 - 23. Example: last is 0 and roll 50 gives
                // orientation 1, but 50 < 67, so it is rejected until roll passes 67. For
                // orientation 0 the rejected band is 315 up to but not including 337. A rejection
                // also resets the candidate near the edge of the current orientation.
                if (newOrientation == lastReportedOrientation
                        || newOrientation == (lastReportedOrientation + 1) % 4) {

                    int rollMin = newOrientation * 90 - 45 + HORIZONTAL_EXIT_THRESHOLD_DEGREES;
                    if (newOrientation == 0) {
                        rollInExitRange = roll >= 360 - 45 && roll < rollMin + 360;
                    } else {
                        rollInExitRange = roll < rollMin;
                    }

                    if (rollInExitRange) {
                        return false;
                    }
                }

                // Mirror check from the upper neighbour: roll must not exceed rollMax =
                // newOrientation*90 + 23, and for orientation 0 it must not fall in 24 to 45. A
                // jump of two quarter turns is checked by neither block.
                if (newOrientation == lastReportedOrientation
                        || newOrientation == (lastReportedOrientation + 3) % 4) {

                    int rollMax = newOrientation * 90 + 45 - HORIZONTAL_EXIT_THRESHOLD_DEGREES;
                    if (newOrientation == 0) {
                        rollInExitRange = roll <= 45 && roll > rollMax;
                    } else {
                        rollInExitRange = roll > rollMax;
                    }

                    if (rollInExitRange) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Smallest angle between two degree values: 350 and 10 differ by 20, not 340.
         */
        private int angleDiff(int angle1, int angle2) {
            int diff = Math.abs(angle1 - angle2);
            return diff > 180 ? 360 - diff : diff;
        }

        /**
         * Sets candidateOrientation to -1 so currentOrientation returns -1. The sample buffer is
         * cleared on the next recordSample call, because any real orientation differs from -1.
         */
        private void resetOrientation() {
            candidateOrientation = -1;
            orientationStable = false;
        }

        /**
         * Returns the ACCELEROMETER_ROTATION setting, or 1 when the setting is missing, so
         * rotation tracking stays on.
         */
        private int isAutoRotateOn() {
            int value = 1;
            try {
                value = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return value;
        }

        void resetLastOrientation() {
            // for reconnect
            lastReportedOrientation = -1;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Events are handled at most once per 200 ms of sensor time, and only while
            // auto-rotate is on. lastSensorTime advances even when the reading is then discarded
            // as unmoved.
            if ((event.timestamp - lastSensorTime) >= 200000000L && isAutoRotateOn() != 0) {
                lastSensorTime = event.timestamp;
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                float dz = Math.abs(z - lastZ);
                lastX = x;
                lastY = y;
                lastZ = z;
                // A reading within 0.05 of the previous one on every axis is dropped, so a still
                // device produces no samples.
                if (dx < 0.05f && dy < 0.05f && dz < 0.05f) {
                    // no moved
                    return;
                }
                // Remaps axes according to the display rotation read at construction before
                // filtering. For example, at ROTATION_90 the values passed are (-y, x, z).
                switch (displayRotation) {
                case ROTATION_0:
                    processAcceleration(event.timestamp, x, y, z);
                    break;

                case ROTATION_90:
                    processAcceleration(event.timestamp, -y, x, z);
                    break;

                case ROTATION_180:
                    processAcceleration(event.timestamp, -x, -y, z);
                    break;

                case ROTATION_270:
                    processAcceleration(event.timestamp, y, -x, z);
                    break;
                }
            }
        }

    }

    private class RotationObserver extends ContentObserver {
        ContentResolver resolver = context.getContentResolver();

        RotationObserver(Handler handler) {
            super(handler);
        }

        void register() {
            // notifyForDescendants is false, so only this exact setting URI triggers onChange.
            resolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
        }

        void unregister() {
            resolver.unregisterContentObserver(this);
        }

        /**
         * Turning auto-rotate off forces rotation 0 both locally and remotely, and clears the last
         * report so the sensor reports its orientation again once it is back on. Turning it on sends
         * nothing here.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try {
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0) {
                    Log.d("OutRfbProtocolImpl", "close auto rotate");
                    LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
                    Intent intent = new Intent("action.ROTATE");
                    intent.putExtra("extra.ROTATION", 0);
                    mgr.sendBroadcast(intent);
                    JSONObject json = new JSONObject();
                    json.put("rotation", String.valueOf(0));
                    rotation = 0;
                    inRfbProtocol.sendCommand(json.toString());
                    orientationListener.resetLastOrientation();
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}

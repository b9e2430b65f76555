package com.pelsavio.virdroid.vds.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.util.SparseArray;

import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.util.Locale;

/**
 * Sensor channel "sensor": hands this phone's sensor readings to the remote VM.
 *
 * Wire format, plain text, one message per packet:
 * VM to phone:
 *   "start:<type>[:<delay us>]"  begin readings of the default sensor of that Sensor.TYPE_* value,
 *                                at the given sampling delay (default SENSOR_DELAY_NORMAL)
 *   "stop:<type>"                stop readings of that sensor
 *   "stop"                       stop every sensor
 * phone to VM:
 *   "<type>:<timestamp ns>:<accuracy>:<v0>,<v1>,..."  one reading, values with '.' as decimal
 *                                                     separator
 *   "ko:<type>"                                       the phone has no such sensor
 */
public class SensorChannel extends AbstractVirtualDevice {
    private static final String TAG = "VirtualSensor";

    private int channelId = -1;
    private final SparseArray<Integer> activeDelays = new SparseArray<>();

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (listener == null || channelId == -1) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(event.sensor.getType()).append(':').append(event.timestamp).append(':').append(event.accuracy).append(':');
            for (int i = 0; i < event.values.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(String.format(Locale.US, "%f", event.values[i]));
            }
            listener.sendText(channelId, sb.toString());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static String getChannelName() {
        return "sensor";
    }

    private SensorManager getSensorManager() {
        return context != null ? (SensorManager) context.getSystemService(Context.SENSOR_SERVICE) : null;
    }

    private boolean register(int type, int delay) {
        SensorManager sm = getSensorManager();
        Sensor sensor = sm != null ? sm.getDefaultSensor(type) : null;
        return sensor != null && sm.registerListener(sensorListener, sensor, delay);
    }

    private void unregister(int type) {
        SensorManager sm = getSensorManager();
        Sensor sensor = sm != null ? sm.getDefaultSensor(type) : null;
        if (sensor != null) {
            sm.unregisterListener(sensorListener, sensor);
        }
    }

    private void stopAll() {
        SensorManager sm = getSensorManager();
        if (sm != null) {
            sm.unregisterListener(sensorListener);
        }
        activeDelays.clear();
    }

    @Override
    public void onOpen(int channel) {
        Log.i(TAG, "onOpen");
        channelId = channel;
    }

    @Override
    public boolean handleMessage(int channel, String msg) {
        if (msg == null || context == null) {
            return false;
        }
        channelId = channel;
        String[] parts = msg.split(":");
        try {
            if (parts[0].equals("start") && parts.length >= 2) {
                int type = Integer.parseInt(parts[1]);
                int delay = parts.length >= 3 ? Integer.parseInt(parts[2]) : SensorManager.SENSOR_DELAY_NORMAL;
                if (register(type, delay)) {
                    activeDelays.put(type, delay);
                } else if (listener != null) {
                    listener.sendText(channel, "ko:" + type);
                }
                return true;
            } else if (parts[0].equals("stop")) {
                if (parts.length >= 2) {
                    int type = Integer.parseInt(parts[1]);
                    unregister(type);
                    activeDelays.remove(type);
                } else {
                    stopAll();
                }
                return true;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad sensor message: " + msg);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        SensorManager sm = getSensorManager();
        if (sm != null) {
            sm.unregisterListener(sensorListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (int i = 0; i < activeDelays.size(); i++) {
            register(activeDelays.keyAt(i), activeDelays.valueAt(i));
        }
    }

    @Override
    public void onClose(int channel) {
        Log.i(TAG, "onClose");
        stopAll();
        channelId = -1;
    }
}

package com.pelsavio.virdroid.vds.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.util.Locale;

/**
 * Power channel "power": hands this phone's battery, screen and power state to the remote VM.
 *
 * Wire format, plain text, one message per packet:
 * VM to phone:
 *   "get"  ask for the current state; answered with the three messages below
 * phone to VM (also sent on open and whenever the state changes while the channel is open):
 *   "battery:<level %>,<status>,<plugged>"  status is a BatteryManager.BATTERY_STATUS_* value,
 *                                           plugged a BatteryManager.BATTERY_PLUGGED_* value (0 on
 *                                           battery)
 *   "screen:<1|0>"                          screen on (interactive) or off
 *   "power:<1|0>"                           power save mode on or off
 */
public class PowerSwitchChannel extends AbstractVirtualDevice {
    private static final String TAG = "VirtualPower";

    private int channelId = -1;
    private boolean registered = false;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                sendBattery(intent);
            } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                send("screen:" + (Intent.ACTION_SCREEN_ON.equals(action) ? 1 : 0));
            } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                sendPowerSave();
            }
        }
    };

    public static String getChannelName() {
        return "power";
    }

    private void send(String msg) {
        if (listener != null && channelId != -1) {
            listener.sendText(channelId, msg);
        }
    }

    private void sendBattery(Intent battery) {
        if (battery == null) {
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int percent = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
        send(String.format(Locale.US, "battery:%d,%d,%d", percent,
                battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN),
                battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)));
    }

    private void sendPowerSave() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            send("power:" + (pm.isPowerSaveMode() ? 1 : 0));
        }
    }

    private void sendState() {
        if (context == null) {
            return;
        }
        // ACTION_BATTERY_CHANGED is sticky: a null receiver just reads the last value.
        sendBattery(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        sendScreenAndPowerSave();
    }

    private void sendScreenAndPowerSave() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            send("screen:" + (pm.isInteractive() ? 1 : 0));
        }
        sendPowerSave();
    }

    @Override
    public void onOpen(int channel) {
        Log.i(TAG, "onOpen");
        channelId = channel;
        if (context != null && !registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            // the sticky battery state reaches the new receiver, so only screen and power go here
            context.registerReceiver(stateReceiver, filter);
            registered = true;
            sendScreenAndPowerSave();
        } else {
            sendState();
        }
    }

    @Override
    public boolean handleMessage(int channel, String msg) {
        if (msg == null || context == null) {
            return false;
        }
        channelId = channel;
        if (msg.equals("get")) {
            sendState();
            return true;
        }
        return false;
    }

    @Override
    public void onClose(int channel) {
        Log.i(TAG, "onClose");
        if (registered && context != null) {
            context.unregisterReceiver(stateReceiver);
        }
        registered = false;
        channelId = -1;
    }
}

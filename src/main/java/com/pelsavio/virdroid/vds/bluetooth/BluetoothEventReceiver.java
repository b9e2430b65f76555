/*
 * Maps adapter and device broadcasts onto calls on the BluetoothModule given to the constructor.
 * getIntentFilter lists exactly the five actions onReceive tests, so a new action needs an entry
 * in both. Broadcasts that should carry a device but do not are dropped.
 */
package com.pelsavio.virdroid.vds.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Forwards the adapter's broadcasts to the Bluetooth module: devices found, discovery started and
 * finished, bond state changes, and the adapter turning on or off. BluetoothModule registers it
 * while its channel is open.
 */
public class BluetoothEventReceiver extends BroadcastReceiver {
    private static final String TAG = BluetoothEventReceiver.class.getSimpleName();

    private final BluetoothModule module;

    public BluetoothEventReceiver(BluetoothModule module) {
        this.module = module;
    }

    /**
     * Register with this filter; onReceive ignores any action not listed here.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "broadcast received, action = " + action);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Without the device extra there is nothing to report, so the broadcast is dropped.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                module.sendDeviceFound(device);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            module.sendDiscoveryStarted();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            module.sendDiscoveryFinished();
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                // Missing bond state extras default to BOND_NONE.
                module.sendBondStateChanged(device,
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE),
                        intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE));
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Only STATE_ON and STATE_OFF are forwarded; the turning-on and turning-off states and
            // the ERROR default are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                module.sendEnabledState(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                module.sendDisabledState(true);
            }
        }
    }
}

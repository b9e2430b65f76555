package com.pelsavio.virdroid.vds.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelsavio.virdroid.vds.VirtualDeviceManager;

public class WifiEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WifiEventReceiver", "broadcast received, action = " + intent.getAction());
        VirtualDeviceManager mgr = VirtualDeviceManager.getInstance();
        // The channel is looked up by service name on every broadcast. When it is not registered,
        // or the manager is gone, the event is dropped.
        VirtualWifiChannel wifi = mgr != null ? (VirtualWifiChannel) mgr.getDeviceByName(VirtualWifiChannel.getServiceName()) : null;
        if (wifi != null) {
            // Only scan-results and wifi-state broadcasts are forwarded; any other action is
            // ignored. A missing state extra is reported as WIFI_STATE_UNKNOWN.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                wifi.reportScanResults();
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                wifi.reportStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN),
                                        intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            }
        }
    }
}

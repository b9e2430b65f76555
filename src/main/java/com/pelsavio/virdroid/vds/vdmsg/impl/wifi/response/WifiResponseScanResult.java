package com.pelsavio.virdroid.vds.vdmsg.impl.wifi.response;

import android.net.wifi.ScanResult;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * Carries one access point from the last scan, sent as {"scan_result": {...}} with the public
 * fields of the platform ScanResult under their own names. The fields are copied, because the
 * platform object itself does not serialize.
 */
public class WifiResponseScanResult extends BaseMessage {

    private static final String TAG = WifiResponseScanResult.class.getSimpleName();

    private AccessPoint scan_result;

    public WifiResponseScanResult()
    {

    }

    public void setScan_result(ScanResult result) {
        AccessPoint ap = new AccessPoint();
        ap.SSID = result.SSID;
        ap.BSSID = result.BSSID;
        ap.capabilities = result.capabilities;
        ap.level = result.level;
        ap.frequency = result.frequency;
        ap.timestamp = result.timestamp;
        this.scan_result = ap;
    }

    private static class AccessPoint {
        String SSID;
        String BSSID;
        String capabilities;
        int level;
        int frequency;
        long timestamp;
    }

}

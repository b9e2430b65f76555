package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * Message for one LE scan hit: remote MAC address, rssi and the raw scan data. raw_bytes is a
 * String, so a byte payload must be turned into text before it is set. Empty construction leaves
 * both strings null.
 */
public class BTResponseLEDeviceFound extends BaseMessage {
    /**
     * BTResponseLEDeviceFound logger TAG.
     */
    private static final String TAG = BTResponseLEDeviceFound.class
            .getSimpleName();

    /**
     * remote device MAC address.
     */
    private String mac_address;

    /**
     * rssi value.
     */
    private int rssi;

    /**
     * scan callback result raw data.
     */
    private String raw_bytes;

    public BTResponseLEDeviceFound() {

    }

    /**
     * @param mac_address
     *            remote device MAC address.
     * @param rssi
     *            rssi value.
     * @param raw_bytes
     *            scan callback result raw data.
     */
    public BTResponseLEDeviceFound(String mac_address, int rssi,
            String raw_bytes) {
        super();
        this.mac_address = mac_address;
        this.rssi = rssi;
        this.raw_bytes = raw_bytes;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getRaw_bytes() {
        return raw_bytes;
    }

    public int getRssi() {
        return rssi;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setRaw_bytes(String raw_bytes) {
        this.raw_bytes = raw_bytes;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}

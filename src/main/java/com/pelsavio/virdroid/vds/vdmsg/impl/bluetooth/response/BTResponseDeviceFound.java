/*
 * Holds the attributes of one discovered remote device. No constructor is declared, so the
 * implicit no-argument one leaves the three ints at 0 and the four strings null, and values arrive
 * only through the setters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseDeviceFound extends BaseMessage {
    private static final String TAG = BTResponseDeviceFound.class.getSimpleName();

    private String uuid;            // 128-bit UUID.
    private String mac_address;     // MAC address of the remote device
    private String name;
    /**
     * Stored as a raw int, with no mapping to named states inside this class.
     */
    private int bond_state;
    private int type;
    private int bluetooth_class;
    /**
     * Kept as text rather than a number, so any numeric parsing falls to whoever reads the
     * message.
     */
    private String rssi;            // Received signal strength indication

    public int getBluetooth_class() {
        return bluetooth_class;
    }

    public int getBond_state() {
        return bond_state;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getName() {
        return name;
    }

    public String getRssi() {
        return rssi;
    }

    public int getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setBluetooth_class(int bluetooth_class) {
        this.bluetooth_class = bluetooth_class;
    }

    public void setBond_state(int bond_state) {
        this.bond_state = bond_state;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * Message holding the client ID, status, rssi and remote MAC address of an rssi read. Built with
 * no arguments, the three ints are zero and mac_address is null until set.
 */
public class BTResponseGATTOnReadRssi extends BaseMessage {
    /**
     * BTResponseGATTOnReadRssi logger TAG.
     */
    private static final String TAG = BTResponseGATTOnReadRssi.class
            .getSimpleName();

    /**
     * GATT client ID.
     */
    private int client_if;

    /**
     * GATT operation status.
     */
    private int status;

    /**
     * rssi value.
     */
    private int rssi;

    /**
     * remote device MAC address.
     */
    private String mac_address;

    public BTResponseGATTOnReadRssi() {

    }

    /**
     * @param client_if
     *            GATT client ID.
     * @param status
     *            GATT operation status.
     * @param rssi
     *            rssi value.
     * @param mac_address
     *            remote device MAC address.
     */
    public BTResponseGATTOnReadRssi(int client_if, int status, int rssi,
            String mac_address) {
        // The address string is stored as given; null is not rejected.
        super();
        this.client_if = client_if;
        this.status = status;
        this.rssi = rssi;
        this.mac_address = mac_address;
    }

    public int getClient_if() {
        return client_if;
    }

    public String getMac_address() {
        return mac_address;
    }

    public int getRssi() {
        return rssi;
    }

    public int getStatus() {
        return status;
    }

    public void setClient_if(int client_if) {
        this.client_if = client_if;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

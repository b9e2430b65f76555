/*
 * Holds one LE scan hit with its advertisement already split into fields: address, signal
 * strength, name, service UUID, manufacturer data, a connectable flag and a transmit power level.
 * It is a plain BaseMessage subclass that does no checking or conversion. Values are filled either
 * all at once by the seven-argument constructor or one by one through the setters, and are read
 * back as given through the matching getters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseLEDeviceFoundSpec extends BaseMessage {
    /**
     * BTResponseLEDeviceFoundSpec logger TAG.
     */
    private static final String TAG = BTResponseLEDeviceFoundSpec.class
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
     * scan result device name.
     */
    private String name;

    /**
     * scan result device service UUID.
     */
    private String service_uuid;

    /**
     * scan result manufacturer data.
     */
    private String man_data;

    /**
     * connectable flag.
     */
    private int connectable;

    /**
     * tx power level.
     */
    private int tx_level;

    /**
     * Leaves the three strings null and the four ints at 0 until the setters fill them, so a
     * reader must not assume name or service_uuid are present.
     */
    public BTResponseLEDeviceFoundSpec() {

    }

    /**
     * Arguments follow the field order; connectable and tx_level are stored as plain ints with no
     * range check, so any encoding the caller chooses passes through untouched.
     */
    public BTResponseLEDeviceFoundSpec(String mac_address, int rssi,
            String name, String service_uuid, String man_data,
            int connectable, int tx_level) {
        super();
        this.mac_address = mac_address;
        this.rssi = rssi;
        this.name = name;
        this.service_uuid = service_uuid;
        this.man_data = man_data;
        this.connectable = connectable;
        this.tx_level = tx_level;
    }

    public int getConnectable() {
        return connectable;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getMan_data() {
        return man_data;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getService_uuid() {
        return service_uuid;
    }

    public int getTx_level() {
        return tx_level;
    }

    public void setConnectable(int connectable) {
        this.connectable = connectable;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setMan_data(String man_data) {
        this.man_data = man_data;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setService_uuid(String service_uuid) {
        this.service_uuid = service_uuid;
    }

    public void setTx_level(int tx_level) {
        this.tx_level = tx_level;
    }
}

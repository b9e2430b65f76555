/*
 * Carries a changed characteristic value from a remote device: the connection id and device
 * address, the value as an encoded string with a separate length, and the service and
 * characteristic identifiers that locate it. Instances are built by the nine-argument constructor
 * or filled through the setters, and the getters return fields as stored.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseGATTOnCharacteristicChanged extends BaseMessage {
    private static final String TAG = BTResponseGATTOnCharacteristicChanged.class.getSimpleName();

    private int conn_id;
    private String mac_address;  // of the remote device

    /**
     * The value travels as text. length is stored beside it but is neither derived from nor
     * checked against this string, so whoever fills the message must keep the two consistent.
     */
    private String encoded_value;
    private int length;

    /**
     * The service instance id, UUID and type together locate the owning service, and the
     * characteristic pair below follows the same pattern.
     */
    private int service_inst_id;
    private String service_uuid;
    private int service_type;

    private int char_inst_id;
    private String char_uuid;

    /**
     * Creates an empty instance with the strings null and the ints, including length, at 0 until
     * the setters run.
     */
    public BTResponseGATTOnCharacteristicChanged() {
    }

    /**
     * Arguments are assigned in signature order. Here char_inst_id comes before char_uuid, the
     * reverse of the characteristic-description message.
     */
    public BTResponseGATTOnCharacteristicChanged(int conn_id, String mac_address, String encoded_value, int length, int service_inst_id, String service_uuid, int service_type, int char_inst_id, String char_uuid) {
        this.conn_id = conn_id;
        this.mac_address = mac_address;
        this.encoded_value = encoded_value;
        this.length = length;
        this.service_inst_id = service_inst_id;
        this.service_uuid = service_uuid;
        this.service_type = service_type;
        this.char_inst_id = char_inst_id;
        this.char_uuid = char_uuid;
    }

    public int getChar_inst_id() {
        return char_inst_id;
    }

    public String getChar_uuid() {
        return char_uuid;
    }

    public int getConn_id() {
        return conn_id;
    }

    public String getEncoded_value() {
        return encoded_value;
    }

    public int getLength() {
        return length;
    }

    public String getMac_address() {
        return mac_address;
    }

    public int getService_inst_id() {
        return service_inst_id;
    }

    public int getService_type() {
        return service_type;
    }

    public String getService_uuid() {
        return service_uuid;
    }

    public void setChar_inst_id(int char_inst_id) {
        this.char_inst_id = char_inst_id;
    }

    public void setChar_uuid(String char_uuid) {
        this.char_uuid = char_uuid;
    }

    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }

    public void setEncoded_value(String encoded_value) {
        this.encoded_value = encoded_value;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setService_inst_id(int service_inst_id) {
        this.service_inst_id = service_inst_id;
    }

    public void setService_type(int service_type) {
        this.service_type = service_type;
    }

    public void setService_uuid(String service_uuid) {
        this.service_uuid = service_uuid;
    }
}

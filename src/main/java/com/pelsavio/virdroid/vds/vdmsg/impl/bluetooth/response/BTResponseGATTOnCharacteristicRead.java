/*
 * Reports the result of reading one characteristic over a connection: a status code, the service
 * and characteristic identifiers, and the read data as an encoded string with its length. The
 * nine-argument constructor sets all fields at once, or the setters set them one by one, and the
 * getters return them unchanged.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseGATTOnCharacteristicRead extends BaseMessage {
    private static final String TAG = BTResponseGATTOnCharacteristicRead.class.getSimpleName();

    private int conn_id;
    /**
     * Stored as a raw int. Nothing here clears or checks encoded_value based on status, and both
     * are kept exactly as given.
     */
    private int status;

    private int service_inst_id;
    private String service_uuid;
    private int service_type;

    private int char_inst_id;
    private String char_uuid;

    private String encoded_value;  // read data
    /**
     * Set independently of encoded_value and never computed from it, so both must be supplied
     * consistently.
     */
    private int length;

    /**
     * Creates an empty instance with the strings null and the ints at 0, so status and length both
     * read 0 until they are set.
     */
    public BTResponseGATTOnCharacteristicRead() {
    }

    /**
     * Argument order matches field order, so each value lands exactly where the signature lists
     * it.
     */
    public BTResponseGATTOnCharacteristicRead(int conn_id, int status, int service_inst_id, String service_uuid, int service_type, int char_inst_id, String char_uuid, String encoded_value, int length) {
        this.conn_id = conn_id;
        this.status = status;
        this.service_inst_id = service_inst_id;
        this.service_uuid = service_uuid;
        this.service_type = service_type;
        this.char_inst_id = char_inst_id;
        this.char_uuid = char_uuid;
        this.encoded_value = encoded_value;
        this.length = length;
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

    public int getService_inst_id() {
        return service_inst_id;
    }

    public int getService_type() {
        return service_type;
    }

    public String getService_uuid() {
        return service_uuid;
    }

    public int getStatus() {
        return status;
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

    public void setService_inst_id(int service_inst_id) {
        this.service_inst_id = service_inst_id;
    }

    public void setService_type(int service_type) {
        this.service_type = service_type;
    }

    public void setService_uuid(String service_uuid) {
        this.service_uuid = service_uuid;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

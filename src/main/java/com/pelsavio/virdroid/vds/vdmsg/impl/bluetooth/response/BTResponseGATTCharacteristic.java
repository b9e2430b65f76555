/*
 * Describes one characteristic on a connection: the connection id, the owning service (instance
 * id, UUID, type) and the characteristic itself (UUID, instance id, property value as an int).
 * Values go in through the seven-argument constructor or the setters and come out unchanged
 * through the getters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseGATTCharacteristic extends BaseMessage {
    private static final String TAG = BTResponseGATTCharacteristic.class.getSimpleName();

    private int conn_id;
    /**
     * Together with service_uuid and service_type, identifies the service that owns this
     * characteristic.
     */
    private int service_inst_id;
    private String service_uuid;
    private int service_type;
    private String char_uuid;
    private int char_inst_id;
    private int char_prop;

    /**
     * Creates an empty instance, with the ints at 0 and the UUID strings null, to be filled by the
     * setters.
     */
    public BTResponseGATTCharacteristic() {
    }

    /**
     * Parameter order puts char_uuid before char_inst_id, unlike the field declarations, so
     * positional callers must follow this signature rather than the field list.
     */
    public BTResponseGATTCharacteristic(int conn_id, int service_inst_id, String service_uuid, int service_type, String char_uuid, int char_inst_id, int char_prop) {
        this.conn_id = conn_id;
        this.service_inst_id = service_inst_id;
        this.service_uuid = service_uuid;
        this.service_type = service_type;
        this.char_uuid = char_uuid;
        this.char_inst_id = char_inst_id;
        this.char_prop = char_prop;
    }

    public int getChar_inst_id() {
        return char_inst_id;
    }

    public int getChar_prop() {
        return char_prop;
    }

    public String getChar_uuid() {
        return char_uuid;
    }

    public int getConn_id() {
        return conn_id;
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

    public void setChar_prop(int char_prop) {
        this.char_prop = char_prop;
    }

    public void setChar_uuid(String char_uuid) {
        this.char_uuid = char_uuid;
    }

    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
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

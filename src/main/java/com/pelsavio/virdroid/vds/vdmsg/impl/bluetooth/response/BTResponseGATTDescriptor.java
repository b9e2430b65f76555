/*
 * Describes one descriptor on a connection, addressed by a chain of identifiers: the connection
 * id, then the service (instance id, UUID, type), then the characteristic (instance id, UUID),
 * then the descriptor itself (instance id, UUID). The class only stores these values. They enter
 * through the eight-argument constructor or the setters and leave unchanged through the getters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseGATTDescriptor extends BaseMessage {
    private static final String TAG = BTResponseGATTDescriptor.class.getSimpleName();

    private int conn_id;
    private int service_inst_id;
    private String service_uuid;
    private int service_type;
    private int char_inst_id;
    private String char_uuid;
    private int desc_inst_id;
    private String desc_uuid;

    /**
     * Leaves the five ints at 0 and the three UUID strings null.
     */
    public BTResponseGATTDescriptor() {
    }

    /**
     * Parameter order differs from field order: char_uuid comes before char_inst_id, and desc_uuid
     * before desc_inst_id. Mixing up an int and a string fails to compile, but swapping two UUID
     * strings, such as service_uuid and char_uuid, would not be caught.
     */
    public BTResponseGATTDescriptor(int conn_id, int service_inst_id, String service_uuid, int service_type, String char_uuid, int char_inst_id, String desc_uuid, int desc_inst_id) {
        this.conn_id = conn_id;
        this.service_inst_id = service_inst_id;
        this.service_uuid = service_uuid;
        this.service_type = service_type;
        this.char_inst_id = char_inst_id;
        this.char_uuid = char_uuid;
        this.desc_inst_id = desc_inst_id;
        this.desc_uuid = desc_uuid;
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

    public int getDesc_inst_id() {
        return desc_inst_id;
    }

    public String getDesc_uuid() {
        return desc_uuid;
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

    public void setDesc_inst_id(int desc_inst_id) {
        this.desc_inst_id = desc_inst_id;
    }

    public void setDesc_uuid(String desc_uuid) {
        this.desc_uuid = desc_uuid;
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

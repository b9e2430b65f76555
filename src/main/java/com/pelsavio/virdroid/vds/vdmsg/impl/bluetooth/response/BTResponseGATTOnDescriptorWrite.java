/*
 * Reports the outcome of a write to one descriptor: the connection id, the status, the owning
 * service and characteristic identifiers, and the descriptor UUID, with no data payload. Values
 * are set by the eight-argument constructor or the setters and returned unchanged by the getters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseGATTOnDescriptorWrite extends BaseMessage {
    private static final String TAG = BTResponseGATTOnDescriptorWrite.class.getSimpleName();

    private int conn_id;
    /**
     * Stored as a raw int as given, and this class attaches no meaning to particular values.
     */
    private int status;

    private int service_inst_id;
    private String service_uuid;
    private int service_type;

    private int char_inst_id;
    private String char_uuid;

    /**
     * Only the UUID identifies the descriptor, since no descriptor instance id is carried here.
     */
    private String desc_uuid;

    /**
     * Creates an empty instance with the five ints at 0 and the three UUID strings null.
     */
    public BTResponseGATTOnDescriptorWrite() {
    }

    /**
     * Arguments match field order and are assigned without checks, so the location of the write is
     * exactly what the caller passes.
     */
    public BTResponseGATTOnDescriptorWrite(int conn_id, int status, int service_inst_id, String service_uuid, int service_type, int char_inst_id, String char_uuid, String desc_uuid) {
        this.conn_id = conn_id;
        this.status = status;
        this.service_inst_id = service_inst_id;
        this.service_uuid = service_uuid;
        this.service_type = service_type;
        this.char_inst_id = char_inst_id;
        this.char_uuid = char_uuid;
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

    public void setStatus(int status) {
        this.status = status;
    }
}

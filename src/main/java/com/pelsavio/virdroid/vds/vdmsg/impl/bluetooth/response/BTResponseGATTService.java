package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * Message describing one GATT service: connection, status, instance ID, UUID and type. The UUID is
 * kept as text and is neither parsed nor checked here. Empty construction leaves the ints at zero
 * and uuid null.
 */
public class BTResponseGATTService extends BaseMessage {
    /**
     * BTResponseGATTService logger TAG.
     */
    private static final String TAG = BTResponseGATTService.class
            .getSimpleName();

    /**
     * connection ID.
     */
    private int conn_id;

    /**
     * GATT operation status.
     */
    private int status;

    /**
     * supported service instance ID.
     */
    private int instance_id;

    /**
     * supported service UUID.
     */
    private String uuid;

    /**
     * service type.
     */
    private int type;

    public BTResponseGATTService() {

    }

    /**
     * @param conn_id
     *            connection ID.
     * @param status
     *            GATT operation status.
     * @param instance_id
     *            supported service instance ID.
     * @param uuid
     *            supported service UUID.
     * @param type
     *            service type.
     */
    public BTResponseGATTService(int conn_id, int status, int instance_id,
            String uuid, int type) {
        // Every argument is stored unchanged with no validation, so a malformed UUID string passes
        // through.
        super();
        this.conn_id = conn_id;
        this.status = status;
        this.instance_id = instance_id;
        this.uuid = uuid;
        this.type = type;
    }

    public int getConn_id() {
        return conn_id;
    }

    public int getInstance_id() {
        return instance_id;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }

    public void setInstance_id(int instance_id) {
        this.instance_id = instance_id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

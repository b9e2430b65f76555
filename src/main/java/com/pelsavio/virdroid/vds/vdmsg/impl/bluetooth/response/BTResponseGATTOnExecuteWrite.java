/*
 * Carries the result of a GATT execute-write back as a message holding a connection ID and a
 * status code. It adds no logic to BaseMessage; values go in through the constructor or setters
 * and come out unchanged through the getters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseGATTOnExecuteWrite extends BaseMessage {
    /**
     * BTResponseGATTOnExecuteWrite logger TAG.
     */
    private static final String TAG = BTResponseGATTOnExecuteWrite.class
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
     * Leaves both fields at 0, so a caller using this form must set them through the setters.
     */
    public BTResponseGATTOnExecuteWrite() {

    }

    /**
     * @param conn_id
     *            connection ID.
     * @param status
     *            GATT operation status.
     */
    public BTResponseGATTOnExecuteWrite(int conn_id, int status) {
        super();
        this.conn_id = conn_id;
        this.status = status;
    }

    public int getConn_id() {
        return conn_id;
    }

    public int getStatus() {
        return status;
    }

    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

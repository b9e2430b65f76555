/*
 * Reports the end of a service discovery as a message holding the connection ID it ran on and its
 * status code. It is a plain BaseMessage subclass with no logic beyond storing and returning these
 * two ints.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseSearchCompleted extends BaseMessage {
    /**
     * BTResponseSearchCompleted logger TAG.
     */
    private static final String TAG = BTResponseSearchCompleted.class
            .getSimpleName();

    /**
     * service connection ID.
     */
    private int conn_id;

    /**
     * service discovery status.
     */
    private int status;

    /**
     * Both ints stay at 0 until the setters run.
     */
    public BTResponseSearchCompleted() {

    }

    /**
     * @param conn_id
     *            service connection ID.
     * @param status
     *            service discovery status.
     */
    public BTResponseSearchCompleted(int conn_id, int status) {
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

/*
 * Carries the result of an MTU configuration on one connection as three ints: the connection id,
 * the status and the MTU value. They are set by the constructor or the setters and read back
 * unchanged.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseGATTOnConfigMTU extends BaseMessage {
    private static final String TAG = BTResponseGATTOnConfigMTU.class.getSimpleName();

    private int conn_id;
    private int status;
    private int mtu;

    /**
     * All three ints start at 0 until they are set.
     */
    public BTResponseGATTOnConfigMTU() {
    }

    public BTResponseGATTOnConfigMTU(int conn_id, int status, int mtu) {
        this.conn_id = conn_id;
        this.status = status;
        this.mtu = mtu;
    }

    public int getConn_id() {
        return conn_id;
    }

    public int getMtu() {
        return mtu;
    }

    public int getStatus() {
        return status;
    }

    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

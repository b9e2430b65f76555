/*
 * Holds two ints, conn_id and mtu, serialised under those key names. It identifies its target by
 * conn_id rather than by client_if or a MAC address.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, configure the MTU of a connection
 */
public class BTRequestGattConfigMTU extends BaseMessage {
    private static final String TAG = BTRequestGattConfigMTU.class.getSimpleName();

    private int conn_id;
    private int mtu;

    /**
     * Both fields default to 0 until set or parsed.
     */
    public BTRequestGattConfigMTU() {
    }

    public BTRequestGattConfigMTU(int conn_id, int mtu) {
        this.conn_id = conn_id;
        this.mtu = mtu;
    }


    public int getConn_id() {
        return conn_id;
    }

    public int getMtu() {
        return mtu;
    }


    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }
}

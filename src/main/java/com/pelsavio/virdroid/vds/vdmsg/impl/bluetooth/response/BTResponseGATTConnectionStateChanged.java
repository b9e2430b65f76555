/*
 * Reports a connection state change for one remote address. It carries a client interface id, a
 * connection id, a status code and the new connection state, all stored as given by the full
 * constructor or the setters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseGATTConnectionStateChanged extends BaseMessage {
    private static final String TAG = BTResponseGATTConnectionStateChanged.class.getSimpleName();

    private String mac_address;
    private int client_if;
    private int conn_id;
    private int status;
    private int connect_state;

    /**
     * Creates an empty instance: the address is null and the four ints are 0.
     */
    public BTResponseGATTConnectionStateChanged() {
    }

    /**
     * Arguments map one-to-one onto fields in declaration order. Nothing is checked, so a null
     * address is kept as null.
     */
    public BTResponseGATTConnectionStateChanged(String mac_address, int client_if, int conn_id, int status, int connect_state) {
        this.mac_address = mac_address;
        this.client_if = client_if;
        this.conn_id = conn_id;
        this.status = status;
        this.connect_state = connect_state;
    }

    public int getClient_if() {
        return client_if;
    }

    public int getConn_id() {
        return conn_id;
    }

    public int getConnect_state() {
        return connect_state;
    }

    public String getMac_address() {
        return mac_address;
    }

    public int getStatus() {
        return status;
    }

    public void setClient_if(int client_if) {
        this.client_if = client_if;
    }

    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }

    public void setConnect_state(int connect_state) {
        this.connect_state = connect_state;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

/*
 * Reports a change in a socket connection, pairing the remote address and connection UUID with a
 * callback ID and a state code. It is a plain BaseMessage subclass that only stores these four
 * values and returns them through getters. The callback ID lets a receiver match the change to the
 * socket it belongs to. Strings are kept exactly as passed, including null.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseSocketConnectionStateChanged extends BaseMessage {
    /**
     * BTResponseSocketConnectionStateChanged logger TAG.
     */
    private static final String TAG = BTResponseSocketConnectionStateChanged.class.getSimpleName();

    /**
     * remote device MAC address.
     */
    private String mac_address;

    /**
     * connection uuid.
     */
    private String uuid;

    /**
     * Connection callback ID.
     */
    private int callback_id;

    /**
     * connection state.
     */
    private int connect_state;

    /**
     * Strings start null and ints at 0; the setters must fill all four before the message is read.
     */
    public BTResponseSocketConnectionStateChanged() {
    }

    /**
     * @param mac_address
     *            remote device MAC address.
     * @param uuid
     *            connection uuid.
     * @param callback_id
     *            Connection callback ID.
     * @param connect_state
     *            connection state.
     */
    public BTResponseSocketConnectionStateChanged(String mac_address,
            String uuid, int callback_id, int connect_state) {
        // Stores each argument as given with no format check on the address or UUID.
        super();
        this.mac_address = mac_address;
        this.uuid = uuid;
        this.callback_id = callback_id;
        this.connect_state = connect_state;
    }

    public int getCallback_id() {
        return callback_id;
    }

    public int getConnect_state() {
        return connect_state;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCallback_id(int callback_id) {
        this.callback_id = callback_id;
    }

    public void setConnect_state(int connect_state) {
        this.connect_state = connect_state;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

/*
 * Tells whether a socket server is listening, pairing a socket callback ID with a listening-state
 * code. It is a plain BaseMessage subclass: the two ints are stored as given and read back through
 * getters, with no validation of the state value.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseServerListening extends BaseMessage {
    /**
     * BTResponseServerListening logger TAG.
     */
    private static final String TAG = BTResponseServerListening.class
            .getSimpleName();

    /**
     * socket callback ID.
     */
    private int callback_id;

    /**
     * socket listening state.
     */
    private int listen_state;

    /**
     * Leaves callback_id and listen_state at 0; callers must set both through the setters.
     */
    public BTResponseServerListening() {

    }

    /**
     * @param callback_id
     *            socket callback ID.
     * @param listen_state
     *            socket listening state.
     */
    public BTResponseServerListening(int callback_id, int listen_state) {
        super();
        this.callback_id = callback_id;
        this.listen_state = listen_state;
    }

    public int getCallback_id() {
        return callback_id;
    }

    public int getListen_state() {
        return listen_state;
    }

    public void setCallback_id(int callback_id) {
        this.callback_id = callback_id;
    }

    public void setListen_state(int listen_state) {
        this.listen_state = listen_state;
    }
}

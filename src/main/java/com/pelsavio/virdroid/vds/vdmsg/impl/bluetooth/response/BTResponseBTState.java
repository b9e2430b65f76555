package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * Message reporting the adapter state as the channel sees it: 1 on (or turning on), 0 off.
 */
public class BTResponseBTState extends BaseMessage {
    /**
     * BTResponseBTState logger TAG.
     */
    private static final String TAG = BTResponseBTState.class
            .getSimpleName();

    /**
     * adapter state.
     */
    private int state;

    /**
     * @param state
     *            adapter state.
     */
    public BTResponseBTState(int state) {
        super();
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}

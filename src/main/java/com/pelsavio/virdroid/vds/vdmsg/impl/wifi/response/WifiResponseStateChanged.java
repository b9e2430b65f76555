/*
 * Carries a Wi-Fi state change as the new and previous state codes. VirtualWifiChannel fills it
 * through the setters and serializes it with toJson into a vmiWIFI_stateChanged line.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.wifi.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class WifiResponseStateChanged extends BaseMessage {

    private static final String TAG = WifiResponseStateChanged.class.getSimpleName();

    private int state;

    private int previous_state;

    /**
     * Leaves both states at 0 until the setters run.
     */
    public WifiResponseStateChanged()
    {

    }

    public WifiResponseStateChanged(int state, int previous_state)
    {
        this.state = state;
        this.previous_state = previous_state;
    }

    public int getPrevious_state() {
        return previous_state;
    }

    public int getState() {
        return state;
    }

    public void setPrevious_state(int previous_state) {
        this.previous_state = previous_state;
    }

    public void setState(int state) {
        this.state = state;
    }

}

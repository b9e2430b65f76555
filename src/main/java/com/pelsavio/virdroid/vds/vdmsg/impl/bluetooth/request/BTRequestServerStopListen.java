/*
 * A BaseMessage holding an int callback_id and a mac_address string for stopping a server side
 * socket, set through the constructor or setters and returned as stored.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request of Socket
 * stop server side socket
 */
public class BTRequestServerStopListen extends BaseMessage{

    private static final String TAG = BTRequestServerStopListen.class.getSimpleName();
    private int callback_id;
    private String mac_address;
    
    public BTRequestServerStopListen() {
        super();
    }
    
    /**
     * The int callback_id comes before mac_address here, the opposite order from the rssi request,
     * which takes mac_address first.
     */
    public BTRequestServerStopListen(int callback_id, String mac_address) {
        super();
        this.callback_id = callback_id;
        this.mac_address = mac_address;
    }

	public int getCallback_id() {
		return callback_id;
	}

	public String getMac_address() {
		return mac_address;
	}

	public void setCallback_id(int callback_id) {
		this.callback_id = callback_id;
	}

	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}
    
    
    

}

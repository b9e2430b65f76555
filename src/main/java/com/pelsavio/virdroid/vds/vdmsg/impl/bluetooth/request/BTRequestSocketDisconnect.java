/*
 * A BaseMessage holding a mac_address string, a uuid string and an int callback_id for a socket
 * disconnect, set through the three-argument constructor or setters and read back unchanged.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request of Socket
 * disconnect from server
 */
public class BTRequestSocketDisconnect extends BaseMessage{
    
    private static final String TAG = BTRequestSocketDisconnect.class.getSimpleName();
    private String mac_address;
    private String uuid;
    private int callback_id;
    
    /**
     * mac_address and uuid stay null and callback_id stays 0 until set.
     */
    public BTRequestSocketDisconnect() {
        super();
    }
    
    /**
     * Both leading arguments are strings, so mac_address must come first and uuid second.
     */
    public BTRequestSocketDisconnect(String mac_address, String uuid, int callback_id) {
        super();
        this.mac_address = mac_address;
        this.uuid = uuid;
        this.callback_id = callback_id;
    }

	public int getCallback_id() {
		return callback_id;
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

	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
    
    
}

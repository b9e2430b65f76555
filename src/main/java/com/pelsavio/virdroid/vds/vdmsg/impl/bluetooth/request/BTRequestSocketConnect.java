/*
 * A BaseMessage carrying the five parameters of a socket connect request: a mac_address string, a
 * uuid string, an int secure_flag, a separate spp_uuid string and an int callback_id. It is filled
 * in one step by the full constructor or piecewise through setters, and the getters return the
 * stored values unchanged.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request of Socket
 * connect to server
 */
public class BTRequestSocketConnect extends BaseMessage{
    
    private static final String TAG = BTRequestSocketConnect.class.getSimpleName();
    private String mac_address;
    private String uuid;
    private int secure_flag;
    private String spp_uuid;
    private int callback_id;
    
    public BTRequestSocketConnect() {
        super();
    }
    
    /**
     * uuid and spp_uuid are both strings, so argument order matters: uuid is second and spp_uuid
     * fourth, with secure_flag between them.
     */
    public BTRequestSocketConnect(String mac_address, String uuid, int secure_flag, String spp_uuid, int callback_id) {
        super();
        this.mac_address = mac_address;
        this.uuid = uuid;
        this.secure_flag = secure_flag;
        this.spp_uuid = spp_uuid;
        this.callback_id = callback_id;
    }

	public int getCallback_id() {
		return callback_id;
	}

	public String getMac_address() {
		return mac_address;
	}

	public int getSecure_flag() {
		return secure_flag;
	}

	public String getSpp_uuid() {
		return spp_uuid;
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

	public void setSecure_flag(int secure_flag) {
		this.secure_flag = secure_flag;
	}

	public void setSpp_uuid(String spp_uuid) {
		this.spp_uuid = spp_uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
    
    

}

/*
 * A BaseMessage carrying what is needed to open a listening server socket, per its class comment:
 * an spp_uuid string, an int secure_flag, an int callback_id and a service_name string. It is
 * filled by the four-argument constructor or by setters and read back through the getters with no
 * conversion.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request of Socket
 * create server side socket
 */
public class BTRequestServerStartListen extends BaseMessage{
    
    private static final String TAG = BTRequestServerStartListen.class.getSimpleName();
    private String spp_uuid;
    private int secure_flag;
    /**
     * callback_id is a plain int copied in and out; nothing in this class assigns or checks it.
     */
    private int callback_id;
    private String service_name;
    
    public BTRequestServerStartListen() {
        super();
    }
    
    public BTRequestServerStartListen(String spp_uuid, int secure_flag, int callback_id, String service_name) {
        super();
        this.spp_uuid = spp_uuid;
        this.secure_flag = secure_flag;
        this.callback_id = callback_id;
        this.service_name = service_name;
    }

	public int getCallback_id() {
		return callback_id;
	}

	public int getSecure_flag() {
		return secure_flag;
	}

	public String getService_name() {
		return service_name;
	}

	public String getSpp_uuid() {
		return spp_uuid;
	}

	public void setCallback_id(int callback_id) {
		this.callback_id = callback_id;
	}

	public void setSecure_flag(int secure_flag) {
		this.secure_flag = secure_flag;
	}

	public void setService_name(String service_name) {
		this.service_name = service_name;
	}

	public void setSpp_uuid(String spp_uuid) {
		this.spp_uuid = spp_uuid;
	}
    
    

}

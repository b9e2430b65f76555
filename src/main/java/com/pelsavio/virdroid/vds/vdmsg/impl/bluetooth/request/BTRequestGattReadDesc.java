/*
 * A BaseMessage that carries the parameters of a descriptor read, per its class comment: an int
 * client_if, three uuid strings naming service, characteristic and descriptor, and an int
 * auth_req. Values go in either through the full constructor or through the setters after the
 * no-argument constructor, and come back out unchanged through the getters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request of Gatt Client
 * READ Descriptor
 */
public class BTRequestGattReadDesc extends BaseMessage{
    
    
    private static final String TAG = BTRequestGattReadDesc.class.getSimpleName();
    private int client_if;
    private String service_uuid;
    private String char_uuid;
    private String desc_uuid;
    private int auth_req;
    
    /**
     * Leaves client_if and auth_req at 0 and the three uuid strings null until the setters run.
     */
    public BTRequestGattReadDesc() {
        super();
    }
    
    public BTRequestGattReadDesc(int client_if, String service_uuid, String char_uuid, String desc_uuid, int auth_req) {
        super();
        this.client_if = client_if;
        this.service_uuid = service_uuid;
        this.char_uuid = char_uuid;
        this.desc_uuid = desc_uuid;
        this.auth_req = auth_req;
    }
	public int getAuth_req() {
		return auth_req;
	}
	public String getChar_uuid() {
		return char_uuid;
	}
	public int getClient_if() {
		return client_if;
	}
	public String getDesc_uuid() {
		return desc_uuid;
	}
	public String getService_uuid() {
		return service_uuid;
	}
	public void setAuth_req(int auth_req) {
		this.auth_req = auth_req;
	}
	public void setChar_uuid(String char_uuid) {
		this.char_uuid = char_uuid;
	}

	public void setClient_if(int client_if) {
		this.client_if = client_if;
	}
	public void setDesc_uuid(String desc_uuid) {
		this.desc_uuid = desc_uuid;
	}
	public void setService_uuid(String service_uuid) {
		this.service_uuid = service_uuid;
	}
    
    

}

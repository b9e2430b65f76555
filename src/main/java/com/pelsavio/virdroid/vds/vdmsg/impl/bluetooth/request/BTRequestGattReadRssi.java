/*
 * A BaseMessage holding a mac_address string and an int client_if for an rssi read request, filled
 * by the two-argument constructor or by setters and read back unchanged through the getters.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request of Gatt client
 * READ rssi level
 */
public class BTRequestGattReadRssi extends BaseMessage{
    
    private static final String TAG = BTRequestGattReadRssi.class.getSimpleName();
    private String mac_address;
    private int client_if;
    
    /**
     * Fields start as null and 0, and nothing here checks them before the message is used.
     */
    public BTRequestGattReadRssi() {
        super();
    }
    
    public BTRequestGattReadRssi(String mac_address, int client_if) {
        super();
        this.mac_address = mac_address;
        this.client_if = client_if;
    }

	public int getClient_if() {
		return client_if;
	}

	public String getMac_address() {
		return mac_address;
	}

	public void setClient_if(int client_if) {
		this.client_if = client_if;
	}

	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}
    
    

}

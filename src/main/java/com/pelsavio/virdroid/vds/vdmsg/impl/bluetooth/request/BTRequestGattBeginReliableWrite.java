/*
 * Holds the two values this request carries, a MAC address string and an int client_if.
 * BaseMessage serialises them under those exact key names.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, begin a reliable write.
 */
public class BTRequestGattBeginReliableWrite extends BaseMessage {
	private static final String TAG = BTRequestGattBeginReliableWrite.class
			.getSimpleName();

	private String mac_address;
	private int client_if;

	/**
	 * Leaves the address null and client_if 0 until setters or fromJson fill them.
	 */
	public BTRequestGattBeginReliableWrite() {

	}

	public BTRequestGattBeginReliableWrite(String mac_address, int client_if) {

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

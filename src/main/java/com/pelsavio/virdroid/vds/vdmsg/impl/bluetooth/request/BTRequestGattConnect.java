/*
 * Carries four values: a MAC address string and the ints client_if, is_direct and transport. Here
 * transport is an int, while BTRequestCreateBond holds it as a string, so the two produce
 * different JSON value types under the same key.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, connecting to a GATT server.
 */
public class BTRequestGattConnect extends BaseMessage {
	private static final String TAG = BTRequestGattConnect.class
			.getSimpleName();

	private String mac_address;
	private int client_if;
	private int is_direct;
	private int transport;

	/**
	 * Fields stay null or 0 until set or parsed.
	 */
	public BTRequestGattConnect() {

	}

	/**
	 * Arguments are assigned in the same order as the fields: address, client_if, is_direct,
	 * transport.
	 */
	public BTRequestGattConnect(String mac_address, int client_if,
			int is_direct, int transport) {

		this.mac_address = mac_address;
		this.client_if = client_if;
		this.is_direct = is_direct;
		this.transport = transport;
	}

	
	public int getClient_if() {
		return client_if;
	}

	
	public int getIs_direct() {
		return is_direct;
	}

	
	public String getMac_address() {
		return mac_address;
	}

	
	public int getTransport() {
		return transport;
	}

	
	public void setClient_if(int client_if) {
		this.client_if = client_if;
	}

	
	public void setIs_direct(int is_direct) {
		this.is_direct = is_direct;
	}

	
	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}

	
	public void setTransport(int transport) {
		this.transport = transport;
	}

}

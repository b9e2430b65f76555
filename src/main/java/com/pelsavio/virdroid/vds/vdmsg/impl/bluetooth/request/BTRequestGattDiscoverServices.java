/*
 * Carries two ints, client_if and burst_mode, serialised under those key names.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, discover services from a remote device.
 */
public class BTRequestGattDiscoverServices extends BaseMessage {
	private static final String TAG = BTRequestGattDiscoverServices.class
			.getSimpleName();

	private int client_if;
	private int burst_mode;

	public BTRequestGattDiscoverServices() {

	}

	/**
	 * Values are stored as given, with no range check on burst_mode.
	 */
	public BTRequestGattDiscoverServices(int client_if, int burst_mode) {

		this.client_if = client_if;
		this.burst_mode = burst_mode;
	}

	
	public int getBurst_mode() {
		return burst_mode;
	}

	
	public int getClient_if() {
		return client_if;
	}

	
	public void setBurst_mode(int burst_mode) {
		this.burst_mode = burst_mode;
	}

	
	public void setClient_if(int client_if) {
		this.client_if = client_if;
	}

	
}

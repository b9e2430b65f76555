/*
 * Request message holding a device MAC address and a transport, both strings. toJson emits them
 * under the keys mac_address and transport, and fromJson reads the same keys.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTRequestCreateBond extends BaseMessage {
	private static final String TAG = BTRequestCreateBond.class
			.getSimpleName();

	private String mac_address;
	private String transport;

	/**
	 * Both fields stay null until set or parsed.
	 */
	public BTRequestCreateBond() {
	}

	public BTRequestCreateBond(String mac_address, String transport) {
		this.mac_address = mac_address;
		this.transport = transport;
	}

	
	public String getMac_address() {
		return mac_address;
	}

	
	public String getTransport() {
		return transport;
	}

	
	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}

	
	public void setTransport(String transport) {
		this.transport = transport;
	}

	

}

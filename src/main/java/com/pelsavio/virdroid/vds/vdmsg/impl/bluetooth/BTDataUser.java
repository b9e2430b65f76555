/*
 * Carries a data string for a Bluetooth device named by MAC address, tagged with callback_id.
 * Through BaseMessage it becomes JSON whose keys are exactly the snake_case field names.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTDataUser extends BaseMessage {
	/**
	 * Static, so Gson leaves it out of the JSON.
	 */
	private static final String TAG = BTDataUser.class.getSimpleName();

	private String mac_address;
	private int callback_id;
	private String data;

	/**
	 * Leaves every field unset; fromJson fills them from matching keys.
	 */
	public BTDataUser() {
	}

	public BTDataUser(String mac_address, int callback_id, String data) {
		this.mac_address = mac_address;
		this.callback_id = callback_id;
		this.data = data;
	}

	
	public int getCallback_id() {
		return callback_id;
	}

	
	public String getData() {
		return data;
	}

	
	public String getMac_address() {
		return mac_address;
	}

	
	public void setCallback_id(int callback_id) {
		this.callback_id = callback_id;
	}

	
	public void setData(String data) {
		this.data = data;
	}

	
	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}

	
}

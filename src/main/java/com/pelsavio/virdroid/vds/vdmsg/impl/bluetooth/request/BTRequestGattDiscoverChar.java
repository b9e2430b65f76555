/*
 * Carries client_if plus a service and a characteristic UUID, both held as plain strings. There is
 * no MAC address, so the target comes only from client_if. All three become JSON keys of the same
 * names.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, discover characteristic of a remote device.
 */
public class BTRequestGattDiscoverChar extends BaseMessage {
	private static final String TAG = BTRequestGattDiscoverChar.class
			.getSimpleName();

	private int client_if;
	private String service_uuid;
	private String char_uuid;

	public BTRequestGattDiscoverChar() {

	}

	/**
	 * Argument order is client_if, then service, then characteristic.
	 */
	public BTRequestGattDiscoverChar(int client_if, String service_uuid,
			String char_uuid) {

		this.client_if = client_if;
		this.service_uuid = service_uuid;
		this.char_uuid = char_uuid;
	}

	
	public String getChar_uuid() {
		return char_uuid;
	}

	
	public int getClient_if() {
		return client_if;
	}

	
	public String getService_uuid() {
		return service_uuid;
	}

	
	public void setChar_uuid(String char_uuid) {
		this.char_uuid = char_uuid;
	}

	
	public void setClient_if(int client_if) {
		this.client_if = client_if;
	}

	
	public void setService_uuid(String service_uuid) {
		this.service_uuid = service_uuid;
	}

	

}

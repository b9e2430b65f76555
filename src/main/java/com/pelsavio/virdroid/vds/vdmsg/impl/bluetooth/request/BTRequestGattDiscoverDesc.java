/*
 * Extends the characteristic lookup fields with desc_uuid. It carries client_if and three UUID
 * strings: service, characteristic and descriptor. All are serialised under their field names, and
 * the strings are passed through without format checks.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, discover descriptor of a characteristic of a remote
 *       device.
 */
public class BTRequestGattDiscoverDesc extends BaseMessage {
	private static final String TAG = BTRequestGattDiscoverDesc.class
			.getSimpleName();

	private int client_if;
	private String service_uuid;
	private String char_uuid;
	private String desc_uuid;

	/**
	 * The three UUID strings stay null and client_if 0 until set or parsed.
	 */
	public BTRequestGattDiscoverDesc() {

	}

	/**
	 * Argument order runs from outer to inner: client_if, service_uuid, char_uuid, desc_uuid.
	 */
	public BTRequestGattDiscoverDesc(int client_if, String service_uuid,
			String char_uuid, String desc_uuid) {

		this.client_if = client_if;
		this.service_uuid = service_uuid;
		this.char_uuid = char_uuid;
		this.desc_uuid = desc_uuid;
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

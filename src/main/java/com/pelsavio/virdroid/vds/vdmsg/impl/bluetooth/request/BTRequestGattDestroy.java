/*
 * Carries only the int client_if, serialised under that key name.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, destroy a client interface.
 */
public class BTRequestGattDestroy extends BaseMessage {
	private static final String TAG = BTRequestGattDestroy.class
			.getSimpleName();

	private int client_if;

	public BTRequestGattDestroy() {

	}

	/**
	 * The single value given here is the message's whole payload.
	 */
	public BTRequestGattDestroy(int client_if) {

		this.client_if = client_if;
	}

	
	public int getClient_if() {
		return client_if;
	}

	
	public void setClient_if(int client_if) {
		this.client_if = client_if;
	}

	
}

/*
 * A BaseMessage holding two ints, client_if and priority, for a connection priority update; the
 * getters return exactly what the constructor or setters stored.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request of Gatt Client
 * update connection priority
 */
public class BTRequestGattUpdateConnPriority extends BaseMessage{

    private static final String TAG = BTRequestGattUpdateConnPriority.class.getSimpleName();
    private int client_if;
    /**
     * Stored as given with no range check, so any int value passes through.
     */
    private int priority;
    
    /**
     * Both ints default to 0 here.
     */
    public BTRequestGattUpdateConnPriority() {
        super();
    }
    
    public BTRequestGattUpdateConnPriority(int client_if, int priority) {
        super();
        this.client_if = client_if;
        this.priority = priority;
    }

	public int getClient_if() {
		return client_if;
	}

	public int getPriority() {
		return priority;
	}

	public void setClient_if(int client_if) {
		this.client_if = client_if;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
    
    

}

/*
 * A BaseMessage bundling the eight parameters of a descriptor write: the same set as the
 * characteristic write plus a desc_uuid string naming the descriptor. Values enter through the
 * full constructor or through the setters after the no-argument constructor, and the getters
 * return them unchanged; no field is validated on the way in.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request of Gatt Client
 * write descriptor
 */
public class BTRequestGattWriteDesc extends BaseMessage{

    private static final String TAG = BTRequestGattWriteDesc.class.getSimpleName();
    private int client_if;
    private String service_uuid;
    private String char_uuid;
    private String desc_uuid;
    private int write_type;
    private int auth_req;
    /**
     * The value is held as a string next to an independent int length; neither setter adjusts the
     * other, so a caller replacing the value sets length as well.
     */
    private String encoded_value;
    private int length;
    
    public BTRequestGattWriteDesc() {
        super();
    }
    
    /**
     * The three uuid strings are adjacent, as are the write_type and auth_req ints, so swapped
     * arguments of the same type still compile and land in the wrong fields.
     */
    public BTRequestGattWriteDesc(int client_if, String service_uuid, String char_uuid, String desc_uuid,
            int write_type, int auth_req, String encoded_value, int length) {
        super();
        this.client_if = client_if;
        this.service_uuid = service_uuid;
        this.char_uuid = char_uuid;
        this.desc_uuid = desc_uuid;
        this.write_type = write_type;
        this.auth_req = auth_req;
        this.encoded_value = encoded_value;
        this.length = length;
    }

	public int getAuth_req() {
		return auth_req;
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

	public String getEncoded_value() {
		return encoded_value;
	}

	public int getLength() {
		return length;
	}

	public String getService_uuid() {
		return service_uuid;
	}

	public int getWrite_type() {
		return write_type;
	}

	public void setAuth_req(int auth_req) {
		this.auth_req = auth_req;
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

	public void setEncoded_value(String encoded_value) {
		this.encoded_value = encoded_value;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setService_uuid(String service_uuid) {
		this.service_uuid = service_uuid;
	}

	public void setWrite_type(int write_type) {
		this.write_type = write_type;
	}
    


}

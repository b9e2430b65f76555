/*
 * Carries client_if, the service and characteristic UUID strings and an int auth_req. These are
 * the same service and characteristic pair used by the discovery and notification requests, with
 * the same key names, so one UUID format serves all of them.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, read attribute
 */
public class BTRequestGattReadChar extends BaseMessage {
    /**
     * Static, so Gson leaves it out of the JSON.
     */
    private static final String TAG = BTRequestGattReadChar.class.getSimpleName();

    private int client_if;
    private String service_uuid;
    private String char_uuid;
    private int auth_req;

    public BTRequestGattReadChar() {

    }

    /**
     * Argument order is client_if, service_uuid, char_uuid, auth_req; auth_req is stored without
     * any check.
     */
    public BTRequestGattReadChar(int client_if, String service_uuid,
                                 String char_uuid, int auth_req) {

        this.client_if = client_if;
        this.service_uuid = service_uuid;
        this.char_uuid = char_uuid;
        this.auth_req = auth_req;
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

    
    public String getService_uuid() {
        return service_uuid;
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

    
    public void setService_uuid(String service_uuid) {
        this.service_uuid = service_uuid;
    }

    
}

/*
 * Carries five values: client_if, service and characteristic UUID strings, a MAC address, and an
 * int enable. enable is an int, so the JSON holds a number rather than a boolean. All keys match
 * the field names.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client: enable or disable notifications and indications from a
 * given characteristic.
 */
public class BTRequestGattEN extends BaseMessage {
    /**
     * Static, so Gson leaves it out of the JSON.
     */
    private static final String TAG = BTRequestGattEN.class.getSimpleName();

    private int client_if;
    private String service_uuid;
    private String char_uuid;
    private String mac_address;
    private int enable;

    public BTRequestGattEN() {

    }

    /**
     * Argument order is client_if, service_uuid, char_uuid, mac_address, enable. The address comes
     * after the UUIDs here, unlike the other requests where it comes first, so callers must keep
     * this order.
     */
    public BTRequestGattEN(int client_if, String service_uuid,
                           String char_uuid, String mac_address, int enable) {

        this.client_if = client_if;
        this.service_uuid = service_uuid;
        this.char_uuid = char_uuid;
        this.mac_address = mac_address;
        this.enable = enable;
    }

    
    public String getChar_uuid() {
        return char_uuid;
    }

    
    public int getClient_if() {
        return client_if;
    }

    
    public int getEnable() {
        return enable;
    }

    
    public String getMac_address() {
        return mac_address;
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

    
    public void setEnable(int enable) {
        this.enable = enable;
    }

    
    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    
    public void setService_uuid(String service_uuid) {
        this.service_uuid = service_uuid;
    }

    
}

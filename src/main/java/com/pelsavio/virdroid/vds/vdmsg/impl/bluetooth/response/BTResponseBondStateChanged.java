/*
 * Holds five values reported together for one device: an address string, a name, a current and a
 * previous integer state, and a UUID string. A caller either passes all five to the full
 * constructor, or starts empty and fills them through setters. Readers take them back through
 * matching getters, with no checking or conversion on either side.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class BTResponseBondStateChanged extends BaseMessage {
    private static final String TAG = BTResponseBondStateChanged.class.getSimpleName();

    private String mac_address;
    private String name;
    private int bond_state;
    private int previous_bond_state;
    private String uuid;

    /**
     * Leaves both ints at 0 and the three strings null until the setters run.
     */
    public BTResponseBondStateChanged() {
    }

    public BTResponseBondStateChanged(String mac_address, String name, int bond_state, int previous_bond_state, String uuid) {
        this.mac_address = mac_address;
        this.name = name;
        this.bond_state = bond_state;
        this.previous_bond_state = previous_bond_state;
        this.uuid = uuid;
    }

    public int getBond_state() {
        return bond_state;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getName() {
        return name;
    }

    public int getPrevious_bond_state() {
        return previous_bond_state;
    }

    public String getUuid() {
        return uuid;
    }

    public void setBond_state(int bond_state) {
        this.bond_state = bond_state;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrevious_bond_state(int previous_bond_state) {
        this.previous_bond_state = previous_bond_state;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

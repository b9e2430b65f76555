/*
 * Wraps a set of BondedDevice entries as one message. The set is kept by reference, so later
 * changes made to it by the caller show through the getter.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response;

import com.pelsavio.virdroid.vds.bluetooth.BluetoothModule.BondedDevice;
import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

import java.util.Set;

public class BTResponseBondedDevices extends BaseMessage {
    private static final String TAG = BTResponseBondedDevices.class.getSimpleName();

    private Set<BondedDevice> bonded_devices;

    /**
     * Leaves the set null, not empty, until one is supplied.
     */
    public BTResponseBondedDevices() {
    }

    public BTResponseBondedDevices(Set<BondedDevice> bonded_devices) {
        this.bonded_devices = bonded_devices;
    }

    public Set<BondedDevice> getBonded_devices() {
        return bonded_devices;
    }

    public void setBonded_devices(Set<BondedDevice> bonded_devices) {
        this.bonded_devices = bonded_devices;
    }
}

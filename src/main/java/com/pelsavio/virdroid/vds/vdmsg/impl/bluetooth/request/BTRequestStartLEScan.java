package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * BT operator request
 * start LE (Low Energy) scan
 */
public class BTRequestStartLEScan extends BaseMessage{
    
    private static final String TAG = BTRequestStartLEScan.class.getSimpleName();
    
    /**
     * Declares no fields of its own, so this request has nothing to set.
     */
    public BTRequestStartLEScan() {
        super();
    }

}

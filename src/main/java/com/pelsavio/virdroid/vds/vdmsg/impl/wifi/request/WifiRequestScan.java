/*
 * Carries a scan request ID that only the one-argument constructor sets; the no-argument form
 * leaves it 0.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.wifi.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

public class WifiRequestScan extends BaseMessage {

    private static final String TAG = WifiRequestScan.class.getSimpleName();

    private int request_id;

    public WifiRequestScan()
    {

    }

    public WifiRequestScan(int request_id)
    {
        this.request_id = request_id;
    }
}

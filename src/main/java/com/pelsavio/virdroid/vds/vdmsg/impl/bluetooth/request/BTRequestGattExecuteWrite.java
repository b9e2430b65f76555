/*
 * Carries two ints, conn_id and execute, serialised under those key names. Like the MTU request,
 * it targets a connection by conn_id.
 */
package com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request;

import com.pelsavio.virdroid.vds.vdmsg.impl.BaseMessage;

/**
 * @see: GATT Client, execute write
 */
public class BTRequestGattExecuteWrite extends BaseMessage {
    private static final String TAG = BTRequestGattExecuteWrite.class.getSimpleName();

    private int conn_id;
    private int execute;

    /**
     * Both ints default to 0 until set or parsed.
     */
    public BTRequestGattExecuteWrite() {
    }

    public BTRequestGattExecuteWrite(int conn_id, int execute) {
        this.conn_id = conn_id;
        this.execute = execute;
    }


    
    public int getConn_id() {
        return conn_id;
    }

    
    public int getExecute() {
        return execute;
    }

    
    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }

    
    public void setExecute(int execute) {
        this.execute = execute;
    }

    
}

package com.pelsavio.virdroid.vds;

import android.content.Context;

import com.pelsavio.virdroid.util.RemoteInputSink;

/**
 * The manager opens channels only with ids above zero; handleMessage reports whether the message
 * was consumed.
 */
public interface VirtualDevice {
    void onPause();
    void onResume();

    void setListener(RemoteInputSink listener);
    void setContext(Context context);

    void onOpen(int channel);

    boolean handleMessage(int channel, String msg);

    void onClose(int channel);
}

/*
 * Base for virtual devices that stores the context and input sink the manager hands in. Because
 * paused is static, pausing or resuming any instance of any subclass sets the one flag they all
 * share.
 */
package com.pelsavio.virdroid.vds;

import android.content.Context;

import com.pelsavio.virdroid.util.RemoteInputSink;

public abstract class AbstractVirtualDevice implements VirtualDevice {
    protected Context context;
    protected RemoteInputSink listener;
    protected static boolean paused = false;

    @Override
    public void setListener(RemoteInputSink listener) {
        this.listener = listener;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
    }
}

/*
 * Bridges the native client library and the Java side of the service. UniaService drives the
 * native methods in a fixed order: init once, then initCtx followed by rmxConnect for each
 * connect, then rmxDisconnect and deinit on teardown. The Java on* callbacks and
 * handleVirtualDeviceMessage each put their arguments into a Message with a fixed what code (1, 2,
 * 3, 4, 5, 8 or 9) and post it to the Handler given at construction. UniaService's ServiceHandler
 * then acts on those codes on its own thread. The bundle keys used here must match the keys that
 * handler reads.
 */
package com.pelsavio.virdroid.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

public class UniaEngine {

    private static final String TAG  = "UniaEngine";
    private static final boolean VDBG = false;

    /**
     * In UniaService this is the ServiceHandler on a dedicated HandlerThread, so every posted
     * callback is handled on that thread rather than on the thread that called in.
     */
    private final Handler mHandler;
    /**
     * Holds the last value passed to onNetworkQualityChange, and 0 before the first call.
     */
    private int mNetworkQuality;

    public UniaEngine(Handler handler) {
        Log.i(TAG, "UniaEngine construct");
        mHandler = handler;
    }

    /**
     * Posted as code 5 and handed to the rotation controller by the service. Returns true whatever
     * sendMessage reports.
     */
    public boolean handleVirtualDeviceMessage(int channel, String virtual_msg) {
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putInt("channel", channel);
        bundle.putString("virtual_msg", virtual_msg);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        return true;
    }

    public void onStartConnect() {
        Log.d(TAG, "onStartConnect");
        // The public flag is set directly, before posting, so it is visible at once rather than
        // after the handler runs; UniaService.requestToken resets it to false.
        UniaService.connecting = true;
        Message msg = mHandler.obtainMessage(1);
        mHandler.sendMessage(msg);
    }

    public void onFinishConnect() {
        Log.d(TAG, "onFinishConnect");
        // Code 2 makes the service go foreground and, in nonCsrMode, mark the session connected.
        Message msg = mHandler.obtainMessage(2);
        mHandler.sendMessage(msg);
    }

    public void onNetworkSlow(int disconnectType) {
        Log.d(TAG, "onNetworkSlow");
        // The type travels under "network_slow", the key the service reads back for its
        // NETWORK_SLOW broadcast.
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putInt("network_slow", disconnectType);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void onDisconnect(int disconnectType) {
        Log.d(TAG, "onDisconnect : " + disconnectType);
        // Code 3 makes the service clear both connection flags and leave the foreground.
        Message msg = mHandler.obtainMessage(3);
        Bundle bundle = new Bundle();
        bundle.putInt("disconnect_type", disconnectType);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void onUniaImageReady() {
        Log.d(TAG, "onUniaImageReady");
        // Code 8 marks the first image, which the service treats as connected and uses to compute
        // the connect duration.
        Message msg = mHandler.obtainMessage(8);
        mHandler.sendMessage(msg);
    }

    public void onNetworkQualityChange(int networkQuality) {
        // Cached before posting, so getNetworkQuality returns the new value even before the
        // handler has run.
        mNetworkQuality = networkQuality;

        Message msg = mHandler.obtainMessage(9);
        Bundle bundle = new Bundle();
        bundle.putInt("NETWORK_QUALITY", networkQuality);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public int getNetworkQuality() {
        return mNetworkQuality;
    }

    /**
     * VMI Core functions
     */

    public native boolean init();
    /**
     * The service calls this on every connect, just before rmxConnect, with is264 taken from
     * SafeMobileApplication.nonCsrMode.
     */
    public native void initCtx(boolean is264, int client_width, int client_height, int server_width,
            int server_height, String sdCardPath, int availableSDCardSize, String fontpath,
            String chromium_skia_lib_path);

    public native boolean deinit();

    public native void rmxConnect(String host, int port, String token, String gateway_host,
            int gateway_port);

    public native void updateStreamQuality(byte quality);

    public native void updateSurface(Surface surface);

    public native int waitForStartApp(int timeout);

    /**
     * Native methods bind by their exact Java name and signature, so renaming this or any other
     * native declaration breaks the link to the library.
     */
    public native int getTransormedPointer(int orig_touch, int orig_pointer_id);

    public native void readyToStartApp();

    public native void rmxDisconnect();

    public native void updateWind(int windId, byte[] info);

    /**
     * VMI Core initialize.
     */
    static {
        // Runs once when the class is initialized, so both libraries are loaded before any native
        // method here can run. A library that fails to load throws UnsatisfiedLinkError at this
        // point.
        System.loadLibrary("OpenGLRender");
        System.loadLibrary("vmi_client");
    }

    public native boolean isEngineEnd();

    /**
     * Static natives can be called without an engine instance.
     */
    public static native void sendQemuMsg(int channel, byte[] data);

    public static native void sendMotionEvent(int action, String activityName, long time);

    public static native void sendKeyEvent(int keyCode, boolean isDown);

    public native float getResolutionScale();

    public native int genWind(int winId, int bgcolor, int left, int top, int width, int height);

    public native void delWind(int winId);

    public native int getBlockMsgNum();

    public static native int getDecodeCost();

    public static native float getFps();

    public static native void sendSettingMsg(String json);

    public static native void sendRawData(byte msgType, byte[] msgToVm);
}

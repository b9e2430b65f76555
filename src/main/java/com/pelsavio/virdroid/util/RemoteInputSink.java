package com.pelsavio.virdroid.util;

import android.graphics.Point;

/**
 * Sends user input and data to the remote session.
 */
public interface RemoteInputSink
{
    /**
     * Send raw data on a channel.
     * 
     * @param channel
     *            Channel number.
     * @param data
     *            Data packet to send.
     * @param mode
     *            Sending mode.
     */
    void sendData(int channel, byte[] data, byte mode);

    /**
     * Send keypress to remote server.
     * 
     * @param key
     *            Key code. Use VNC keysym convention.
     * @param modifier
     *            Modifiers (i.e., ALT, META, CTRL) as per the Android
     *            KeyEvent class.
     * @param press
     *            True if keydown event, False if keyup event.
     */
    void sendKey(int key, int modifier, boolean press);

    /**
     * Send touch pointers status.
     * 
     * @param action
     *            Down,Up,Drag as per Android MotionEvent class.
     * @param points
     *            Active touch points.
     * @param time
     *            Android event time.
     */
    void sendTouch(int action, Point[] points, long time);
    
    /**
     * Send text packet to a Server.
     * @param channel Channel number.
     * @param text String to send.
     */
    void sendText(int channel, String text);

    /**
     * Sends command as one string. Unlike sendText, it takes no channel number.
     */
    void sendCommand(String command);
}

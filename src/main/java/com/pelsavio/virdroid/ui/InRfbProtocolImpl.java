/*
 * Forwards local input to the remote side by mapping each RemoteInputSink call onto a static
 * UniaEngine send method, dropping null or empty payloads. sendKey and sendTouch are synchronized
 * on the instance, so key and touch calls from different threads are sent one at a time.
 */
package com.pelsavio.virdroid.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.pelsavio.virdroid.service.UniaEngine;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.util.LogUtils;
import com.pelsavio.virdroid.util.RemoteInputSink;

public class InRfbProtocolImpl implements RemoteInputSink {

    private UniaManager uniaManager;
    private byte[] buffer = new byte[72];
    private int counter = 0;

    public InRfbProtocolImpl(Context context) {
        uniaManager = UniaManager.getInstance(context);
    }

    @Override
    public synchronized void sendKey(int key, int metaState, boolean isDown) {
        LogUtils.debug("InRfbProtocolImpl", "key event, key: " + key + ", metaState: " + metaState + ", down: "
                + isDown);
        // Key code 0 is dropped with a warning instead of being sent.
        if (key == 0) {
            // ignore unknown keys, such as primary in IME
            Log.w("InRfbProtocolImpl", "ignore unknown key, primary from IME");
            return;
        }
        UniaEngine.sendKeyEvent(key, isDown);
    }

    @Override
    public void sendText(int channel, String text) {
        if (text != null && !text.isEmpty()) {
            // Encoded with the platform default charset through getBytes().
            UniaEngine.sendQemuMsg(channel, text.getBytes());
        }
    }

    @Override
    public void sendData(int channel, byte[] data, byte mode) {
        if (data == null) {
            Log.e("InRfbProtocolImpl", "Don't not write null to unia.");
            return;
        }
        LogUtils.debug("InRfbProtocolImpl", "raw data, channel: " + channel + ", length: " + data.length + ", type: "
                + mode);
        // Only mode and data reach UniaEngine; channel appears only in the log line.
        UniaEngine.sendRawData(mode, data);
    }

    @Override
    public synchronized void sendTouch(int action, Point[] points, long actionTime) {
        LogUtils.debug("InRfbProtocolImpl", "motion event, action: " + action);
        // Points are flattened to "x,y,x,y..." and the trailing comma is trimmed: (10,20) and
        // (30,40) become "10,20,30,40".
        StringBuilder sb = new StringBuilder();
        for (Point point : points) {
            sb.append(point.x).append(",").append(point.y).append(",");
        }
        String msg = sb.substring(0, sb.length() - 1);
        UniaEngine.sendMotionEvent(action, msg, actionTime);
    }

    @Override
    public void sendCommand(String json) {
        if (json != null && !json.isEmpty()) {
            UniaEngine.sendSettingMsg(json);
        }
    }
}

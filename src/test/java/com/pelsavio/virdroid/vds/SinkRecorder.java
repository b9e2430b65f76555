package com.pelsavio.virdroid.vds;

import android.graphics.Point;

import com.pelsavio.virdroid.util.RemoteInputSink;

import java.util.ArrayList;
import java.util.List;

/**
 * The RemoteInputSink the tests hand to the devices (VirtualDevice.setListener, as the manager does
 * at registration): records what would go to the VM as "channel text" (sendText) and
 * "channel #type:bytes" (sendData).
 */
class SinkRecorder implements RemoteInputSink {
    final List<String> texts = new ArrayList<>();
    final List<byte[]> data = new ArrayList<>();

    /** Opens the manager as UniaService does and puts this sink on the named devices. */
    static SinkRecorder attach(VirtualDeviceManager manager, String... names) {
        SinkRecorder sink = new SinkRecorder();
        for (String name : names) {
            manager.getDeviceByName(name).setListener(sink);
        }
        return sink;
    }

    synchronized List<String> on(int channel) {
        List<String> out = new ArrayList<>();
        for (String t : texts) {
            if (t.startsWith(channel + " ")) {
                out.add(t.substring(t.indexOf(' ') + 1));
            }
        }
        return out;
    }

    @Override
    public synchronized void sendText(int channel, String text) {
        texts.add(channel + " " + text);
    }

    @Override
    public synchronized void sendData(int channel, byte[] bytes, byte mode) {
        data.add(bytes);
        texts.add(channel + " #" + mode + ":" + bytes.length);
    }

    @Override
    public void sendKey(int key, int modifier, boolean press) {
    }

    @Override
    public void sendTouch(int action, Point[] points, long time) {
    }

    @Override
    public void sendCommand(String command) {
        texts.add("0 cmd " + command);
    }
}

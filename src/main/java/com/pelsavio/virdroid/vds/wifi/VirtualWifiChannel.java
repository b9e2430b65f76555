/*
 * Bridges a host text channel to the device Wi-Fi: incoming lines are matched by keyword and
 * turned into WifiManager enable, disable and scan calls, while state changes and scan results go
 * back as framed text. handleMessage posts each line to a CommandHandler that onOpen creates, so
 * onOpen must run before any message arrives. On that handler's thread the line is stored in
 * lastMessage and run, or a prepared string is sent through listener.sendText with the channelId
 * from onOpen.
 */
package com.pelsavio.virdroid.vds.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelsavio.virdroid.vds.AbstractVirtualDevice;
import com.pelsavio.virdroid.vds.vdmsg.impl.wifi.response.WifiResponseScanResult;
import com.pelsavio.virdroid.vds.vdmsg.impl.wifi.response.WifiResponseStateChanged;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VirtualWifiChannel extends AbstractVirtualDevice {
    /**
     * Maps a keyword to its action; filled once in the constructor and only read afterwards by
     * dispatchMessage.
     */
    private Map<String, Command> commands;

    /**
     * Each implementation receives the whole received line, not just the matched keyword.
     */
    private interface Command {
        public void execute(String message);
    }

    private class EnableCommand implements Command {
        @Override
        public void execute(String message) {
            enableWifi(message);
        }
    }

    private class DisableCommand implements Command {
        @Override
        public void execute(String message) {
            disableWifi(message);
        }
    }

    private class ScanCommand implements Command {
        @Override
        public void execute(String message) {
            scanWifi(message);
        }
    }

    private Context appContext;
    /**
     * -1 while closed; onOpen sets it to the host handle, onClose resets it, and every outgoing
     * send uses it.
     */
    private int channelId = -1;
    private String lastMessage;
    /**
     * Starts null, so enable and disable do nothing until scanWifi or reportScanResults has
     * fetched the system service.
     */
    private WifiManager wifiManager;
    private CommandHandler handler;
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public VirtualWifiChannel(Context context) {
        this.appContext = context;
        registerCommands();
    }

    /**
     * Frames a payload as name, character count, payload, so the receiver can read it by length;
     * for example name "x" with data "{}" gives "x,2,{}". A null payload yields the bare name.
     */
    private String formatMessage(String name, String data) {
        if (data != null) {
            return name + "," + data.length() + "," + data;
        } else {
            return name;
        }
    }

    private void sendToChannel(String message) {
        if (listener != null) {
            listener.sendText(channelId, message);
        }
    }

    private void enableWifi(String message) {
        Log.d("VirtualWifi", "call Wifi enable");
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public static String getServiceName() {
        return "wifi";
    }

    private void disableWifi(String message) {
        Log.d("VirtualWifi", "call Wifi disable");
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Fetches the manager on first use, which also makes later enable and disable calls take
     * effect; results arrive later through reportScanResults.
     */
    private void scanWifi(String message) {
        Log.d("VirtualWifi", "call Wifi scan");
        if (wifiManager == null) {
            wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        }
        wifiManager.startScan();
    }

    /**
     * Bound to the Looper of the thread that runs onOpen. The code travels under "CMD": 0 echoes
     * lastMessage, 1 dispatches msg.obj, 2 sends msg.obj as a ready string.
     */
    private class CommandHandler extends Handler {

        /**
         * The command code travels in the Bundle under "CMD", not in msg.what.
         */
        private void sendCommandDelayed(Integer what, Integer delayTime) {
            Message msg = obtainMessage();
            Bundle data = new Bundle();
            data.putInt("CMD", what);
            msg.setData(data);
            sendMessageDelayed(msg, delayTime);
        }

        public void sendCommand(Integer what) {
            Message msg = obtainMessage();
            Bundle data = new Bundle();
            data.putInt("CMD", what);
            msg.setData(data);
            sendMessage(msg);
        }

        public void sendCommandWithData(Integer what, Object data) {
            Message msg = obtainMessage();
            Bundle bData = new Bundle();
            bData.putInt("CMD", what);
            msg.setData(bData);
            msg.obj = data;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bData = msg.getData();
            // Bundle.getInt returns 0 for a missing key, so a message without "CMD" is handled as
            // an echo.
            int what = bData.getInt("CMD");
            Log.d("VirtualWifi", "Message " + what + " has been received");
            switch (what) {
                case 0:
                    sendReceivedMessage();
                    break;
                case 1:
                    // Stored before dispatch because dispatchMessage reads the field, not the
                    // message.
                    lastMessage = (String) msg.obj;
                    VirtualWifiChannel.this.dispatchMessage();
                    break;
                case 2:
                    sendToChannel((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    private void registerCommands() {
        commands = new HashMap<String, Command>();
        commands.put("vmiWIFI_enable", new EnableCommand());
        commands.put("vmiWIFI_disable", new DisableCommand());
        commands.put("vmiWIFI_scan", new ScanCommand());
    }

    private void sendReceivedMessage() {
        if (listener != null) {
            listener.sendText(channelId, lastMessage);
        }
    }

    /**
     * Runs the first command whose keyword appears anywhere in the line; HashMap order is not
     * fixed, so a line holding two keywords may run either. No match does nothing.
     */
    private void dispatchMessage() {
        Log.d("VirtualWifi", "virtual Wifi message received : " + lastMessage);
        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            if (lastMessage.contains(entry.getKey())) {
                entry.getValue().execute(lastMessage);
                break;
            }
        }
    }

    @Override
    public void onOpen(int handle) {
        channelId = handle;
        // A no-argument Handler binds to the calling thread's Looper, so onOpen must run on a
        // thread that has one.
        handler = new CommandHandler();
        Log.d("VirtualWifi", "Virtual Wifi channel opened");
    }

    @Override
    public boolean handleMessage(int channel, final String message) {
        // A null line returns false; "LOOPBACK" is echoed back unchanged after 1000 ms through
        // code 0.
        if (message != null) {
            if (message.equals("LOOPBACK")) {
                lastMessage = message;
                //wait for 1 second to mimic echo message
                handler.sendCommandDelayed(0, 1000);
            } else {
                handler.sendCommandWithData(1, message);
            }
        } else {
            Log.w("VirtualWifi", "empty message received");
            return false;
        }

        return true;
    }

    @Override
    public void onClose(int handle) {
        // The handler survives close, so later reports are still sent, with channel -1.
        channelId = -1;
    }

    public void reportStateChanged(int state, int previous_state) {
        try {
            // Skipped until onOpen has run; any exception is only printed.
            if (handler != null) {
                WifiResponseStateChanged stateChanged = new WifiResponseStateChanged();
                stateChanged.setState(state);
                stateChanged.setPrevious_state(previous_state);
                String resp = formatMessage("vmiWIFI_stateChanged", stateChanged.toJson());
                handler.sendCommandWithData(2, resp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportScanResults() {
        try {
            // Fetched anew on every call, which also sets the field used by enable and disable.
            wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (handler != null && wifiManager != null) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                Log.d("VirtualWifi", scanResults.size() + " access points has been found");
                handler.sendCommandWithData(2, "vmiWIFI_scanResultBegin");
                for (ScanResult result : scanResults) {
                    WifiResponseScanResult scan = new WifiResponseScanResult();
                    scan.setScan_result(result);
                    String scanResult = formatMessage("vmiWIFI_scanResult", scan.toJson());
                    // Lines of 4096 characters or more are dropped with a warning, so the count
                    // between the begin and end markers can be lower than the number found.
                    if (scanResult.length() < 4096) {
                        handler.sendCommandWithData(2, scanResult);
                    } else {
                        Log.w("VirtualWifi", "scan result message length exceeded!!");
                    }
                }
                handler.sendCommandWithData(2, "vmiWIFI_scanResultEnd");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

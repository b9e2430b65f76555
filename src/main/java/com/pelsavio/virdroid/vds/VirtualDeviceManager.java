/*
 * Routes text messages from a remote peer to virtual devices by channel number. The constructor
 * registers the built-in devices under names. Channel 0 carries connect and disconnect commands
 * that bind a named device to a hexadecimal channel id or unbind it, and every other channel's
 * messages go to the device bound there. Binding some device classes records Android permissions
 * for that channel. When a message needs them and PermissionUtils.requestPermissionsIfNeeded does
 * not return true, the message is parked in static pending fields, which blocks that channel until
 * reset runs or a 20-second timeout clears it. destroy closes all channels, detaches the devices
 * and drops the singleton.
 */
package com.pelsavio.virdroid.vds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.virdroid.ui.InRfbProtocolImpl;
import com.pelsavio.virdroid.util.PermissionUtils;
import com.pelsavio.virdroid.util.RemoteInputSink;
import com.pelsavio.virdroid.vds.audio.AudioInDevice;
import com.pelsavio.virdroid.vds.audio.AudioOutDevice;
import com.pelsavio.virdroid.vds.bluetooth.BluetoothDataChannel;
import com.pelsavio.virdroid.vds.bluetooth.BluetoothModule;
import com.pelsavio.virdroid.vds.camera.VirtualCamera;
import com.pelsavio.virdroid.vds.gps.GpsChannel;
import com.pelsavio.virdroid.vds.misc.IntentTransferChannel;
import com.pelsavio.virdroid.vds.misc.MediaPlayerChannel;
import com.pelsavio.virdroid.vds.misc.NotificationChannel;
import com.pelsavio.virdroid.vds.misc.SsoChannel;
import com.pelsavio.virdroid.vds.misc.VirtualImeChannel;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;
import com.pelsavio.virdroid.vds.power.PowerSwitchChannel;
import com.pelsavio.virdroid.vds.sensors.SensorChannel;
import com.pelsavio.virdroid.vds.wifi.VirtualWifiChannel;
import com.pelsavio.virdroid.vds.wifi.WifiEventReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualDeviceManager {

    /**
     * Every registered device by name, whether or not it is bound to a channel; connect looks
     * names up here.
     */
    private Map<String, VirtualDevice> devicesByName;
    /**
     * Devices currently bound to a channel, keyed by channel id. Only these receive messages,
     * pause and resume calls, and onClose from destroy.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, VirtualDevice> devicesByChannel;
    /**
     * Registered name to device class name, which connect uses to see that the named device's
     * class already sits on the channel.
     */
    private Map<String, String> deviceClassNames;

    private Context context;
    private RemoteInputSink listener;

    /**
     * Built lazily by getInstance(Context) and cleared by destroy.
     */
    private static VirtualDeviceManager instance;

    /**
     * Request parked while permissions are asked for: its channel, its text and its device. A
     * pendingChannel of 0 blocks nothing, since channel-0 messages leave dispatchMessage before
     * that check.
     */
    private static int pendingChannel;
    private static String pendingMessage;
    private static VirtualDevice pendingDevice;

    private BroadcastReceiver wifiReceiver;

    private Handler handler;

    /**
     * Permissions each bound channel needs, keyed by channel id. Filled on connect for the GPS,
     * camera, audio-in and intent-transfer classes, and removed when that channel is closed or
     * rebound.
     */
    private static SparseArray<String[]> requiredPermissions = new SparseArray<>(4);

    private VirtualDeviceManager(Context context, RemoteInputSink listener) {
        devicesByName = new HashMap<String, VirtualDevice>();
        devicesByChannel = new HashMap<Integer, VirtualDevice>();
        deviceClassNames = new HashMap<String, String>();
        wifiReceiver = new WifiEventReceiver();

        // Checked only after the maps and receiver exist; a missing context or sink fails
        // construction with IllegalArgumentException.
        if (context == null || listener == null) {
            throw new IllegalArgumentException();
        }
        Log.d("VirtualDeviceManager", "VirtualDeviceManager(),register vd");
        this.context = context;
        this.listener = listener;

        // AudioInDevice and AudioOutDevice hand out static singletons, so a manager built after
        // destroy registers the same objects again with its own context and sink.
        registerDevice(AudioInDevice.getDeviceName(), AudioInDevice.getInstance());
        registerDevice(AudioOutDevice.getDeviceName(), AudioOutDevice.getInstance());
        registerDevice(VirtualCamera.getModuleName(), VirtualCamera.getInstance());
        registerDevice(MediaPlayerChannel.getChannelName(), MediaPlayerChannel.getInstance());

        registerDevice(NotificationChannel.getChannelName(), new NotificationChannel());
        registerDevice(IntentTransferChannel.getChannelName(), new IntentTransferChannel());
        registerDevice(SensorChannel.getChannelName(), new SensorChannel());
        registerDevice(SsoChannel.getChannelName(), new SsoChannel());
        registerDevice(GpsChannel.getChannelName(), new GpsChannel());
        registerDevice(PowerSwitchChannel.getChannelName(), new PowerSwitchChannel());
        registerDevice(VirtualImeChannel.getChannelName(), VirtualImeChannel.getInstance());


        registerDevice(BluetoothModule.getModuleName(), new BluetoothModule(this.context));
        registerDevice(BluetoothDataChannel.getChannelName(), new BluetoothDataChannel(this.context));
        // The Wi-Fi channel and its scan/state receiver exist only up to API 27. destroy
        // unregisters under the same test, because unregistering a receiver that was never
        // registered throws.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            registerDevice(VirtualWifiChannel.getServiceName(), new VirtualWifiChannel(this.context));
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            this.context.registerReceiver(wifiReceiver, filter);
        }
        registerDevice(VirtualSettingsChannel.getChannelName(), new VirtualSettingsChannel());
        // new Handler() binds to the Looper of the thread building the manager, so the permission
        // timeout later runs on that thread.
        handler = new Handler();
    }

    public static VirtualDeviceManager getInstance(Context context) {
        if (instance == null) {
            // Both the manager and its input sink get the application context, so the singleton
            // holds no activity.
            instance = new VirtualDeviceManager(context.getApplicationContext(), new InRfbProtocolImpl(context.getApplicationContext()));
        }

        return instance;
    }

    /**
     * The live manager, or null once destroyed. Unlike getInstance(Context) it never builds one,
     * so broadcast receivers use it to reach the devices without bringing the manager back.
     */
    public static VirtualDeviceManager getInstance() {
        return instance;
    }

    /**
     * Unblocks the parked channel and drops its message. With clearDevice false, the reference to
     * the parked device survives.
     */
    public static void reset(boolean clearDevice) {
        pendingChannel = 0;
        pendingMessage = null;

        if (clearDevice) {
            pendingDevice = null;
        }
    }

    /**
     * True when the channel has a permission entry and the message is not exempt. Intent-transfer
     * messages need permission only when they contain MediaStore.ACTION_IMAGE_CAPTURE. quit,
     * anything starting with stop, and the one-letter commands r, g, o, c and t never need it.
     * Example: "i" on an audio-in channel needs it, "c" does not.
     */
    private boolean needsPermission(int channel, String msg, VirtualDevice vd) {
        return requiredPermissions.get(channel) != null &&
                !(vd.getClass().getName().equals(IntentTransferChannel.class.getName()) && !msg.contains(MediaStore.ACTION_IMAGE_CAPTURE)) &&
                !msg.equals("quit") &&
                !msg.equals("stop") &&
                !msg.equals("r") &&
                !msg.equals("g") &&
                !msg.equals("o") &&
                !msg.equals("c") &&
                !msg.equals("t") &&
                !msg.startsWith("stop");
    }

    private static void setPendingRequest(int channel, String msg, VirtualDevice vd) {
        VirtualDeviceManager.pendingChannel = channel;
        VirtualDeviceManager.pendingMessage = msg;
        VirtualDeviceManager.pendingDevice = vd;
    }

    /**
     * Handles connect:<name>:<hex id> and disconnect:<name>:<hex id>, returning true only when a
     * binding changed. The groups are greedy, so in connect:a:b:1f the name is a:b and the id is
     * 0x1f = 31.
     */
    private synchronized boolean handleChannelCommand(String msg) {
        Matcher connectMatcher = Pattern.compile("^connect:(.+):(.+)$").matcher(msg);
        Matcher closeMatcher = Pattern.compile("^disconnect:(.+):(.+)$").matcher(msg);

        if (connectMatcher.matches()) {
            try {
                // Example: connect:audio_in:1a opens channel 26; a non-hex id lands in the catch
                // and returns false.
                int channel = Integer.parseInt(connectMatcher.group(2), 16);
                {
                    // Connecting the same class again on the same channel returns false without
                    // calling onOpen, so the device's per-opening state is not reset.
                    VirtualDevice vd = devicesByChannel.get(channel);
                    if (vd != null) {
                        Log.d("VirtualDeviceManager", "openedClass=" + vd.getClass().getName());
                        Log.d("VirtualDeviceManager", "Class=" + deviceClassNames.get(connectMatcher.group(1)));
                        if (vd.getClass().getName().equals(deviceClassNames.get(connectMatcher.group(1)))) {
                            return false;
                        }
                    }
                }

                VirtualDevice vd = devicesByName.get(connectMatcher.group(1));
                // Unknown names, and ids of zero or below, fall through to false; channel 0 stays
                // the command channel.
                if (vd != null && channel > 0) {
                    // A device of another class already on this channel is closed before it is
                    // replaced, as a disconnect would.
                    VirtualDevice replaced = devicesByChannel.remove(channel);
                    if (replaced != null) {
                        replaced.onClose(channel);
                        requiredPermissions.remove(channel);
                    }
                    // onOpen runs before the device is stored, so a lookup by channel only finds a
                    // device that is already opened.
                    vd.onOpen(channel);
                    devicesByChannel.put(channel, vd);
                    // Permission needs are matched by exact class name, so a subclass of one of
                    // these devices gets no entry.
                    String className = vd.getClass().getName();
                    if (className.equals(GpsChannel.class.getName())) {
                        requiredPermissions.put(channel, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                    } else if (className.equals(VirtualCamera.class.getName())) {
                        requiredPermissions.put(channel, new String[]{Manifest.permission.CAMERA});
                    } else if (className.equals(AudioInDevice.class.getName())) {
                        requiredPermissions.put(channel, new String[]{Manifest.permission.RECORD_AUDIO});
                    } else if (className.equals(IntentTransferChannel.class.getName())) {
                        requiredPermissions.put(channel, new String[]{Manifest.permission.CAMERA});
                    }
                    return true;
                }
            } catch (NumberFormatException ex) {
                // malformed channel id: command is ignored
            }
        } else if (closeMatcher.matches()) {
            try {
                // The name group is not consulted; whatever device holds the id is closed.
                int channel = Integer.parseInt(closeMatcher.group(2), 16);
                VirtualDevice vd = devicesByChannel.get(channel);
                if (vd != null) {
                    devicesByChannel.remove(channel);
                    vd.onClose(channel);
                    // The permission entry goes with the binding, so a later device on the same id
                    // starts without one.
                    requiredPermissions.remove(channel);
                    return true;
                }
            } catch (NumberFormatException ex) {
                // malformed channel id: command is ignored
            }
        }

        return false;
    }

    public static int getPendingChannel() {
        return pendingChannel;
    }

    public static String getPendingMessage() {
        return pendingMessage;
    }

    public static VirtualDevice getPendingDevice() {
        return pendingDevice;
    }

    /**
     * Returns a registered device even when it is bound to no channel; returns null for unknown
     * names and after destroy empties the map.
     */
    public VirtualDevice getDeviceByName(String name) {
        return devicesByName.get(name);
    }

    /**
     * Channels are closed before context and sink are taken from the devices, so each onClose
     * still runs with both set.
     */
    public void destroy() {
        Log.d("VirtualDeviceManager", "onDestroy");

        for (Iterator<Entry<Integer, VirtualDevice>> it = devicesByChannel.entrySet().iterator(); it.hasNext(); ) {
            Entry<Integer, VirtualDevice> entry = it.next();
            int key = entry.getKey();
            VirtualDevice value = entry.getValue();
            value.onClose(key);
            Log.d("VirtualDeviceManager", "close,channel=" + key + ",value=" + value.getClass().getName());
        }

        for (Iterator<Entry<String, VirtualDevice>> it = devicesByName.entrySet().iterator(); it.hasNext(); ) {
            Entry<String, VirtualDevice> entry = it.next();
            VirtualDevice value = entry.getValue();
            value.setContext(null);
            value.setListener(null);
        }

        devicesByChannel.clear();
        devicesByName.clear();
        deviceClassNames.clear();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            this.context.unregisterReceiver(wifiReceiver);
        }


        requiredPermissions.clear();
        VirtualDeviceManager.reset(true);


        // After this, getInstance() returns null and the next getInstance(Context) builds a fresh
        // manager.
        instance = null;
    }

    /**
     * Replaces audio_in with a newly constructed device and opens it on the same channel. The
     * channel's device is closed first, as a disconnect would; its permission entry is kept.
     * releaseInstance ends the old instance, so a request parked for it is handed to the new one.
     */
    public void switchAudioToOutput(int channel) {
        // Any device bound to the channel is closed here, audio_in or not. Afterwards the new
        // audio_in holds the channel, even if the channel had no device before.
        VirtualDevice old = devicesByChannel.get(channel);
        if (old != null) {
            old.onClose(channel);
        }
        AudioInDevice.releaseInstance();
        devicesByName.remove(AudioInDevice.getDeviceName());
        deviceClassNames.remove(AudioInDevice.getDeviceName());
        devicesByChannel.remove(channel);

        VirtualDevice vd = AudioInDevice.getInstance();
        registerDevice(AudioInDevice.getDeviceName(), vd);
        vd.onOpen(channel);
        devicesByChannel.put(channel, vd);
        if (pendingDevice instanceof AudioInDevice) {
            pendingDevice = vd;
        }
    }

    /**
     * Gives the device this manager's context and sink before storing it. Registering again under
     * the same name replaces both name entries but leaves any channel binding of the old device in
     * place.
     */
    public synchronized void registerDevice(String name, VirtualDevice vd) {
        vd.setContext(context);
        vd.setListener(listener);
        devicesByName.put(name, vd);
        deviceClassNames.put(name, vd.getClass().getName());
    }

    /**
     * A single shared Runnable, so removeCallbacks in dispatchMessage cancels the previous timeout
     * before a new one is posted; when it fires, it clears the whole parked request.
     */
    private static Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            reset(true);
        }
    };

    /**
     * Null or empty text returns false, and channel 0 goes to handleChannelCommand. A channel with
     * no device, or the channel with a parked request, returns false, so its messages are dropped
     * until reset.
     */
    public boolean dispatchMessage(int channel, String msg) {
        Log.d("VirtualDeviceManager", "handleMessage channel=" + channel + ",msg=" + msg);
        boolean rst = false;
        if (msg == null || msg.isEmpty()) {
            return false;
        }
        if (channel == 0) {
            return handleChannelCommand(msg);
        }
        if (context == null) {
            Log.e("VirtualDeviceManager", "handleMessage mContext == null");
        }
        VirtualDevice vd = devicesByChannel.get(channel);
        if (vd == null || pendingChannel == channel) {
            return false;
        }
        // Exempt messages, and channels without a permission entry, go straight to the device,
        // whose answer becomes the result.
        if (!needsPermission(channel, msg, vd)) {
            return vd.handleMessage(channel, msg);
        } else {
            // GPS permission is not asked for while HybridActivity has no instance; the message is
            // dropped with false.
            if (HybridActivity.getInstance() == null && vd.getClass().getName().equals(GpsChannel.class.getName())) {
                Log.d("VirtualDeviceManager", "on launcher,do not request gps permission");
                return false;
            }
            String[] permissions = requiredPermissions.get(channel);
            // A true result delivers the message at once; otherwise it is parked and its channel
            // blocked.
            if (PermissionUtils.requestPermissionsIfNeeded(context, permissions)) {
                return vd.handleMessage(channel, msg);
            }
            // Only one request is parked at a time. Example: GPS on channel 3 is parked, and
            // camera on channel 5 arrives 5 s later; only the camera request remains, and it is
            // cleared 20 000 ms after its arrival.
            handler.removeCallbacks(VirtualDeviceManager.timeoutRunnable);
            VirtualDeviceManager.setPendingRequest(channel, msg, vd);
            handler.postDelayed(timeoutRunnable, 20000);
        }
        // A parked request reports false; its message is not delivered here.
        return rst;
    }

    /**
     * Only devices bound to a channel are told; registered but unbound devices get no call.
     */
    public synchronized void pauseAll() {
        if (devicesByChannel != null && devicesByChannel.size() > 0) {
            for (VirtualDevice device : devicesByChannel.values()) {
                device.onPause();
            }
        }
    }

    public synchronized void resumeAll() {
        if (devicesByChannel != null && devicesByChannel.size() > 0) {
            for (VirtualDevice device : devicesByChannel.values()) {
                device.onResume();
            }
        }
    }
}

/*
 * Exercises BluetoothModule through VirtualDeviceManager. Lines are dispatched on the bt-control
 * channel, Robolectric's Bluetooth shadows play the phone, and the module's replies are read back
 * from a SinkRecorder attached to the manager. Requests and replies use the "<cmd>,<len>,<json>"
 * form that req builds and json checks, with byte values carried in Base64. Each test first opens
 * bt-control with a connect line on channel 0, and vm() is the usual cycle of dispatch, idle the
 * main looper, then take and clear the recorded replies. Socket work runs on other threads, so
 * awaitReply polls for it instead, and the RFCOMM tests reach into BluetoothSocketPool by
 * reflection to drive the shadowed sockets.
 */
package com.pelsavio.virdroid.vds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.pelsavio.virdroid.TestKit;
import com.pelsavio.virdroid.vds.bluetooth.BluetoothDataChannel;
import com.pelsavio.virdroid.vds.bluetooth.BluetoothModule;
import com.pelsavio.virdroid.vds.bluetooth.profiles.gatt.VirtualBLEService;
import com.pelsavio.virdroid.vds.bluetooth.profiles.socket.BluetoothSocketPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Issue 10: bt-control / bt-data driven by vmiBT_* messages through VirtualDeviceManager, with
 * Robolectric's Bluetooth shadows as the phone's adapter and the module's replies read back.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    /**
     * Channel number of bt-control. open() sends it as hex "21", and replies are recorded under
     * it.
     */
    private static final int CH = 0x21;
    /**
     * Channel number of bt-data. As a decimal it is 34, which is how it appears in the VM's QEMU
     * lines.
     */
    private static final int DATA = 0x22;
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Service, characteristic and descriptor UUIDs that the GATT tests build into a service and
     * then expect back in the replies.
     */
    private static final UUID SRV = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID CHR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID DSC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    private VirtualDeviceManager manager;
    private SinkRecorder sink;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Turns the LE feature flag on before anything asks the package manager whether BLE is
        // present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // the module's bind reaches the real VirtualBLEService; UniaManager (behind the manager's
        // own sink) binds the session service
        bindTo(VirtualBLEService.class, Robolectric.buildService(VirtualBLEService.class).create().get());
        TestKit.resetApp();
        TestKit.uniaService();
        // tearDown destroys this manager; the RFCOMM test relies on getInstance after destroy to
        // build a new one.
        manager = VirtualDeviceManager.getInstance(app);
        // The recorder listens under both the module and data channel names, and tests read from
        // it by channel number.
        sink = SinkRecorder.attach(manager, BluetoothModule.getModuleName(), BluetoothDataChannel.getChannelName());
    }

    /** The JSON of a "<cmd>,<len>,<json>" reply, after checking its command and length. */
    private static com.google.gson.JsonObject json(String cmd, String reply) {
        // A limit of 3 keeps commas inside the JSON in the third part. For example,
        // "vmiBT_btState,11,{\"state\":0}" splits into the command, "11" and an 11-character JSON,
        // so the length check passes.
        String[] parts = reply.split(",", 3);
        assertEquals(reply, cmd, parts[0]);
        // A reply whose declared length differs from its JSON fails here, and so does a
        // non-numeric length, through parseInt.
        assertEquals(reply, parts[2].length(), Integer.parseInt(parts[1]));
        return com.google.gson.JsonParser.parseString(parts[2]).getAsJsonObject();
    }

    private void bindTo(Class<?> cls, android.app.Service service) {
        Intent intent = new Intent(app, cls);
        // Makes a later bindService for this intent connect to the given service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    }

    @After
    public void tearDown() {
        // Destroys the manager and the session service so that their state does not carry into the
        // next test.
        manager.destroy();
        TestKit.uniaService().destroy();
    }

    private static void idle() {
        // Runs everything queued on the main looper, where the module's work and replies are
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String req(String cmd, String json) {
        // For example, req("x", "{}") gives "x,2,{}".
        return cmd + "," + json.length() + "," + json;
    }

    /** Sends VM lines on bt-control and returns (and forgets) the replies they caused. */
    private List<String> vm(String... lines) {
        for (String line : lines) {
            manager.dispatchMessage(CH, line);
        }
        idle();
        // Returns the replies on bt-control, then clears every recorded text so the next call sees
        // only new replies.
        List<String> out = sink.on(CH);
        sink.texts.clear();
        return out;
    }

    /** Sends VM lines, then waits (up to 10 s) for a socket thread's reply to reach the channel. */
    private List<String> awaitReply(String... lines) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. Lines go out only in the first round; later
        // rounds just drain replies.
        for (int i = 0; i < 200; i++) {
            // a fast thread's reply may already come with the lines' own replies
            List<String> out = vm(i == 0 ? lines : new String[0]);
            if (!out.isEmpty()) {
                return out;
            }
            Thread.sleep(50);
        }
        // An empty result makes the callers' get(0) fail, so a timeout shows up as a failed test.
        return Collections.emptyList();
    }

    private List<String> broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is queued, so vm() with no lines both delivers it and collects what the
        // receivers replied.
        return vm();
    }

    private void open() {
        // The connect line names the module and its channel id in hex, and dispatchMessage must
        // report it as handled.
        assertTrue(manager.dispatchMessage(0, "connect:" + BluetoothModule.getModuleName() + ":" + Integer.toHexString(CH)));
    }

    @Test
    public void stateEnableDisableAndBondedDevices() {
        // With the adapter off, opening bt-control replies vmiBT_disabled, and a state query then
        // reports 0.
        shadowOf(adapter).setEnabled(false);
        open();
        assertEquals(Collections.singletonList("vmiBT_disabled"), vm());
        assertEquals(Collections.singletonList("vmiBT_btState,11,{\"state\":0}"), vm("vmiBT_getBTState"));

        BluetoothDevice bonded = adapter.getRemoteDevice(MAC);
        // A non-ASCII name checks that the module sends names as UTF-8 bytes in Base64, encoded
        // the same way below.
        shadowOf(bonded).setName("Héadset");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        // Enabling gives no direct reply; it turns the adapter on, and the state broadcast below
        // causes the replies.
        assertTrue(vm("vmiBT_enable").isEmpty());
        assertTrue(adapter.isEnabled());
        List<String> on = broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        String name = Base64.encodeToString("Héadset".getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
        // STATE_ON yields two lines: vmiBT_enabled, then the bonded list carrying the device's
        // Base64 name and its address.
        assertEquals(2, on.size());
        assertEquals("vmiBT_enabled", on.get(0));
        com.google.gson.JsonObject dev = json("vmiBT_bondState", on.get(1)).getAsJsonArray("bonded_devices").get(0).getAsJsonObject();
        assertEquals(name, dev.get("name").getAsString());
        assertEquals(MAC, dev.get("address").getAsString());
        assertEquals(Collections.singletonList("vmiBT_btState,11,{\"state\":1}"), vm("vmiBT_getBTState"));

        // Disabling mirrors enabling: there is no direct reply, and vmiBT_disabled comes once
        // STATE_OFF is broadcast.
        assertTrue(vm("vmiBT_disable").isEmpty());
        assertFalse(adapter.isEnabled());
        assertEquals(Collections.singletonList("vmiBT_disabled"), broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)));
    }

    @Test
    public void discoveryAndBonding() {
        shadowOf(adapter).setEnabled(true);
        open();
        // Drains whatever opening replied, so the next call sees only its own replies.
        vm();
        vm("vmiBT_startDis");
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice(MAC);
        // The bluetooth class is built from a Parcel holding this one int, read back from position
        // 0, and the found reply must carry the same value.
        android.os.Parcel p = android.os.Parcel.obtain();
        p.writeInt(0x200404);
        p.setDataPosition(0);
        shadowOf(found).setBluetoothClass(android.bluetooth.BluetoothClass.CREATOR.createFromParcel(p));
        assertEquals(Collections.singletonList("vmiBT_disStarted"), broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        List<String> dev = broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertEquals(1, dev.size());
        com.google.gson.JsonObject d = json("vmiBT_deviceFound", dev.get(0));
        assertEquals(MAC, d.get("mac_address").getAsString());
        assertEquals(0x200404, d.get("bluetooth_class").getAsInt());
        vm("vmiBT_cancelDis");
        assertFalse(adapter.isDiscovering());
        assertEquals(Collections.singletonList("vmiBT_disFinished"), broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));

        // The address is sent in lower case while MAC is upper case, and the bond is still created
        // for that device.
        String bond = "{\"mac_address\":\"" + MAC.toLowerCase() + "\",\"transport\":0}";
        // setCreatedBond makes the shadow's createBond succeed, so the bond state leaves
        // BOND_NONE.
        shadowOf(found).setCreatedBond(true);
        vm(req("vmiBT_createBond", bond));
        assertTrue(found.getBondState() != BluetoothDevice.BOND_NONE);
        List<String> changed = broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        assertEquals(1, changed.size());
        com.google.gson.JsonObject b = json("vmiBT_bondStateChanged", changed.get(0));
        // 12 and 11 are BluetoothDevice.BOND_BONDED and BOND_BONDING, the values put in the
        // broadcast.
        assertEquals(12, b.get("bond_state").getAsInt());
        assertEquals(11, b.get("previous_bond_state").getAsInt());
    }

    @Test
    public void gattConnectDiscoverReadWriteNotifyRssiMtuPriority() {
        shadowOf(adapter).setEnabled(true);
        open();
        vm();
        // Shared start of the JSON for client 3 and MAC; each request closes it with its own
        // fields.
        String c = "{\"client_if\":3,\"mac_address\":\"" + MAC + "\"";
        vm(req("vmiBT_gattConnect", c + ",\"is_direct\":1,\"transport\":2}"));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The connect request made the module call connectGatt, which left one BluetoothGatt on
        // the shadowed device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        // The connection change is reported back tagged with client_if 3 and the new state.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        com.google.gson.JsonObject st = json("vmiBT_gattConnectionStateChanged", vm().get(0));
        assertEquals(3, st.get("client_if").getAsInt());
        assertEquals(BluetoothProfile.STATE_CONNECTED, st.get("connect_state").getAsInt());

        BluetoothGattService service = new BluetoothGattService(SRV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(CHR,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor dsc = new BluetoothGattDescriptor(DSC, BluetoothGattDescriptor.PERMISSION_WRITE);
        chr.addDescriptor(dsc);
        service.addCharacteristic(chr);
        // Discovery will return this service with its one characteristic and one descriptor.
        sg.addDiscoverableService(service);
        // burst mode 1: the service, its characteristic and descriptor, then search completed
        List<String> found = vm(req("vmiBT_gattDiscoverServices", "{\"client_if\":3,\"burst_mode\":1}"));
        assertEquals(found.toString(), 4, found.size());
        assertEquals(SRV.toString(), json("vmiBT_gattService", found.get(0)).get("uuid").getAsString());
        assertEquals(CHR.toString(), json("vmiBT_gattChar", found.get(1)).get("char_uuid").getAsString());
        assertEquals(DSC.toString(), json("vmiBT_gattDesc", found.get(2)).get("desc_uuid").getAsString());
        // The conn_id in the completion equals client_if 3.
        assertEquals(3, json("vmiBT_searchCompleted", found.get(3)).get("conn_id").getAsInt());

        String sc = "{\"client_if\":3,\"service_uuid\":\"" + SRV + "\",\"char_uuid\":\"" + CHR + "\"";
        // Write type 2 with length 2; the Base64 value AQI= must reach the device as the bytes 1,
        // 2, which are checked on the shadow.
        List<String> written = vm(req("vmiBT_gattWriteChar", sc + ",\"write_type\":2,\"auth_req\":0,\"encoded_value\":\"AQI=\",\"length\":2}"));
        assertArrayEquals(new byte[]{1, 2}, sg.getLatestWrittenBytes());
        assertEquals(CHR.toString(), json("vmiBT_gattOnCharWrite", written.get(0)).get("char_uuid").getAsString());

        chr.setValue(new byte[]{7});
        // A read returns the characteristic's current value {7} as the Base64 Bw==.
        List<String> read = vm(req("vmiBT_gattReadChar", sc + ",\"auth_req\":0}"));
        assertEquals("Bw==", json("vmiBT_gattOnCharRead", read.get(0)).get("encoded_value").getAsString());

        // With notifications enabled, a later onCharacteristicChanged carrying {9} reaches the VM
        // as CQ== together with the device's address.
        vm(req("vmiBT_gattEN", sc + ",\"mac_address\":\"" + MAC + "\",\"enable\":1}"));
        chr.setValue(new byte[]{9});
        sg.getGattCallback().onCharacteristicChanged(gatt, chr);
        com.google.gson.JsonObject changed = json("vmiBT_gattOnCharChanged", vm().get(0));
        assertEquals("CQ==", changed.get("encoded_value").getAsString());
        assertEquals(MAC, changed.get("mac_address").getAsString());

        sg.setRssi(-42);
        // The RSSI request reuses the client prefix, and the value set on the shadow comes back
        // with GATT_SUCCESS.
        com.google.gson.JsonObject rssi = json("vmiBT_gattOnReadRSSI", vm(req("vmiBT_gattReadRSSI", c + "}")).get(0));
        assertEquals(-42, rssi.get("rssi").getAsInt());
        assertEquals(BluetoothGatt.GATT_SUCCESS, rssi.get("status").getAsInt());

        // MTU and reliable-write requests are addressed by conn_id 3, the same number as
        // client_if.
        com.google.gson.JsonObject mtu = json("vmiBT_gattOnConfigMTU", vm(req("vmiBT_gattConfigMTU", "{\"conn_id\":3,\"mtu\":185}")).get(0));
        assertEquals(185, mtu.get("mtu").getAsInt());

        vm(req("vmiBT_gattUpdateConnPrio", "{\"client_if\":3,\"priority\":1}"));
        assertEquals(1, sg.getConnectionPriority());

        // beginReliableWrite succeeds on the shadow, so executing the write answers
        // vmiBT_gattOnReliableWrite for conn 3.
        sg.setBeginReliableWriteResult(true);
        vm(req("vmiBT_gattBeginRW", c + "}"));
        List<String> rw = vm(req("vmiBT_gattExecuteWrite", "{\"conn_id\":3,\"execute\":1}"));
        assertEquals(rw.toString(), 3, json("vmiBT_gattOnReliableWrite", rw.get(0)).get("conn_id").getAsInt());
    }

    @Test
    public void gattFailedReadsAnswerAndADroppedLinkConnectsAgain() {
        shadowOf(adapter).setEnabled(true);
        open();
        vm();
        String connect = req("vmiBT_gattConnect", "{\"client_if\":3,\"mac_address\":\"" + MAC + "\",\"is_direct\":1,\"transport\":2}");
        vm(connect);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        vm();

        // a failed read of a characteristic or descriptor that holds no value still gets its reply
        BluetoothGattService service = new BluetoothGattService(SRV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(CHR, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        BluetoothGattDescriptor dsc = new BluetoothGattDescriptor(DSC, 0);
        chr.addDescriptor(dsc);
        service.addCharacteristic(chr);
        // The callbacks are called directly with GATT_FAILURE on objects that hold no value. Both
        // replies still come, and the characteristic's reply has an empty encoded_value.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, chr, BluetoothGatt.GATT_FAILURE);
        shadowOf(gatt).getGattCallback().onDescriptorRead(gatt, dsc, BluetoothGatt.GATT_FAILURE);
        List<String> read = vm();
        assertEquals(read.toString(), 2, read.size());
        com.google.gson.JsonObject c = json("vmiBT_gattOnCharRead", read.get(0));
        assertEquals(BluetoothGatt.GATT_FAILURE, c.get("status").getAsInt());
        assertEquals("", c.get("encoded_value").getAsString());
        assertEquals(BluetoothGatt.GATT_FAILURE, json("vmiBT_gattOnDescRead", read.get(1)).get("status").getAsInt());

        // the link drops; the VM's connect with the same client id closes the old link and opens a new one
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        vm();
        // A reconnect with the same client gives no reply of its own; the old gatt is closed and
        // connectGatt runs again, which leaves two gatts on the device.
        assertTrue(vm(connect).isEmpty());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void rfcommClientAndServerSocketsCarryData() throws Exception {
        // device -> VM leaves through the engine: a signed-in session connected to the stand-in VM
        manager.destroy();
        // The session is started and awaited first, and then the manager and recorder are rebuilt
        // on top of it.
        TestKit.uniaService().withIntent(TestKit.signIn()).startCommand(0, 1);
        TestKit.waitFor("the session", () -> com.pelsavio.virdroid.service.UniaManager.getInstance(app).isConnected());
        manager = VirtualDeviceManager.getInstance(app);
        sink = SinkRecorder.attach(manager, BluetoothModule.getModuleName(), BluetoothDataChannel.getChannelName());
        shadowOf(adapter).setEnabled(true);
        open();
        vm();
        // bt-data is opened on its own channel DATA, hex "22", the same way bt-control was.
        assertTrue(manager.dispatchMessage(0, "connect:" + BluetoothDataChannel.getChannelName() + ":" + Integer.toHexString(DATA)));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The connect runs on a socket thread, so the state reply for callback 7 with state 1 is
        // awaited rather than read at once.
        com.google.gson.JsonObject up = json("vmiBT_socketConnectionStateChanged", awaitReply(req("vmiBT_socketConnect",
                "{\"mac_address\":\"" + MAC + "\",\"uuid\":\"u1\",\"secure_flag\":0,\"spp_uuid\":\"\",\"callback_id\":7}")).get(0));
        assertEquals(7, up.get("callback_id").getAsInt());
        assertEquals(1, up.get("connect_state").getAsInt());

        // VM -> device on bt-data, routed by callback id
        BluetoothSocket socket = socketOf(BluetoothSocketPool.getInstance().getConnection(7));
        // Data on bt-data is JSON routed by callback_id, and its Base64 payload must come out of
        // the socket's output as the two bytes of "hi".
        assertTrue(manager.dispatchMessage(DATA, "{\"mac_address\":\"" + MAC + "\",\"callback_id\":7,\"data\":\"aGk=\"}"));
        byte[] got = new byte[2];
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(got));
        assertArrayEquals("hi".getBytes(), got);
        // device -> VM: what the socket reads goes to the VM on bt-data, Base64 in the same JSON
        int seen = TestKit.server().vm().received().size();
        // Bytes fed into the socket's input are read by the socket thread and sent on to the VM.
        shadowOf(socket).getInputStreamFeeder().write("ok".getBytes());
        String qemu = "QEMU " + DATA + " ";
        // The saved count skips the lines received earlier; the reply is the first later line that
        // starts "QEMU 34 ".
        TestKit.waitFor(qemu, () -> TestKit.server().vm().received().stream().skip(seen).anyMatch(l -> l.startsWith(qemu)));
        String line = TestKit.server().vm().received().stream().skip(seen).filter(l -> l.startsWith(qemu)).findFirst().get();
        // Doubled backslashes in the received line are undone before it is parsed as JSON, and
        // "ok" must come back as b2s=.
        com.google.gson.JsonObject back = com.google.gson.JsonParser.parseString(line.substring(qemu.length()).replace("\\\\", "\\")).getAsJsonObject();
        assertEquals(7, back.get("callback_id").getAsInt());
        assertEquals("b2s=", back.get("data").getAsString());

        // closed on the VM's request: the state goes back as 0 and the pool lets the slot go
        vm(req("vmiBT_socketDisconnect", "{\"mac_address\":\"" + MAC + "\",\"uuid\":\"u1\",\"callback_id\":7}"));
        // a real socket's close ends the pending read; the shadow's pipe needs its far end closed
        shadowOf(socket).getInputStreamFeeder().close();
        // Ending the read lets the thread finish, which replies with state 0 and frees slot 7 in
        // the pool.
        com.google.gson.JsonObject down = json("vmiBT_socketConnectionStateChanged", awaitReply().get(0));
        assertEquals(0, down.get("connect_state").getAsInt());
        assertEquals(null, BluetoothSocketPool.getInstance().getConnection(7));

        // server socket: listening, then a device connects
        UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // Listening also starts on a thread, so the listen state 1 for callback 8 is awaited.
        com.google.gson.JsonObject listening = json("vmiBT_serverListenStateChanged", awaitReply(req("vmiBT_serverStartListen",
                "{\"spp_uuid\":\"" + spp + "\",\"secure_flag\":0,\"callback_id\":8,\"service_name\":\"chat\"}")).get(0));
        assertEquals(8, listening.get("callback_id").getAsInt());
        assertEquals(1, listening.get("listen_state").getAsInt());
        Object server = BluetoothSocketPool.getInstance().getConnection(8);
        // The server socket is a private field of the pool entry, so it is read by reflection to
        // let the shadow accept a connection from the device.
        java.lang.reflect.Field f = server.getClass().getDeclaredField("serverSocket");
        f.setAccessible(true);
        shadowOf((android.bluetooth.BluetoothServerSocket) f.get(server)).deviceConnected(device);
        // The accepted link is reported as a socket state change carrying the address of the
        // device that connected.
        com.google.gson.JsonObject accepted = json("vmiBT_socketConnectionStateChanged", awaitReply().get(0));
        assertEquals(MAC, accepted.get("mac_address").getAsString());
        assertEquals(1, accepted.get("connect_state").getAsInt());
    }

    @Test
    public void rfcommLinksEndWhenThePeerClosesTheStream() throws Exception {
        shadowOf(adapter).setEnabled(true);
        open();
        vm();
        // client: the device ends the stream, so the link is reported dropped (-1)
        assertEquals(1, json("vmiBT_socketConnectionStateChanged", awaitReply(req("vmiBT_socketConnect",
                "{\"mac_address\":\"" + MAC + "\",\"uuid\":\"u1\",\"secure_flag\":0,\"spp_uuid\":\"\",\"callback_id\":7}")).get(0))
                .get("connect_state").getAsInt());
        // Closing the input without a disconnect request from the VM is the peer ending the
        // stream, so the state is -1 instead of the 0 a requested disconnect gives.
        shadowOf(socketOf(BluetoothSocketPool.getInstance().getConnection(7))).getInputStreamFeeder().close();
        assertEquals(-1, json("vmiBT_socketConnectionStateChanged", awaitReply().get(0)).get("connect_state").getAsInt());

        // server: the same once a device has connected
        awaitReply(req("vmiBT_serverStartListen", "{\"spp_uuid\":\"\",\"secure_flag\":0,\"callback_id\":8,\"service_name\":\"chat\"}"));
        Object server = BluetoothSocketPool.getInstance().getConnection(8);
        java.lang.reflect.Field f = server.getClass().getDeclaredField("serverSocket");
        f.setAccessible(true);
        shadowOf((android.bluetooth.BluetoothServerSocket) f.get(server)).deviceConnected(adapter.getRemoteDevice(MAC));
        assertEquals(1, json("vmiBT_socketConnectionStateChanged", awaitReply().get(0)).get("connect_state").getAsInt());
        // socketOf reads the accepted socket from the server entry too, and closing its stream
        // also yields -1.
        shadowOf(socketOf(server)).getInputStreamFeeder().close();
        assertEquals(-1, json("vmiBT_socketConnectionStateChanged", awaitReply().get(0)).get("connect_state").getAsInt());
    }

    private static BluetoothSocket socketOf(Object thread) throws Exception {
        // The field is looked up on BluetoothSocketThread, so any pool entry passed in, client or
        // server, must be one.
        java.lang.reflect.Field f = com.pelsavio.virdroid.vds.bluetooth.profiles.socket.BluetoothSocketThread.class.getDeclaredField("socket");
        f.setAccessible(true);
        return (BluetoothSocket) f.get(thread);
    }

    @Test
    public void leScanReportsAdvertisers() {
        shadowOf(adapter).setEnabled(true);
        open();
        vm();
        // Starting a scan replies at once and registers a single callback on the LE scanner.
        assertEquals(Collections.singletonList("vmiBT_leScanStarted"), vm(req("vmiBT_startLEScan", "{}")));
        android.bluetooth.le.BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        android.bluetooth.le.ScanRecord record = null;
        // Raw advertising bytes; the reply returns them unchanged in Base64 as AgEG.
        byte[] adv = {2, 1, 6};
        try {
            // parseFromBytes is not public API, so it is reached by reflection, and any failure
            // becomes an AssertionError that fails the test.
            java.lang.reflect.Method parse = android.bluetooth.le.ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            record = (android.bluetooth.le.ScanRecord) parse.invoke(null, adv);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(1,
                new android.bluetooth.le.ScanResult(adapter.getRemoteDevice(MAC), record, -60, 1L));
        com.google.gson.JsonObject le = json("vmiBT_leDeviceFound", vm().get(0));
        assertEquals(MAC, le.get("mac_address").getAsString());
        assertEquals(-60, le.get("rssi").getAsInt());
        assertEquals("AgEG", le.get("raw_bytes").getAsString());
        assertEquals(Collections.singletonList("vmiBT_leScanFinished"), vm(req("vmiBT_stopLEScan", "{}")));
        // Stopping the scan unregisters the callback as well as replying.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void queuedCommandsEachRunOnceAndMalformedPayloadsAreDropped() {
        shadowOf(adapter).setEnabled(true);
        open();
        vm();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        String bond = "{\"mac_address\":\"" + MAC + "\",\"transport\":0}";
        // two commands queued before the looper runs: both run, each with its own message
        List<String> replies = vm("vmiBT_getBTState", req("vmiBT_removeBond", bond));
        assertEquals(replies.toString(), 2, replies.size());
        assertEquals(1, json("vmiBT_btState", replies.get(0)).get("state").getAsInt());
        assertEquals(MAC, json("vmiBT_bondStateChanged", replies.get(1)).get("mac_address").getAsString());
        // a declared length that does not match, a non-numeric length or no payload: nothing runs
        assertTrue(vm("vmiBT_removeBond," + (bond.length() + 1) + "," + bond, "vmiBT_removeBond,x," + bond,
                "vmiBT_removeBond,0,").isEmpty());
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }
}

/*
 * Connects Android's BLE GATT callbacks for one remote device to a GattConnectionManager, passing
 * this client along with every event so the manager can tell which client it concerns. The
 * constructor decides whether BLE is usable on this OS level and hardware, and builds the callback
 * only then. Connection-state events store the gatt handle, device and state, and the lookup
 * methods later read them. Until such an event has arrived, every lookup reports not found. The
 * lookups resolve services, characteristics and descriptors by UUID string; the locate variants
 * return the entry after a named one, so a caller can walk a list one step at a time.
 */
package com.pelsavio.virdroid.vds.bluetooth.profiles.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.pelsavio.virdroid.vds.bluetooth.error.BluetoothMessageException;
import com.pelsavio.virdroid.vds.bluetooth.util.BluetoothStringUtils;

import java.util.List;

class BleGattClient {
    private static final String tag = BleGattClient.class.getSimpleName();
    /**
     * Receives every forwarded callback event. Callbacks read this field when they fire rather
     * than capturing it, so assigning it after the callback is built still works.
     */
    private GattConnectionManager listener;
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private BluetoothGattCallback callback;
    /**
     * Set from outside through setClientIf and echoed back in service and search-completed replies
     * and log lines. It is 0 until set.
     */
    private int clientIf;
    /**
     * Only the value 1 adds characteristic and descriptor reports to service discovery. Any other
     * value, including the default 0, reports services only.
     */
    private int discoveryMode;
    /**
     * Raw newState from the latest onConnectionStateChange. It stays 0 until the first such event.
     */
    private int connectionState;
    /**
     * Static, so all instances share it. Each constructor recomputes it, and the most recently
     * built client decides the value that every client's callbacks and lookups check.
     */
    private static boolean bleSupported = false;

    final Object lock;

    BleGattClient(Context context, GattConnectionManager listener) {
        // Requires API 18 or later and the BLE feature flag. The short-circuit means the package
        // manager is queried only on API 18 or later.
        bleSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        lock = new Object();
        // When this check fails, callback stays null and getCallback returns null, so no events
        // can ever reach the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            // Each override calls super first, then forwards to the listener with this client as
            // the last argument. Because bleSupported is static, it is checked again at event
            // time. When it is false, the event is only logged; the exception is created and
            // caught inside the method and does not reach the Bluetooth stack.
            callback = new BluetoothGattCallback() {
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    Log.d(tag, "onCharacteristicChanged, client_if = " + getClientIf());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported)
                        BleGattClient.this.listener.replyCharacteristicChanged(gatt, characteristic, BleGattClient.this);
                    else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported)
                        BleGattClient.this.listener.onCharacteristicRead(gatt, characteristic, status, BleGattClient.this);
                    else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported)
                        BleGattClient.this.listener.replyCharacteristicWrite(gatt, characteristic, status, BleGattClient.this);
                    else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // Logs under a separate tag rather than the class tag used elsewhere.
                    Log.d("VBT_CMD", "onConnectionStateChange, newState = " + newState);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
                        // These are the only writes of gatt, device and connectionState. They
                        // happen before the listener is notified, so the listener can already read
                        // the new values through getGatt, getDevice and getConnectionState.
                        BleGattClient.this.gatt = gatt;
                        BleGattClient.this.device = gatt.getDevice();
                        BleGattClient.this.connectionState = newState;
                        // The device address is taken from the gatt passed to this callback, not
                        // from the stored device field.
                        BleGattClient.this.listener.onConnectionStateChanged(gatt.getDevice().getAddress(), gatt, status, newState, BleGattClient.this);
                    } else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported)
                        BleGattClient.this.listener.onDescriptorRead(gatt, descriptor, status, BleGattClient.this);
                    else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported)
                        BleGattClient.this.listener.replyDescriptorWrite(gatt, descriptor, status, BleGattClient.this);
                    else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported)
                        BleGattClient.this.listener.sendConfigMtuResult(status, mtu, BleGattClient.this);
                    else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported)
                        BleGattClient.this.listener.replyReadRssi(rssi, status, BleGattClient.this);
                    else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    super.onReliableWriteCompleted(gatt, status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported)
                        BleGattClient.this.listener.replyReliableWrite(status, BleGattClient.this);
                    else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    // This first pass only writes the discovered tree to the debug log. The
                    // reporting pass below walks gatt.getServices() a second time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {

                        for (BluetoothGattService gattService : gatt.getServices()) {
                            BluetoothStringUtils.log("DEBUG", gattService.getUuid() + ", " + gattService.getInstanceId() + ", " + gattService.getType());
                            for (BluetoothGattCharacteristic gattChar : gattService.getCharacteristics()) {
                                BluetoothStringUtils.log("DEBUG", gattChar.getUuid() + ", " + gattChar.getInstanceId() + ", "
                                        + gattChar.getPermissions() + ", " + gattChar.getProperties());
                                for (BluetoothGattDescriptor gattDesc : gattChar.getDescriptors()) {
                                    BluetoothStringUtils.log("DEBUG", gattDesc.getUuid() + "");
                                }
                            }
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
                        for (BluetoothGattService gattService : gatt.getServices()) {
                            // Each service is reported with the discovery status and the current
                            // clientIf. For example, two services with three characteristics each
                            // and one descriptor per characteristic, in mode 1, produce 2 service
                            // replies, 6 characteristic replies, 6 descriptor replies and then one
                            // completion.
                            BleGattClient.this.listener.replyGattService(gatt, BleGattClient.this.getClientIf(), status,
                                    gattService.getInstanceId(), gattService.getUuid().toString(), gattService.getType(),
                                    BleGattClient.this);
                            // discovery mode 1 also reports every characteristic and descriptor
                            if (BleGattClient.this.discoveryMode == 1) {
                                for (BluetoothGattCharacteristic gattChar : gattService.getCharacteristics()) {
                                    listener.replyCharacteristicProperties(gattService, gattChar, BleGattClient.this);
                                    for (BluetoothGattDescriptor gattDesc : gattChar.getDescriptors()) {
                                        listener.replyDescriptorProperties(gattService, gattChar, gattDesc, BleGattClient.this);
                                    }
                                }
                            }
                        }
                        // Sent once after all services, even when the service list is empty, so
                        // the manager always gets an end marker for a discovery.
                        BleGattClient.this.listener.replySearchCompleted(getClientIf(), BleGattClient.this);
                    } else {
                        Log.e(tag, "BLE is not supported");
                        try {
                            throw new BluetoothMessageException("BLE is not supported");
                        } catch (BluetoothMessageException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        this.listener = listener;
    }

    /**
     * Returns null rather than throwing while no connection-state event has set gatt yet.
     */
    private BluetoothGattService findService(String serviceUuid) throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            if (gatt != null) {
                return findServiceIn(serviceUuid, gatt.getServices());
            } else {
                Log.w(tag, "GATT is not found yet");
                return null;
            }
        } else throw new BluetoothMessageException("BLE is not supported");
    }

    /**
     * Compares against UUID.toString(), which is lower-case hex with hyphens, so an upper-case
     * query never matches. A null UUID returns null. When two services share a UUID, the first one
     * in list order wins.
     */
    private BluetoothGattService findServiceIn(String serviceUuid, List<BluetoothGattService> services)
            throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            for (BluetoothGattService service : services) {
                if (serviceUuid != null && serviceUuid.equals(service.getUuid().toString())) {
                    return service;
                }
            }

            return null;
        } else throw new BluetoothMessageException("BLE is not supported");
    }

    /**
     * Works as a cursor over a service's characteristics. A null characteristicUuid yields the
     * first entry; otherwise the entry after the named one is returned. For the list [A,B,C]: null
     * gives status 0 with A, A gives 0 with B, C gives 1 with no characteristic, and an unknown
     * UUID gives -1.
     */
    CharacteristicResult locateCharacteristic(String serviceUuid, String characteristicUuid)
            throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            // Checked here as well so a missing gatt yields a result whose service is null.
            if (gatt == null) {
                Log.w(tag, "GATT is not found yet");
                return new CharacteristicResult(-1, null, null);
            }

            BluetoothGattService service = findService(serviceUuid);
            if (service == null) {
                Log.w(tag, "service not found for " + serviceUuid);
                return new CharacteristicResult(-1, null, null);
            }

            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            // An empty or absent list still returns the service it found, so callers can tell "no
            // characteristics" apart from "no service".
            if (characteristics == null || characteristics.size() <= 0) {
                Log.w(tag, "characteristics list is empty for " + serviceUuid);
                return new CharacteristicResult(-1, service, null);
            }

            // A null UUID starts the walk at index 0.
            if (characteristicUuid == null) {
                return new CharacteristicResult(0, service, characteristics.get(0));
            }

            return findCharacteristicWithNext(characteristicUuid, service, characteristics);
        } else throw new BluetoothMessageException("BLE is not supported");
    }

    // Status 0: the entry after the match, 1: the match was the last entry, -1: no match.
    private CharacteristicResult findCharacteristicWithNext(
            String characteristicUuid,
            BluetoothGattService service,
            List<BluetoothGattCharacteristic> characteristics)
            throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            // The first entry whose UUID string equals the query decides the result. A null query
            // matches nothing, because equals(null) is false.
            for (int i = 0; i < characteristics.size(); i++) {
                if (characteristics.get(i).getUuid().toString().equals(characteristicUuid)) {
                    if (i + 1 < characteristics.size()) {
                        return new CharacteristicResult(0, service, characteristics.get(i + 1));
                    } else {
                        return new CharacteristicResult(1, service, null);
                    }
                }
            }

            return new CharacteristicResult(-1, service, null);
        } else throw new BluetoothMessageException("BLE is not supported");
    }

    /**
     * Follows the same cursor scheme as locateCharacteristic, over the descriptors of one named
     * characteristic. The characteristic must be named exactly, so a null characteristicUuid gives
     * status -1. Unlike locateCharacteristic, a missing service or characteristic returns a result
     * with every reference null.
     */
    DescriptorResult locateDescriptor(String serviceUuid, String characteristicUuid,
                                      String descriptorUuid) throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            if (gatt == null) {
                Log.w(tag, "GATT is not found yet");
                return new DescriptorResult(-1, null, null, null);
            }

            // gatt is known to be non-null here, so the services are searched directly without the
            // extra check in findService.
            BluetoothGattService service = findServiceIn(serviceUuid, gatt.getServices());
            if (service == null) {
                Log.w(tag, "service not found for " + serviceUuid);
                return new DescriptorResult(-1, null, null, null);
            }

            // Uses exact lookup, not the cursor search: this finds the characteristic that owns
            // the descriptors, not the one after it.
            BluetoothGattCharacteristic characteristic = findCharacteristicIn(characteristicUuid, service.getCharacteristics());
            if (characteristic == null) {
                Log.w(tag, "characteristic not found for " + serviceUuid + "," + characteristicUuid);
                return new DescriptorResult(-1, null, null, null);
            }

            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

            if (descriptors == null || descriptors.size() <= 0) {
                Log.w(tag, "descriptor list is empty for " + serviceUuid + "," + characteristicUuid);
                // The service and characteristic are kept in the result, so an empty descriptor
                // list can be told apart from a lookup miss.
                return new DescriptorResult(-1, service, characteristic, null);
            }

            // A null UUID starts the walk at the first descriptor.
            if (descriptorUuid == null) {
                return new DescriptorResult(0, service, characteristic, descriptors.get(0));
            }

            return findDescriptorWithNext(descriptorUuid, service, characteristic, descriptors);
        } else throw new BluetoothMessageException("BLE is not supported");

    }

    /**
     * Returns the first characteristic whose lower-case UUID string equals the query, or null for
     * a null query or no match.
     */
    private BluetoothGattCharacteristic findCharacteristicIn(String characteristicUuid, List<BluetoothGattCharacteristic> characteristics)
            throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (characteristicUuid != null && characteristicUuid.equals(characteristic.getUuid().toString())) {
                    return characteristic;
                }
            }

            return null;
        } else throw new BluetoothMessageException("BLE is not supported");
    }

    /**
     * Returns the first descriptor whose lower-case UUID string equals the query, or null for a
     * null query or no match.
     */
    private BluetoothGattDescriptor findDescriptorIn(String descriptorUuid, List<BluetoothGattDescriptor> descriptors)
            throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            for (BluetoothGattDescriptor descriptor : descriptors) {
                if (descriptorUuid != null && descriptorUuid.equals(descriptor.getUuid().toString())) {
                    return descriptor;
                }
            }

            return null;
        } else throw new BluetoothMessageException("BLE is not supported");
    }

    /**
     * Uses the same status codes as characteristic stepping. For [D1,D2]: D1 gives 0 with D2, D2
     * gives 1 with no descriptor, and an unknown UUID gives -1. The service and characteristic are
     * passed through unchanged in every case.
     */
    private DescriptorResult findDescriptorWithNext(String descriptorUuid,
                                                    BluetoothGattService service,
                                                    BluetoothGattCharacteristic characteristic,
                                                    List<BluetoothGattDescriptor> descriptors)
            throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            for (int i = 0; i < descriptors.size(); i++) {
                if (descriptors.get(i).getUuid().toString().equals(descriptorUuid)) {
                    if (i + 1 < descriptors.size()) {
                        return new DescriptorResult(0, service, characteristic, descriptors.get(i + 1));
                    } else {
                        return new DescriptorResult(1, service, characteristic, null);
                    }
                }
            }

            return new DescriptorResult(-1, service, characteristic, null);
        } else throw new BluetoothMessageException("BLE is not supported");
    }

    /**
     * Returns null until the first connection-state callback.
     */
    BluetoothGatt getGatt() {
        return gatt;
    }


    void setClientIf(int clientIf) {
        this.clientIf = clientIf;
    }

    /**
     * Returns null when BLE was unavailable at construction.
     */
    BluetoothGattCallback getCallback() {
        return callback;
    }

    /**
     * Unlike locateCharacteristic, this returns the named characteristic itself. It returns null
     * on any miss, and the error log shows how far the lookup got: no gatt, no service, or no
     * characteristic.
     */
    BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String characteristicUuid)
            throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            if (gatt != null) {
                BluetoothGattService service = findService(serviceUuid);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = findCharacteristicIn(characteristicUuid, service.getCharacteristics());
                    if (characteristic != null) {
                        return characteristic;
                    }
                    Log.e(tag, "could not get characteristic for " + getClientIf() + ", " + serviceUuid + ", " + characteristicUuid);
                } else {
                    Log.e(tag, "could not get characteristic for " + getClientIf() + ", " + serviceUuid);
                }
            } else {
                Log.e(tag, "could not get characteristic for " + getClientIf());
            }

            return null;
        } else throw new BluetoothMessageException("BLE is not supported");
    }

    /**
     * Reuses getCharacteristic. When the service or characteristic is missing, two error lines are
     * logged, one from getCharacteristic and one from here. A missing gatt is caught first and
     * logs only once.
     */
    BluetoothGattDescriptor getDescriptor(String serviceUuid, String characteristicUuid,
                                          String descriptorUuid) throws BluetoothMessageException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleSupported) {
            if (gatt != null) {
                BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
                if (characteristic != null) {
                    BluetoothGattDescriptor descriptor = findDescriptorIn(descriptorUuid, characteristic.getDescriptors());
                    if (descriptor != null) {
                        return descriptor;
                    }
                    Log.e(tag, "could not get descriptor for " + getClientIf() + ", " + serviceUuid + ", " + characteristicUuid + ", " + descriptorUuid);
                } else {
                    Log.e(tag, "could not get descriptor for " + getClientIf() + ", " + serviceUuid + ", " + characteristicUuid);
                }
            } else {
                Log.e(tag, "could not get descriptor for " + getClientIf());
            }

            return null;
        } else throw new BluetoothMessageException("BLE is not supported");
    }


    /**
     * Read only when onServicesDiscovered fires. It must therefore be set before discovery
     * completes to affect that discovery's reports.
     */
    void setDiscoveryMode(int discoveryMode) {
        this.discoveryMode = discoveryMode;
    }

    /**
     * Result of locateCharacteristic. status 0 means characteristic holds the next entry, 1 means
     * the named entry was last, and -1 means a lookup failed. It is a non-static inner class, so
     * each result also refers to the client that made it.
     */
    class CharacteristicResult {
        int status;
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;

        CharacteristicResult(int status, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
            this.status = status;
            this.service = service;
            this.characteristic = characteristic;
        }

        public int getStatus() {
            return status;
        }

        public BluetoothGattService getService() {
            return service;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return characteristic;
        }
    }

    /**
     * Result of locateDescriptor, with the same status codes. characteristic is the exact owner of
     * the descriptor list, not a stepped entry, and all references are null when the service or
     * characteristic was not found.
     */
    class DescriptorResult {
        int status;
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;

        DescriptorResult(int status, BluetoothGattService service,
                         BluetoothGattCharacteristic characteristic,
                         BluetoothGattDescriptor descriptor) {
            this.status = status;
            this.service = service;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
        }

        public int getStatus() {
            return status;
        }

        public BluetoothGattService getService() {
            return service;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return characteristic;
        }

        public BluetoothGattDescriptor getDescriptor() {
            return descriptor;
        }
    }

    /**
     * Set only by the connection-state callback, so it is null before the first event.
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns 0 until setClientIf has been called.
     */
    int getClientIf() {
        return clientIf;
    }

    /**
     * Holds the raw state value from the Bluetooth stack's last connection-state event, or 0 if no
     * event has arrived.
     */
    int getConnectionState() {
        return connectionState;
    }

}

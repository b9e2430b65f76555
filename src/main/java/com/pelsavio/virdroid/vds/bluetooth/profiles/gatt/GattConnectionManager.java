package com.pelsavio.virdroid.vds.bluetooth.profiles.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.virdroid.vds.bluetooth.BluetoothModule;
import com.pelsavio.virdroid.vds.bluetooth.error.BluetoothMessageException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GATT connection manager
 */
public class GattConnectionManager implements BleScanListener {

	/** Debugging */
	private static final String TAG = GattConnectionManager.class.getSimpleName();

	private static GattConnectionManager instance = null;

	private VirtualBLEService virtualService;
	private boolean serviceBound = false;

	private BluetoothModule bluetoothCallback;

	private final Object lock = new Object();

	/** Binding to VirtualBLEService */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName component, IBinder service) {
			virtualService = ((VirtualBLEService.LocalBinder) service).getService();
			Log.d(TAG, "VirtualBLEService bound");
			// Scan callbacks from the service are routed back to this manager.
			virtualService.setListener(GattConnectionManager.this);
			// Set only after the listener is attached, so a bound service always reports to this
			// manager.
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			Log.d(TAG, "VirtualBLEService unbound");
			// The reference is cleared, so later scan requests log a warning. Calls that use the
			// service directly will throw, and the catch blocks in those methods handle it.
			serviceBound = false;
			virtualService = null;
		}
		
	};

	/**
	 * Client id to GATT client. An entry is added only when its connection reaches
	 * STATE_CONNECTED. It is removed only by closeConnection or resetConnections, so a
	 * disconnected client stays here until it is closed.
	 */
	private Map<Integer, BleGattClient> connections = new ConcurrentHashMap<Integer, BleGattClient>();

	private GattConnectionManager() {

	}

	/**
	 * Get the shared GATT connection manager and set its callback
	 * 
	 * @return the GATT connection manager
	 */
	public static GattConnectionManager getInstance(BluetoothModule callback) {

		// Lazily created, one shared instance. Every call replaces the callback, so replies go to
		// the module passed most recently.
		if (instance == null) {
			instance = new GattConnectionManager();
		}

		instance.setCallback(callback);
		return instance;
	}

	private void setCallback(BluetoothModule callback) {
		bluetoothCallback = callback;
	}

	public void start(Context context) {
		bindService(context);
	}
	
	private void bindService(Context context) {
		// Skips a second bind once the service is connected. serviceBound stays false until
		// onServiceConnected runs.
		if (!serviceBound) {
			Intent bleIntent = new Intent(context, VirtualBLEService.class);
			Log.d(TAG, "bind BLEService");
			context.bindService(bleIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbindService(Context context) {
		// The next start binds again, to the service as it is then.
		if (serviceBound) {
			context.unbindService(serviceConnection);
			serviceBound = false;
			virtualService = null;
		}
	}

	private BleGattClient getConnection(int clientID) {
		BleGattClient conn = null;

		// Returns null for an unknown id. An empty pool also logs an error, which is expected
		// before any connection has been made.
		if (connections != null && !connections.isEmpty()) {
			conn = connections.get(clientID);
		} else {
			Log.e(TAG, "GATT connection pool is empty");
		}

		return conn;
	}

	/**
	 * Keeps the first client stored for an id. A later client with the same id is ignored and not
	 * swapped in.
	 */
	private void addConnection(int clientID, BleGattClient conn) {
		// Serialises the lookup and put, so two connect callbacks for one id cannot both insert.
		synchronized (lock) {
			BleGattClient existing = getConnection(clientID);
			if (existing == null) {
				connections.put(clientID, conn);
			}
		}
	}

	private void removeConnection(int clientID) {
		BleGattClient conn = getConnection(clientID);
		if (conn == null) {
			Log.d(TAG, "connection of " + clientID + " does not exist in list");
		} else {
			connections.remove(Integer.valueOf(clientID));
			Log.d(TAG, "connection of " + clientID + " has been removed, " + connections.size() + " in the list");
		}
	}

	public void resetConnections() {
		try {
			// The map is a ConcurrentHashMap, so closeConnection removing entries while this loop
			// walks them does not throw. Each entry is disconnected before it is closed, and
			// clear() then drops anything still left.
			for (Map.Entry<Integer, BleGattClient> entry : connections.entrySet()) {
				BleGattClient conn = entry.getValue();
				// The device address and client id are read from each entry before it is
				// disconnected and closed.
				Log.d("VBT_CMD", "reset GATT connection : " + conn.getDevice().getAddress() + ", " + conn.getClientIf());
				disconnectDevice(conn.getDevice().getAddress(), conn.getClientIf());
				closeConnection(conn.getClientIf());
			}

			// Clears any entries the loop did not remove, for example when the client had no
			// BluetoothGatt to close.
			connections.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Let client receive BLE scan result
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// The raw scan record is forwarded unchanged.
		bluetoothCallback.sendLeDeviceFound(device.getAddress(), rssi, scanRecord);
	}

	/**
	 * Reply the callback of BLE scan start
	 */
	@Override
	public void onScanStarted() {
		Log.d(TAG, "BLE scan started");
		bluetoothCallback.sendLeScanStarted();
	}

	/**
	 * Reply the result of BLE scan stopped
	 */
	@Override
	public void onScanStopped() {
		Log.d(TAG, "BLE scan stopped");
		bluetoothCallback.sendLeScanFinished();
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		// ScanResult exists only from API 21. Any exception while unpacking a result, for example
		// a missing scan record, is logged and that result is dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				bluetoothCallback.sendLeDeviceFound(result.getDevice().getAddress(), result.getRssi(),
						result.getScanRecord().getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Log.w(TAG, "invalid Android SDK ver");
		}
	}

	@Override
	public void onScanError(int error) {
		// Scan errors are only logged. The module is not told.
		Log.d(TAG, "BLE scan failed : " + error);
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		// Batch results are counted in the log but not forwarded.
		Log.d(TAG, "BLE batch scan finished, result count = " + results.size());
	}

	/**
	 * Set BLE scan on
	 * 
	 * @param enable
	 *            BLE scan on
	 * @param filters
	 *            BLE advertisement filter
	 * @param settings
	 *            BLE scan settings
	 */
	public void startScan(boolean enable, List<ScanFilter> filters, ScanSettings settings) {
		// Binding completes asynchronously, so a request made before onServiceConnected is dropped
		// with a warning and is not retried.
		if (virtualService != null) {
			try {
				virtualService.setScanning(enable, filters, settings);
			} catch (BluetoothMessageException e) {
				e.printStackTrace();
			}
		} else {
			Log.w(TAG, "VirtualBLEService is null");
		}
	}

	/**
	 * Create a BLE connection with remote device
	 * 
	 * @param address
	 *            macAddress of remote device
	 * @param clientID
	 *            BLE client id
	 * @param isDirect
	 *            1 for a direct connection
	 * @param transport
	 *            GATT transport type
	 * @param context
	 *            App context
	 */
	public void openConnection(String address, int clientID, int isDirect, int transport, Context context) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null && conn.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
				// Its link is down: the old client is closed and a new one connects.
				closeConnection(clientID);
				conn = null;
			}
			if (conn == null) {
				// The new client is not stored here. It enters the pool through
				// onConnectionStateChanged once the service reports it connected.
				conn = new BleGattClient(context, this);
				conn.setClientIf(clientID);
				virtualService.connect(address, isDirect, transport, conn.getCallback());
			} else {
				Log.w(TAG, "connection of " + clientID + " already exists");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					bluetoothCallback.sendGattConnectionState(address, clientID, clientID,
							BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disconnect BLE connection with remote device
	 * 
	 * @param address
	 *            macAddress of remote device
	 * @param clientID
	 *            BLE client id
	 */
	public void disconnectDevice(String address, int clientID) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				virtualService.disconnect(conn.getGatt());
			} else {
				Log.w(TAG, "connection of " + clientID + " does not exist, reply disconnect successfully");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					bluetoothCallback.sendGattConnectionState(address, clientID, clientID,
							BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Close BLE client connection
	 * 
	 * @param clientID
	 *            BLE client id
	 */
	public void closeConnection(int clientID) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BluetoothGatt gatt = conn.getGatt();
				// The service close is skipped when there is no BluetoothGatt, but the entry is
				// removed in both cases.
				if (gatt != null) {
					virtualService.close(gatt);
				}

				removeConnection(clientID);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Request a connection priority for the BLE connection
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param connectionPriority
	 *            BLE connection priority
	 */
	public void requestConnectionPriority(int clientID, int connectionPriority) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				virtualService.requestConnectionPriority(conn.getGatt(), connectionPriority);
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Start discovering services provided by remote device
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param discoveryMode
	 *            discovery mode kept by the client; 1 also reports characteristics and descriptors
	 */
	public void discoverServices(int clientID, int discoveryMode) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				// The mode is stored on the client before discovery starts, so it is already in
				// place when results arrive.
				conn.setDiscoveryMode(discoveryMode);
				virtualService.discoverServices(conn.getGatt());
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Read the RSSI of remote device
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param address
	 *            macAddress of remote device
	 */
	public void readRemoteRssi(int clientID, String address) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				virtualService.readRemoteRssi(conn.getGatt(), address);
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Request an MTU for the BLE connection
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param mtu
	 *            requested MTU
	 */
	public void requestMtu(int clientID, int mtu) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				virtualService.requestMtu(conn.getGatt(), mtu);
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reply BLE connection state, and keep the client in the list once connected
	 * 
	 * @param address
	 *            macAddress of remote device
	 * @param status
	 *            GATT status
	 * @param state
	 *            BLE connection state
	 * @param client
	 *            BLE client
	 */
	public void onConnectionStateChanged(String address, BluetoothGatt gatt, int status, int state, BleGattClient client) {
		int clientIf = client.getClientIf();
        Log.d("VBT_CMD", "onConnectionStateChanged, status = " + status + ", newState = " + state);
        // Only the connected state adds the client. A disconnect is logged and forwarded but
        // leaves the entry in place, so a later closeConnection can still find its BluetoothGatt.
        if (state == BluetoothProfile.STATE_CONNECTED) {
        	Log.d(TAG, "connected, add client to list");
            addConnection(clientIf, client);
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d("VBT_CMD", "disconnected : " + clientIf);
        }

		// The reply always carries GATT_SUCCESS whatever the status argument is, and the client id
		// fills both id slots.
		bluetoothCallback.sendGattConnectionState(address, clientIf, clientIf, BluetoothGatt.GATT_SUCCESS, state);
	}

	/**
	 * Reply the result of readRemoteRssi
	 * 
	 * @param rssi
	 *            RSSI
	 * @param status
	 *            GATT status
	 * @param client
	 *            BLE client
	 */
	public void replyReadRssi(int rssi, int status, BleGattClient client) {
		int clientIf = client.getClientIf();
		String address = client.getDevice().getAddress();
		// The address comes from the client's own device, not from the request.
		bluetoothCallback.sendReadRssiResult(clientIf, status, rssi, address);
	}

	/**
	 * Reply the result of a reliable write
	 * 
	 * @param status
	 *            GATT status
	 * @param client
	 *            BLE client
	 */
	public void replyReliableWrite(int status, BleGattClient client) {
		int clientIf = client.getClientIf();
		// Forwards the status as a reliable-write result for this client.
		bluetoothCallback.sendReliableWriteResult(clientIf, status);
	}

	/**
	 * Reply that the search has completed
	 * 
	 * @param clientID
	 *            BLE client id
	 */
	public void replySearchCompleted(int clientID, BleGattClient client) {
		// Always reports search completed with status 0. The client argument is not used.
		bluetoothCallback.sendSearchCompleted(clientID, 0);
	}

	/**
	 * Reply the result of configMtu
	 * 
	 * @param status
	 *            GATT status
	 * @param mtu
	 *            configured MTU
	 */
	public void sendConfigMtuResult(int status, int mtu, BleGattClient client) {
		int clientIf = client.getClientIf();
		bluetoothCallback.sendConfigMtuResult(clientIf, status, mtu);
	}

	/**
	 * Reply the result of onCharacteristicChanged with the characteristic value
	 * 
	 * @param characteristic
	 *            changed characteristic
	 * @param client
	 *            BLE client
	 */
	public void replyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BleGattClient client) {
		int clientIf = client.getClientIf();
		String address = client.getDevice().getAddress();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			byte[] data = characteristic.getValue();
			int dataSize = 0;
			// A null value is forwarded as is, with size 0.
			if (data != null) {
				dataSize = data.length;
			}

			BluetoothGattService service = characteristic.getService();
			bluetoothCallback.sendCharChanged(clientIf, address, data, dataSize, service.getInstanceId(),
					service.getUuid().toString(), service.getType(), characteristic.getInstanceId(),
					characteristic.getUuid().toString());
		}
	}

	/**
	 * Reply the result of characteristic reading
	 * 
	 * @param gatt
	 *            GATT client
	 * @param characteristic
	 *            characteristic instance
	 * @param status
	 *            GATT status
	 * @param client
	 *            BLE client
	 */
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BleGattClient client) {
		int clientIf = client.getClientIf();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothGattService service = characteristic.getService();
			// A failed read may leave no value; it is sent as an empty one.
			byte[] value = characteristic.getValue() != null ? characteristic.getValue() : new byte[0];
			int size = value.length;
			bluetoothCallback.sendCharReadResult(clientIf, status, service.getInstanceId(),
					service.getUuid().toString(), service.getType(), characteristic.getInstanceId(),
					characteristic.getUuid().toString(), value, size);
		}
	}

	/**
	 * Reply the result of descriptor reading
	 * 
	 * @param gatt
	 *            GATT client
	 * @param descriptor
	 *            descriptor instance
	 * @param status
	 *            GATT status
	 * @param client
	 *            BLE client
	 */
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, BleGattClient client) {
		int clientIf = client.getClientIf();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
			BluetoothGattService service = characteristic.getService();
			// A failed read may leave no value; it is sent as an empty one.
			byte[] value = descriptor.getValue() != null ? descriptor.getValue() : new byte[0];
			int size = value.length;

			bluetoothCallback.sendDescReadResult(clientIf, status, service.getInstanceId(),
					service.getUuid().toString(), service.getType(), characteristic.getInstanceId(),
					characteristic.getUuid().toString(), descriptor.getUuid().toString(),
					value, size);
		}
	}

	/**
	 * Ask for characteristic detail
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param serviceUUID
	 *            UUID of service
	 * @param characteristicUUID
	 *            UUID of characteristic
	 * 
	 */
	public void readCharacteristic(int clientID, String serviceUUID, String characteristicUUID) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BluetoothGattCharacteristic characteristic = conn.getCharacteristic(serviceUUID, characteristicUUID);
				if (characteristic != null) {
					virtualService.readCharacteristic(conn.getGatt(), characteristic);
				}
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ask for descriptor detail
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param serviceUUID
	 *            UUID of service
	 * @param characteristicUUID
	 *            UUID of characteristic
	 * @param descriptorUUID
	 *            UUID of descriptor
	 */
	public void readDescriptor(int clientID, String serviceUUID, String characteristicUUID, String descriptorUUID) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BluetoothGattDescriptor desc = conn.getDescriptor(serviceUUID, characteristicUUID, descriptorUUID);
				if (desc != null) {
					virtualService.readDescriptor(conn.getGatt(), desc);
				}
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reply the next characteristic found after the given one, or search completed
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param serviceUUID
	 *            UUID of service
	 * @param characteristicUUID
	 *            UUID of characteristic
	 */
	public void searchCharacteristic(int clientID, String serviceUUID, String characteristicUUID) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BleGattClient.CharacteristicResult result = conn.locateCharacteristic(serviceUUID, characteristicUUID);
				// Status 0 means a characteristic was found and 1 means the search is done. Any
				// other value also ends the search, so every path except a found result or an
				// exception sends search completed.
				if (result.getStatus() == 0) {
					Log.w(TAG, "get characteristic OK, reply characteristic info");
					BluetoothGattService service = result.getService();
					// The service and characteristic instance ids used here need API 18. Below
					// that, a found result sends no reply at all.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						bluetoothCallback.sendGattChar(clientID, service.getInstanceId(), service.getUuid().toString(),
								service.getType(), result.getCharacteristic().getUuid().toString(),
								result.getCharacteristic().getInstanceId(), result.getCharacteristic().getProperties());
					}
				} else if (1 == result.getStatus()) {
					Log.w(TAG, "get characteristic done, reply search completed");
					bluetoothCallback.sendSearchCompleted(clientID, 0);
				} else {
					Log.w(TAG, "get characteristic error, reply search completed");
					bluetoothCallback.sendSearchCompleted(clientID, 0);
				}
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
				// A missing connection still ends the search, so the caller is not left waiting
				// for a result.
				bluetoothCallback.sendSearchCompleted(clientID, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reply the next descriptor found after the given one, or search completed
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param serviceUUID
	 *            UUID of service
	 * @param characteristicUUID
	 *            UUID of characteristic
	 * @param descriptorUUID
	 *            UUID of descriptor
	 */
	public void searchDescriptor(int clientID, String serviceUUID, String characteristicUUID, String descriptorUUID) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BleGattClient.DescriptorResult result = conn.locateDescriptor(serviceUUID, characteristicUUID, descriptorUUID);
				// Same status codes as searchCharacteristic: 0 replies the descriptor, 1 or
				// anything else ends the search.
				if (result.getStatus() == 0) {
					Log.w(TAG, "get descriptor OK, reply descriptor info");
					BluetoothGattService service = result.getService();
					BluetoothGattCharacteristic characteristic = result.getCharacteristic();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						bluetoothCallback.sendGattDescriptor(clientID, service.getInstanceId(), service.getUuid().toString(),
								service.getType(), characteristic.getUuid().toString(), characteristic.getInstanceId(),
								result.getDescriptor().getUuid().toString(), 0);
					}
				} else if (1 == result.getStatus()) {
					Log.w(TAG, "get descriptor done, reply search completed");
					bluetoothCallback.sendSearchCompleted(clientID, 0);
				} else {
					Log.w(TAG, "get descriptor error, reply search completed");
					bluetoothCallback.sendSearchCompleted(clientID, 0);
				}
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
				bluetoothCallback.sendSearchCompleted(clientID, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Set notification of a characteristic
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param serviceUUID
	 *            UUID of service
	 * @param characteristicUUID
	 *            UUID of characteristic
	 * @param descriptorUUID
	 *            UUID of descriptor
	 * @param enable
	 *            notification setting
	 */
	public void setCharacteristicNotification(int clientID, String serviceUUID, String characteristicUUID,
			String descriptorUUID, int enable) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BluetoothGattCharacteristic characteristic = conn.getCharacteristic(serviceUUID, characteristicUUID);
				if (characteristic != null) {
					virtualService.setCharacteristicNotification(conn.getGatt(), characteristic, enable);
				} else {
					Log.e(TAG, "characteristic " + characteristicUUID + " does not exist, return failure");
				}
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reply the result of characteristic writing
	 * 
	 * @param gatt
	 *            GATT client
	 * @param characteristic
	 *            characteristic instance
	 * @param status
	 *            GATT status
	 * @param client
	 *            BLE client
	 */
	public void replyCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BleGattClient client) {
		int clientIf = client.getClientIf();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothGattService service = characteristic.getService();
			bluetoothCallback.sendCharWriteResult(clientIf, status, service.getInstanceId(), service.getUuid()
					.toString(), service.getType(), characteristic.getInstanceId(), characteristic.getUuid().toString());
		}
	}

	/**
	 * Reply the result of descriptor writing
	 * 
	 * @param gatt
	 *            GATT client
	 * @param descriptor
	 *            descriptor instance
	 * @param status
	 *            GATT status
	 * @param client
	 *            BLE client
	 */
	public void replyDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, BleGattClient client) {
		int clientIf = client.getClientIf();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
			BluetoothGattService service = characteristic.getService();
			bluetoothCallback.sendDescWriteResult(clientIf, status, service.getInstanceId(),
					service.getUuid().toString(), service.getType(), characteristic.getInstanceId(),
					characteristic.getUuid().toString(), descriptor.getUuid().toString());
		}
	}

	/**
	 * Reply a found GATT service
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param status
	 *            GATT status
	 * @param serviceInstanceID
	 *            instance id of service
	 * @param uuid
	 *            UUID of service
	 * @param type
	 *            type of service
	 */
	public void replyGattService(BluetoothGatt gatt, int clientID, int status, int serviceInstanceID, String uuid, int type, BleGattClient client) {
		// Forwards the given client id, not the id stored on the client object.
		bluetoothCallback.sendGattService(clientID, status, serviceInstanceID, uuid, type);
	}

	/**
	 * Reply a found descriptor
	 * 
	 * @param service
	 *            service of the descriptor
	 * @param characteristic
	 *            characteristic of the descriptor
	 * @param descriptor
	 *            descriptor instance
	 * @param client
	 *            BLE client
	 */
	public void replyDescriptorProperties(BluetoothGattService service, BluetoothGattCharacteristic characteristic,
			BluetoothGattDescriptor descriptor, BleGattClient client) {
		int clientIf = client.getClientIf();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bluetoothCallback.sendGattDescriptor(clientIf, service.getInstanceId(), service.getUuid().toString(), service.getType(),
					characteristic.getUuid().toString(), characteristic.getInstanceId(),
					descriptor.getUuid().toString(), 0);
		}
	}

	/**
	 * Reply a found characteristic with its properties
	 * 
	 * @param service
	 *            service of the characteristic
	 * @param characteristic
	 *            characteristic instance
	 * @param client
	 *            BLE client
	 */
	public void replyCharacteristicProperties(BluetoothGattService service, BluetoothGattCharacteristic characteristic, BleGattClient client) {
		int clientIf = client.getClientIf();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bluetoothCallback.sendGattChar(clientIf, service.getInstanceId(), service.getUuid().toString(), service.getType(),
					characteristic.getUuid().toString(), characteristic.getInstanceId(), characteristic.getProperties());
		}
	}

	/**
	 * Ask for writing descriptor
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param serviceUUID
	 *            UUID of service
	 * @param characteristicUUID
	 *            UUID of characteristic
	 * @param descUUID
	 *            UUID of descriptor
	 * @param descriptorValue
	 *            descriptor value
	 * @param length
	 *            value length, not used
	 */
	public void writeDescriptor(final int clientID, String serviceUUID, String characteristicUUID,
			String descUUID, byte[] descriptorValue, int length) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BluetoothGattDescriptor descriptor = conn.getDescriptor(serviceUUID, characteristicUUID, descUUID);
				if (descriptor != null) {
					virtualService.writeDescriptor(conn.getGatt(), descriptor, descriptorValue);
				} else {
					Log.e(TAG, "descriptor " + descUUID + " does not exist, return failure");
				}
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ask for writing characteristic
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param serviceUUID
	 *            UUID of service
	 * @param characteristicUUID
	 *            UUID of characteristic
	 * @param value
	 *            characteristic value
	 * @param length
	 *            value length, not used
	 */
	public void writeCharacteristic(final int clientID, String serviceUUID, String characteristicUUID, byte[] value, int length) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BluetoothGattCharacteristic characteristic = conn.getCharacteristic(serviceUUID, characteristicUUID);
				if (characteristic != null) {
					// The client's lock goes with the write, so the service can coordinate with
					// that client's callbacks.
					virtualService.writeCharacteristic(conn.getGatt(), characteristic, value, conn.lock);
				} else {
					Log.e(TAG, "characteristic " + characteristicUUID + " does not exist, return failure");
				}
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * End executing reliable writes
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param execute
	 *            1 executes the queued writes, 0 aborts them
	 */
	public void endReliableWrite(int clientID, int execute) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				BluetoothDevice gattDevice = conn.getDevice();
				// The client's device is passed along with the GATT handle.
				virtualService.endReliableWrite(conn.getGatt(), execute, gattDevice);
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Begin executing reliable writes
	 * 
	 * @param clientID
	 *            BLE client id
	 * @param address
	 *            macAddress of remote device
	 */
	public void beginReliableWrite(int clientID, String address) {
		try {
			BleGattClient conn = getConnection(clientID);
			if (conn != null) {
				virtualService.beginReliableWrite(conn.getGatt());
			} else {
				Log.d(TAG, "connection of " + clientID + " does not exist, return failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}

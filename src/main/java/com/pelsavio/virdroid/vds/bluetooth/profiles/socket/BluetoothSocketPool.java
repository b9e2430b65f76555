/*
 * Process-wide registry that maps integer slot ids to socket threads and holds the module and data
 * channel it hands to each thread it registers. The synchronized methods lock this object, which
 * is INSTANCE, so they exclude each other and the synchronized(INSTANCE) blocks. Clients and
 * servers are started here but not registered; registration happens only through addConnection.
 * setChannel and setDataChannel must come before threads are started or added, since a thread
 * keeps only the reference current at that moment.
 */
package com.pelsavio.virdroid.vds.bluetooth.profiles.socket;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.pelsavio.virdroid.vds.bluetooth.BluetoothDataChannel;
import com.pelsavio.virdroid.vds.bluetooth.BluetoothModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothSocketPool {

	private static final String TAG = BluetoothSocketPool.class.getSimpleName();
	private static final BluetoothSocketPool INSTANCE = new BluetoothSocketPool();

	private Map<Integer, BluetoothSocketThread> connections;
	private BluetoothModule channel;
	private BluetoothDataChannel dataChannel;

	private BluetoothSocketPool() {
		connections = new HashMap<Integer, BluetoothSocketThread>();
	}

	public static BluetoothSocketPool getInstance() {
		return INSTANCE;
	}

	public synchronized BluetoothSocketThread getConnection(int slotId) {
		if (null != connections && !connections.isEmpty()) {
			for (Map.Entry<Integer, BluetoothSocketThread> entry : connections.entrySet()) {
				// The Integer key is compared by value with the autoboxed slotId. An empty pool or
				// an absent slot returns null.
				if (entry.getKey().equals(slotId)) {
					return entry.getValue();
				}
			}
		} else {
			Log.e(TAG, "connection pool is empty");
			return null;
		}
		Log.e(TAG, "SPP is not found in connection pool");
		return null;
	}

	public BluetoothSocketThread getConnectionByAddress(String address) {
		synchronized (INSTANCE) {
			if (null != connections && !connections.isEmpty()) {
				for (Map.Entry<Integer, BluetoothSocketThread> entry : connections.entrySet()) {
					// Matches on the connected device's MAC from getAddress, not on the thread's
					// address field, so threads with no device never match.
					String threadAddress = entry.getValue().getAddress();
					if (null != threadAddress && threadAddress.equals(address)) {
						return entry.getValue();
					}
				}
			} else {
				Log.e(TAG, "connection pool is empty");
				return null;
			}
			Log.e(TAG, "SPP is not found in connection pool");
			return null;
		}
	}

	public void addConnection(int slotId, BluetoothSocketThread connection) {
		synchronized (INSTANCE) {
			// An occupied slot keeps its existing thread and the new one is dropped without
			// notice. The nested getConnection lock is reentrant on the same object.
			if (null == getConnection(slotId)) {
				connection.setChannel(channel);
				connection.setDataChannel(dataChannel);
				connections.put(slotId, connection);
				return;
			}
		}
	}

	/**
	 * The thread is not added to the pool here. address becomes its remoteAddress and uuidString
	 * becomes its address. It fetches the data channel from the pool once connected.
	 */
	public void startClient(int slotId, String address, String uuidString, UUID uuid, boolean secure, BluetoothDevice device) {
		RfcommClientThread client = new RfcommClientThread(slotId, address, uuidString, uuid, secure, device);
		client.setChannel(channel);
		client.startConnection();
	}

	public void startServer(int slotId, String address, UUID uuid, boolean secure, String serviceName) {
		RfcommServerThread server = new RfcommServerThread(slotId, address, uuid, secure, serviceName);
		server.setChannel(channel);
		server.startConnection();
	}

	public void setChannel(BluetoothModule channel) {
		this.channel = channel;
	}

	public void setDataChannel(BluetoothDataChannel dataChannel) {
		this.dataChannel = dataChannel;
	}

	public BluetoothDataChannel getDataChannel() {
		return this.dataChannel;
	}

	public WeakReference<BluetoothSocketThread> removeConnection(int slotId) {
		synchronized (INSTANCE) {
			if (null != connections && !connections.isEmpty()) {
				for (Map.Entry<Integer, BluetoothSocketThread> entry : connections.entrySet()) {
					if (entry.getKey().equals(slotId)) {
						// Returning right after remove means the iteration never continues over
						// the changed map.
						WeakReference<BluetoothSocketThread> returnValue = new WeakReference<BluetoothSocketThread>(entry.getValue());
						connections.remove(entry.getKey());
						return returnValue;
					}
				}
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Takes the given thread out of the pool, whatever slot holds it.
	 */
	public void removeConnection(BluetoothSocketThread connection) {
		synchronized (INSTANCE) {
			// Removes only the first slot whose value equals this thread.
			connections.values().remove(connection);
		}
	}

	public synchronized void closeAll() {
		for (Map.Entry<Integer, BluetoothSocketThread> entry : connections.entrySet()) {
			// Closing a thread's socket makes its blocking read throw, and readData then sets
			// state to 0, which ends that thread's loop.
			entry.getValue().closeStreams();
		}
		connections.clear();
	}

	public void stopServer(int slotId) {
		RfcommServerThread server = (RfcommServerThread) getInstance().getConnection(slotId);
		if (null != server) {
			// Only the listening socket is closed, which makes a pending accept throw so run moves
			// to its cleanup. An accepted connection's streams stay open.
			server.closeServerSocket();
		}
	}
}

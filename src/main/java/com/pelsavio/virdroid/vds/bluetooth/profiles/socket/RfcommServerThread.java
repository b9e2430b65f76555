/*
 * Listening RFCOMM endpoint that accepts a single incoming connection on its own thread. run
 * registers with the module, opens a secure or insecure listening socket on the default adapter,
 * reports listening and then blocks in accept. Once a peer connects it records the remote device,
 * reports connected, and reads in a loop, forwarding each chunk through the data channel until
 * state leaves 1. Closing the server socket while accept waits ends run through its exception
 * path, and the finally block removes the slot and reports the last state.
 */
package com.pelsavio.virdroid.vds.bluetooth.profiles.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.util.Log;

import com.pelsavio.virdroid.vds.bluetooth.error.BluetoothLogException;

import java.io.IOException;
import java.util.UUID;

public class RfcommServerThread extends BluetoothSocketThread {

	private final String TAG = RfcommServerThread.class.getSimpleName();
	private BluetoothServerSocket serverSocket;
	private BluetoothAdapter adapter;
	private UUID uuid;
	private String serviceName;
	private String remoteAddress;
	private int state = 0;
	private int slotId;

	public RfcommServerThread(int slotId, String address, UUID uuid, boolean secure, String serviceName) {
		super();
		this.slotId = slotId;
		this.address = address;
		this.uuid = uuid;
		this.secure = secure;
		this.serviceName = serviceName;
		this.closedByUser = false;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public void startConnection() {
		this.start();
	}

	@Override
	public void setSlotId(int slotID) {
		this.slotId = slotID;
	}

	@Override
	public void write(byte[] data) {
		try {
			if (null != outputStream) {
				outputStream.write(data);
			} else {
				Log.w(TAG, "Bluetooth outputStream is null");
			}
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}

	@Override
	public void closeStreams() {
		try {
			if (null != outputStream) {
				outputStream.close();
			}
			if (null != inputStream) {
				inputStream.close();
			}
			if (null != socket) {
				socket.close();
			}
			// The listening socket is closed too, so this also stops a thread still waiting in
			// accept.
			closeServerSocket();
			if (closedByUser) {
				state = 0;
			} else {
				state = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void readData() {
		try {
			byte[] data = new byte[1024];
			int bytes = inputStream.read(data);
			if (bytes != -1) {
				// Unlike the client, a missing data channel only drops the chunk, and reading
				// continues.
				if (null != dataChannel) {
					dataChannel.sendData(remoteAddress, slotId, data, bytes);
				} else {
					Log.e(TAG, "vbd is null");
				}
			}
			else {
				Log.e(TAG, "real Bluetooth receive bytes error");
				// End of stream ends the read loop in run.
				state = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = 0;
		}
	}

	public void closeServerSocket() {
		try {
			if (null != serverSocket) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			// Registers before listening, unlike the client, which registers only after
			// connecting.
			channel.attachConnectionCallback(slotId, this);

			// With no adapter, serverSocket stays null and run goes straight to cleanup.
			if (null != adapter) {
				if (secure) {
					serverSocket = adapter.listenUsingRfcommWithServiceRecord(serviceName, uuid);
				} else {
					serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(serviceName, uuid);
				}
			}

			// After listening is reported, accept blocks until a peer connects; closing
			// serverSocket makes it throw.
			if (null != serverSocket) {
				channel.sendServerListenState(this.slotId,1);
				// notify virtual Bluetooth that real Bluetooth listening success

				socket = serverSocket.accept();
				if (null != socket) {
					device = socket.getRemoteDevice();
					// remoteAddress stays null until this point, so a listen that never connects
					// reports a null address in cleanup.
					remoteAddress = device.getAddress();
					outputStream = socket.getOutputStream();
					state = 1;
					channel.sendSocketConnectionState(slotId, remoteAddress, this.address, state);

					setDataChannel(BluetoothSocketPool.getInstance().getDataChannel());
					while (state == 1) {
						inputStream = socket.getInputStream();
						if (null != inputStream) {
							readData();
						} else {
							Log.w(TAG, "input stream is null");
						}
					}
				} else {
					Log.e(TAG, "remote connection failed, notify virtual Bluetooth stop listening");
					channel.sendServerListenState(this.slotId,0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!closedByUser) {
				closeStreams();
				channel.disconnectDevice(remoteAddress);
			}
			channel.removeConnection(slotId);
			try {
				channel.sendSocketConnectionState(slotId, remoteAddress, this.address, state);
			} catch (BluetoothLogException e) {
				e.log();
				e.printStackTrace();
			}
		}
	}
}

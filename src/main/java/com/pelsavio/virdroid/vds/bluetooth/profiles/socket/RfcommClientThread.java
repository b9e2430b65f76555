/*
 * Outgoing RFCOMM connection that runs on its own thread. The constructor builds a socket for the
 * service UUID on the given device. run connects, reports the state to the module, registers
 * through attachConnectionCallback and then reads until state leaves 1, forwarding each chunk
 * through the data channel. write sends bytes straight to the socket's output stream. However run
 * ends, its finally block removes the slot through the module and reports the final state: 0 after
 * a normal end or a user close, -1 when it closed the streams itself.
 */
package com.pelsavio.virdroid.vds.bluetooth.profiles.socket;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.pelsavio.virdroid.vds.bluetooth.error.BluetoothLogException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class RfcommClientThread extends BluetoothSocketThread {

	private static final String TAG = RfcommClientThread.class.getSimpleName();
	private UUID uuid;
	private String remoteAddress;
	private OutputStream clientOutputStream;
	private InputStream clientInputStream;
	/**
	 * 0 means idle or ended, 1 connected, and -1 torn down by closeStreams without a user close.
	 */
	private int state = 0;
	private int slotId;
	private boolean clientSecure;

	public RfcommClientThread(int slotId, String remoteAddress, String address, UUID uuid, boolean secure, BluetoothDevice device) {
		super();

		this.slotId = slotId;
		this.remoteAddress = remoteAddress;
		this.address = address;
		this.uuid = uuid;
		this.clientSecure = secure;
		this.closedByUser = false;
		this.device = device;

		try {
			if (this.clientSecure) {
				socket = this.device.createRfcommSocketToServiceRecord(this.uuid);
			} else {
				socket = this.device.createInsecureRfcommSocketToServiceRecord(this.uuid);
			}

		} catch (Exception e) {
			// A failure leaves socket null, so run skips straight to its cleanup and reports the
			// failure.
			e.printStackTrace();
		}
	}

	@Override
	public void startConnection() {
		this.start();
	}

	@Override
	public void setSlotId(int slotId) {
		this.slotId = slotId;
	}

	@Override
	public void write(byte[] data) {
		try {
			if (null != clientOutputStream) {
				clientOutputStream.write(data);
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
			if (null != clientOutputStream) {
				clientOutputStream.close();
			}
			if (null != clientInputStream) {
				clientInputStream.close();
			}
			if (null != socket) {
				socket.close();
			}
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
			// Each read forwards at most 1024 bytes; a 300-byte read forwards exactly 300. An
			// exception or the end of the stream sets state to 0, which ends the loop in run.
			byte[] data = new byte[1024];
			int bytes = clientInputStream.read(data);
			if (bytes != -1) {
				dataChannel.sendData(remoteAddress, slotId, data, bytes);
			} else {
				state = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = 0;
		}
	}

	@Override
	public void run() {
		try {
			if (socket != null) {
				if (!socket.isConnected()) {
					// Blocks until the link is up or throws, which goes straight to cleanup.
					socket.connect();
				}
				clientOutputStream = socket.getOutputStream();
				state = 1;
				channel.sendSocketConnectionState(slotId, remoteAddress, address, state);

				// Taken from the pool at this point, because startClient never gives the thread a
				// data channel.
				setDataChannel(BluetoothSocketPool.getInstance().getDataChannel());
				channel.attachConnectionCallback(slotId, this);
				while (state == 1) {
					clientInputStream = socket.getInputStream();
					if (null != clientInputStream) {
						readData();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A user close skips closing and disconnecting here and reports state as it was last
			// set.
			if (!closedByUser) {
				closeStreams();
				channel.disconnectDevice(remoteAddress);
			}
			channel.removeConnection(slotId);
			try {
				channel.sendSocketConnectionState(slotId, remoteAddress, address, state);
			} catch (BluetoothLogException e) {
				e.log();
				e.printStackTrace();
			}
		}
	}
}

/*
 * Base type for the pooled RFCOMM connection threads. It holds the socket, the streams and the
 * module and data channel references, and leaves connecting, reading, writing and closing as
 * no-ops for RfcommClientThread and RfcommServerThread to override.
 */
package com.pelsavio.virdroid.vds.bluetooth.profiles.socket;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pelsavio.virdroid.vds.bluetooth.BluetoothDataChannel;
import com.pelsavio.virdroid.vds.bluetooth.BluetoothModule;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSocketThread extends Thread {

	private static final String TAG = BluetoothSocketThread.class.getSimpleName();

	/**
	 * Well-known Serial Port Profile service UUID.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	protected BluetoothSocket socket;
	protected BluetoothDevice device;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected boolean secure;
	protected boolean closedByUser;
	protected String address;

	protected BluetoothModule channel;
	protected BluetoothDataChannel dataChannel;

	@Override
	public void run() {

	}

	public void startConnection() {

	}

	public void setSlotId(int slotId) {

	}

	public void setChannel(BluetoothModule channel) {
		this.channel = channel;
	}

	public void setDataChannel(BluetoothDataChannel dataChannel) {
		this.dataChannel = dataChannel;
	}

	public void setClosedByUser(boolean closedByUser) {
		this.closedByUser = closedByUser;
	}

	public void write(byte[] data) {

	}

	public void closeStreams() {

	}

	public void readData() {

	}

	public String getAddress() {
		// Gives the remote device's MAC, or null before a device is known, as for a server thread
		// still waiting in accept.
		return null != device ? device.getAddress() : null;
	}
}

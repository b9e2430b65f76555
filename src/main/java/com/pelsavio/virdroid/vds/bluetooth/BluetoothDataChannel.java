/*
 * Bridges RFCOMM byte streams and the virtual device message channel named by getChannelName. Each
 * incoming JSON message is decoded into a pool slot id and a Base64 payload. The bytes are then
 * written to the socket thread in that slot of the shared BluetoothSocketPool. Socket threads call
 * sendData to wrap the bytes they read in the same JSON form and send them out on the slot given
 * to onOpen. onOpen must run before any message is handled, because it sets connectionPool and
 * registers this channel with the pool.
 */
package com.pelsavio.virdroid.vds.bluetooth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;
import com.pelsavio.virdroid.vds.bluetooth.profiles.socket.BluetoothSocketPool;
import com.pelsavio.virdroid.vds.bluetooth.profiles.socket.BluetoothSocketThread;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.BTDataUser;

public class BluetoothDataChannel extends AbstractVirtualDevice {

	private static final String TAG = BluetoothDataChannel.class.getSimpleName();
	/**
	 * Message channel slot from onOpen, or -1 while closed. It is separate from the per-connection
	 * callback ids that messages carry.
	 */
	private int slotId = -1;

	private BluetoothSocketPool connectionPool;

	private Context context = null;

	public BluetoothDataChannel(Context c) {
		context = c;
	}

	private void dispatchMessage(String msg) {
		BTDataUser data = new Gson().fromJson(msg, BTDataUser.class);
		if (null == data) {
			Log.d(TAG, "user data error, callback");
			return;
		}
		String address = data.getMac_address();
		int slotID = data.getCallback_id();
		String dataStream = data.getData();

		Log.d(TAG, "address send to = " + address + " slotID = " + slotID);

		// The module is only checked for null here; its value is not used further.
		BluetoothModule bluetoothModule = (BluetoothModule) VirtualDeviceManager.getInstance(context).getDeviceByName(BluetoothModule.getModuleName());
		if (null != bluetoothModule) {
			BluetoothSocketThread socketThread = connectionPool.getConnection(slotID);
			if (null != socketThread) {
				// Pointing the thread at this channel makes the bytes it reads next go back out
				// through sendData.
				socketThread.setDataChannel(this);
				byte[] payload = Base64.decode(dataStream, Base64.NO_WRAP);
				socketThread.write(payload);
			} else {
				Log.w(TAG, "could not find real Bluetooth device of " + address);
			}
		} else {
			Log.w(TAG, "vbc is null");
		}
	}

	public static String getChannelName() {
		return "bt-data";
	}

	@Override
	public void onOpen(int slotId) {
		this.slotId = slotId;
		connectionPool = BluetoothSocketPool.getInstance();
		connectionPool.setDataChannel(this);
		Log.d(TAG, "Virtual bluetooth data channel opened");
	}

	public void sendData(String addr, int slotID, byte[] data, int len) {
		if (null == data || null == addr || -1 == slotID) {
			Log.d(TAG, "mac Address = " + addr + ", callback ID = " + slotID);
			return;
		}
		// Only the first len bytes are encoded, so a 1024-byte buffer holding a 300-byte read
		// yields 400 Base64 characters.
		String dataStream = Base64.encodeToString(data, 0, len, Base64.NO_WRAP);

		BTDataUser userData = new BTDataUser();
		userData.setMac_address(addr);
		userData.setCallback_id(slotID);
		userData.setData(dataStream);

		VdsMessageSender.sendMessage(slotId, userData.toJson());
	}

	@Override
	public boolean handleMessage(int slotId, String msg) {
		boolean handled = false;
		if (msg != null) {
			dispatchMessage(msg);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onClose(int slotId) {
		this.slotId = -1;
	}
}

package com.pelsavio.virdroid.vds.bluetooth.error;

/**
 * The text is kept in its own field, so getMessage() returns null.
 */
public class BluetoothMessageException extends Exception {

	private static final String TAG = BluetoothMessageException.class.getSimpleName();
	private String message;

	public BluetoothMessageException(String msg) {
		message = msg;
	}
}

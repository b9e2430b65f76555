package com.pelsavio.virdroid.vds.bluetooth.error;

/**
 * The text is the exception's message, so getMessage() and the stack trace show it.
 */
public class BluetoothMessageException extends Exception {

	private static final String TAG = BluetoothMessageException.class.getSimpleName();

	public BluetoothMessageException(String msg) {
		super(msg);
	}
}

/*
 * Checked exception that keeps its text privately instead of as the exception message; log()
 * writes it at error level.
 */
package com.pelsavio.virdroid.vds.bluetooth.error;

import android.util.Log;

public class BluetoothLogException extends Exception {

	private static final String TAG = BluetoothLogException.class.getSimpleName();
	private String message;

	public BluetoothLogException(String msg) {
		message = msg;
	}

	public void log() {
		Log.e(TAG, message);
	}
}

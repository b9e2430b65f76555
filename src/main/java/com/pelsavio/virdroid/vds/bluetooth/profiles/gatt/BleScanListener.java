/*
 * Receives BLE scan events: start and stop, error codes, single and batched results from the newer
 * scanner, and legacy per-device results with RSSI and raw record bytes.
 */
package com.pelsavio.virdroid.vds.bluetooth.profiles.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.List;

public interface BleScanListener {

	public void onScanStarted();

	public void onScanError(int errorCode);

	public void onScanResult(int callbackType, ScanResult result);

	public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

	public void onBatchScanResults(List<ScanResult> results);

	public void onScanStopped();

}

/*
 * Runs as a bound Android service that scans for BLE devices and passes GATT operations on to the
 * platform APIs. onCreate takes the default adapter, and onBind builds the scan callback that
 * suits the SDK level: the scanner-based one from API 21, the adapter-based one on API 18 to 20.
 * setListener must be called before scanning, because both callbacks forward each event to the
 * listener without a null check. The GATT methods pass each request to the given BluetoothGatt
 * after an SDK and BLE-feature check, and throw BluetoothMessageException when that check fails;
 * their outcomes reach callers through the BluetoothGattCallback handed to connect.
 */
package com.pelsavio.virdroid.vds.bluetooth.profiles.gatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.virdroid.vds.bluetooth.error.BluetoothMessageException;

import java.util.List;

public class VirtualBLEService extends Service{

	private static final String TAG = VirtualBLEService.class.getSimpleName();
	
	/**
	 * Lets clients bound in the same process call the service's package-private methods directly
	 * on the returned instance.
	 */
	class LocalBinder extends Binder {
        public VirtualBLEService getService() {
            return VirtualBLEService.this;
        }
    }
    
    /**
     * Created once per service instance, so every onBind returns the same binder.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Single receiver for scan events; setListener replaces it, and the callbacks read it at the
     * moment each event arrives.
     */
    private BleScanListener listener = null;
    /**
     * Set only in onBind on API 21 and up; startScan and stopScan pass it to the scanner, so
     * binding must happen before scanning.
     */
    private ScanCallback scanCallback;
    /**
     * Set only in onBind on API 18 to 20, where the adapter's legacy scan methods are used instead
     * of the scanner.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
	
	@Override
    public void onCreate() {
        super.onCreate();
        
		// Is null on hardware without Bluetooth; connect checks for that case before it uses the
		// adapter.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onBind");
        if(bundle!=null){
            Log.d("service", "onBind with extra");
        }
        Log.d(TAG, "VirtualBLEService onStartCommand : "+Build.VERSION.SDK_INT );

			// Without the BLE feature neither callback is built, yet the binder is still returned.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Each override calls super first and then forwards the same arguments to the
					// listener, so callback types, results and failure codes keep their platform
					// meaning.
					scanCallback = new ScanCallback() {
						@Override
						public void onBatchScanResults(List<ScanResult> results) {
							super.onBatchScanResults(results);
							listener.onBatchScanResults(results);
						}

						@Override
						public void onScanFailed(int errorCode) {
							super.onScanFailed(errorCode);
							listener.onScanError(errorCode);
						}

						@Override
						public void onScanResult(int callbackType, ScanResult result) {
							super.onScanResult(callbackType, result);
							listener.onScanResult(callbackType, result);
						}
					};
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// The legacy callback hands over the device, its RSSI and the raw advertising
					// record bytes for each advertisement seen.
					leScanCallback = new BluetoothAdapter.LeScanCallback(){
						@Override
						public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
							listener.onLeScan(device, rssi, scanRecord);
						}
					};
				} else {
					Log.e(TAG, "BLE is not supported");
					// The exception is thrown and caught at once, so its only effect is a printed
					// stack trace, and binding goes on.
					try {
						throw new BluetoothMessageException("BLE is not supported");
					} catch (BluetoothMessageException e) {
						e.printStackTrace();
					}
				}
			}

          return binder;
    }
    
    
   private void stopScan(){
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// getBluetoothLeScanner returns null while Bluetooth is off; in that case there is no
			// running scan to stop and the call is skipped.
			BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
			if ( scanner != null ) {
				scanner.stopScan(scanCallback);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if ( bluetoothAdapter != null ) {
				// Must be given the same callback object that started the scan, which is why the
				// one field is reused.
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		} else {
			Log.e(TAG, "BLE is not supported");
			try {
				throw new BluetoothMessageException("BLE is not supported");
			} catch (BluetoothMessageException e) {
				e.printStackTrace();
			}
		}
		
	}
	
   private void startScan(List<ScanFilter> filters , ScanSettings settings){

 	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
 		 BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
 		  if ( scanner != null ) {
 			  // Filters apply only when settings are given; with null settings the scan runs
 			  // unfiltered with default settings, whatever the filter list holds.
 			  if (settings != null)
 				  scanner.startScan(filters, settings, scanCallback);
 			  else 
 				  scanner.startScan(scanCallback);
 		  }
 	  } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
 		  if ( bluetoothAdapter != null ) {
 			  // The legacy API takes no filters or settings, so both arguments are ignored on API
 			  // 18 to 20.
 			  bluetoothAdapter.startLeScan(leScanCallback);
 		  }
 	  } else {
 		  Log.e(TAG, "BLE is not supported");
 		  try {
 			  throw new BluetoothMessageException("BLE is not supported");
 		  } catch (BluetoothMessageException e) {
 			  e.printStackTrace();
 		  }
 	  }
   }
	
	/**
	 * Call before setScanning, which notifies the listener directly after starting or stopping.
	 */
	void setListener(BleScanListener scanListener){
		listener = scanListener;
		return;
	}

	void connect(String address, int autoConnectMode, int transport, BluetoothGattCallback callback) throws BluetoothMessageException {
		boolean autoConnectFlag = true;
		if (bluetoothAdapter == null) {
			throw new BluetoothMessageException("Bluetooth is not supported");
		}
		// getRemoteDevice accepts only upper-case hex addresses, so "aa:bb:cc:dd:ee:ff" is turned
		// into "AA:BB:CC:DD:EE:FF" first; a malformed address still makes it throw
		// IllegalArgumentException.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address.toUpperCase());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Mode 1 requests a direct connection (autoConnect off).
			autoConnectFlag = (1 != autoConnectMode);
			// Every mode other than 1, including 0, connects with autoConnect on. The returned
			// BluetoothGatt is not kept, so callers get it through the callback's events. The
			// transport can be chosen from SDK 23 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// transport is passed unchanged as a BluetoothDevice transport constant such as
				// TRANSPORT_LE; below API 23 it is ignored.
				device.connectGatt(this, autoConnectFlag, callback, transport);
			} else {
				device.connectGatt(this, autoConnectFlag, callback);
			}

		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}

	}
	void close(BluetoothGatt gatt) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Releases the client's GATT resources; the object cannot be used again, so a later
			// session needs a new connect.
			gatt.close(); 
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	} 
	

	void discoverServices(BluetoothGatt gatt) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "start discovering service");
			// Only starts discovery; the services found become available after the callback's
			// onServicesDiscovered fires.
			gatt.discoverServices();
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	
	void disconnect(BluetoothGatt gatt) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Unlike close, this keeps the BluetoothGatt object, and the callback reports the
			// disconnection through onConnectionStateChange.
			gatt.disconnect();
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	} 
	
	void requestMtu(BluetoothGatt gatt, int mtu) throws BluetoothMessageException {
		// MTU negotiation needs API 21, a higher bar than most of the other GATT calls; the agreed
		// size arrives in onMtuChanged and may be lower than mtu.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			gatt.requestMtu(mtu);
		}else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	
	void beginReliableWrite(BluetoothGatt gatt) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Writes queued after this call are held by the remote device until endReliableWrite
			// executes or aborts them.
			gatt.beginReliableWrite();
		}
		else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	
	void endReliableWrite(BluetoothGatt gatt, int execute, BluetoothDevice device) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// execute works as a flag: 1 commits the queued writes, 0 discards them, and any other
			// value leaves the reliable write open.
			if (1 == execute){
				gatt.executeReliableWrite();
			}else if(0 == execute){
				// From API 19 the abort takes no device; on API 18 the device argument selects the
				// overload that does, and this is the only place it is used.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					gatt.abortReliableWrite();
				 else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					gatt.abortReliableWrite(device);
			}
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	
	void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// The value is not returned here; it arrives in onCharacteristicRead on the connect
			// callback.
			gatt.readCharacteristic(characteristic);
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int enabled) throws BluetoothMessageException{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			boolean enable = false;
			Log.d(TAG, "setCharacteristicNotification enabled = "+enabled);
			// Only 1 turns notifications on; 0 or any other value turns them off.
			if ( 1 == enabled )
				enable = true;

			if ( bluetoothAdapter != null && gatt != null ) {
				// This only changes local delivery of notifications; the remote side is told
				// through a write to the characteristic's configuration descriptor, for example
				// with writeDescriptor.
				gatt.setCharacteristicNotification(characteristic, enable);
			} else {
				Log.w(TAG, "BluetoothAdapter not initialized");
			}
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}

	/**
	 * connectionPriority is passed through unchanged as a BluetoothGatt connection priority.
	 */
	void requestConnectionPriority(BluetoothGatt gatt, int connectionPriority) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Like requestMtu, this needs API 21, so it throws on API 18 to 20 even when BLE is
			// present.
			gatt.requestConnectionPriority(connectionPriority);
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	
	void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
			Object lock) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The value is stored on the characteristic object first, since writeCharacteristic
            // sends whatever value that object holds; the outcome comes back in
            // onCharacteristicWrite.
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
            
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	void readDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor)
			throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			gatt.readDescriptor(descriptor);
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	void writeDescriptor(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, byte[] value) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Same pattern as writeCharacteristic: the value is set on the descriptor and then
            // sent, with the result in onDescriptorWrite.
            descriptor.setValue(value);
			gatt.writeDescriptor(descriptor);  
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	
	void readRemoteRssi(BluetoothGatt gatt, String address) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// The RSSI is delivered later through onReadRemoteRssi rather than returned.
			gatt.readRemoteRssi();
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
	
	void setScanning(boolean enable, List<ScanFilter> filters , ScanSettings settings) throws BluetoothMessageException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if ( enable ) {
				// Stopping first lets a new call replace a running scan with new filters, since
				// the same callback object cannot be registered for two scans at once.
				stopScan();
				startScan(filters, settings);
                // Fires as soon as the request is made, not on confirmation; a scan that fails
                // afterwards is reported through onScanError.
                listener.onScanStarted();
			} else {
				stopScan();
                // Sent even if no scan was running, since stopScan does not report whether one
                // was.
                listener.onScanStopped();
			}	
		} else {
			throw new BluetoothMessageException("BLE is not supported");
		}
	}
}

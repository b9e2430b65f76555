package com.pelsavio.virdroid.vds.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.util.Locale;

/**
 * Location channel "gps": hands this phone's location fixes to the remote VM.
 *
 * Wire format, plain text, one message per packet:
 * VM to phone:
 *   "start"  begin location updates from the GPS and network providers (needs the location
 *            permission; the manager asks for it first)
 *   "stop"   stop the updates
 *   "quit"   stop the updates; the VM side is going away
 *   "t"      ask which providers are on; answered "state:<gps 0|1>,<network 0|1>"
 * phone to VM:
 *   "fix:<latitude>,<longitude>,<altitude m>,<accuracy m>,<speed m/s>,<bearing deg>,<time ms>,<provider>"
 *            for every fix, numbers with '.' as decimal separator
 *   "ko"     when "start" could not request updates (no provider or permission refused)
 */
public class GpsChannel extends AbstractVirtualDevice {
    private static final String TAG = "VirtualGps";

    // at most one fix a second, and only after moving at least one metre
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 1;

    private int channelId = -1;
    private boolean started = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static String getChannelName() {
        return "gps";
    }

    private LocationManager getLocationManager() {
        return context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
    }

    private void sendFix(Location location) {
        if (listener == null || channelId == -1 || location == null) {
            return;
        }
        String msg = String.format(Locale.US, "fix:%f,%f,%f,%f,%f,%f,%d,%s", location.getLatitude(),
                location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getSpeed(),
                location.getBearing(), location.getTime(), location.getProvider());
        listener.sendText(channelId, msg);
    }

    private boolean startUpdates() {
        LocationManager lm = getLocationManager();
        if (lm == null) {
            return false;
        }
        boolean requested = false;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener, Looper.getMainLooper());
                    requested = true;
                }
            }
            if (requested) {
                // the newest known fix goes out at once, so the VM does not wait for a first update
                Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last == null) {
                    last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                sendFix(last);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "location permission refused", e);
            stopUpdates();
            return false;
        }
        started = requested;
        return requested;
    }

    private void stopUpdates() {
        LocationManager lm = getLocationManager();
        if (lm != null) {
            lm.removeUpdates(locationListener);
        }
        started = false;
    }

    @Override
    public void onOpen(int channel) {
        Log.i(TAG, "onOpen");
        channelId = channel;
    }

    @Override
    public boolean handleMessage(int channel, String msg) {
        if (msg == null || context == null) {
            return false;
        }
        channelId = channel;
        if (msg.equals("start")) {
            if (!startUpdates() && listener != null) {
                listener.sendText(channel, "ko");
            }
            return true;
        } else if (msg.equals("stop") || msg.equals("quit")) {
            stopUpdates();
            return true;
        } else if (msg.equals("t")) {
            LocationManager lm = getLocationManager();
            if (lm != null && listener != null) {
                String state = String.format(Locale.US, "state:%d,%d",
                        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0,
                        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? 1 : 0);
                listener.sendText(channel, state);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (started) {
            LocationManager lm = getLocationManager();
            if (lm != null) {
                lm.removeUpdates(locationListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (started) {
            startUpdates();
        }
    }

    @Override
    public void onClose(int channel) {
        Log.i(TAG, "onClose");
        stopUpdates();
        channelId = -1;
    }
}

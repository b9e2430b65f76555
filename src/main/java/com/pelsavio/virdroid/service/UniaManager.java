/*
 * Process-wide singleton that binds to UniaService with BIND_AUTO_CREATE when it is constructed
 * and forwards calls to the bound service. Binding is asynchronous, so service stays null until
 * onServiceConnected delivers the LocalBinder. Most wrappers then do nothing or return a default
 * such as false, 0 or "". waitForStartApp, getBlockMsgNum and readyToStartApp call straight
 * through, so they may only be used once the binding is up.
 */
package com.pelsavio.virdroid.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

/**
 * UniaManager is the intermediate class to bind, access, maintain connection to
 * UniaService
 */

public class UniaManager {
    /**
     * Created lazily by getInstance and never cleared.
     */
    private static UniaManager instance = null;
    private static final String TAG = UniaManager.class
            .getSimpleName();

    private Context context = null;
    private boolean bound = false;
    private UniaService service = null;

    /**
     * Android calls these on the main thread; the cast to LocalBinder only works when the service
     * runs in this process.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            service = ((UniaService.LocalBinder) binder).getService();
            if (service != null) {
                Log.d(TAG, "onServiceConnected mUniaService != null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // After the service goes away, the wrappers fall back to their defaults until Android
            // rebinds.
            service = null;
        }
    };

    private UniaManager(Context context) {
        Log.d(TAG, "UniaManager construct function");
        // Holding the application context keeps the singleton from holding an Activity, and lets
        // the binding outlive any one Activity.
        this.context = context.getApplicationContext();
        bindService();
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance; the context
     * passed on later calls is ignored.
     */
    public synchronized static UniaManager getInstance(Context context) {
        if (instance == null) {
            instance = new UniaManager(context);
        }
        return instance;
    }

    public int waitForStartApp(final int timeout) {
        return service.waitForStartApp(timeout);
    }

    /**
     * Returns 0 until bound; x and y are passed unchanged as the engine's orig_touch and
     * orig_pointer_id.
     */
    public int getTransformedPointer(int x, int y) {
        return (service != null) ? service.getTransformedPointer(x,
                y) : 0;
    }

    public void bindService() {
        Log.d(TAG, "UniaManager doBindService mIsBound=" + bound);
        // The guard avoids a second binding. If bindService returns false, bound stays false and a
        // later call retries.
        if (!bound) {
            bound = context.bindService(new Intent(context, UniaService.class), connection,
                    Context.BIND_AUTO_CREATE);
            Log.d(TAG, "doBindService " + String.valueOf(bound));
        }
    }

    public void updateStreamQuality(byte streamQuality) {
        if (service != null) {
            service.updateStreamQuality(streamQuality);
        }
    }

    public void updateSurface(Surface surface) {
        if (service != null) {
            service.updateSurface(surface);
        }
    }

    public void setLoadingVisible(boolean isVisible) {
        if (service != null) {
            service.setLoadingVisible(isVisible);
        }
    }

    public boolean isConnected() {
        return (service != null) ? service.isConnected() : false;
    }

    public boolean isConnecting() {
        return (service != null) ? service.isConnecting() : false;
    }

    public void disconnect() {
        if (service != null) {
            service.disconnect();
        }
    }

    public void reconnect() {
        if (service != null) {
            service.reconnect();
        }
    }

    public String getHost() {
        return (service != null) ? service.getHost() : "";
    }

    public int getPort() {
        return (service != null) ? service.getPort() : 0;
    }

    public String getGatewayHost() {
        return (service != null) ? service.getGatewayHost() : "";
    }

    public int getGatewayPort() {
        return (service != null) ? service.getGatewayPort() : 0;
    }

    public int getBlockMsgNum() {
        return service.getBlockMsgNum();
    }

    public void readyToStartApp() {
        service.readyToStartApp();
    }

}

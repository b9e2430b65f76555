/*
 * Stand-in for Firebase Cloud Messaging's FirebaseInstanceIdService: the real service (firebase-iid)
 * can't be had here. Like the real one it is a Service that the host starts with an
 * INSTANCE_ID_EVENT intent when the token changes; that calls onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

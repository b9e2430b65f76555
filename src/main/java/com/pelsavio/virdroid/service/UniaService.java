/*
 * Hosts the static UniaEngine and tracks the state of its remote session. A CONNECT_UNIA start
 * intent connects at once with host, port, gateway and token taken from the intent extras. A
 * CHECK_UNIA intent first fetches a token through LoginManager and then follows the same
 * connectUnia path. The engine reports progress as Messages to ServiceHandler, which updates the
 * static connectPending and connected flags and notifies VdsRotationController. The handler also
 * enters or leaves the foreground and rebroadcasts network events through LocalBroadcastManager.
 * UniaManager reaches this instance through LocalBinder for queries and for disconnect and
 * reconnect.
 */
package com.pelsavio.virdroid.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.RemoteViews;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.ui.SplashScreenActivity;
import com.pelsavio.virdroid.ui.VdsRotationController;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.vmi.android.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Service that owns the UniaEngine and its connection state.
 */
public class UniaService extends Service {
    /**
     * Static and shared with every instance. It is set in onCreate and nulled in onDestroy, so the
     * forwarding methods below need the service to be alive.
     */
    private static UniaEngine engine; // pointer to vmiClient object

    private ServiceHandler serviceHandler;
    private Binder binder = new LocalBinder();
    private VdsRotationController statusController;

    /**
     * True from the start of a connect until code 2 in nonCsrMode, code 8, a disconnect or a token
     * error; isConnecting returns it.
     */
    private static boolean connectPending = false; // connect process is waiting for server to
    // response
    private static boolean connected = false; // connect process is done
    /**
     * Written here by requestToken and by UniaEngine.onStartConnect; nothing in this class reads
     * it.
     */
    public static boolean connecting = false; // the time between rmx_connect and connected

    private String host;
    private int port;
    private String gatewayHost;
    private int gatewayPort;

    /**
     * Set by code 1. Code 8 then stores the elapsed time in connectDuration, e.g. a start at 1000
     * ms and an image at 4500 ms give 3500.
     */
    private static long connectStartTime = 0;
    private static long connectDuration = 0;
    private String token;
    /**
     * Set by disconnect and checked when a token arrives, so a disconnect during the fetch cancels
     * the connect that would follow.
     */
    private static boolean disconnecting = false;

    public UniaService() {
    }

    /**
     * Returns the outer service instance itself, which UniaManager then calls directly.
     */
    public class LocalBinder extends Binder {
        public UniaService getService() {
            return UniaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Engine callbacks run on a dedicated HandlerThread, so the statusController calls in
     * handleMessage run off the main thread. statusController is built before the engine, so the
     * handler never sees it null.
     */
    @Override
    public void onCreate() {
        Log.d("UniaService", "UniaService onCreate");
        super.onCreate();

        HandlerThread thread;
        thread = new HandlerThread("UniaService");
        // The thread must be started first, because getLooper returns null for a thread that isn't
        // alive.
        thread.start();

        statusController = new VdsRotationController(getApplicationContext());
        serviceHandler = new ServiceHandler(thread.getLooper());
        // The engine needs the handler at construction, and init must run before any initCtx or
        // rmxConnect.
        engine = new UniaEngine(serviceHandler);
        engine.init();
    }

    @Override
    public void onDestroy() {
        Log.d("UniaService", "UniaService onDestroy");
        if (engine != null) {
            // The session is disconnected before the native side is torn down. quitSafely then
            // lets messages that are already due finish and drops later ones.
            engine.rmxDisconnect();
            engine.deinit();
            engine = null;
        }
        serviceHandler.getLooper().quitSafely();
        super.onDestroy();

        // The flags are static, so they are reset here for the next instance.
        connected = false;
        connectPending = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d("UniaService", "action:" + action);

            if ("com.pelsavio.virdroid.action.CONNECT_UNIA".equals(action)) {
                // connectUnia returns false only for an empty token, which is reported as
                // disconnect type 1.
                if (!connectUnia(intent)) {
                    statusController.onDisconnect(1);
                }
            } else if ("com.pelsavio.virdroid.action.CHECK_UNIA".equals(action)) {
                requestToken(intent);
            } else {
                Log.e("UniaService", "unknown service intent action");
            }
        }

        // START_STICKY: the system restarts the service if it gets killed
        return Service.START_STICKY;
    }

    /**
     * Clearing the flags and setting connectPending makes isConnecting report true while the token
     * is being fetched.
     */
    private void requestToken(final Intent intent) {
        UniaService.connecting = false;
        connectPending = true;
        connected = false;
        disconnecting = false;

        LoginManager loginManager = LoginManager.getInstance(getApplicationContext());
        loginManager.startUniaCheck(new LoginManager.UniaListener() {
            @Override
            public void onSuccess(String token) {
                if (disconnecting == false) {
                    // The token is stored under "toke", the key connectUnia reads, and is also
                    // kept in SafeMobileApplication.vncToken.
                    intent.putExtra("toke", token);
                    SafeMobileApplication.vncToken = token;
                    connectUnia(intent);
                }
                // Reset on both paths, so one disconnect cancels only the fetch that is in
                // progress.
                disconnecting = false;
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed fetch is reported like an empty token, as disconnect type 1, and both
                // flags are cleared.
                statusController.onDisconnect(1);
                connectPending = false;
                connected = false;
                disconnecting = false;
            }
        });
    }

    private boolean connectUnia(Intent intent) {

        Log.d("UniaService", "connectUnia...");
        // This local shadows the static field and is only the return value; the static flag is set
        // later by the handler.
        boolean connected = true;
        host = intent.getStringExtra("host");
        // Missing ports default to -1 and missing sizes to 0. The host and port fields are kept
        // for reconnect and the getters.
        port = intent.getIntExtra("port", -1);
        gatewayHost = intent.getStringExtra("gateway_host");
        gatewayPort = intent.getIntExtra("gateway_port", -1);
        token = intent.getStringExtra("toke");
        int client_width = intent.getIntExtra("client_width", 0);
        int client_height = intent.getIntExtra("client_height", 0);
        int server_width = intent.getIntExtra("server_width", 0);
        int server_height = intent.getIntExtra("server_height", 0);
        String sdCardPath = intent.getStringExtra("SDCardPath");
        int availableSDCardSize = intent.getIntExtra("availableSDCardSize", 0);

        String fontpath = intent.getStringExtra("fontpath");
        String chromium_skia_lib_path = intent.getStringExtra("chromium_skia_lib_path");

        if (TextUtils.isEmpty(token)) {
            Log.w("UniaService", "Token is empty");
            connected = false;
        } else {
            connectPending = true;
            boolean is264 = SafeMobileApplication.nonCsrMode;
            engine.initCtx(is264, client_width, client_height, server_width, server_height,
                    sdCardPath, availableSDCardSize, fontpath,
                    chromium_skia_lib_path);

            Log.d("UniaService", "connect UNIA using RMX2.0 & " + (SafeMobileApplication.nonCsrMode ? "264" : "csr"));

            // falls back to the configured value if it is not a valid URL
            String gateway = gatewayHost;
            // A value with a scheme, such as an https URL, is reduced to its host name, so any
            // port or path in it is dropped and the gateway_port extra is used instead. A bare
            // host name has no scheme, throws, and is passed on unchanged.
            if (gatewayHost != null) {
                try {
                  URL gateway_Url = new URL(gatewayHost);
                  gateway = gateway_Url.getHost();
                  Log.d("UniaService", "gateway is: " + gateway + ", gateway_port: " + gatewayPort);
                } catch (MalformedURLException e) {
                  Log.e("UniaService", "gateway not set", e);
                }
            }
            engine.rmxConnect(host, port, token, gateway, gatewayPort);

            // True means the connect was issued, not that the session is up; that arrives through
            // codes 2 and 8.
            connected = true;
        }
        return connected;
    }

    // handles callbacks posted by the engine
    private class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // These are the what codes posted by UniaEngine's callbacks; any other code falls
            // through and is ignored.
            switch (msg.what) {
                case 1: {
                    // Code 1 comes from onStartConnect and starts the clock that code 8 reads.
                    connectStartTime = System.currentTimeMillis();
                    statusController.startConnect();
                    connectPending = true;
                    connected = false;
                    break;
                }

                case 2: {
                    // Uses notification id 1; it is removed again by code 3 or by disconnect.
                    startForeground(1, createNotification());

                    // With nonCsrMode the connection counts as up here; otherwise it stays pending
                    // until code 8.
                    if (SafeMobileApplication.nonCsrMode) {
                        connectPending = false;
                        connected = true;
                    }
                    statusController.onConnectFinished();
                    break;
                }

                case 3: {
                    connected = false;
                    connectPending = false;

                    Bundle message = msg.getData();
                    // getInt returns 0 if the key is missing.
                    int disconnectType = message.getInt("disconnect_type");

                    statusController.onDisconnect(disconnectType);
                    stopForeground(true);
                    break;
                }

                case 4: {
                    Bundle message = msg.getData();
                    int networkSlow = message.getInt("network_slow");

                    // Reported as NETWORK_SLOW, not as a disconnect: the session, the flags and
                    // the foreground notification are left untouched.
                    Intent slow = new Intent("com.pelsavio.virdroid.service.NETWORK_SLOW");
                    slow.putExtra("network_slow", networkSlow);
                    LocalBroadcastManager.getInstance(UniaService.this).sendBroadcast(slow);
                    break;
                }
                case 9: {
                    LocalBroadcastManager manager = LocalBroadcastManager
                            .getInstance(UniaService.this);
                    // The value goes out under "extra.VALUE". LocalBroadcastManager only reaches
                    // receivers in this process.
                    Intent qualityChange = new Intent("action.NETWORK_QUALITY_CHANGE");
                    qualityChange.putExtra("extra.VALUE",
                            msg.getData().getInt("NETWORK_QUALITY"));
                    manager.sendBroadcast(qualityChange);
                    break;
                }

                case 5: {
                    Bundle message = msg.getData();
                    int channel = message.getInt("channel");
                    String virtualMsg = message.getString("virtual_msg");

                    statusController.handleVdsMessage(channel, virtualMsg);
                    break;
                }

                case 8: {
                    statusController.onFirstImageReady();

                    connectPending = false;
                    connected = true;

                    // Measured from the last code 1, e.g. with no code 1 since start,
                    // connectStartTime is still 0.
                    connectDuration = System.currentTimeMillis() - connectStartTime;
                    break;
                }
            }

        }

    }

    /**
     * Like every engine call below, this needs the service to be between onCreate and onDestroy.
     */
    public int waitForStartApp(final int timeout) {
        return engine.waitForStartApp(timeout);
    }

    public int getTransformedPointer(int x, int y) {
        return engine.getTransormedPointer(x, y);
    }

    public String getHost() {
        return host;
    }

    public void updateStreamQuality(byte streamQuality) {
        engine.updateStreamQuality(streamQuality);
    }

    public void updateSurface(Surface surface) {
        engine.updateSurface(surface);
    }

    public void setLoadingVisible(boolean isVisible) {
        if (isVisible) {
            statusController.resumeVds();
        } else {
            statusController.pauseVds();
        }
    }

    public int getPort() {
        return port;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public int getGatewayPort() {
        return gatewayPort;
    }

    public boolean isConnected() {
        // Both the flag and the native engine's own not-ended state must hold.
        return connected && !engine.isEngineEnd();
    }

    /**
     * Reports connectPending, not the public connecting field.
     */
    public boolean isConnecting() {
        return connectPending;
    }

    public void disconnect() {
        // The flag is not cleared here; requestToken clears it. Code 3 may later clear the other
        // two flags again.
        if (disconnecting == false) {
            disconnecting = true;
        }
        engine.rmxDisconnect();
        stopForeground(true);
        connected = false;
        connectPending = false;
    }

    public void reconnect() {
        // Reuses the values from the last connectUnia; before any connect they are null and 0.
        // Like connectUnia, a gateway URL is reduced to its host.
        String gateway = gatewayHost;
        try {
            gateway = new URL(gatewayHost).getHost();
        } catch (MalformedURLException e) {
            Log.e("UniaService", "gateway not set", e);
        }
        // Reuses the last token and does not call initCtx or touch the flags; any state change
        // comes back through the handler codes.
        engine.rmxConnect(host, port, token, gateway, gatewayPort);
    }

    public void readyToStartApp() {
        engine.readyToStartApp();
    }

    public int getBlockMsgNum() {
        return engine.getBlockMsgNum();
    }

    /**
     * Builds the ongoing notification shown while connected. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses the same PendingIntent every time.
     */
    private Notification createNotification() {
        final RemoteViews rv = new RemoteViews(getPackageName(),
                R.layout.app_running_notification);
        rv.setTextViewText(android.support.v4.R.id.title, CustomBrandingUtil.getFormattedString(
                getApplicationContext(), R.string.notification_title));
        rv.setTextViewText(R.id.contentText, getString(R.string.notification_text_running));
        rv.setViewVisibility(R.id.logoutBtn, View.GONE);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setAutoCancel(false)
                .setSound(null)
                .setContent(rv)
                .setSmallIcon(R.drawable.ic_notification_smw)
                .setTicker(
                        CustomBrandingUtil.getFormattedString(getApplicationContext(),
                                R.string.notification_ticker_running))
                .setOngoing(true);
        // Android 8.0 and later require a channel id on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("Notification");
        }

        // Tapping relaunches SplashScreenActivity as a launcher MAIN intent.
        Intent activityIntent = new Intent(UniaService.this, SplashScreenActivity.class);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(UniaService.this, 0,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }
}

package com.pelsavio.virdroid;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.virdroid.launcher.LauncherModel;
import com.pelsavio.virdroid.lockscreen.LockManager;
import com.pelsavio.virdroid.network.AccountManager;
import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.protocol.ConfigResponse;
import com.pelsavio.virdroid.protocol.DensityRange;
import com.pelsavio.vmi.android.R;

/**
 * The application: holds the process-wide sign-in state that the screens, the network layer and
 * the remote session share, and tells whether the app is in the background.
 */
public class SafeMobileApplication extends Application {

    private static SafeMobileApplication instance;
    private static int startedActivities;
    /** Refreshes the app list and wallpaper on the server's change messages and loads the launcher's apps. */
    public static LauncherModel launcherModel;

    // Sign-in state, one field per thing.
    /** The server's config (portal/cfg reply); also holds the password policy. */
    public static ConfigResponse config;
    /** The management server: its address and the URLs built from it. */
    public static AccountManager server;
    /** The signed-in user's credentials and ciphers: user name, password, session and VNC tokens. */
    public static CryptoUtil credentials;
    /** The remote VM address (LoginResponse unia), its display and the decrypted VNC token. */
    public static String unia;
    public static DensityRange densityRange;
    public static String vncToken;
    /** The secure-access gateway named by the login reply. */
    public static String saServer;
    /** The push token that is registered with the server. */
    public static String fcmToken;
    /** csrEnabled is the config's enable_csr; nonCsrMode is the mode of the current session. */
    public static boolean csrEnabled;
    public static boolean nonCsrMode;
    public static boolean brandingEnabled;
    public static boolean optimizeEnabled = true;
    public static boolean launchCoverOnConnect;
    public static boolean backPressed;
    /** Kept false: the library behind NativeCryptoUtil holds the maker's own keys. */
    public static boolean encryptionEnabled = false;
    public static boolean useNativeCrypto = false;

    public static SafeMobileApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public String getSkiaLibPath() {
        return getApplicationInfo().nativeLibraryDir;
    }

    public static boolean isInBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The channel the session, log and push notifications post to (id "Notification").
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "Notification", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        LockManager.getInstance().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) { startedActivities++; }
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) { startedActivities--; }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        launcherModel = new LauncherModel(this);
        IntentFilter launcherFilter = new IntentFilter("com.pelsavio.virdroid.action.POLICY_CHANGE");
        launcherFilter.addAction("com.pelsavio.virdroid.action.APP_CHANGE");
        launcherFilter.addAction("com.pelsavio.virdroid.action.WALLPAPER_CHANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(launcherModel, launcherFilter);
    }
}

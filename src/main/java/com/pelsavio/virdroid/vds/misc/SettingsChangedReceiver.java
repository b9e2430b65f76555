/*
 * Reacts to system broadcasts by syncing virtual settings and, on a locale change, reloading the
 * app list. Every onReceive first loads the default SharedPreferences and asks the
 * VirtualSettingsChannel registered in VirtualDeviceManager to sync. For ACTION_LOCALE_CHANGED it
 * then sends a list-apps request. On success the app list in AppInfoDatabase is replaced and a
 * local "apps_changed" broadcast is sent.
 */
package com.pelsavio.virdroid.vds.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.network.RequestManager;
import com.pelsavio.virdroid.network.RequestCallback;
import com.pelsavio.virdroid.protocol.AppListResponse;
import com.pelsavio.virdroid.protocol.LocaleRequest;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;

public class SettingsChangedReceiver extends BroadcastReceiver {

    private VirtualSettingsChannel vSettingsChannel = null;
    /**
     * Set in onReceive before reloadApps reads it; reloadApps depends on that order.
     */
    private SharedPreferences preferences;

    public void updateChannel(Context context) {
        VirtualDeviceManager manager = VirtualDeviceManager.getInstance();
        // Null when there is no manager or no channel registered under that name, in which case
        // nothing is synced.
        vSettingsChannel = manager != null ? (VirtualSettingsChannel) manager.getDeviceByName(VirtualSettingsChannel.getChannelName()) : null;
        if (vSettingsChannel != null) {
            vSettingsChannel.syncSettings();
        }
    }

    private void reloadApps(final Context context) {
        LocaleRequest listAppRequest = new LocaleRequest(2);
        //add username param in password login mode
        if (preferences.getBoolean("pref_password_login", true)) {
            listAppRequest.setUsername(preferences.getString("pref_username", ""));
        }
        RequestManager.getInstance().send(listAppRequest, new RequestCallback<AppListResponse>() {
            @Override
            public void onFailure(AppListResponse response) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onSuccess(AppListResponse response) {
                // The list is replaced before the broadcast so that listeners see the new data;
                // the failure and error callbacks leave the database unchanged.
                AppInfoDatabase.getInstance().replaceAppInfos(response.getAppList());

                Intent intent = new Intent("apps_changed");
                intent.setPackage(context.getPackageName());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        updateChannel(context);

        String action = intent.getAction();
        if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            // The application context is passed because the request callback runs after onReceive
            // returns, when the receiver's own context should no longer be used.
            reloadApps(context.getApplicationContext());
        }
    }
}

package com.pelsavio.virdroid.vds.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.network.RequestManager;
import com.pelsavio.virdroid.network.ResponseCallback;
import com.pelsavio.virdroid.protocol.Request;
import com.pelsavio.virdroid.protocol.Response;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;

public class SettingsChangedReceiver extends BroadcastReceiver {

    private VirtualSettingsChannel vSettingsChannel = null;
    private SharedPreferences preferences;

    public void updateChannel(Context paramContext) {
        vSettingsChannel = (VirtualSettingsChannel) VirtualDeviceManager.getInstance(paramContext).getDeviceByName(VirtualSettingsChannel.getChannelName());
        if (vSettingsChannel != null) {
            vSettingsChannel.syncSettings();
        }
    }

    private void reloadApps(final Context context) {
        Request listAppRequest = new Request(2);
        //add username param in password login mode
        if (preferences.getBoolean("pref_password_login", true)) {
            listAppRequest.addParameter(preferences.getString("pref_username", ""));
        }
        RequestManager.getInstance().sendRequest(listAppRequest, new ResponseCallback<Response>() {
            @Override
            public void onError(Response response) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Response response) {
                AppInfoDatabase.getInstance().replaceAppInfos(response.getData());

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
    public void onReceive(Context paramContext, Intent paramIntent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(paramContext);
        updateChannel(paramContext);

        String action = paramIntent.getAction();
        if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            reloadApps(paramContext.getApplicationContext());
        }
    }
}

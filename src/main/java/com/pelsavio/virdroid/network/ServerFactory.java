/*
 * Lazily created singleton AccountManager that parses a server address typed by the user into
 * protocol, host and port, and handles the results of fetching the config. getServer changes the
 * shared instance in place, so every holder of it sees the new address. onGetConfigSucceed records
 * whether the reply differs from the current address, then hands control back to the LoginManager.
 */
package com.pelsavio.virdroid.network;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class ServerFactory extends AccountManager {
    private static ServerFactory instance = null;

    private boolean configChanged = false;

    public static ServerFactory getInstance() {
        if (instance == null) {
            instance = new ServerFactory();
        }
        return instance;
    }

    @Override
    public boolean onGetConfigError(LoginManager loginManager) {
        Log.d("URLConfigGateway", "Gateway onGetConfigError");
        return false;
    }

    @Override
    public boolean onGetConfigSucceed(LoginManager loginManager, String resp) {
        Log.d("URLConfigGateway", "Gateway onGetConfigSucceed");
        final boolean is_changed = !getServerAddress().equals(resp);
        if (is_changed) {
            configChanged = true;
        } else {
            configChanged = false;
        }
        loginManager.onConfigReady();
        return true;
    }

    @Override
    public boolean onDoAfterGetConfigError(LoginManager loginManager) {
        Log.d("URLConfigGateway", "Gateway onDoAfterGetConfigError");
        return false;
    }

    @Override
    public boolean onUnauthorizedServer(LoginManager loginManager) {
        Log.d("URLConfigGateway", "Gateway onUnauthorizedServer");
        // Returns true after reporting cancellation, while the two config error handlers return
        // false.
        loginManager.reportCancelled();
        return true;
    }

    @Override
    public boolean isConfigChanged() {
        return configChanged;
    }

    // Always connects over HTTPS, upgrading plain HTTP addresses
    public ServerFactory getServer(String url) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "https://" + url;
        } else if (url.startsWith("http://")) {
            url = url.replace("http://", "https://");
        }

        try {
            URL server_url = new URL(url);
            protocol = server_url.getProtocol();
            host = server_url.getHost();
            // With no explicit port, the default for https (443) is used, so the address built
            // from this URL always shows a port.
            port = (server_url.getPort() == -1) ? server_url.getDefaultPort() : server_url.getPort();
        } catch (MalformedURLException e) {
            // On a malformed address the previous protocol, host and port stay as they were, and
            // this instance is still returned.
            Log.w("URLConfigGateway", url + e.toString());
        }
        return this;
    }
}

/*
 * Holds the server endpoint (protocol, host, port, timeout) and builds every API URL from it.
 * Subclasses decide how to react to config fetch results. The session token, API prefix, web path
 * and portal path are static, so all instances share them, even though the prefix and path setters
 * are instance methods. Most endpoint URLs are getApiBase with a fixed suffix appended directly,
 * so apiPrefix must be set, and must carry any trailing slash, before those URLs are built.
 */
package com.pelsavio.virdroid.network;

import java.io.Serializable;

abstract public class AccountManager implements Serializable {

    /**
     * Static, so clearToken and CryptoUtil's getToken and setToken all read and write one value
     * for the whole process.
     */
    protected static String token;
    public String host;
    public String protocol;
    public int port;
    public int timeout;

    public static String apiPrefix;
    public static String webPath;
    public static String portalPath;

    public static void clearToken() {
        token = null;
    }

    abstract public boolean onGetConfigSucceed(LoginManager loginManager, String json);

    abstract public boolean onGetConfigError(LoginManager loginManager);

    abstract public boolean onDoAfterGetConfigError(LoginManager loginManager);

    abstract public boolean onUnauthorizedServer(LoginManager loginManager);

    abstract public boolean isConfigChanged();

    public boolean isCustomAllowed() {
        return false;
    }

    public void setApiPrefix(String value) {
        apiPrefix = value;
    }

    public void setWebPath(String value) {
        webPath = value;
    }

    public void setPortalPath(String value) {
        portalPath = value;
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    public String getApiBase() {
        return protocol + "://" + host + ":" + port + apiPrefix;
    }

    public String getWebUrl() {
        // Unlike getApiBase, this inserts "/" itself, so webPath and portalPath are expected
        // without a leading slash.
        return protocol + "://" + host + ":" + port + "/" + webPath;
    }

    public String getPortalUrl() {
        return protocol + "://" + host + ":" + port + "/" + portalPath;
    }

    public String getLoginUrl() {
        return getApiBase() + "login";
    }

    public String getDeviceTokenUrl() {
        return getApiBase() + "devicetoken";
    }

    public String getWatermarkUrl() {
        return getApiBase() + "get_watermark";
    }

    public String getCheckUniaUrl() {
        return getApiBase() + "chkunia";
    }

    public String getPingUniaUrl() {
        return getApiBase() + "pingunia";
    }

    public String getStopUniaUrl() {
        return getApiBase() + "stopunia";
    }

    /**
     * The config path is fixed and ignores apiPrefix, so this URL works even before setApiPrefix
     * is called.
     */
    public String getConfigUrl() {
        return protocol + "://" + host + ":" + port + "/api/v1/portal/cfg";
    }

    public String getAppInfoUrl() {
        return getApiBase() + "get_app_info";
    }

    public String getWallpaperUrl() {
        return getApiBase() + "get_wall_paper";
    }

    public int getTimeout() {
        return timeout;
    }

    public String getServerAddress() {
        return protocol + "://" + host + ":" + port;
    }

    public String getSyncPwdUrl() {
        return getApiBase() + "syncpwd";
    }

    public String getChangePasswordUrl() {
        return getApiBase() + "chpwd";
    }

    public String getSpeedTestUrl() {
        return getServerAddress() + "/speedtest";
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on getServerAddress alone, so timeout and paths play no part.
        return o != null && getServerAddress().equals(((AccountManager) o).getServerAddress());
    }
}

/*
 * Runs the client's sign-in flows against a server: login, password change, a retried
 * session-token check, a ping, push-token registration and lock-password reporting. performLogin
 * and performChangePassword store their inputs and listener in fields, set pendingAction and call
 * fetchConfig. fetchConfig stores the server's config and hands it to the shared server object.
 * onConfigReady, which needs that config, builds credentials and sends the login or
 * change-password request. Outcomes reach callers through notify helpers that call the stored
 * listener once and then clear it. Shared state lives in this singleton's fields and in static
 * fields of SafeMobileApplication (server, config, credentials), so a flow started before another
 * ends overwrites the first one's inputs and listener.
 */
package com.pelsavio.virdroid.network;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.db.AccountCallbacks;
import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.db.ServerRecord;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.launcher.SingleAppPreferences;
import com.pelsavio.virdroid.lockscreen.LockSettings;
import com.pelsavio.virdroid.protocol.AuthTokenResponse;
import com.pelsavio.virdroid.protocol.ChangePasswordRequest;
import com.pelsavio.virdroid.protocol.ClientDisplayInfo;
import com.pelsavio.virdroid.protocol.ClientDisplayModeInfo;
import com.pelsavio.virdroid.protocol.ConfigResponse;
import com.pelsavio.virdroid.protocol.DeviceBindRequest;
import com.pelsavio.virdroid.protocol.EmptyResponse;
import com.pelsavio.virdroid.protocol.LockCredentials;
import com.pelsavio.virdroid.protocol.LoginRequest;
import com.pelsavio.virdroid.protocol.LoginResponse;
import com.pelsavio.virdroid.protocol.PingUniaRequest;
import com.pelsavio.virdroid.protocol.NullPayload;
import com.pelsavio.virdroid.protocol.DensityRange;
import com.pelsavio.virdroid.protocol.StatusResponse;
import com.pelsavio.virdroid.protocol.TokenAuthRequest;
import com.pelsavio.virdroid.protocol.VersionCheckRequest;
import com.pelsavio.virdroid.protocol.VncTokenResponse;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.service.UniaService;
import com.pelsavio.virdroid.util.DeviceUtils;
import com.pelsavio.virdroid.util.FileLogger;
import com.pelsavio.virdroid.util.LogUtils;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.util.CustomBrandingUtil.ImageDownloadTask;
import com.pelsavio.vmi.android.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Process-wide singleton; the flows below read and write its fields between a request being sent
 * and its callback running, so those fields describe the most recently started flow.
 */
public class LoginManager {
    private static final String LOG_TAG = "LoginManager";

    /**
     * At most one method runs per performLogin call, because each notify helper clears
     * loginCallback after using it. onCancel comes only when the login request itself is
     * cancelled; a cancelled config request arrives as onError with -2.
     */
    public static interface LoginListener {
        void onSuccess(LoginResponse response);
        void onError(int statusCode, String message);
        void onCancel();
    }
    
    /**
     * Set by performLogin and cleared by the first login notification, so any later result for the
     * same attempt is dropped.
     */
    private LoginListener loginCallback;

    /**
     * Config-stage failures during a password change also reach this listener, through
     * notifyLoginResult while pendingAction is 1.
     */
    public static interface PasswordListener {
        void onSuccess(String newPassword);
        void onError(int statusCode, String message);
        void onCancel();
    }
    
    private PasswordListener passwordCallback;

    /**
     * Receives the decrypted session token on success, or status 6 or -2 when the retried check
     * ends.
     */
    public static interface UniaListener {
        void onSuccess(String uniaToken);
        void onError(int statusCode, String message);
    }
    
    private UniaListener uniaCallback;

    /**
     * Not stored in a field: pingUnia calls it directly from every request outcome, so each ping
     * that sends a request gets exactly one call.
     */
    public static interface PingListener {
        void onPingSuccess();
        void onPingFailure();
    }


    /**
     * Created by the first getInstance call and then reused; the Context passed to later calls is
     * ignored.
     */
    private static LoginManager instance = null;
    /**
     * Checked after each banner or logo download wait in fetchConfig; -1 there ends the flow with
     * status 11 and resets it to 0.
     */
    public static int downloadStatus = 0;
    private Context appContext;
    private SharedPreferences prefs;
    
    /**
     * Holds the request last sent by login, changePassword, checkUnia, pingUnia, fetchConfig or
     * registerFcmToken. reportLockPassword does not store its request, so cancelRequest cannot
     * reach it.
     */
    private Cancelable currentRequest;

    /**
     * Raw address as typed, possibly with ":port"; cancel handlers rebuild the shared server
     * object from it.
     */
    private String serverAddress;
    /**
     * host and port are parsed only in performLogin; saveServerRecord and clearSavedPassword use
     * them to find the stored account.
     */
    private String host;
    private int port;
    private String username;
    /**
     * Plain password from the last performLogin or performChangePassword; onConfigReady builds
     * credentials from it, and saveServerRecord encrypts it when "remember me" is on.
     */
    private String password;
    private String newPassword;
    /**
     * -1 until the first flow starts; then 0 after performLogin, 1 after performChangePassword, 2 after
     * startUniaCheck. notifyLoginResult sends errors to the password listener only for 1.
     */
    private int pendingAction = -1;
    /**
     * Extra fields for a single login request; login clears it after copying, so a retry sends
     * none unless performLogin passes them again.
     */
    private HashMap<String, String> loginParams;
    /**
     * 1 when the stored account record says client render, otherwise 0; sent as the render mode in
     * LoginRequest and used to set nonCsrMode. When no record exists it keeps the value from the
     * previous login.
     */
    private int serverMode;
    private LockSettings lockSettings;
    
    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold an Activity.
     */
    private LoginManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        lockSettings = new LockSettings(appContext);
    }

    public static LoginManager getInstance(Context context) {
        if(instance == null) {
            instance = new LoginManager(context);
        }
        return instance;
    }

    /**
     * Appends the code in parentheses to the resource text, so code 1002 gives the message
     * followed by "(1002)". Returns null when no context is given.
     */
    public static String formatErrorMessage(Context context, int baseMsg, int code) {
        if(context != null) {
            return (context.getResources().getString(baseMsg)) + String.format(Locale.getDefault(), "(%d)", code);
        }

        return null;
    }

    /**
     * Any pendingAction other than 1 goes to the login listener. Config-stage errors during a
     * password change therefore reach the password listener, while login, the token check and the
     * unset state report to loginCallback.
     */
    private void notifyLoginResult(int statusCode, String message){
        if(pendingAction != 1) {
            if(loginCallback != null) {
                loginCallback.onError(statusCode, message);
                loginCallback = null;
            }
        } else {
            if(passwordCallback != null) {
                passwordCallback.onError(statusCode, message);
                passwordCallback = null;
            }
        }
    }

    private void notifyLoginSuccess(LoginResponse response) {
        if(loginCallback != null) {
            loginCallback.onSuccess(response);
            loginCallback = null;
        }
    }


    private void notifyPasswordChanged(String newPassword) {
        if(passwordCallback != null) {
            passwordCallback.onSuccess(newPassword);
            passwordCallback = null;
        }
    }
    
    private void notifyPasswordError(int statusCode, String message) {
        if(passwordCallback != null) {
            passwordCallback.onError(statusCode, message);
            passwordCallback = null;
        }
    }

    private void notifyUniaSuccess(String uniaToken) {
        if(uniaCallback != null) {
            uniaCallback.onSuccess(uniaToken);
            uniaCallback = null;
        }
    }

    private void notifyUniaError(int statusCode, String message) {
        if(uniaCallback != null) {
            uniaCallback.onError(statusCode, message);
            uniaCallback = null;
        }
    }

    /*
     * Returns the stored device id; on first use it is taken from ANDROID_ID,
     * or a random UUID when that is empty, and then persisted.
     */
    private String getDeviceId() {
        // Same default preferences as the prefs field; the local name shadows it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String deviceId = prefs.getString("DeviceId", null);
        if(deviceId == null) {
            // The id is saved after the first read, so a random UUID fallback stays the same on
            // every later call instead of changing per login.
            deviceId = Settings.System.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(LOG_TAG, "deviceId:" + deviceId);
            if(TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }

            prefs.edit().putString("DeviceId", deviceId).apply();
        }

        return deviceId;
    }

    /**
     * Sends the login request built from the credentials and config that onConfigReady has just
     * set. On success it stores the tokens, applies the server's lock-screen settings and saves
     * the account record before calling the listener.
     */
    private void login() {
        Log.d(LOG_TAG, "login()");

        // Only logs the tunnel state; the request is sent whether or not the tunnel is up.
        UniaManager uniaManager = UniaManager.getInstance(appContext);
        if (uniaManager.isConnected() || uniaManager.isConnecting()) {
            Log.d(LOG_TAG, "unia isConnected = " + uniaManager.isConnected() + " ,unia isConnected = " + uniaManager.isConnecting() + ",login");
        }

        LoginRequest request = new LoginRequest();
        request.setUsername(SafeMobileApplication.credentials.getUsername());
        request.setPassword(SafeMobileApplication.credentials.getEncryptedPassword());
        ClientDisplayModeInfo info = new ClientDisplayModeInfo(appContext, 0);
        // Densities strictly between 200 and 250 are reported as 240, so 213 becomes 240, while
        // 200 and 250 are sent unchanged.
        if ((200 < info.density) && (info.density < 250)) {
            info.density = 240;
        }
        request.setDisplay(info);

        // Config is non-null here because login is only reached from onConfigReady. Without
        // device binding an empty device string is sent, never null.
        if (SafeMobileApplication.config.isDeviceBind()) {
            request.setDeviceInfo(getDeviceId());
        } else {
            request.setDeviceInfo("");
        }
        
        // Sent as held, which may be null if no push token has arrived yet.
        request.setDeviceToken(SafeMobileApplication.fcmToken);

        // An empty map is not sent, and the field is cleared in every case so the params apply to
        // this one attempt.
        if (null != loginParams && loginParams.size() != 0) {
            request.setExtraParams(loginParams);
        }
        loginParams = null;

        request.setRender(serverMode);
        // Reset before sending; only a successful response carrying a lock hash sets it back to
        // true.
        prefs.edit().putBoolean("have_choose_lockscreen", false).apply();

        currentRequest = RequestManager.getInstance().send(request, new RequestCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
            	// A missing tunnel value, or the literal text "null", counts as a network failure
            	// with code 1002, and no token or lock data is stored.
            	if(response.getUnia() == null || "null".equals(response.getUnia())) {
            		notifyLoginResult(6, formatErrorMessage(appContext, R.string.network_error, 1002));
            		return ;
            	}
            	
                // Tokens arrive encrypted with the current credentials and are stored decrypted;
                // the VNC token is replaced only when the response carries one.
                String token = SafeMobileApplication.credentials.decrypt(response.getToken());
                SafeMobileApplication.credentials.setToken(token);
                if(response.getVncToken() != null) {
                	token = SafeMobileApplication.credentials.decrypt(response.getVncToken());
                	SafeMobileApplication.credentials.setVncToken(token);
                }
                // buildServiceIntent uses this to choose the gateway instead of the login server
                // address.
                SafeMobileApplication.saServer = response.saServer;

                if(!TextUtils.isEmpty(response.getLockPwHash())) {
                    prefs.edit().putBoolean("have_choose_lockscreen", true).apply();

                    // Lock type mapping: a NUMERIC quality gives password plus salt with lock mode 2,
                    // ALPHABETIC the same with mode 3, and SOMETHING a Base64 PIN hash with mode 1.
                    // UNSPECIFIED clears the lock and sets mode 0. Any other type clears the lock but
                    // leaves the mode as it was.
                    if(response.getLockPwType() == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC || response.getLockPwType() == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                        lockSettings.saveLockPassword(response.getLockPwHash(), response.getLockPwType());
                        lockSettings.saveLockSalt(response.getLockPwSalt());
                        prefs.edit().putBoolean("pref_has_signed", true).apply();
                        if(response.getLockPwType() == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                            lockSettings.setLockMode(2);
                        } else if (response.getLockPwType() == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                            lockSettings.setLockMode(3);
                        }
                    } else if(response.getLockPwType() == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                        lockSettings.saveLockPatternHash(Base64.decode(response.getLockPwHash(), Base64.DEFAULT));
                        lockSettings.setLockPatternEnabled(true);
                        prefs.edit().putBoolean("pref_has_signed", true).apply();
                        lockSettings.setLockMode(1);
                    } else if(response.getLockPwType() == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                        lockSettings.clearLock();
                        prefs.edit().putBoolean("pref_has_signed", true).apply();
                        lockSettings.setLockMode(0);
                    } else {
                        lockSettings.clearLock();
                    }
                } else {
                    // With no lock hash from the server the local lock is cleared and the launcher
                    // badge counts are reset.
                    lockSettings.clearLock();
                    AppInfoDatabase.getInstance().resetBadges();
                }

                // Set on every successful login, including the branch for an unknown lock type
                // that does not set it itself.
                prefs.edit().putBoolean("pref_has_signed", true).apply();
                // The account record is written before the listener learns of success; the
                // listener sees the response object unchanged.
                saveServerRecord();
                notifyLoginSuccess(response);
            }

            @Override
            public void onFailure(LoginResponse response) {
                FileLogger.logDebug(LOG_TAG, "login error:" + response);
                // A null response means no usable reply. When the server object's
                // onDoAfterGetConfigError returns true it has taken the failure over, and nothing
                // is reported here.
                if(response == null) {
                    if(!SafeMobileApplication.server.onDoAfterGetConfigError(LoginManager.this)) {
                        notifyLoginResult(6, formatErrorMessage(appContext, R.string.network_error, 1002));
                    }
                } else if (response.getStatusCode() == 4004) {
                    notifyLoginResult(3, response.getDetail());
                } else {
                    notifyLoginResult(response.getStatusCode(), response.getDetail());
                }
            }

            @Override
            public void onCancelled() {
                // Replaces the shared server object with the one ServerFactory returns for the
                // entered address before reporting the cancel.
                SafeMobileApplication.server = ServerFactory.getInstance().getServer(serverAddress);
                notifyLoginCancelled();
            }

            @Override
            public void onSslHandshakeFailed() {
                // No listener is called here; the server object's onUnauthorizedServer decides
                // what follows.
                SafeMobileApplication.server.onUnauthorizedServer(LoginManager.this);
            }
        });
    }

    /**
     * Sends the old password as credentials holds it and the new one through encryptNewPassword.
     * Both come from credentials, which onConfigReady rebuilt from the old password.
     */
    private void changePassword() {
        Log.d(LOG_TAG, "changePassword");
        
        ChangePasswordRequest request = new ChangePasswordRequest();

        request.setUsername(username);
        request.setOldPassword(SafeMobileApplication.credentials.getPassword());
        request.setNewPassword(SafeMobileApplication.credentials.encryptNewPassword(newPassword));
        
        currentRequest = RequestManager.getInstance().send(request, new RequestCallback<AuthTokenResponse>() {
            @Override
            public void onSuccess(AuthTokenResponse response) {
                // Credentials are rebuilt around the new password with the salt and timestamp from
                // the response, so later encrypt and decrypt calls, starting with the token on the
                // next line, use the new values.
                SafeMobileApplication.credentials.init(username, newPassword,
                        response.getSalt(), response.getTimestamp());
                String token = SafeMobileApplication.credentials.decrypt(response.getToken());
                SafeMobileApplication.credentials.setToken(token);
                notifyPasswordChanged(newPassword);
            }

            @Override
            public void onFailure(AuthTokenResponse response) {
                FileLogger.logDebug(LOG_TAG, "change password error:" + response);
                if(response != null) {
                    if(response.getStatusCode() == 4013) {
                        notifyPasswordError(response.getStatusCode(), response.getDetail());
                    } else {
                        notifyPasswordError(response.getStatusCode(), response.getDetail());
                    }
                } else {
                    // Same hand-off to the server object as in login; when it declines, the error
                    // is status 6 with an empty message.
                    if(!SafeMobileApplication.server.onDoAfterGetConfigError(LoginManager.this))
                        notifyPasswordError(6, "");
                }
            }

            @Override
            public void onCancelled() {
                notifyPasswordCancelled();
            }

            @Override
            public void onSslHandshakeFailed() {
                SafeMobileApplication.server.onUnauthorizedServer(LoginManager.this);
            }
        });
    }

    private void notifyLoginCancelled() {
        if(loginCallback != null) {
            loginCallback.onCancel();
            loginCallback = null;
        }
    }


    private void notifyPasswordCancelled() {
        if(passwordCallback!= null) {
            passwordCallback.onCancel();
            passwordCallback = null;
        }
    }

    /**
     * Does nothing before the first request; otherwise it cancels whichever request was sent last,
     * even if that one has already finished.
     */
    public void cancelRequest() {
        if(currentRequest != null) {
            currentRequest.cancel();
        }
    }
    
    /**
     * Sends the chosen lock type, hash and salt with no result handling. The token is null when
     * credentials are absent, and username and password are included only while
     * "pref_password_login" is true, which is also the default.
     */
    public void reportLockPassword(int lockType, String pwHash, String salt) {
        String token = SafeMobileApplication.credentials != null ? SafeMobileApplication.credentials.encrypt(SafeMobileApplication.credentials.getToken()) : null;
        String username = null;
        String password = null;
        if(prefs.getBoolean("pref_password_login", true)) {
            username = prefs.getString("pref_username", "");
            password = SafeMobileApplication.credentials != null ? SafeMobileApplication.credentials.getPassword() : null;
        }

        LockCredentials lockCredentials = new LockCredentials(username, password, lockType, pwHash, salt, token);
        RequestManager.getInstance().send(lockCredentials, new RequestCallback<NullPayload>() {
            @Override
            public void onSuccess(NullPayload response) {
            }

            @Override
            public void onFailure(NullPayload response) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onSslHandshakeFailed() {
            }
        });
    }

    /**
     * Writes or updates the account record for host and port after a successful login. It returns
     * early when there is no server object or the host is empty.
     */
    private void saveServerRecord() {
        if(SafeMobileApplication.server == null || host.isEmpty())
            return ;

        // Read once here so both lookup outcomes use the same setting.
        final boolean saveCredentials = prefs.getBoolean("pref_remember_me", false);

        AccountRepository.getInstance(appContext).getAccountByServerPort(host, port, new AccountCallbacks.SingleAccountCallback() {
            @Override
            public void onNotFound() {
                // A new server is marked trusted only when the current certificate chain hash is
                // one of the known hashes.
                boolean trustServer = NetworkClient.knownCertHashes.contains(NetworkClient.certChainHash);
                // Default stream quality when no config is loaded.
                int streamQuality = 1;

                if(SafeMobileApplication.config != null) {
                    streamQuality = SafeMobileApplication.config.getGraphicQuality();
                }

                ServerRecord serverRecord = new ServerRecord(host, port, username, null, trustServer,
                        NetworkClient.certChainHash, SafeMobileApplication.csrEnabled, streamQuality);
                // Follows the server's csr setting from the config just fetched, replacing the
                // value fetchConfig set from serverMode.
                SafeMobileApplication.nonCsrMode = ! (SafeMobileApplication.csrEnabled);
                if(saveCredentials) {
                    // The password is stored only when "remember me" is on and then only in
                    // encrypted form; otherwise the record keeps none.
                    serverRecord.setPassword(CryptoUtil.encryptPassword(password));
                } else {
                    serverRecord.setPassword(null);
                }

                AccountRepository.getInstance(appContext).insertAccount(serverRecord);
                prefs.edit().putInt("StreamQuality", streamQuality).apply();
            }

            @Override
            public void onFound(ServerRecord r) {
                ServerRecord sr = null;
                // If the certificate has not changed, the saved trust flag is kept. If it changed,
                // trust is worked out again from the known hashes and the new hash is stored.
                // Client-render and quality settings are copied from the old record in both cases.
                if (r.getCertChainHash().equals(NetworkClient.certChainHash)) {
                    sr = new ServerRecord(host, port, username, null, r.isTrusted(), r.getCertChainHash(), r.isClientRender(), r.getGraphicQuality());
                } else {
                    boolean trustServer = NetworkClient.knownCertHashes.contains(NetworkClient.certChainHash);
                    sr = new ServerRecord(host, port, username, null, trustServer,
                            NetworkClient.certChainHash, r.isClientRender(), r.getGraphicQuality());
                }
                if(saveCredentials) {
                    sr.setPassword(CryptoUtil.encryptPassword(password));
                } else {
                    sr.setPassword(null);
                }
                // Carrying over the stored id makes the new record stand in for the old one rather
                // than add a second account.
                sr.setId(r.getId());

                AccountRepository.getInstance(appContext).insertAccount(sr);
                // Quality comes from the stored record, not from the config, so a user's saved
                // choice outlives a new login.
                prefs.edit().putInt("StreamQuality", r.getGraphicQuality()).apply();
            }
        });
    }

    /**
     * Builds the start Intent for UniaService from the login URL, the session token and device
     * details. It needs credentials to be set, since the token is appended to the URL.
     */
    public Intent buildServiceIntent(Context context, String url, DensityRange serverResolution) {
        int port = -1;
        Intent intent = new Intent(context, UniaService.class);
        // Gateway extras are added only when the server reports a changed config; otherwise the
        // service gets no gateway host or port.
        if (SafeMobileApplication.server.isConfigChanged()) {
            try {
                Uri gatewayUri;
                if (TextUtils.isEmpty(SafeMobileApplication.saServer)) {
                    gatewayUri = Uri.parse(SafeMobileApplication.server.getServerAddress());
                } else {
                    gatewayUri = Uri.parse(!SafeMobileApplication.saServer.startsWith("https://")
                            ? "https://" + SafeMobileApplication.saServer : SafeMobileApplication.saServer);
                }
                int gatewayPort = gatewayUri.getPort();
                if (gatewayPort == -1) {
                    gatewayPort = 443;
                }
                if (gatewayUri.getHost() != null && gatewayUri.getScheme() != null) {
                    // Only scheme and host are passed; the port goes in its own extra.
                    intent.putExtra("gateway_host", gatewayUri.getScheme() + "://" + gatewayUri.getHost());
                } else {
                    intent.putExtra("gateway_host", "");
                }
                intent.putExtra("gateway_port", gatewayPort);
            } catch (Exception e) {
            }
        }
        // the session token is appended as the last path segment
        Uri uri = Uri.withAppendedPath(Uri.parse(url), SafeMobileApplication.credentials.getToken());
        LogUtils.debug(LOG_TAG, "uri " + url + " uri.getHost() " + uri.getHost());
        FileLogger.logDebug(LOG_TAG, "uri " + url + " uri.getHost() " + uri.getHost());
        // A host still holding a colon is split by hand: "h:5900" gives host "h" and port 5900. A
        // non-numeric port leaves port at -1, and with no colon the URI's own port is used, which
        // is -1 when absent.
        String host = uri.getHost();
        int colonIndex = host.indexOf(':');
        if (colonIndex != -1) {
            int portStart = colonIndex + 1;
            try {
                port = Integer.parseInt(host.substring(portStart));
            } catch (NumberFormatException e) {
            }
            host = host.substring(0, colonIndex);
        } else {
            port = uri.getPort();
        }
        intent.putExtra("host", host);
        intent.putExtra("port", port);
        intent.putExtra("server_width", serverResolution.width);
        intent.putExtra("server_height", serverResolution.height);
        ClientDisplayInfo clientInfo = new ClientDisplayInfo(context);
        intent.putExtra("client_width", clientInfo.width);
        intent.putExtra("client_height", clientInfo.height);
        // The path ends in "/", so the service can append font file names directly.
        intent.putExtra("fontpath", new File(context.getFilesDir().getAbsolutePath(), "csrfonts").toString() + "/");
        File externalCacheDir = context.getExternalCacheDir();
        String cachePath;
        // Without external storage the cache path is empty, so the stat path becomes "/t".
        if (externalCacheDir == null) {
            cachePath = "";
        } else {
            cachePath = externalCacheDir.getAbsolutePath();
        }
        intent.putExtra("SDCardPath", cachePath);
        intent.putExtra("chromium_skia_lib_path", SafeMobileApplication.getInstance().getSkiaLibPath());
        DeviceUtils.setStatPath(new File(cachePath + "/t"));
        int availableSize = DeviceUtils.getAvailableSize();
        // Free space is capped at 1000 before being sent, so 2500 is reported as 1000.
        intent.putExtra("availableSDCardSize", availableSize > 1000 ? 1000 : availableSize);
        // 0 selects the default protocol, 1 the other one.
        intent.putExtra("protocol", DeviceUtils.useDefaultProtocol(context) ? 0 : 1);
        return intent;
    }

    /**
     * Starts the retried check that fetches the session token after login. It needs server,
     * credentials and config; when any is null it fails at once with code 1003.
     */
    public void startUniaCheck(UniaListener uniaListener) {
        pendingAction = 2;
        this.uniaCallback = uniaListener;
        
        if(SafeMobileApplication.server != null && SafeMobileApplication.credentials != null && SafeMobileApplication.config != null) {
            UniaChecker checker = new UniaChecker();
            checker.scheduleRetry();
        } else {
            notifyUniaError(6, formatErrorMessage(appContext, R.string.network_error, 1003));
        }
    }


    /**
     * Retry state for one check; each startUniaCheck creates a new instance, so counts never carry
     * over between checks.
     */
    private class UniaChecker {
        private int retryCount = 0;
        /**
         * Created on the thread that calls startUniaCheck, so that thread must have a Looper, and
         * each attempt runs on it.
         */
        private final Handler handler = new Handler();
        private boolean stopped = false;

        private void checkUnia() {
            TokenAuthRequest request = new TokenAuthRequest();

            request.setUsername(SafeMobileApplication.credentials.getUsername());
            
            String token = SafeMobileApplication.credentials.encrypt(SafeMobileApplication.credentials.getToken());
            // A failed encryption is only logged; the request is still sent with a null token.
            if (token == null) {
                Log.e(LOG_TAG, "checkUnia encrypt token failed");
            }
            request.setToken(token);

            currentRequest = RequestManager.getInstance().send(request, new RequestCallback<VncTokenResponse>() {
                @Override
                public void onSuccess(VncTokenResponse response) {
                    // A non-zero status is handled as a failure, so the retry limit and the
                    // stopped flag hold for it too.
                    if (response.getStatusCode() != 0) {
                        onFailure(response);
                    } else {
                        String token = SafeMobileApplication.credentials.decrypt(response.getVncToken());
                        SafeMobileApplication.credentials.setVncToken(token);
                        notifyUniaSuccess(token);
                    }
                }

                @Override
                public void onFailure(VncTokenResponse response) {
                    FileLogger.logDebug(LOG_TAG, "check unia error:" + response);
                    // The attempt limit is 10: the first scheduleRetry makes retryCount 1, and
                    // when the tenth attempt fails the count is 10 and the check ends with code
                    // 1003. A null response ends it at once.
                    if(response == null || retryCount >= 10){
                        notifyUniaError(6, formatErrorMessage(appContext, R.string.network_error, 1003));
                    } else {
                        if(!stopped) {
                            scheduleRetry();
                        }
                    }
                }

                @Override
                public void onCancelled() {
                    // Rebuilds the server object from the saved "pref_server" address, not from
                    // serverAddress, since this flow may run without a performLogin in this
                    // process.
                    SafeMobileApplication.server = ServerFactory.getInstance().getServer(prefs.getString("pref_server", ""));
                    notifyUniaError(-2, "");
                    // Stops onFailure from scheduling further attempts. Retries already posted to
                    // the handler still run.
                    stopped = true;
                }

                @Override
                public void onSslHandshakeFailed() {
                    // An SSL failure ends the check at once without a retry.
                    notifyUniaError(6, formatErrorMessage(appContext, R.string.network_error, 1003));
                }
            });
        }
        /**
         * The first attempt waits for the config's last boot time in seconds, so 30 gives 30000
         * ms; every later attempt waits 2000 ms. retryCount is raised when the attempt is
         * scheduled, not when it runs.
         */
        public void scheduleRetry() {
            int delay;
            if(retryCount ==0) {
                delay = SafeMobileApplication.config.getLastBootTime() * 1000;
            } else {
                delay = 2000;
            }
            retryCount++;
            handler.postDelayed(new Runnable() {
                public void run() {
                    checkUnia();
                }
            }, delay);
        }
    }

    /**
     * Returns without calling the listener when there are no credentials. Uses the username from
     * the last performLogin or performChangePassword.
     */
    public void pingUnia(final PingListener listener) {
        Log.d(LOG_TAG, "pingUnia");
        if(SafeMobileApplication.credentials == null ) {
            return ;
        }
        
        PingUniaRequest request = new PingUniaRequest();
        request.setUsername(username);
        
        currentRequest = RequestManager.getInstance().send(request, new RequestCallback<StatusResponse>() {
            @Override
            public void onSuccess(StatusResponse response) {
                // Only status 1 counts as reachable; any other status, failure, cancel or SSL
                // error reports failure.
                if(response.getStatus() == 1) {
                    listener.onPingSuccess();
                } else {
                    listener.onPingFailure();
                }
            }

            @Override
            public void onFailure(StatusResponse response) {
                listener.onPingFailure();
            }

            @Override
            public void onCancelled() {
                listener.onPingFailure();
            }

            @Override
            public void onSslHandshakeFailed() {
                listener.onPingFailure();
            }
        });
    }

    public void performLogin(String serverAddress, 
            String username, String password, LoginListener callback) {
        performLogin(serverAddress, username, password,callback, null);
    }
    
    /**
     * Stores the inputs, parses host and port, loads any saved account for them, then fetches
     * config. An empty address fails at once with status 8.
     */
    public void performLogin(String serverAddress, 
            String username, String password, 
            LoginListener callback, HashMap<String, String> loginParams) {
        Log.d(LOG_TAG, "performLogin");
        this.serverAddress = serverAddress;
        this.username = username;
        // The user name is saved before the address is checked, so it is kept even when the
        // attempt fails right away.
        prefs.edit().putString("LastLoggedUser", username).apply();
        this.password = password;
        loginCallback = callback;
        pendingAction = 0;

        if(TextUtils.isEmpty(this.serverAddress)) {
            notifyLoginResult(8, "");
        } else {
            SafeMobileApplication.server = ServerFactory.getInstance().getServer(this.serverAddress);

            this.loginParams = loginParams;
            // Host is taken up to the first colon and port from after the last one, so "a:80"
            // gives "a" and 80 while "a:" keeps "a:" as host with port 0. A non-numeric port keeps
            // the port from the previous call.
            if(this.serverAddress.contains(":") && (this.serverAddress.lastIndexOf(":") + 1 != this.serverAddress.length())) {
                host = this.serverAddress.substring(0, this.serverAddress.indexOf(":"));
                String portStr = this.serverAddress.substring(this.serverAddress.lastIndexOf(":")+1).trim();
                try {
                    port = Integer.parseInt(portStr);
                } catch (NumberFormatException e) {
                    Log.d(LOG_TAG, "", e);
                }
            } else {
                host = this.serverAddress;
                port = 0;
            }
            // Saved before the account lookup so other code can see the target of the current
            // attempt.
            prefs.edit().putString("pref_host", host).putInt("pref_port", port).apply();

            AccountRepository.getInstance(appContext).getAccountByServerPort(host, port, new AccountCallbacks.SingleAccountCallback() {
                @Override
                public void onNotFound() {
                    fetchConfig();
                }

                @Override
                public void onFound(ServerRecord r) {
                    // A trusted saved certificate hash is added to NetworkClient's trusted set
                    // before fetchConfig sends the first request to that server.
                    if(r.isTrusted() && r.getCertChainHash() != null && r.getCertChainHash().isEmpty() == false) {
                        NetworkClient.trustedCertHashes.add(r.getCertChainHash());
                    }
                    if(r.isClientRender()) {
                        serverMode = 1;
                    } else {
                        serverMode = 0;
                    }
                    fetchConfig();
                }
            });
        }
    }
    
    /**
     * Sets up a password change; unlike performLogin it does not parse or save host and port, so
     * clearSavedPassword and saveServerRecord still use the values from the last login. An empty
     * address fails with status 8.
     */
    public void performChangePassword(String serverAddress,
            String username, String oldPassword, String newPassword, 
            PasswordListener callback) {
        
        this.serverAddress = serverAddress;
        this.username = username;
        this.password = oldPassword;
        this.newPassword = newPassword;
        passwordCallback = callback;
        pendingAction = 1;
        
        if(TextUtils.isEmpty(this.serverAddress)) {
            notifyPasswordError(8, "");
        } else {
            SafeMobileApplication.server = ServerFactory.getInstance().getServer(this.serverAddress);
            fetchConfig();
        }
    }

    /**
     * Continues the flow named by pendingAction once SafeMobileApplication.config is set, since
     * both branches read it. Login fails with 10 on an empty user name or password, and turns NTLM
     * on only for encryption type 3. A password change fails with 9 when the server uses LDAP.
     */
    void onConfigReady() {
        if(pendingAction == 0) {
            prefs.edit().putBoolean("pref_password_login", true).apply();
            if(TextUtils.isEmpty(username) ||
                    TextUtils.isEmpty(password)) {
                notifyLoginResult(10, "");
            } else {
                SafeMobileApplication.credentials = CryptoUtil.create(SafeMobileApplication.config.getEncryption(), username, password,
                        SafeMobileApplication.config.getSalt(), SafeMobileApplication.config.getTimestamp());
                if(SafeMobileApplication.config.getEncryption() == 3) {
                    NetworkClient.configureNtlm(true, username, password);
                } else {
                    NetworkClient.configureNtlm(false, null, null);
                }
                login();
            }
        } else if (1 == pendingAction){
            if(SafeMobileApplication.config.isEnabledLdap()) {
                notifyPasswordError(9, "");
            } else {
                SafeMobileApplication.credentials = CryptoUtil.create(SafeMobileApplication.config.getEncryption(), username, password,
                        SafeMobileApplication.config.getSalt(), SafeMobileApplication.config.getTimestamp());
                changePassword();
            }
        } else {
            Log.e(LOG_TAG, "in doAfterGetConfig, unknown action");
        }
    }
    
    /**
     * Reports status 0 to whichever listener pendingAction selects.
     */
    void reportCancelled() {
        notifyLoginResult(0, "");
    }

    /**
     * Set from each fetched config; no method here reads it.
     */
    private int authType = 0;

    /**
     * Fetches and stores the server config, applies its settings and hands it to the server
     * object. Config is cleared first, so it stays null whenever the flow stops early.
     */
    public void fetchConfig() {
        SafeMobileApplication.config = null;

        VersionCheckRequest request = new VersionCheckRequest();
        request.setUsername(username);
        
        currentRequest = RequestManager.getInstance().send(request, new RequestCallback<ConfigResponse>() {
            @Override
            public void onSuccess(ConfigResponse response) {
                // Set from the stored record before any other step, so a rejected config still
                // leaves this flag changed.
                SafeMobileApplication.nonCsrMode = (serverMode == 0);

                // When Utils.isUpdateRequired returns true for the server's minimum client
                // version, the flow ends with status 2 and config stays null; only the update page
                // path is taken from it, for UpdateProductActivity.
                if(Utils.isUpdateRequired(appContext, response.getMinAndroidClientVersion())) {
                    SafeMobileApplication.server.setPortalPath(response.getDownloadApk());
                    notifyLoginResult(2, "");
                } else {
                    // The root check runs only when the server asks for it; a rooted device ends
                    // the flow with 32 before config is stored.
                    if(response.rootOrJailbreak == 1) {
                        boolean rooted = Utils.isDeviceRooted();
                        Log.d(LOG_TAG, "checking device root status, result: " + rooted);
                        if(rooted) {
                            notifyLoginResult(32, "");
                            return;
                        }
                    }

                    SafeMobileApplication.config = response;

                    // Edits made through this editor are applied only at the end; each early
                    // return below drops them, while clearSavedPassword writes its removals at
                    // once.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("com.pelsavio.virdroid.RememberPassword", response.isRememberPasswd());
                    // When the server forbids saved passwords, any stored password is removed and
                    // "remember me" is turned off.
                    if(!response.isRememberPasswd()) {
                        clearSavedPassword();
                        editor.putBoolean("pref_remember_me", false);
                    }

                    editor.putBoolean("pref_anti_screenshot", response.isAntiScreen());
                    editor.putBoolean("pref_can_change_password", response.isChangePassword());
                    editor.putString("manager_server", response.getManagerVersion());

                    // The server sends client_img only when its branding is on.
                    SafeMobileApplication.brandingEnabled = response.getClientImg() != null;
                    if (SafeMobileApplication.brandingEnabled) {
                        // process product name
                        if (response.getProductName() == null) {
                            Log.d(LOG_TAG, "res not have product name info");
                            notifyLoginResult(11,
                                    formatErrorMessage(appContext, R.string.network_error, 10011));
                            return;
                        } else {
                            editor.putString("product_name", response.getProductName());
                        }

                        // process banner image|text
                        String filePath = appContext.getFilesDir().getPath();
                        // A missing banner image falls back to banner text; if text is missing too
                        // the flow ends with 11 and code 10011.
                        if (response.getBannerImageSha() == null || response.getBannerImage() == null
                                || response.getBannerImageSha().isEmpty() || response.getBannerImage().isEmpty()) {
                            editor.remove("banner_img_path");
                            editor.remove("banner_img_sha256");

                            if (response.getBannerText() == null) {
                                editor.remove("banner_text");
                                Log.d(LOG_TAG, "res not have banner image info");
                                notifyLoginResult(11,
                                        formatErrorMessage(appContext, R.string.network_error, 10011));
                                return;
                            } else {
                                Log.d(LOG_TAG, "use banner text");
                                editor.putString("banner_text", response.getBannerText());
                            }
                        } else if (!response.getBannerImageSha().equalsIgnoreCase(prefs.getString("banner_img_sha256", null))) {
                            String urlString = SafeMobileApplication.server.getServerAddress() + "/" + response.getBannerImage();
                            Log.d(LOG_TAG, "banner image changed,download new image file,url = " + urlString);
                            Thread downloadTask = new Thread(new ImageDownloadTask(appContext, 1, urlString, filePath));
                            downloadTask.start();
                            try{
                                // Blocks this thread for up to 3 seconds. If the download is still
                                // running after that, downloadStatus is read as it stands and the
                                // flow goes on.
                                downloadTask.join(3000);
                            } catch (Exception e) {
                                e.printStackTrace();
                                downloadStatus = -1;
                            }
                            if (-1 == downloadStatus) {
                                Log.d(LOG_TAG, "url res not exists");
                                notifyLoginResult(11,
                                        formatErrorMessage(appContext, R.string.network_error, 10012));
                                downloadStatus = 0;
                                return;
                            }
                        } else {
                            Log.d(LOG_TAG, "banner image not changed");
                        }

                        // process logo image
                        if (response.getLogoImageSha() == null || response.getLogoImage() == null
                                || response.getLogoImageSha().isEmpty() || response.getLogoImage().isEmpty()) {
                            editor.remove("logo_img_path");
                            editor.remove("logo_img_sha256");
                            Log.d(LOG_TAG, "res not have logo image info");
                            notifyLoginResult(11,
                                    formatErrorMessage(appContext, R.string.network_error, 10011));
                            return;
                        } else if (!response.getLogoImageSha().equalsIgnoreCase(prefs.getString("logo_img_sha256", null))) {
                            String urlString = SafeMobileApplication.server.getServerAddress() + "/" + response.getLogoImage();
                            Log.d(LOG_TAG, "logo image changed,download new image file,url = " + urlString);
                            Thread downloadTask = new Thread(new ImageDownloadTask(appContext, 0, urlString, filePath));
                            downloadTask.start();
                            try{
                                downloadTask.join(3000);
                            } catch (Exception e) {
                                e.printStackTrace();
                                downloadStatus = -1;
                            }
                            if (-1 == downloadStatus) {
                                Log.d(LOG_TAG, "url res not exists");
                                notifyLoginResult(11,
                                        formatErrorMessage(appContext, R.string.network_error, 10012));
                                downloadStatus = 0;
                                return;
                            }
                        } else {
                            Log.d(LOG_TAG, "logo image not changed");
                        }
                    }
                    editor.putBoolean("pref_device_bind", response.isDeviceBind());
                    editor.apply();

                    SingleAppPreferences.getInstance().setSingleAppMode(appContext, response.isSingleApp());

                    if(response.isSingleApp()) {
                        SingleAppPreferences.getInstance().setPackageInfo(appContext, response.getPackageName());
                    }

                    authType = response.getAuthType();

                    // The server object is configured from the response before onGetConfigSucceed
                    // takes over the flow.
                    SafeMobileApplication.server.setApiPrefix(response.getUrl());
                    SafeMobileApplication.server.setPortalPath(response.getDownloadApk());
                    SafeMobileApplication.server.setWebPath(response.getLicenseUrl());
                    SafeMobileApplication.server.onGetConfigSucceed(LoginManager.this, response.getServer());
                    // Set after onGetConfigSucceed returns, so anything that call does at once
                    // still sees the previous value.
                    SafeMobileApplication.csrEnabled = response.isEnableCsr();

                    // A non-empty tag other than the expected constant reports status 2, after
                    // config has been stored and onGetConfigSucceed has already run.
                    if(!TextUtils.isEmpty(response.getTag())
                            && !TextUtils.equals(response.getTag(), "TMVMI")) {
                        notifyLoginResult(2, "");
                    }
                }
            }

            @Override
            public void onFailure(ConfigResponse response) {
                Log.d(LOG_TAG, "getConfig error:" + response);
                FileLogger.logDebug(LOG_TAG, "getConfig error:" + response);
                // A null response first goes to the server object's onGetConfigError; only when
                // that returns false is status 6 with code 1001 reported.
                if(response==null) {
                    if(!SafeMobileApplication.server.onGetConfigError(LoginManager.this)) {
                        notifyLoginResult(6, formatErrorMessage(appContext, R.string.network_error, 1001));
                    }
                } else {
                    notifyLoginResult(response.getStatusCode(), response.getDetail());
                }
            }

            @Override
            public void onCancelled() {
                Log.d(LOG_TAG, "getConfig onCancelled");
                // The cancel is reported as an error with -2, not through onCancel.
                SafeMobileApplication.server = ServerFactory.getInstance().getServer(serverAddress);
                notifyLoginResult(-2, "");
            }

            @Override
            public void onSslHandshakeFailed() {
                Log.d(LOG_TAG, "getConfig onUnauthorizedServer");
                SafeMobileApplication.server.onUnauthorizedServer(LoginManager.this);
            }
        });
    }

    /**
     * Sends the push token with the encrypted session token and ignores every result. It does
     * nothing without credentials, but the request it sends replaces currentRequest.
     */
    public void registerFcmToken() {
        Log.d(LOG_TAG, "registerFCMToken");
        
        if(SafeMobileApplication.credentials == null) {
            return ;
        }
        
        DeviceBindRequest request = new DeviceBindRequest();
        
        request.setUsername(username);
        String token = SafeMobileApplication.credentials.encrypt(SafeMobileApplication.credentials.getToken());
        request.setToken(token);
        request.setDeviceToken(SafeMobileApplication.fcmToken);

        currentRequest = RequestManager.getInstance().send(request, new RequestCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse response) {}
            @Override
            public void onFailure(EmptyResponse response) {}
            @Override
            public void onCancelled() {}
            @Override
            public void onSslHandshakeFailed() {}
        });
    }

    /**
     * Removes the saved password preferences and clears the stored password of the account for the
     * last parsed host and port. The account step is skipped when no login has set a host.
     */
    public void clearSavedPassword() {
        if(prefs != null) {
            prefs.edit().remove("pref_password").remove("pref_custom_password").apply();
        }
        if(appContext != null && host != null) {
            AccountRepository.getInstance(appContext).updatePassword(host, port, null);
        }
    }
}

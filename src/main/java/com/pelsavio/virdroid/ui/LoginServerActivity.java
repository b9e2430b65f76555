/*
 * Login screen where the user enters a server address; each edit is normalized and checked, and a
 * valid entry is saved and sent to LoginManager.performLogin. The result reaches licenseCallback,
 * which on success stores the app list, wallpaper and session values on SafeMobileApplication,
 * then starts the connection service and opens the launcher. On failure, handleError maps the
 * status to a message, a dialog, or the account screen through checkServer. showProgress and
 * hideProgress swap the form and the progress view and keep loggingIn in step. The server text can
 * come from saved preferences, AppState.defaultServer, a tmvmi link or ChooseServerActivity.
 */
package com.pelsavio.virdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.db.AccountCallbacks;
import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.db.ServerRecord;
import com.pelsavio.virdroid.launcher.AppInfoDatabase;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.lockscreen.FingerprintAuth;
import com.pelsavio.virdroid.lockscreen.FingerprintAuthHelper;
import com.pelsavio.virdroid.network.AccountManager;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.protocol.DensityRange;
import com.pelsavio.virdroid.protocol.LoginResponse;
import com.pelsavio.virdroid.util.AppState;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.widget.DotProgressBar;
import com.pelsavio.vmi.android.R;

import java.util.List;
import java.util.Locale;

/**
 * accept server address as input to do login in
 */
public class LoginServerActivity extends com.pelsavio.virdroid.ui.LoginBaseActivity implements TextWatcher {

    private EditText serverEdit;
    private Button continueButton;
    private View layoutServer;
    private View progressLayout;
    private DotProgressBar dotProgress;
    /**
     * The normalized text from the last validateInput call; attemptLogin, saveServer and
     * checkServer all read it, so validation must run before any of them.
     */
    private String server;
    private TextView versionView;
    private TextView errorView, descriptionView;
    /**
     * The previous pref_server value, read in saveServer to detect a switch to a different server.
     */
    private String savedServer;

    /**
     * True while a login request is in progress.
     */
    private boolean loggingIn = false;
    /**
     * Set from AppState.autoLogin. When true, a return here after a back press with a non-empty
     * server field starts login again on its own.
     */
    private boolean prefillAuto = false;

    /**
     * Receives the result of the login request.
     */
    private LoginManager.LoginListener licenseCallback = new LoginManager.LoginListener() {
        @Override
        public void onCancel() {
            hideProgress();
        }

        @Override
        public void onError(int status, String msg) {
            hideProgress();
            Log.d("LoginServerActivity", "errorCode=" + status + ",msg=" + msg);
            handleError(status, msg);
        }

        @Override
        public void onSuccess(final LoginResponse loginResponse) {
            // An expired license shows a dialog first; its OK clears the flag and calls onSuccess
            // again, so the normal path below then runs.
            if (loginResponse.acExpire) {
                Log.d("LoginServerActivity", "full license is expired.");
                showExpiredLicense(loginResponse);
            } else {
                // The app list from the response replaces the stored list before the launcher
                // opens.
                AppInfoDatabase.getInstance().replaceAppInfos(loginResponse.getAppList());
                if (loginResponse.getWallpaperUrl() != null) {
                    LoginBaseActivity.prefsEditor.putString("pref_wallpaper", loginResponse.getWallpaperUrl()).commit();
                    Log.d("LoginServerActivity", "Wallpaper url:" + loginResponse.getWallpaperUrl());
                }
                loginManager.registerFcmToken();
                SafeMobileApplication.unia = loginResponse.getUnia();
                SafeMobileApplication.densityRange = loginResponse.getDisplay();
                // The VNC token arrives encrypted and is decrypted with the app credentials before
                // being passed on as a plain string.
                SafeMobileApplication.vncToken = SafeMobileApplication.credentials.decrypt(loginResponse.getVncToken());
                connectWithServer(SafeMobileApplication.unia, SafeMobileApplication.densityRange, SafeMobileApplication.vncToken);
            }
        }

        private void showExpiredLicense(final LoginResponse loginResponse) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginServerActivity.this);
            builder.setMessage(R.string.err_full_ac_expired)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the flag stops the re-entered onSuccess from showing this
                        // dialog again.
                        loginResponse.acExpire = false;
                        onSuccess(loginResponse);
                    }
                }).show();
        }
    };

    private String normalizeServer(String server) {
        if (server == null) {
            return null;
        } else {
            String s = server.trim().toLowerCase(Locale.US);
            if (s.startsWith("http://")) {
                return s.replaceFirst("http://", "");
            } else if (s.startsWith("https://")) {
                return s.replaceFirst("https://", "");
            }
            return s;
        }
    }

    /**
     * Status 0 shows the certificate dialog, whose acceptance retries through onCertAccepted; 10
     * goes to checkServer; 32 shows the root-device error; -2 shows nothing; statuses without a
     * case get their text from Utils.getErrorMessage.
     */
    private void handleError(int status, final String msg) {
        switch (status) {
            case 0:
                CertErrorFragment.showIfAbsent(this);
                break;
            case 7:
                showError(true, getString(R.string.authentication_fail));
                break;
            case 8:
                showError(true, getString(R.string.server_not_available));
                break;
            case -2:
                break;
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Status 2 asks for an update; OK opens UpdateProductActivity in a new task, and
                // both buttons restore the form.
                builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.update_title)
                    .setMessage(R.string.update_needed)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideProgress();
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(LoginServerActivity.this, UpdateProductActivity.class);
                            startActivity(intent);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideProgress();
                        }
                    }).setCancelable(false);
                builder.create().show();
                break;
            case 6:
                showError(true, getString(R.string.network_error));
                break;
            case 31:
                 showError(true, getString(R.string.invalid_input));
                break;
            case 10:
                checkServer();
                break;
            case 32:
                showRootDeviceError();
                break;
            case 11:
                // Status 11 shows the server's own message and falls back to the generic network
                // text only when it is null.
                showError(true, msg == null ? getString(R.string.network_error) : msg);
                break;
            default:
                showError(true, Utils.getErrorMessage(this, status, msg));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is read and cleared at once, so it affects only this one creation.
        boolean isBackPressed = SafeMobileApplication.backPressed;
        if (SafeMobileApplication.backPressed) {
            SafeMobileApplication.backPressed = false;
        }

        // If HybridActivity is already running, this screen closes without showing anything.
        if (HybridActivity.isRunning()) {
            finish();
            return;
        }

        // If the user has signed in already, launch the launcher directly
        if (prefs.getBoolean("pref_has_signed", false)
                && getIntent().getBooleanExtra("init_login", false)
                && Utils.isNetworkConnected(this)) {
            // All three must hold: signed in before, launched with init_login, and the network
            // connected; otherwise the form is shown.
            Log.d("LoginServerActivity", "onCreate has signed in");
            Intent intent = new Intent();
            intent.setClass(this, PagedLauncher.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.login_server);
        CustomBrandingUtil.applyBanner(this);
        initViews();
        prefillServer(getIntent());
        // After a back press, with AppState.autoLogin set and a non-empty field, login restarts as
        // if Continue were tapped.
        if (isBackPressed && prefillAuto && !TextUtils.isEmpty(serverEdit.getText().toString())) {
            continueButton.performClick();
        }

        // The disconnect extra reuses status 6 to show the network error on arrival.
        if (getIntent().getBooleanExtra("disconnect", false)) {
            handleError(6, "");
        }

        // preload the fingerprint class on a background thread
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintAuthHelper.isAvailable(this)
                && prefs.getBoolean("IsFingerprintAuthEnabled",
                        getResources().getBoolean(R.bool.is_fingerprint_auth_enabled_default))) {
            // Class.forName loads and initializes FingerprintAuth on this thread, so its class
            // setup is off the main thread; a failure is only printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class.forName(FingerprintAuth.class.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Only tmvmi links are read; for example a link with the query server=host:443 fills the field
     * with host:443 and puts the cursor at the end.
     */
    private void prefillServer(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || !uri.getScheme().equals("tmvmi") ) {
            return;
        }
        Log.d("LoginServerActivity", "Prefill server information");
        // Fill server
        String server = uri.getQueryParameter("server");
        if (!TextUtils.isEmpty(server)) {
            serverEdit.setText(server);
            serverEdit.setSelection(server.length());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("LoginServerActivity", "onNewIntent");
        super.onNewIntent(intent);
        // setIntent follows so that attemptLogin and gotoAccount read this intent's link data, not
        // the first one.
        prefillServer(intent);
        // Keep the new intent so later getIntent() calls see its data
        setIntent(intent);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The watcher is off while paused, so a setText from onActivityResult, which runs before
        // onResume, does not clear the token.
        serverEdit.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Validates first, so text set while paused still updates the Continue button, then turns
        // the watcher back on.
        validateInput();
        serverEdit.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit drops the stored account token and rechecks the entry.
        AccountManager.clearToken();
        validateInput();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Stores the content height in preferences on every focus change; the width is only
        // logged.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            Log.d("LoginServerActivity", "content view width: " + view.getWidth());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("content_view_height", view.getHeight()).apply();
        } else {
            Log.w("LoginServerActivity", "content view not found");
        }
    }

    @Override
    public void onBackPressed() {
        // While logging in, Back only restores the form and does not leave the screen.
        if (loggingIn) {
            hideProgress();
        } else {
            super.onBackPressed();
        }

        // Set in both cases; the next onCreate reads it to decide on an automatic retry.
        SafeMobileApplication.backPressed = true;
    }

    @Override
    public void onCertAccepted() {
        if (validateInput()) {
            showError(false, null);
            attemptLogin();
        }
    }

    private void showError(boolean show, String errorMessage) {
        // Guards calls made before initViews has set the view.
        if (errorView != null) {
            if (show) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(errorMessage);
            } else {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    private void initViews() {
        // A saved server takes precedence over AppState.defaultServer.
        String storedServer = prefs.getString("pref_server", "");

        // Captured here because onCreate checks it right after initViews for the back-press retry.
        prefillAuto = AppState.autoLogin;
        String initialServer = AppState.defaultServer;
        if (!TextUtils.isEmpty(storedServer)) {
            initialServer = storedServer;
        }

        descriptionView = (TextView) findViewById(R.id.tv_description);
        descriptionView.setText(CustomBrandingUtil
                .getFormattedString(getApplicationContext(), R.string.please_sign_in));

        errorView = (TextView) findViewById(R.id.tv_error_message);
        // The error view gets placeholder text but is hidden at once; showError replaces the text
        // when it is shown.
        errorView.setText(CustomBrandingUtil
                .getFormattedString(getApplicationContext(), R.string.please_sign_in));
        showError(false, null);

        serverEdit = (EditText) findViewById(R.id.server_edit_text);
        continueButton = (Button) findViewById(R.id.continue_button);
        serverEdit.setText(initialServer);
        // move cursor from start to end when got focus
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) v).setSelection(((EditText) v).length());
                }
            }
        };
        serverEdit.setOnFocusChangeListener(focusChangeListener);
        serverEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a login; returning false leaves the key event
                // unconsumed so the editor's default handling still runs.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && validateInput()) {
                    showError(false, null);
                    attemptLogin();
                }
                return false;
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    showError(false, null);
                    attemptLogin();
                }
            }
        });

        versionView = (TextView) findViewById(R.id.versionView);
        CustomBrandingUtil.applyLogo(this.getApplicationContext(), versionView);

        String versionString;
        try {
            versionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The version name is appended after the text or logo that applyLogo set.
            versionView.append(versionString);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A long press on the version text opens the log screen.
        versionView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginServerActivity.this, LogActivity.class);
                startActivity(intent);
                return true;
            }
        });

        dotProgress = (DotProgressBar) findViewById(R.id.dot_progress);
        layoutServer = findViewById(R.id.layout_server);
        progressLayout = findViewById(R.id.layout_progress);

        View serversView = findViewById(R.id.servers);
        serversView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serverListIntent = new Intent(LoginServerActivity.this, ChooseServerActivity.class);
                // Request code 1 is handled in onActivityResult, which fills the field with the
                // chosen server.
                startActivityForResult(serverListIntent, 1);
            }
        });

        // The server list entry is hidden when no accounts are stored; onLoaded leaves it visible.
        AccountRepository.getInstance(this).getAllAccounts(new AccountCallbacks.AccountListCallback() {
            @Override
            public void onLoaded(List<ServerRecord> result) {
            }

            @Override
            public void onEmpty() {
                findViewById(R.id.servers).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Saves the display cutout, hides the keyboard and logs in to the entered server.
     */
    private void attemptLogin() {
        // Saves the top display cutout inset on Android P and later; the insets can be null if the
        // view is not attached yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout cutout = windowInsets.getDisplayCutout();
                if (cutout != null) {
                    Log.d("LoginServerActivity", "cutout_top = " + cutout.getSafeInsetTop());
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putInt("cutout_top", cutout.getSafeInsetTop()).apply();
                }
            }
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(serverEdit.getWindowToken(), 0);

        // drop the intent's data if the entered server differs from the one it carries
        Uri uri = getIntent().getData();
        // Compares the normalized link server with the entered one; for example a link
        // server=Host:443 matches a typed host:443 and keeps the link data, while any other entry
        // drops it so gotoAccount does not forward it.
        String defaultServer = (uri != null) ? normalizeServer(uri.getQueryParameter("server")) : null;
        if (!TextUtils.equals(server, defaultServer)) {
            getIntent().setData(null);
        }

        // The first runnable logs in when the network check passes; the second only shows a
        // network-unavailable message.
        Utils.runWithNetworkCheck(this, new Runnable() {
            @Override
            public void run() {
                showProgress();
                // The server is saved before the request, so a switch to a new server clears
                // stored credentials first.
                saveServer();
                loginManager.performLogin(server, null, null, licenseCallback);
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                // show message: network not available
                showError(true, getString(R.string.network_unavailable));
            }
        }, null);
    }

    private boolean validateInput() {
        // The button is disabled first and enabled again only for a valid URL; validation also
        // refreshes the server field used by every login path.
        continueButton.setEnabled(false);
        server = normalizeServer(serverEdit.getText().toString());
        if (!Utils.isValidUrl(server)) {
            continueButton.setEnabled(false);
            return false;
        } else {
            continueButton.setEnabled(true);
            return true;
        }
    }

    private void checkServer() {
        hideProgress();
        // An empty server skips the account lookup and goes straight to the account screen.
        if (server.isEmpty()) {
            Log.e("LoginServerActivity", "mServer is empty");
            gotoAccount();
        } else {
            // check current server in database
            String host = server;
            int port = 0;
            // The host ends at the first colon and the port starts after the last; "host:8443"
            // gives host and 8443. A trailing colon, as in "host:", keeps the whole text as host
            // with port 0, and a non-numeric port stays 0.
            if (server.contains(":") && (server.lastIndexOf(":") + 1 != server.length())) {
                host = server.substring(0, server.indexOf(":"));
                String portStr = server.substring(server.lastIndexOf(":") + 1).trim();
                try {
                    port = Integer.parseInt(portStr);
                } catch (NumberFormatException ex) {
                    Log.d("LoginServerActivity", "", ex);
                }
            }

            AccountRepository.getInstance(this).getAccountByServerPort(host, port,
            new AccountCallbacks.SingleAccountCallback() {
                @Override
                public void onNotFound() {
                    // record not found, check license
                    if (!SafeMobileApplication.server.getWebUrl().equals(
                            SafeMobileApplication.server.getServerAddress() + "/")) {
                        Intent intent = new Intent(LoginServerActivity.this, NewEulaActivity.class);
                        startActivityForResult(intent, 10001);
                    } else {
                        Log.e("LoginServerActivity", "Error,license url = "
                                + SafeMobileApplication.server.getWebUrl());
                        gotoAccount();
                    }
                }

                @Override
                public void onFound(final ServerRecord record) {
                    // A known server skips the EULA.
                    gotoAccount();
                }
            });
        }
    }

    private void saveServer() {
        // check whether server changed
        savedServer = prefs.getString("pref_server", "");
        // Only a change away from a non-empty saved server clears credentials and settings; the
        // first save keeps them.
        if (!server.equals(savedServer) && !TextUtils.isEmpty(savedServer)) {
            // remove remember password, username and password
            prefsEditor.remove("com.pelsavio.virdroid.RememberPassword");
            prefsEditor.remove("pref_username");
            prefsEditor.remove("pref_password");
            // remove password
            prefsEditor.remove("pref_custom_password");
            // remove important settings
            prefsEditor.remove("pref_optmize_mode");
            prefsEditor.remove("gps_alert");
            prefsEditor.remove("have_forgotten_lockscreen");
            prefsEditor.commit();
        }

        // The new server is stored on every login attempt.
        prefsEditor.putString("pref_server", server);
        prefsEditor.commit();
    }

    /**
     * go to launcher and finish current activity
     */
    private void gotoLauncher() {
        hideProgress();
        Intent intent = new Intent(this, PagedLauncher.class);
        // The manual_login extra lets the launcher tell this path from the signed-in shortcut in
        // onCreate, which omits it.
        intent.putExtra("manual_login", true);
        startActivity(intent);
        finish();
    }

    void gotoAccount() {
        Intent intent = new Intent(this, LoginAccountActivity.class);
        // CLEAR_TOP brings an existing account screen forward, and the link data is forwarded to
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }

    private void showProgress() {
        // loggingIn is set together with the view swap, so onBackPressed sees the same state as
        // the screen.
        loggingIn = true;
        layoutServer.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        dotProgress.start();
    }

    private void hideProgress() {
        loggingIn = false;
        dotProgress.stop();
        progressLayout.setVisibility(View.GONE);
        layoutServer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                if (data != null) {
                    String selectedServer = data.getStringExtra("server");
                    if (selectedServer != null) {
                        serverEdit.setText(selectedServer);
                        serverEdit.setSelection(selectedServer.length());
                    }
                }
                break;
            }
            case 10001: {
                // Only an accepted EULA continues; any other result leaves the user on the form.
                if (resultCode == Activity.RESULT_OK) {
                    gotoAccount();
                }
                break;
            }
        }
    }

    private boolean isBackgroundBlocked() {
        // android O not allow service start when app is in background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SafeMobileApplication.isInBackground()) {
            Log.d("LoginServerActivity", "background,not start unia for prevent crash in O");
            // Reuses status 6 to show the network error and returns true so the caller starts no
            // service.
            handleError(6, "");
            return true;
        }
        return false;
    }

    private void connectService(Intent service, String vncToken) {
        if (isBackgroundBlocked()) {
            return;
        }
        // A non-empty token starts the service with CONNECT_UNIA and the token under the "toke"
        // extra; otherwise CHECK_UNIA is sent without one. Both paths then open the launcher.
        if (vncToken != null && !vncToken.isEmpty()) {
            hideProgress();
            service.setAction("com.pelsavio.virdroid.action.CONNECT_UNIA");
            service.putExtra("toke", vncToken);
            startService(service);
            gotoLauncher();
            finish();
        } else {
            service.setAction("com.pelsavio.virdroid.action.CHECK_UNIA");
            startService(service);
            gotoLauncher();
            finish();
        }
    }

    private void connectWithServer(String unia, DensityRange display, String vncToken) {
        // The service intent carries the unia value and display range from the login response.
        Intent service = loginManager.buildServiceIntent(this.getApplicationContext(), unia, display);
        connectService(service, vncToken);
    }
}

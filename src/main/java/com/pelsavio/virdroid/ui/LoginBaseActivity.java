/*
 * Base for the login screens: onCreate loads default shared preferences, the LoginManager instance
 * and the launcher settings for subclasses to use. prefs and prefsEditor are static, so all
 * instances share them and each onCreate replaces them; subclasses must call super.onCreate before
 * using them. When a dialog that uses this class as its cancel listener is dismissed, any pending
 * task in cancelTask is cancelled.
 */
package com.pelsavio.virdroid.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelsavio.virdroid.launcher.SingleAppPreferences;
import com.pelsavio.virdroid.network.Cancelable;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.vmi.android.R;

public abstract class LoginBaseActivity extends BaseSherlockActivity implements DialogInterface.OnCancelListener,
        CertErrorFragment.Listener {
    protected static SharedPreferences prefs;
    protected static SharedPreferences.Editor prefsEditor;
    protected SingleAppPreferences launcherConfig;
    protected LoginManager loginManager;
    /**
     * Cleared after cancel so a second dialog cancellation does nothing.
     */
    protected Cancelable cancelTask;
    /**
     * Static, so the value is shared by every login screen rather than held per instance.
     */
    protected static int timeoutMillis = 15000;
    protected static int retryCount = 0;
    protected static boolean skipAutoLogin = false;

    protected void showRootDeviceError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.err_root_device_title).setMessage(R.string.err_root_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false);
        builder.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelTask != null) {
            cancelTask.cancel();
            cancelTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context so the static preferences do not hold on to one activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        loginManager = LoginManager.getInstance(getApplicationContext());
        launcherConfig = SingleAppPreferences.getInstance();
    }

}

/*
 * Builds the settings menu screen, which shows the server and account, lets the user pick stream
 * quality, toggle the virtual home key, network indicator and fingerprint options, open the
 * screen-lock chooser, run a download speed test and sign out. Choices are saved in the default
 * SharedPreferences loaded in onCreate, and refreshSettings reads them back into the widgets on
 * every onResume. Quality, screen-lock and speed-test actions are allowed only while UniaManager
 * reports a connection. The speed test runs in BandwidthTestTask, which reports bytes per second
 * to the fragment through a weak reference, while a Timer cancels it after 60 seconds. The task's
 * callbacks, the timer and onDestroy all share the bandwidthTask and bandwidthTimer fields.
 */
package com.pelsavio.virdroid.launcher;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.AccountManager;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.network.NetworkClient;
import com.pelsavio.virdroid.network.RequestCallback;
import com.pelsavio.virdroid.network.RequestManager;
import com.pelsavio.virdroid.protocol.BasicResponse;
import com.pelsavio.virdroid.protocol.StopUniaRequest;
import com.pelsavio.virdroid.db.AccountRepository;
import com.pelsavio.virdroid.lockscreen.ChooseLockGeneric;
import com.pelsavio.virdroid.lockscreen.FingerprintAuthHelper;
import com.pelsavio.virdroid.lockscreen.LockSettings;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.virdroid.util.DeviceUtils;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.widget.BandwidthIndicator;
import com.pelsavio.vmi.android.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class MenuFragment extends Fragment {

    /**
     * Loaded in onCreate, before onCreateView reads the server, the account and the last test
     * timestamp from it.
     */
    private SharedPreferences prefs;
    private TextView optimizeSelectionView;
    private TextView lockSelectionText;
    private CheckBox virtualHomeCheck;
    private CheckBox networkIndicatorCheck;
    private CheckBox fingerprintCheck;

    private View testButton;
    private TextView speedText;
    private TextView lastTimeText;
    private BandwidthIndicator bandwidthIndicator;
    /**
     * The speed test in progress, or null; set by the test button and cleared by the task's
     * finishing callbacks, by the timer and by onDestroy.
     */
    private BandwidthTestTask bandwidthTask = null;
    /**
     * Cancels the running test after 60 seconds; the task cancels and clears it when it finishes,
     * so it does not fire for a completed test.
     */
    private Timer bandwidthTimer = null;

    /**
     * The quality row and its divider are shown or hidden together by updateOptimizeVisibility.
     */
    private View optimizeRow;
    private View divider;

    /**
     * Downloads from the server's speed-test URL on a background thread and reports the measured
     * bytes per second to the UI; returns 0 when reading ends and -1 on any setup, status or I/O
     * failure.
     */
    private static class BandwidthTestTask extends AsyncTask<Void, Double, Integer> {
        /**
         * Held weakly so a running test does not keep a destroyed fragment alive; each callback
         * checks for null and skips UI work if the fragment is gone.
         */
        private WeakReference<MenuFragment> fragmentRef;
        BandwidthTestTask(MenuFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Expects bits per second: below 512*1024 gives black, below 1024*1024 red, below
         * 2*1024*1024 orange, and anything else green; e.g. 16,000,000 bits/s is above 2,097,152
         * and so is green.
         */
        private int speedToColor(double speed) {
            int color;
            if (speed < 512 * 1024) {
                color = Color.rgb(0, 0, 0);
            } else if (speed < 1024 * 1024) {
                color = Color.rgb(216, 2, 0);
            } else if (speed < 2 * 1024 * 1024) {
                color = Color.rgb(0xE4, 0x5D, 0);
            } else {
                color = Color.rgb(0, 0xD0, 0x18);
            }
            return color;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            MenuFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return -1;
            }

            // A missing server object ends the test with -1 before any request is made.
            AccountManager accountManager = SafeMobileApplication.server;
            if (accountManager == null) { //in case crash here
                return -1;
            }
            String testUrl = accountManager.getSpeedTestUrl();
            Log.d("MenuFragment", "Network speed test url: " + testUrl);

            // A null client ends the test before the try block, so the shutdown in finally only
            // ever runs with a real client.
            DefaultHttpClient httpClient = NetworkClient.createTestHttpClient();
            if (httpClient == null) {
                Log.e("MenuFragment", "httpClient null");
                return -1;
            }

            // The no-cache headers ask for a fresh response rather than a cached copy, so the
            // timing reflects a real transfer.
            HttpGet httpRequest = new HttpGet(testUrl);
            httpRequest.setHeader(new BasicHeader("Prama", "no-cache"));
            httpRequest.setHeader(new BasicHeader("Cache-Control", "no-cache"));

            try {
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                StatusLine statusLine = httpResponse.getStatusLine();
                // A response with no status line is not rejected; only a status line other than
                // 200 returns -1.
                if (statusLine != null) {
                    int statusCode = statusLine.getStatusCode();
                    Log.d("MenuFragment", "get status code: " + statusCode);
                    if (HttpStatus.SC_OK != statusCode) {
                        return -1;
                    }
                }
                // With no entity nothing is measured, yet the task still returns 0 and the test
                // time is recorded.
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    InputStream is = httpEntity.getContent();
                    byte[] buffer = new byte[1024];
                    long start = System.currentTimeMillis();
                    long downLoadFileSize = 0;
                    long timeSpend = 0;

                    // Reads 1024-byte chunks until the stream ends or the task is cancelled;
                    // cancel(true) from the timer or onDestroy makes isCancelled true and ends the
                    // loop.
                    while (!isCancelled()) {
                        int len = is.read(buffer);
                        if (-1 == len) {
                            break;
                        } else {
                            downLoadFileSize += len;
                            Log.d("MenuFragment", "downLoadFileSize (Byte): " + downLoadFileSize);
                            // Milliseconds since the first read began; each reading is bytes times
                            // 1000 divided by this value, giving bytes per second.
                            timeSpend = System.currentTimeMillis() - start;
                            // Past 3,000,000 bytes, one final reading is published and reading
                            // stops; e.g. 3,000,576 bytes after 1500 ms gives 3,000,576*1000/1500
                            // = 2,000,384 bytes/s.
                            if (downLoadFileSize > 3*1000*1000) {
                                // 计算下载速度
                                double downloadSpeed = (double) (downLoadFileSize * 1000) / (double) timeSpend;
                                publishProgress(downloadSpeed);
                                break;
                            } else {
                                // Below the size limit, a reading is published for every chunk
                                // once more than 200 ms have passed, so the display follows the
                                // rate as it settles.
                                if (timeSpend > 200) {
                                    // 计算下载速度
                                    double downloadSpeed = (double) (downLoadFileSize * 1000) / (double) timeSpend;
                                    publishProgress(downloadSpeed);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.e("MenuFragment", "network speed test fail", e);
                return -1;
            } finally {
                // Runs on every path once the client exists, so the connection is released after
                // an error or an early return as well.
                httpClient.getConnectionManager().shutdown();
            }

            // Also reached when the loop ends through cancellation; AsyncTask then calls
            // onCancelled instead of onPostExecute.
            return 0;
        }

        /**
         * Hiding the button keeps a second test from being started while this one runs.
         */
        protected void onPreExecute() {
            MenuFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.testButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Receives bytes per second and converts to bits by multiplying by 8, then picks the unit
         * by size; e.g. 2,000,384 bytes/s is 16,003,072 bits/s, shown as 15.26Mbps, and 800
         * bytes/s is 6400 bits/s, shown as 6.25Kbps.
         */
        protected void onProgressUpdate(Double... speed) {
            double bps = speed[0];

            MenuFragment fragment = fragmentRef.get();
            if (fragment != null) {
                int color = speedToColor(bps * 8);
                fragment.speedText.setTextColor(color);
                fragment.bandwidthIndicator.updateBandwidth(bps * 8, color);
                String dispSpeed;
                if (bps * 8 < 1024) {
                    dispSpeed = String.format(Locale.getDefault(), "%dbps", (int) (bps * 8));
                } else if (bps * 8 < 1024 * 1024) {
                    dispSpeed = String.format(Locale.getDefault(), "%.2fKbps", (bps * 8) / (1024));
                } else {
                    dispSpeed = String.format(Locale.getDefault(), "%.2fMbps", (bps * 8) / (1024 * 1024));
                }
                fragment.speedText.setText(dispSpeed);
            }
        }

        /**
         * Shows the button again, and only a result of 0 stores and displays the test time; the
         * timer is cancelled so it cannot cancel a finished task later.
         */
        protected void onPostExecute(Integer result) {
            MenuFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.testButton.setVisibility(View.VISIBLE);
                if (result == 0) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    // Stored as epoch milliseconds, which onCreateView formats again the next time
                    // the view is built.
                    fragment.prefs.edit().putLong("LastNetworkSpeedTestTimestamp", date.getTime()).apply();
                    fragment.lastTimeText.setText(format.format(date));
                }
                if (fragment.bandwidthTimer != null) {
                    fragment.bandwidthTimer.cancel();
                    fragment.bandwidthTimer = null;
                }
                fragment.bandwidthTask = null;
            }
        }

        /**
         * Runs after cancellation, e.g. by the 60-second timer; unlike onPostExecute, it always
         * records the current time as the last test, and it clears the same shared state.
         */
        protected void onCancelled(Integer result) {
            MenuFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.testButton.setVisibility(View.VISIBLE);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                fragment.prefs.edit().putLong("LastNetworkSpeedTestTimestamp", date.getTime()).apply();
                fragment.lastTimeText.setText(format.format(date));
                if (fragment.bandwidthTimer != null) {
                    fragment.bandwidthTimer.cancel();
                    fragment.bandwidthTimer = null;
                }
                fragment.bandwidthTask = null;
            }
        }
    }

    /**
     * Copies saved settings into the widgets and needs the widget fields assigned in onCreateView;
     * it is called from onResume, so changes made in other screens, such as the lock chooser,
     * appear on return.
     */
    private void refreshSettings() {
        View v = getView();

        // Stored mode 0 is performance, 1 is balance (the default) and 2 is quality; any other
        // value is only logged and the label keeps its text.
        int mode = prefs.getInt("StreamQuality", 1);
        switch (mode) {
            case 0:
                optimizeSelectionView.setText(getString(R.string.optmize_performance));
                break;
            case 1:
                optimizeSelectionView.setText(getString(R.string.optmize_balance));
                break;
            case 2:
                optimizeSelectionView.setText(getString(R.string.optmize_quality));
                break;
            default:
                Log.e("MenuFragment", "unknown mode : " + mode);
                break;
        }

        // setChecked here fires the listeners set in onCreateView, which write the value just read
        // back to prefs.
        boolean showVirtualHomeKey = prefs.getBoolean("ShowVirtualHomeKey", getResources().getBoolean(R.bool.show_virtual_home_key_default));
        virtualHomeCheck.setChecked(showVirtualHomeKey);

        boolean showNetworkIndicator = prefs.getBoolean("ShowNetworkIndicator", getResources().getBoolean(R.bool.show_network_indicator_default));
        networkIndicatorCheck.setChecked(showNetworkIndicator);

        if (v != null) {
            // The fingerprint row and its divider appear only on Android M or later when
            // FingerprintAuthHelper reports availability; the checkbox is set only in that case.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && FingerprintAuthHelper.isAvailable(getActivity())) {
                v.findViewById(R.id.ll_enable_fingerprint).setVisibility(View.VISIBLE);
                v.findViewById(R.id.divider_4).setVisibility(View.VISIBLE);
                boolean enabled = prefs.getBoolean("IsFingerprintAuthEnabled", getResources().getBoolean(R.bool.is_fingerprint_auth_enabled_default));
                fingerprintCheck.setChecked(enabled);
            } else {
                v.findViewById(R.id.ll_enable_fingerprint).setVisibility(View.GONE);
                v.findViewById(R.id.divider_4).setVisibility(View.GONE);
            }
        }

        //get UnLock Type
        LockSettings lockSettings = new LockSettings(getContext());
        int unLockTypes = lockSettings.getUnlockType();

        // 0 means no match, so an unlock type not listed below leaves the lock label unchanged.
        int unlockMethodNameResId=0;
        switch (unLockTypes){
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                unlockMethodNameResId = R.string.unlock_set_unlock_pattern_title;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                unlockMethodNameResId = R.string.unlock_set_unlock_pin_title;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                unlockMethodNameResId = R.string.unlock_set_unlock_password_title;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                unlockMethodNameResId = R.string.unlock_set_none_title;
                break;
        }

        if(unlockMethodNameResId!=0)
            lockSelectionText.setText(getString(unlockMethodNameResId));
    }

    /**
     * Clears local sign-in state and notifications first. If credentials and a server exist, it
     * cancels any login request and ends the remote session in the background. In both cases it
     * moves to the login screen without waiting.
     */
    private void signOut() {
        Context context = getActivity().getApplicationContext();
        DeviceUtils.clearSignInState(context);
        Utils.cancelNotifications(context);

        //try to destroy session
        if(SafeMobileApplication.credentials != null && SafeMobileApplication.server != null) {
            LoginManager loginManager = LoginManager.getInstance(context);
            loginManager.cancelRequest();

            // The disconnect and the stop-unia request run on a separate thread. The callbacks
            // ignore the outcome, so sign-out never depends on it.
            new Thread(new Runnable() {
                public void run() {
                    // Runs on the new thread, so the disconnect and the network request do not
                    // block the UI thread.
                    UniaManager uniaManager = UniaManager.getInstance(getActivity());
                    uniaManager.disconnect();

                    StopUniaRequest stopUniaRequest = new StopUniaRequest();
                    String username = SafeMobileApplication.credentials.getUsername();
                    stopUniaRequest.setUsername(username);
                    String token = SafeMobileApplication.credentials.getToken();
                    stopUniaRequest.setToken(token);
                    RequestManager.getInstance().send(stopUniaRequest, new RequestCallback<BasicResponse>() {
                        @Override
                        public void onSuccess(BasicResponse basicResponse) {

                        }

                        @Override
                        public void onFailure(BasicResponse basicResponse) {

                        }

                        public void onStart() {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }
            }).start();

            goToLogin();
        }
        else {
            goToLogin();
        }
    }

    /**
     * Does nothing when the fragment is no longer attached to an activity; finishing the host
     * activity after starting the login screen means back does not return to this menu.
     */
    private void goToLogin() {
        if(getActivity() != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), LoginServerActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Reports whether UniaManager holds a connection, not general device connectivity; it gates
     * the actions that need the session.
     */
    private boolean isNetworkAvailable() {
        UniaManager uniaManager = UniaManager.getInstance(getContext());
        if(uniaManager.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses optimizeRow and divider, so it must run only after onCreateView has assigned them; it
     * reads the shared optimizeEnabled flag on each call, so calling it again applies a changed
     * value.
     */
    public void updateOptimizeVisibility() {
        if(SafeMobileApplication.optimizeEnabled) {
            optimizeRow.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            optimizeRow.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // Both labels come from prefs, with empty defaults.
        String server = prefs.getString("pref_server", "");
        TextView serverText = (TextView) view.findViewById(R.id.server);
        serverText.setText(server);

        String account = null;
        // The account name is shown only in password login mode; otherwise account stays null and
        // null is passed to setText.
        boolean isPasswordMode = prefs.getBoolean("pref_password_login", true);
        if(isPasswordMode) {
            account = prefs.getString("pref_username", "");
        }
        TextView accountText = (TextView) view.findViewById(R.id.account);
        accountText.setText(account);

        // Sign-out goes through a confirmation dialog that cannot be cancelled by tapping outside;
        // only OK calls signOut.
        view.findViewById(R.id.sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog dialog = builder
                        .setCancelable(false)
                        .setMessage(R.string.sign_out_confirm_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                signOut();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        });

        optimizeSelectionView = (TextView) view.findViewById(R.id.tv_optimize_selection);
        optimizeRow = view.findViewById(R.id.rl_optimize);
        optimizeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String[] items = new String[]{getString(R.string.optmize_quality),
                            getString(R.string.optmize_balance), getString(R.string.optmize_performance)};
                    // The dialog lists quality, balance and performance, the reverse of the stored
                    // mode order, so the checked index is 2 - mode; e.g. stored 1 checks index 1,
                    // and stored 0 (performance) checks index 2.
                    int mode = prefs.getInt("StreamQuality", 1);
                    builder.setSingleChoiceItems(items, 2 - mode,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String selectedText = "";
                                    // Maps the picked index back to a stored mode, e.g. index 0
                                    // (quality) gives 2; the switch then picks the byte sent to
                                    // UniaManager and the label text.
                                    int selectedMode = 2 - which;
                                    byte mode = 0;
                                    switch (selectedMode) {
                                        case 0:
                                            mode = 0;
                                            selectedText = getString(R.string.optmize_performance);
                                            break;
                                        case 1:
                                            mode = 1;
                                            selectedText = getString(R.string.optmize_balance);
                                            break;
                                        case 2:
                                            mode = 2;
                                            selectedText = getString(R.string.optmize_quality);
                                            break;
                                    }

                                    optimizeSelectionView.setText(selectedText);
                                    UniaManager uniaManager = UniaManager.getInstance(getActivity());
                                    // The new quality goes to the live session, to the preferences
                                    // and to the saved account record for the current host and
                                    // port.
                                    uniaManager.updateStreamQuality(mode);
                                    prefs.edit().putInt("StreamQuality", selectedMode).apply();
                                    String serverName = prefs.getString("pref_host", "");
                                    int port = prefs.getInt("pref_port", 0);
                                    AccountRepository.getInstance(getContext()).updateGraphicQuality(serverName, port, selectedMode);
                                }
                            });
                    builder.show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.network_error_settings), Toast.LENGTH_SHORT).show();
                }
            }
        });

        divider = view.findViewById(R.id.divider_1);
        updateOptimizeVisibility();

        TextView versionView = (TextView) view.findViewById(R.id.versionView);
        // The logo is applied first and the version name appended after it; if package info cannot
        // be found, no version is appended.
        CustomBrandingUtil.applyLogo(getContext(), versionView);
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            String version = info.versionName;
            versionView.append(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each checkbox saves its state as soon as it changes, and its row forwards taps with
        // performClick, which toggles the box and so triggers the same listener.
        virtualHomeCheck = (CheckBox) view.findViewById(R.id.cb_virtual_home);
        virtualHomeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("ShowVirtualHomeKey", isChecked).apply();
            }
        });
        View showHomeRow = view.findViewById(R.id.rl_show_home);
        showHomeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtualHomeCheck.performClick();
            }
        });

        networkIndicatorCheck = (CheckBox) view.findViewById(R.id.cb_network_indicator);
        networkIndicatorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("ShowNetworkIndicator", isChecked).apply();
            }
        });
        View showNetworkIndicatorRow = view.findViewById(R.id.rl_show_network_indicator);
        showNetworkIndicatorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkIndicatorCheck.performClick();
            }
        });

        fingerprintCheck = (CheckBox) view.findViewById(R.id.cb_enable_fingerprint);
        fingerprintCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("IsFingerprintAuthEnabled", isChecked).apply();
            }
        });

        View enableFingerprintRow = view.findViewById(R.id.ll_enable_fingerprint);
        enableFingerprintRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintCheck.performClick();
            }
        });

        testButton = view.findViewById(R.id.btn_test_now);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    // Starts the test together with a 60-second watchdog; if the test ends first,
                    // the task's callbacks cancel the timer, otherwise the timer cancels the task.
                    bandwidthTask = new BandwidthTestTask(MenuFragment.this);
                    bandwidthTask.execute();
                    bandwidthTimer = new Timer("BandwidthTestTimer");
                    bandwidthTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's own thread; cancel(true) makes isCancelled true
                            // and interrupts the worker thread.
                            Log.d("MenuFragment", "mBandwidthTestTimer running.");
                            bandwidthTask.cancel(true);
                            bandwidthTask = null;
                        }
                    }, 60000); // if test cannot finished in 60s, then cancel it.
                } else {
                    Toast.makeText(getContext(), getString(R.string.network_error_settings), Toast.LENGTH_SHORT).show();
                }
            }
        });

        speedText = (TextView) view.findViewById(R.id.tv_network_speed);
        lastTimeText = (TextView) view.findViewById(R.id.tv_last_time);
        bandwidthIndicator = (BandwidthIndicator) view.findViewById(R.id.cv_bandwidth_indicator);
        // 0 means no test has been recorded, so the label keeps its layout text.
        long lastBandWidthTestTimestamp = prefs.getLong("LastNetworkSpeedTestTimestamp", 0);
        if (lastBandWidthTestTimestamp > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            lastTimeText.setText(format.format(new Date(lastBandWidthTestTimestamp)));
        }

        view.findViewById(R.id.rl_screenlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock chooser opens only while connected, and its result appears through
                // refreshSettings when this fragment resumes.
                if (isNetworkAvailable()) {
                    Intent intent = new Intent(MenuFragment.this.getContext(), ChooseLockGeneric.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MenuFragment.this.getContext(), getString(R.string.network_error_settings), Toast.LENGTH_SHORT).show();
                }
            }
        });

        lockSelectionText = (TextView) view.findViewById(R.id.lock_selection);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling here ends the task's read loop, and cancelling the timer keeps it from firing
        // after the fragment is gone.
        if (bandwidthTask != null) {
            bandwidthTask.cancel(true);
            bandwidthTask = null;
        }
        if (bandwidthTimer != null) {
            bandwidthTimer.cancel();
            bandwidthTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads every stored setting again each time the fragment returns to the foreground.
        refreshSettings();
    }


}

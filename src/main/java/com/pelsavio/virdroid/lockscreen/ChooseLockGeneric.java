/*
 * Lets the user pick a lock type (pattern, PIN, password or none), after confirming the current
 * credential when the caller asks for that. onCreate reads the intent extras, may start a
 * confirmation screen with request code 100, and then enables the buttons by requested quality, a
 * preference and the server password level. Each button calls chooseQuality. For pattern, PIN or
 * password it starts a chooser activity with request code 101; for "none" it clears the lock on
 * the spot. onActivityResult either marks the credential confirmed or, after a successful 101
 * result, records preference flags and may return to PagedLauncher.
 */
package com.pelsavio.virdroid.lockscreen;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.launcher.PagedLauncher;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.ui.BaseSherlockActivity;
import com.pelsavio.virdroid.ui.LoginAccountActivity;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.virdroid.util.DeviceUtils;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;
import com.pelsavio.vmi.android.R;

/**
 * Chooses the password type and changes it according to user's wishes.
 */

public class ChooseLockGeneric extends BaseSherlockActivity {
    private ChooseLockHelper chooseLockHelper;
    /**
     * Gates chooseQuality. It comes from the intent's confirm_credentials extra, then from saved
     * state, and becomes true after a successful request 100 or when no confirmation is launched.
     */
    private boolean passwordConfirmed = false;
    /**
     * Static, so it is shared by every instance and readable without one. Only setActive sets it
     * true; onDestroy resets it to false.
     */
    private static boolean active = false;
    private SharedPreferences prefs;
    /**
     * When true, a successful choice reopens PagedLauncher, a failed chooser result keeps this
     * screen open, and Back signs the user out.
     */
    private boolean fromLauncher = false;

    public static void setActive(boolean aActive) {

        active = aActive;
    }

    public static boolean isLockScreenActive() {

        return active;
    }

    /**
     * Each step below can only disable buttons that the quality step enabled. The password button
     * is never disabled, so at least one choice stays available.
     */
    private void initButtons() {

        final Button setPatternButton = (Button) findViewById(R.id.choosePatternButton);
        setPatternButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                chooseQuality(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            }
        });

        final Button setPinButton = (Button) findViewById(R.id.choosePinButton);
        setPinButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                chooseQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            }
        });

        final Button setPasswordButton = (Button) findViewById(R.id.choosePasswordButton);
        setPasswordButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                chooseQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
            }
        });

        final Button setNoneButton = (Button) findViewById(R.id.chooseNoneButton);
        setNoneButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                chooseQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                // This runs after chooseQuality returns. If chooseQuality throws because the
                // credential is not confirmed, the stored level is not reset.
                new LockSettings(getApplicationContext()).setPasswordLevel(0);
            }
        });

        // This was set in onCreate from the "quality" extra, so onCreate must set it before it
        // calls this method.
        int requestedQuality = chooseLockHelper.getLockSettings().getRequestedQuality();

        // Relies on DevicePolicyManager ordering its constants UNSPECIFIED < SOMETHING < NUMERIC <
        // ALPHABETIC. For example, a requested NUMERIC leaves only PIN and password enabled.
        if (requestedQuality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            setNoneButton.setEnabled(true);
            setPatternButton.setEnabled(true);
            setPinButton.setEnabled(true);
        } else if (requestedQuality <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
            setNoneButton.setEnabled(false);
            setPatternButton.setEnabled(false);
            setPinButton.setEnabled(true);
        } else {
            setNoneButton.setEnabled(false);
            setPatternButton.setEnabled(false);
            setPinButton.setEnabled(false);
        }

        // With the preference missing the default is true, so "none" is disabled only when the
        // preference is explicitly false.
        if (!prefs.getBoolean("pref_password_login", true)) {
            setNoneButton.setEnabled(false);
        }

        // Password level required by the server; each higher level also disables the weaker lock types
        int passwordLevel = 0;
        // With no config loaded the level stays 0, which adds no restriction.
        if (null != SafeMobileApplication.config) {
            passwordLevel = SafeMobileApplication.config.getPasswordLevel();
        }
        switch (passwordLevel) {
        case 0:
            break;

        case 1:
            setNoneButton.setEnabled(false);
            break;

        case 2:
            setNoneButton.setEnabled(false);
            setPatternButton.setEnabled(false);
            break;

        case 3:
            setNoneButton.setEnabled(false);
            setPatternButton.setEnabled(false);
            setPinButton.setEnabled(false);
            break;

        // An unknown level is only logged, so the enabling above stays as it was.
        default:
            Log.e("ChooseLockGeneric", "unknown password level received from server, level: " +
                    passwordLevel);
            break;
        }
    }

    /**
     * Quality values other than the four handled here do nothing. PIN and password share
     * ChooseLockPassword, which is told to allow 4 to 16 characters.
     */
    void chooseQuality(int quality) {

        // Guards against changing the lock before the current credential is confirmed.
        if (!passwordConfirmed) {
            throw new IllegalStateException("Tried to update password without confirming it");
        }

        if (quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC || quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
            Intent intent = new Intent().setClass(this, ChooseLockPassword.class);
            intent.putExtra("lockscreen.password_type", quality);
            intent.putExtra("lockscreen.password_min", 4);
            intent.putExtra("lockscreen.password_max", 16);
            // Confirmation already happened here, so the chooser is told not to ask again.
            intent.putExtra("confirm_credentials", false);
            startActivityForResult(intent, 101);
        } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            Intent intent = new Intent();
            intent.setClass(this, ChooseLockPattern.class);
            intent.putExtra("key_lock_method", "pattern");
            intent.putExtra("confirm_credentials", false);
            startActivityForResult(intent, 101);
        } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("have_forgotten_lockscreen", false);
            editor.putBoolean("have_choose_lockscreen", true);
            editor.putBoolean("pref_has_signed", true);
            editor.apply();

            chooseLockHelper.getLockSettings().clearLock();
            // The virtual settings channel may be absent, in which case syncing is skipped while
            // the local cache and the report still run.
            VirtualSettingsChannel channel =
                (VirtualSettingsChannel) VirtualDeviceManager.getInstance(this)
                .getDeviceByName(VirtualSettingsChannel.getChannelName());
            if (null != channel) {
                channel.syncPassword("", 0);
            }
            LockSettings.updateCachedPassword("", 0);
            LoginManager.getInstance(getApplicationContext()).reportLockPassword(
                    chooseLockHelper.getLockSettings().getLockType(), "none", null);

            // CLEAR_TOP brings an existing launcher instance forward. skip_verify tells it not to
            // ask for the new, now empty, lock.
            if (fromLauncher) {
                Intent intent = new Intent(getApplicationContext(), PagedLauncher.class);
                intent.putExtra("skip_verify", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            finish();
        }
    }

    /**
     * Request 100 is the credential confirmation and 101 is the pattern or password chooser. Any
     * other code, and a non-OK result for 100, cancels and closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("ChooseLockGeneric", "Generic::onActivityResult requestCode=" + requestCode
                + ",resultCode" + resultCode);
        if (requestCode == 100 &&
                resultCode == RESULT_OK) {
            passwordConfirmed = true;
        } else if (101 == requestCode) {
            if (resultCode == RESULT_OK) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("have_forgotten_lockscreen", false);
                editor.putBoolean("have_choose_lockscreen", true);
                editor.putBoolean("pref_has_signed", true);
                editor.apply();

                if (fromLauncher) {
                    Intent intent = new Intent(getApplicationContext(), PagedLauncher.class);
                    intent.putExtra("skip_verify", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                finish();
            } else if (!fromLauncher) {
                finish();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * super.onBackPressed runs first. When opened from the launcher, leaving also clears the
     * sign-in state, disconnects, and opens a login screen.
     */
    @Override
    public void onBackPressed() {

        Log.d("ChooseLockGeneric", "onBackPressed");
        super.onBackPressed();
        if (fromLauncher) {
            DeviceUtils.clearSignInState(getApplicationContext());
            UniaManager.getInstance(getApplicationContext()).disconnect();

            Intent intent = new Intent();
            // The default is true, matching initButtons. With password login the stored password
            // entries are removed before going back to account login.
            if (prefs.getBoolean("pref_password_login", true)) {
                intent.setClass(this, LoginAccountActivity.class);
                prefs.edit().remove("pref_password").apply();
                prefs.edit().remove("pref_custom_password").apply();
            } else {
                intent.setClass(this, LoginServerActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_lock_generic);

        TextView welcomeTitle = (TextView) findViewById(R.id.welcome_title);
        welcomeTitle.setText(CustomBrandingUtil.getFormattedString(getApplicationContext(),
                R.string.welcome_title));

        chooseLockHelper = new ChooseLockHelper(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        fromLauncher = intent.getBooleanExtra("from_launcher", false);
        // The extra defaults to true, so a caller must pass false to skip confirmation.
        passwordConfirmed = !intent.getBooleanExtra("confirm_credentials",
                true);
        int requestedQuality = intent.getIntExtra("quality", 0);
        chooseLockHelper.getLockSettings().setRequestedQuality(requestedQuality);

       // A restored state overrides the intent, so a recreated activity does not ask for
       // confirmation again once it has been confirmed.
       if (savedInstanceState != null) {
           passwordConfirmed = savedInstanceState.getBoolean("password_confirmed");
       }

       Log.d("ChooseLockGeneric", "Generic onCreate mPasswordConfirmed:" + passwordConfirmed);

        if (!passwordConfirmed) {
            // A false return means no confirmation screen was started, and the credential is
            // treated as confirmed.
            if (!new ChooseLockHelper(this).launchConfirmation(100,
                    null, null)) {
                passwordConfirmed = true;
            } else {
                Log.d("ChooseLockGeneric", "Generic onCreate launch Confirmation Activity");
            }
        }

        initButtons();
    }

    @Override
    protected void onDestroy() {

        Log.d("ChooseLockGeneric", "onDestroy");
        super.onDestroy();
        active = false;
    }

    /**
     * Keeps the confirmed flag across recreation; onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean("password_confirmed", passwordConfirmed);
    }
}

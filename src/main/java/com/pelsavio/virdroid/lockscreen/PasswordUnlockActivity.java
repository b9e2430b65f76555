/*
 * Passcode lock screen for numeric and alphabetic lock types, started for a result by
 * ChooseLockHelper. While this screen exists, LockManager's lock flag is set. A correct entry
 * returns RESULT_OK with the entry in the "password" extra, syncs it to the virtual settings
 * channel and finishes. The fifth wrong entry in a row, counted across configuration changes
 * through the saved state, brings up a dialog that cannot be cancelled and signs the user out to
 * the login screen. When the device supports fingerprints, onStart also offers the fingerprint
 * dialog, whose success unlocks without a password extra.
 */
package com.pelsavio.virdroid.lockscreen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.ui.BaseSherlockActivity;
import com.pelsavio.virdroid.ui.LoginAccountActivity;
import com.pelsavio.virdroid.ui.LoginServerActivity;
import com.pelsavio.virdroid.util.DeviceUtils;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;
import com.pelsavio.vmi.android.R;

import java.util.Date;

public class PasswordUnlockActivity extends BaseSherlockActivity implements TextView.OnEditorActionListener,
    FingerprintAuthHelper.AuthListener {
  private LockSettings lockSettings;
  private TextView passwordEntry;
  /**
   * Number of wrong entries since this screen started; it is restored from the saved instance
   * state, so a rotation does not reset it to zero.
   */
  private int wrongAttempts;
  private TextView headerText;
  private TextView dateText;
  private String dateFormat;
  private FingerprintAuth fingerprintDialog;

  /**
   * Shows the message in the header and empties the field for the next try.
   */
  private void showError(String msg) {
    headerText.setText(msg);
    passwordEntry.setText(null);
  }

  /**
   * Order matters here: the result and the lock flag are cleared before the login screen starts,
   * then this screen and every registered activity finish, which leaves the login screen on top.
   * Both callers pass true, so these paths always clear the saved login password.
   */
  private void logOut(boolean toLoginPage) {
    setResult(RESULT_CANCELED);
    LockManager.getInstance().setHasLock(false);
    goToLogin();
    if (toLoginPage) {
      LoginManager.getInstance(getApplicationContext()).clearSavedPassword();
    }
    finish();
    LockManager.getInstance().finishActivities();
  }

  private void attemptUnlock() {
    String entry = passwordEntry.getText().toString();
    // On a match, the entry itself is returned to the caller and pushed to the virtual settings
    // channel along with the current quality; the push is skipped when no such channel is
    // registered.
    if (lockSettings.checkPassword(entry)) {
      Intent intent = new Intent();
      intent.putExtra("password", entry);
      setResult(RESULT_OK, intent);
      LockManager.getInstance().setHasLock(false);
      VirtualSettingsChannel channel =
          (VirtualSettingsChannel) VirtualDeviceManager.getInstance(this).getDeviceByName(
              VirtualSettingsChannel.getChannelName());
      if (null != channel) {
        channel.syncPassword(entry, lockSettings.getPasswordQuality());
      }
      ((InputMethodManager) getApplicationContext().getSystemService(
          Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordEntry.getWindowToken(),
          0);
      finish();
    } else {
      // Example: after the third wrong entry the header shows the try-again message with 5 - 3 = 2
      // tries remaining; the fifth wrong entry shows the sign-out dialog instead.
      wrongAttempts++;
      if (wrongAttempts >= 5) {
        showMaxAttemptsDialog();
      } else {
        showError(getString(
            R.string.lockpattern_need_to_unlock_try_wrong,
            5 - wrongAttempts));
      }
    }
  }

  private void updateDate() {
    dateText.setText(DateFormat.format(dateFormat, new Date()));
  }

  private void goToLogin() {
    DeviceUtils.clearSignInState(getApplicationContext());
    UniaManager.getInstance(getApplicationContext()).disconnect();
    Intent it = new Intent();
    SharedPreferences sharedPref =
        PreferenceManager.getDefaultSharedPreferences(PasswordUnlockActivity.this);
    // The login preference defaults to true, which picks the account login screen; false picks the
    // server login screen.
    boolean isPasswordMode = sharedPref.getBoolean("pref_password_login", true);
    if (isPasswordMode) {
      it.setClass(this, LoginAccountActivity.class);
    } else {
      it.setClass(this, LoginServerActivity.class);
    }
    this.startActivity(it);
  }

  private void showMaxAttemptsDialog() {

    // The dialog cannot be cancelled, so the only way out is OK, which signs the user out.
    new AlertDialog.Builder(this).setCancelable(false)
        .setMessage(getString(R.string.lockpattern_need_to_unlock_max_wrong))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            logOut(true);// logout and goto login
          }
        }).create().show();
  }

  @Override
  public void onAuthenticationFailed() {
    Log.i("PasswordUnlockActivity", "onAuthenticationFailed()");
    if (fingerprintDialog != null) {
      fingerprintDialog.onAuthenticationFailed();
    }
  }

  @Override
  public void onAuthenticationError(int errMsgId, CharSequence errString) {
    Log.i("PasswordUnlockActivity", "onAuthenticationError() errMsgId: " + errMsgId
        + ", errString" + errString);
    // Any error not caused by the helper's own cancel closes the fingerprint dialog, while the
    // passcode field stays usable.
    if (fingerprintDialog != null && getFragmentManager() != null) {
      fingerprintDialog.dismiss();
    }
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    Log.i("PasswordUnlockActivity", "onAuthenticationSucceeded()");
    // This result carries no "password" extra, unlike a passcode unlock, so the caller cannot read
    // the passcode from a fingerprint unlock.
    Intent intent = new Intent();
    setResult(RESULT_OK, intent);
    LockManager.getInstance().setHasLock(false);
    ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(passwordEntry.getWindowToken(), 0);
    finish();
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    Log.i("PasswordUnlockActivity", "onAuthenticationHelp() helpMsgId: " + helpMsgId
        + "helpString: " + helpString);
  }

  @Override
  public void onBackPressed() {
    // Back neither unlocks nor returns to the caller: it clears the lock flag, finishes all
    // registered activities, opens the home screen and finishes this screen.
    LockManager.getInstance().setHasLock(false);
    LockManager.getInstance().finishActivities();
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    startActivity(intent);
    finish();
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_unlock:
        attemptUnlock();
        break;
      case R.id.btn_delete:
        passwordEntry.setText("");
        break;

    }
  }

  @SuppressLint("InlinedApi")
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Keeps the window out of screenshots and non-secure displays while the passcode is typed.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Set first, so LockManager will not launch another lock screen while this one is being built.
    LockManager.getInstance().setHasLock(true);
    lockSettings = new LockSettings(this);
    int mode = lockSettings.getPasswordQuality();

    setContentView(R.layout.activity_password_unlock);

    passwordEntry = (TextView) findViewById(R.id.password_entry);
    passwordEntry.setOnEditorActionListener(this);

    headerText = (TextView) findViewById(R.id.headerText);

    boolean isAlphabetic = (DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == mode);
    // Alphabetic passcodes keep the layout's input type, all others use a numeric password field.
    if (isAlphabetic) {
      passwordEntry.setInputType(passwordEntry.getInputType());
    } else {
      passwordEntry.setInputType(InputType.TYPE_CLASS_NUMBER
          | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    dateText = (TextView) findViewById(R.id.date);
    dateFormat = getResources().getString(R.string.abbrev_wday_month_day_no_year);

    if (icicle != null) {
      // The key matches the one written in onSaveInstanceState.
      wrongAttempts = icicle.getInt("num_wrong_attempts");
    }

    TextView signoutBtn = (TextView) findViewById(R.id.sign_out);
    signoutBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        logOut(true);
      }
    });
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // IME_NULL covers the hardware Enter key, which comes down and up; only the down press
    // unlocks. Done and next cover the soft keyboard.
    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
        || actionId == EditorInfo.IME_ACTION_NEXT) {
      if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
        attemptUnlock();
      }
      // These actions are consumed even on the ignored up press, so the key is not handled a
      // second time elsewhere.
      return true;
    }
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the date each time the screen comes back to the foreground.
    updateDate();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("num_wrong_attempts", wrongAttempts);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d("PasswordUnlockActivity", "onStart");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The dialog is offered only when a sensor with enrolled fingerprints exists and no dialog
      // exists yet. showDialog returns null when the preference is off, which lets the next
      // onStart try again.
      if (FingerprintAuthHelper.isAvailable(this)) {
        // start fingerprint auth again
        if (fingerprintDialog == null) {
          // delay to check if it skip lock screen.
          new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
              // Checks up to five times, 100 ms apart, about half a second in all; the dialog
              // appears only once the screen is interactive and the system keyguard is no longer
              // locked. If all five checks fail, no dialog appears until the next onStart.
              for (int i = 0; i < 5; i++) {
                PowerManager powerManager =
                    (PowerManager) getSystemService(Context.POWER_SERVICE);
                KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean isScreenOn = powerManager.isInteractive();
                if (isScreenOn && !keyguardManager.isKeyguardLocked()) {
                  fingerprintDialog = FingerprintAuthHelper.showDialog(PasswordUnlockActivity.this);
                  break;
                }
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
            }
          }, 0);
        }
      }
    }
  }
}

/*
 * Pattern lock screen for the pattern lock type, started for a result by ChooseLockHelper. A drawn
 * pattern is checked against LockSettings. A match returns RESULT_OK with the pattern's string
 * form in the "password" extra, syncs it to the virtual settings channel and finishes. A miss
 * moves the screen through UnlockStage: each wrong pattern shows the remaining tries and is wiped
 * two seconds later, and the fifth brings up a sign-out dialog. A lockout deadline from
 * LockSettings disables the view behind a countdown, and onStart offers the fingerprint dialog as
 * the passcode screen does.
 */
package com.pelsavio.virdroid.lockscreen;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import java.util.List;

public class PatternUnlockActivity extends BaseSherlockActivity implements
    FingerprintAuthHelper.AuthListener {
  private LockSettings lockSettings;

  private TextView headerText;
  private LockPatternView lockPatternView;
  /**
   * Number of wrong patterns in a row; it is kept across configuration changes through the saved
   * state and reset to zero when a lockout ends or is found to have ended.
   */
  private int wrongAttempts;
  private TextView dateText;
  private String dateFormat;
  private FingerprintAuth fingerprintDialog;


  /**
   * NeedToUnlock takes input with an empty header, NeedToUnlockWrong takes input while showing the
   * missed pattern and the tries left, and LockedOut clears and disables the view.
   */
  private enum UnlockStage {
    NeedToUnlock, NeedToUnlockWrong, LockedOut
  };

  // Clears the wrong pattern from the view.
  private Runnable hideFeedbackRunnable = new Runnable() {
    @Override
    public void run() {
      lockPatternView.clearPattern();
    }
  };

  private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
    @Override
    public void onPatternStart() {
      // A new pattern cancels any pending wipe, so the delayed clear from the previous miss cannot
      // erase what is being drawn.
      lockPatternView.removeCallbacks(hideFeedbackRunnable);
    }

    @Override
    public void onPatternCleared() {
      lockPatternView.removeCallbacks(hideFeedbackRunnable);
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {

      if (lockSettings.checkPattern(pattern)) {
        Intent intent = new Intent();
        // The same string form is both returned to the caller and synced to the channel.
        intent.putExtra("password", LockSettings.patternToString(pattern));
        setResult(RESULT_OK, intent);
        LockManager.getInstance().setHasLock(false);
        VirtualSettingsChannel channel =
            (VirtualSettingsChannel) VirtualDeviceManager.getInstance(PatternUnlockActivity.this)
                .getDeviceByName(VirtualSettingsChannel.getChannelName());
        if (null != channel) {
          channel.syncPassword(LockSettings.patternToString(pattern), lockSettings.getPasswordQuality());
        }
        finish();
      } else {
        // Example: the second wrong pattern shows 5 - 2 = 3 tries left and schedules the wipe,
        // while the fifth shows the sign-out dialog instead.
        wrongAttempts++;
        if (wrongAttempts >= 5) {
          showMaxAttemptsDialog();
        } else {
          updateStage(UnlockStage.NeedToUnlockWrong);
          showWrongFeedback();
        }
      }
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}
  };

  private CountDownTimer lockoutTimer;

  /**
   * deadline is on the elapsedRealtime clock, the time since boot, and the timer runs for the gap
   * to it, ticking once a second. Example: a deadline 30000 ms ahead shows about 30 seconds and
   * counts down. A deadline already passed gives a length of zero or less, so CountDownTimer calls
   * onFinish at once.
   */
  private void startLockout(long deadline) {
    updateStage(UnlockStage.LockedOut);
    long elapsedRealtime = SystemClock.elapsedRealtime();
    lockoutTimer = new CountDownTimer(deadline - elapsedRealtime, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        headerText.setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
        // Integer division drops the remainder, so 29999 ms shows as 29.
        final int secondsRemaining = (int) (millisUntilFinished / 1000);
        headerText.setText(getString(
            R.string.lockpattern_too_many_failed_confirmation_attempts_footer, secondsRemaining));
      }

      @Override
      public void onFinish() {
        // When a lockout ends, the user gets a fresh set of five tries.
        wrongAttempts = 0;
        updateStage(UnlockStage.NeedToUnlock);
      }
    }.start();
  }

  private void updateStage(UnlockStage stage) {
    switch (stage) {
      case NeedToUnlock:
        lockPatternView.setEnabled(true);
        lockPatternView.enableInput();
        headerText.setText("");
        break;
      case NeedToUnlockWrong:
        headerText.setText(getString(R.string.lockpattern_need_to_unlock_try_wrong,
            5 - wrongAttempts));
        // The Wrong display mode keeps the missed pattern on screen until hideFeedbackRunnable
        // clears it.
        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        lockPatternView.setEnabled(true);
        lockPatternView.enableInput();
        break;

      case LockedOut:
        lockPatternView.clearPattern();
        lockPatternView.setEnabled(false);
        break;
    }
  }

  /**
   * Clears the result and the lock flag, starts the login screen, clears the saved login password
   * when asked (both callers ask), then finishes this screen and every registered activity.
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

  private void showWrongFeedback() {
    // Removing first means the two-second wipe is timed from this miss rather than from an earlier
    // one.
    lockPatternView.removeCallbacks(hideFeedbackRunnable);
    lockPatternView.postDelayed(hideFeedbackRunnable, 2000);
  }

  private void updateDate() {
    dateText.setText(DateFormat.format(dateFormat, new Date()));
  }

  private void goToLogin() {
    DeviceUtils.clearSignInState(getApplicationContext());
    UniaManager.getInstance(getApplicationContext()).disconnect();
    Intent it = new Intent();
    SharedPreferences sharedPref =
        PreferenceManager.getDefaultSharedPreferences(PatternUnlockActivity.this);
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
    Log.i("PatternUnlockActivity", "onAuthenticationFailed()");
    if (fingerprintDialog != null) {
      fingerprintDialog.onAuthenticationFailed();
    }
  }

  @Override
  public void onAuthenticationError(int errMsgId, CharSequence errString) {
    Log.i("PatternUnlockActivity", "onAuthenticationError() errMsgId: " + errMsgId
        + ", errString" + errString);
    if (fingerprintDialog != null && getFragmentManager() != null) {
      fingerprintDialog.dismiss();
    }
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    Log.i("PatternUnlockActivity", "onAuthenticationSucceeded()");
    Intent intent = new Intent();
    // A fingerprint unlock returns no "password" extra, unlike a pattern unlock.
    setResult(RESULT_OK, intent);
    LockManager.getInstance().setHasLock(false);
    finish();
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    Log.i("PatternUnlockActivity", "onAuthenticationHelp() helpMsgId: " + helpMsgId + "helpString: "
        + helpString);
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

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Keeps the window out of screenshots and non-secure displays while the pattern is drawn.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    // Set first, so LockManager will not launch another lock screen while this one is being built.
    LockManager.getInstance().setHasLock(true);
    lockSettings = new LockSettings(getApplicationContext());

    setContentView(R.layout.activity_pattern_unlock);
    headerText = (TextView) findViewById(R.id.headerText);
    lockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
    dateText = (TextView) findViewById(R.id.date);
    dateFormat = this.getResources().getString(R.string.abbrev_wday_month_day_no_year);
    // make it so unhandled touch events within the unlock screen go to the
    // lock pattern view.
    LinearLayoutWithDefaultTouchRecepient topLayout =
        (LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout);
    topLayout.setDefaultTouchRecepient(lockPatternView);

    lockPatternView.setTactileFeedbackEnabled(lockSettings.isTactileFeedbackEnabled());
    lockPatternView.setOnPatternListener(patternListener);
    // The screen starts in the input stage before any saved count is restored; onResume then
    // applies a lockout if one is recorded.
    updateStage(UnlockStage.NeedToUnlock);

    if (icicle != null) {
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
  public void onPause() {
    super.onPause();
    // The timer is stopped while the screen is paused and rebuilt from the stored deadline in
    // onResume, so the countdown stays tied to the deadline and not to how long the screen was
    // hidden.
    if (lockoutTimer != null) {
      lockoutTimer.cancel();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    final long deadline = lockSettings.getLockoutAttemptDeadline();
    // Zero means no lockout is recorded. A disabled view at this point means a lockout ran earlier
    // but its deadline is gone, so the count resets and input reopens.
    if (deadline != 0) {
      startLockout(deadline);
    } else {
      if (!lockPatternView.isEnabled()) {
        wrongAttempts = 0;
        updateStage(UnlockStage.NeedToUnlock);
      }
    }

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
    Log.d("PatternUnlockActivity", "onStart");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (FingerprintAuthHelper.isAvailable(this)) {
        // The dialog is offered only when a sensor with enrolled fingerprints exists and no dialog
        // exists yet. A null from showDialog, when the preference is off, lets the next onStart
        // try again.
        if (fingerprintDialog == null) {
          // delay to check if it skip lock screen.
          new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
              // Checks up to five times, 100 ms apart, and shows the dialog only once the screen
              // is interactive and the system keyguard is no longer locked. If all five checks
              // fail, no dialog appears until the next onStart.
              for (int i = 0; i < 5; i++) {
                PowerManager powerManager =
                    (PowerManager) getSystemService(Context.POWER_SERVICE);
                KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean isScreenOn = powerManager.isInteractive();
                if (isScreenOn && !keyguardManager.isKeyguardLocked()) {
                  fingerprintDialog = FingerprintAuthHelper.showDialog(PatternUnlockActivity.this);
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

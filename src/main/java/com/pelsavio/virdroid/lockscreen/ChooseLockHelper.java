/*
 * Starts the lock screen that matches the lock type stored in LockSettings. The screen is started
 * for a result, so the result comes back to the calling activity under the caller's request code.
 * The public launchVerify and launchConfirmation read the password quality and route it to one of
 * four private launchers: pattern quality goes to the pattern screens, and numeric or alphabetic
 * quality goes to the passcode screens. Each launcher first checks that the matching lock kind is
 * enabled. If it is not, the launcher starts nothing and returns false, and that boolean is passed
 * back to the caller.
 */
package com.pelsavio.virdroid.lockscreen;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the unlock or confirmation screen that fits the stored lock type.
 */
public final class ChooseLockHelper {
  private Activity activity;
  private LockSettings lockSettings;

  /**
   * The activity is kept so that the lock screens can be started from it, which sends their
   * results to its onActivityResult.
   */
  public ChooseLockHelper(Activity activity) {
    this.activity = activity;
    lockSettings = new LockSettings(this.activity.getApplicationContext());
  }

  private boolean launchPatternVerify(int requestCode) {
    Log.d("ChooseLockHelper", "ChooseLockSettingsHelper isLockPatternEnabled="
        + lockSettings.isLockPatternEnabled());
    // A disabled pattern lock means there is nothing to verify, so the caller gets false and can
    // carry on unlocked.
    if (!lockSettings.isLockPatternEnabled()) {
      return false;
    }

    Intent it = new Intent();
    it.setClass(activity.getApplicationContext(), PatternUnlockActivity.class);
    activity.startActivityForResult(it, requestCode);
    return true;
  }

  private boolean launchPatternConfirm(int requestCode, CharSequence header, CharSequence footer) {
    Log.d("ChooseLockHelper", "ChooseLockSettingsHelper isLockPatternEnabled="
        + lockSettings.isLockPatternEnabled());
    if (!lockSettings.isLockPatternEnabled()) {
      return false;
    }

    Intent intent = new Intent(activity, ConfirmLockPattern.class);
    intent.putExtra(ConfirmLockPattern.HEADER_TEXT, header);
    intent.putExtra(ConfirmLockPattern.FOOTER_TEXT, footer);
    activity.startActivityForResult(intent, requestCode);
    return true;
  }

  private boolean launchPasswordVerify(int requestCode) {
    Log.d("ChooseLockHelper", "ChooseLockSettingsHelper isLockPasswordEnabled="
        + lockSettings.isLockPasswordEnabled());

    if (!lockSettings.isLockPasswordEnabled()) {
      return false;
    }

    Intent it = new Intent();
    it.setClass(activity.getApplicationContext(), PasswordUnlockActivity.class);
    activity.startActivityForResult(it, requestCode);
    return true;
  }

  private boolean launchPasswordConfirm(int requestCode) {
    Log.d("ChooseLockHelper", "ChooseLockSettingsHelper isLockPasswordEnabled="
        + lockSettings.isLockPasswordEnabled());
    if (!lockSettings.isLockPasswordEnabled()) {
      return false;
    }

    Intent intent = new Intent(activity, ConfirmLockPassword.class);
    activity.startActivityForResult(intent, requestCode);
    return true;
  }

  public LockSettings getLockSettings() {
    return lockSettings;
  }

  /**
   * Any quality other than pattern, numeric or alphabetic matches no case, so nothing starts and
   * false is returned. Example: numeric quality with a password enabled starts
   * PasswordUnlockActivity and returns true, while pattern quality with the pattern disabled
   * returns false.
   */
  public boolean launchVerify(int request) {
    boolean retVal = false;
    switch (lockSettings.getPasswordQuality()) {
      case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
        retVal = launchPatternVerify(request);
        break;
      case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
      case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
        retVal = launchPasswordVerify(request);
        break;
    }
    Log.d("ChooseLockHelper", "ChooseLockSettingsHelper launchVerifyActivity:" + retVal);
    // A lock screen that was actually launched is recorded in LockManager, so shouldLock refuses
    // to start a second one while this one is up.
    if (retVal)
      LockManager.getInstance().setHasLock(true);
    return retVal;
  }

  /**
   * Routes the same way as launchVerify but starts the confirm screens and leaves LockManager's
   * lock flag alone; header and footer reach only the pattern confirm screen.
   */
  public boolean launchConfirmation(int request, CharSequence header, CharSequence footer) {
    boolean retVal = false;
    switch (lockSettings.getPasswordQuality()) {
      case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
        retVal = launchPatternConfirm(request, header, footer);
        break;
      case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
      case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
        retVal = launchPasswordConfirm(request);
        break;
    }
    Log.d("ChooseLockHelper", "ChooseLockSettingsHelper launchConfirmationActivity:" + retVal);
    return retVal;
  }
}

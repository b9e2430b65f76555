/*
 * Bridges FingerprintManager callbacks to an activity that implements AuthListener, and creates
 * the fingerprint dialog when the user preference allows it. showDialog builds a helper bound to
 * the activity and hands it to the dialog, which can then call startAuth and cancelAuth. Each
 * framework callback is forwarded to the listener on the main looper. The cancelled flag is set by
 * cancelAuth and cleared by startAuth, so the error callback that follows a cancel can be dropped.
 */
package com.pelsavio.virdroid.lockscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelsavio.vmi.android.R;

@TargetApi(23)
public class FingerprintAuthHelper extends FingerprintManager.AuthenticationCallback {
  private AuthListener listener;
  private final FingerprintManager fingerprintManager;
  private CancellationSignal cancellationSignal;
  private boolean cancelled;

  private FingerprintAuthHelper(Context context) {
    // The context must implement AuthListener, or this cast throws ClassCastException; showDialog
    // passes the activity itself, and both unlock activities implement it.
    listener = (AuthListener) context;
    fingerprintManager = (FingerprintManager) context.getApplicationContext().getSystemService(
        Context.FINGERPRINT_SERVICE);
  }

  static FingerprintAuth showDialog(Activity activity) {
    Context context = activity.getApplicationContext();
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    // The preference "IsFingerprintAuthEnabled" decides whether the dialog is shown, and when it
    // is unset the default comes from a boolean resource; when the result is false, null is
    // returned and no dialog is created.
    boolean fingerprintAuth =
        sharedPref.getBoolean(
            "IsFingerprintAuthEnabled",
            context.getResources().getBoolean(R.bool.is_fingerprint_auth_enabled_default));

    FingerprintAuth dialog = null;
    if (fingerprintAuth) {
      dialog = new FingerprintAuth();
      dialog.setAuthHelper(new FingerprintAuthHelper(activity));
      dialog.show(activity.getFragmentManager(), "fingerprint_auth");
    }
    return dialog;
  }

  @TargetApi(23)
  public static boolean isAvailable(Context context) {
    boolean isAvailable = false;
    // Returns false below API 23, where FingerprintManager does not exist, and also when the
    // service is missing, no sensor is detected or no fingerprint is enrolled.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return isAvailable;
    }


    FingerprintManager fingerPrintManager =
        (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    isAvailable =
        fingerPrintManager != null
            && fingerPrintManager
            .isHardwareDetected()
            && fingerPrintManager
            .hasEnrolledFingerprints();


    return isAvailable;
  }

  void cancelAuth() {
    // Does nothing when no authentication is running. Otherwise it marks the cancel before
    // signalling it, because the framework reports a cancelled operation through
    // onAuthenticationError.
    if (cancellationSignal != null) {
      cancelled = true;
      cancellationSignal.cancel();
      cancellationSignal = null;
    }
  }

  void startAuth(FingerprintManager.CryptoObject cryptoObject) {
    // A new signal is made for each attempt, because a CancellationSignal stays cancelled once
    // cancel has been called on it.
    cancellationSignal = new CancellationSignal();
    cancelled = false;
    // Flags are 0 and the Handler is bound to the main looper, so every callback below runs on the
    // UI thread.
    fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this,
        new Handler(Looper.getMainLooper()));
  }

  public interface AuthListener {
    void onAuthenticationFailed();

    void onAuthenticationError(int errMsgId, CharSequence errString);

    void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result);

    void onAuthenticationHelp(int helpMsgId, CharSequence helpString);
  }

  public void release() {
    if (listener != null) {
      listener = null;
    }
  }

  @Override
  public void onAuthenticationError(int errMsgId, CharSequence errString) {
    // Drops the error caused by this helper's own cancelAuth, so the listener only hears errors it
    // did not trigger.
    if (!cancelled) {
      listener.onAuthenticationError(errMsgId, errString);
    }
  }

  @Override
  public void onAuthenticationFailed() {
    listener.onAuthenticationFailed();
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    listener.onAuthenticationHelp(helpMsgId, helpString);
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    listener.onAuthenticationSucceeded(result);
  }
}

package com.pelsavio.virdroid.lockscreen;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.vmi.android.R;

/**
 * The fingerprint prompt shown over the unlock screens. It listens for a finger while it is
 * showing; the results go through FingerprintAuthHelper to the hosting activity, which tells this
 * dialog about a failed try. Cancel closes it and leaves the passcode or pattern entry.
 */
@TargetApi(23)
public class FingerprintAuth extends DialogFragment {
  private FingerprintAuthHelper authHelper;
  private TextView statusText;

  void setAuthHelper(FingerprintAuthHelper authHelper) {
    this.authHelper = authHelper;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = getActivity().getLayoutInflater().inflate(R.layout.fingerprint_dialog, null);
    statusText = (TextView) view.findViewById(R.id.fingerprint_status);
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.fingerprint_auth_title)
        .setView(view)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A dialog brought back by the system after a restart has no helper; it is not needed then.
    if (authHelper == null) {
      dismiss();
      return;
    }
    authHelper.startAuth(null);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (authHelper != null) {
      authHelper.cancelAuth();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (authHelper != null) {
      authHelper.cancelAuth();
      authHelper.release();
    }
  }

  /**
   * A finger was read but not recognised; the dialog stays for another try.
   */
  public void onAuthenticationFailed() {
    if (statusText != null) {
      statusText.setText(R.string.fingerprint_not_recognized);
    }
  }
}

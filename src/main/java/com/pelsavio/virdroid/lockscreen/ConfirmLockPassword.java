/*
 * Checks the user's current PIN or password against the stored lock before the lock can be
 * changed. The stored password quality decides once, in onCreate, between password wording with a
 * normal keyboard and PIN wording with a numeric password keyboard. The Next button and the
 * keyboard's done, next or enter actions all run the same check. FLAG_SECURE keeps the screen out
 * of screenshots and recent-app previews.
 */
package com.pelsavio.virdroid.lockscreen;

import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelsavio.virdroid.ui.BaseSherlockActivity;
import com.pelsavio.vmi.android.R;

/**
 * Asks for the current PIN or password before the lock is changed. A right entry returns
 * RESULT_OK; Cancel or Back returns RESULT_CANCELED.
 */
public class ConfirmLockPassword extends BaseSherlockActivity implements View.OnClickListener,
    TextView.OnEditorActionListener {
  private LockSettings lockSettings;
  private TextView passwordEntry;
  private TextView headerText;
  private boolean isAlpha;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    lockSettings = new LockSettings(this);
    // Only alphabetic quality counts as a password; every other quality value gets the PIN wording
    // and numeric input.
    isAlpha = lockSettings.getPasswordQuality() == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;

    setContentView(R.layout.confirm_lock_password);
    headerText = (TextView) findViewById(R.id.headerText);
    headerText.setText(isAlpha ? R.string.lockpassword_confirm_your_password_header
        : R.string.lockpassword_confirm_your_pin_header);
    passwordEntry = (TextView) findViewById(R.id.password_entry);
    passwordEntry.setOnEditorActionListener(this);
    if (!isAlpha) {
      passwordEntry.setInputType(InputType.TYPE_CLASS_NUMBER
          | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }
    findViewById(R.id.cancel_button).setOnClickListener(this);
    findViewById(R.id.next_button).setOnClickListener(this);
  }

  private void handleNext() {
    // A wrong entry keeps the screen open, shows the error header and empties the field for
    // another try.
    if (lockSettings.checkPassword(passwordEntry.getText().toString())) {
      setResult(RESULT_OK);
      finish();
    } else {
      headerText.setText(isAlpha ? R.string.lockpassword_invalid_password
          : R.string.lockpassword_invalid_pin);
      passwordEntry.setText("");
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.next_button:
        handleNext();
        break;
      case R.id.cancel_button:
        setResult(RESULT_CANCELED);
        finish();
        break;
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // IME_NULL covers the enter key of a hardware keyboard; returning true consumes the action so
    // the field does not also handle it.
    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
        || actionId == EditorInfo.IME_ACTION_NEXT) {
      handleNext();
      return true;
    }
    return false;
  }
}

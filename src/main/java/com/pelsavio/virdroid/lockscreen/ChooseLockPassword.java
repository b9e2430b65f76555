/*
 * Has the user enter a new PIN or alphanumeric password twice, then stores it. A stage enum drives
 * the header and the Next button. handleNext validates the first entry, moves to NeedToConfirm,
 * and on a match saves the hash, sets the password level, syncs the plain value to the virtual
 * settings channel and the cache, reports the hash and salt, and returns the plain value in the
 * "password" extra. Every edit re-runs refreshUi. Errors from handleNext stay in the header for
 * three seconds through mHandler before the stage is redrawn.
 */
package com.pelsavio.virdroid.lockscreen;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.ui.BaseSherlockActivity;
import com.pelsavio.virdroid.vds.VirtualDeviceManager;
import com.pelsavio.virdroid.vds.misc.VirtualSettingsChannel;
import com.pelsavio.vmi.android.R;

/**
 * Activity to prompt the user to choose/change the new password or PIN for their device.
 */
public class ChooseLockPassword extends BaseSherlockActivity implements
        TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Each stage holds three string resources: a header for alphanumeric entry, a header for PIN
     * entry, and the Next button label. refreshUi picks the header through mIsAlphaPassword.
     */
    private enum PasswordStage {
        Introduction(R.string.lockpassword_choose_your_password_header,
                R.string.lockpassword_choose_your_pin_header,
                R.string.lockpassword_continue_label),
        NeedToConfirm(R.string.lockpassword_confirm_your_password_header,
                R.string.lockpassword_confirm_your_pin_header,
                R.string.lockpassword_ok_label),
        ConfirmWrong(R.string.lockpassword_confirm_passwords_dont_match,
                R.string.lockpassword_confirm_pins_dont_match,
                R.string.lockpassword_continue_label);

        PasswordStage(int hintInAlpha, int hintInNumeric, int nextButtonText) {
            this.alphaHint = hintInAlpha;
            this.numericHint = hintInNumeric;
            this.buttonText = nextButtonText;
        }

        public final int alphaHint;
        public final int numericHint;
        public final int buttonText;
    }

    /**
     * Overwritten from intent extras in onCreate. validatePassword enforces both limits.
     */
    private int mMinLength = 4;
    private int mMaxLength = 16;
    private int mMinLetters = 0;
    private int mMinUpperCase = 0;
    private int mMinLowerCase = 0;
    private int mMinSymbols = 0;
    private int mMinNumeric = 0;
    private int mMinNonLetter = 0;
    /**
     * True only for ALPHABETIC quality. It selects the headers, the error strings and whether the
     * numeric keyboard is forced.
     */
    private boolean mIsAlphaPassword;
    private int mRequestedQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;

    private TextView mPasswordEntry;
    private TextView mHeaderText;
    private Button mNextButton;
    /**
     * The first entry, held until the confirm stage compares against it. It is kept in saved state
     * so rotation does not lose it.
     */
    private String mFirstPin;
    private LockSettings mLockPasswordStorage;

    private PasswordStage mUiStage = PasswordStage.Introduction;

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while a password
        // is typed.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);

        mLockPasswordStorage = new LockSettings(this);

        Intent intent = getIntent();
        mRequestedQuality = intent.getIntExtra("lockscreen.password_type", mRequestedQuality);
        // The minimum is floored at 4. For example, a password_min extra of 2 still gives
        // mMinLength 4.
        mMinLength = Math.max(
                intent.getIntExtra("lockscreen.password_min", mMinLength),
                4);
        mMaxLength = intent.getIntExtra("lockscreen.password_max", mMaxLength);
        mMinLetters = Math.max(
                intent.getIntExtra("lockscreen.password_min_letters", mMinLetters), 1);
        mMinUpperCase = Math.max(
                intent.getIntExtra("lockscreen.password_min_uppercase", mMinUpperCase), 0);
        mMinLowerCase = Math.max(
                intent.getIntExtra("lockscreen.password_min_lowercase", mMinLowerCase), 0);
        mMinNumeric = Math.max(
                intent.getIntExtra("lockscreen.password_min_numeric", mMinNumeric), 1);
        mMinSymbols = Math.max(
                intent.getIntExtra("lockscreen.password_min_symbols", mMinSymbols), 1);
        mMinNonLetter = Math.max(
                intent.getIntExtra("lockscreen.password_min_nonletter", mMinNonLetter), 0);

        final ChooseLockHelper helper = new ChooseLockHelper(this);
        setContentView(R.layout.choose_lock_password);
        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(this);
        mNextButton = (Button) findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);

        if (DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == mRequestedQuality) {
            mIsAlphaPassword = true;
        } else {
            mIsAlphaPassword = false;
        }

        mPasswordEntry = (TextView) findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        mPasswordEntry.addTextChangedListener(this);
        mHeaderText = (TextView) findViewById(R.id.headerText);

        mPasswordEntry.requestFocus();

        // Non-alphabetic quality switches the field to a numeric password keyboard. Alphabetic
        // keeps the input type set by the layout.
        final int inputType = mPasswordEntry.getInputType();
        mPasswordEntry.setInputType(mIsAlphaPassword
                ? inputType
                : (InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER));
        final boolean confirmCredentials
            = intent.getBooleanExtra("confirm_credentials", true);

        // Confirmation is launched only on a fresh start. On recreation the stage and first entry
        // are restored instead.
        if (savedInstanceState == null) {
           updateStage(PasswordStage.Introduction);
           if (confirmCredentials) {
               helper.launchConfirmation(58,
                       null, null);
           }
        } else {
           mFirstPin = savedInstanceState.getString("first_pin");
           final String state = savedInstanceState.getString("ui_stage");
           if (state != null) {
               mUiStage = PasswordStage.valueOf(state);
               updateStage(mUiStage);
           }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString("ui_stage", mUiStage.name());
        outState.putString("first_pin", mFirstPin);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Redraws from the current text and stage. This also resets any error header left when
        // onPause dropped the pending restore message.
        updateStage(mUiStage);

        // Focus the password entry field
        mPasswordEntry.requestFocus();
    }

    @Override
    public void onPause() {

        // Drops a pending restore so it does not fire against a paused screen.
        mHandler.removeMessages(1);

        super.onPause();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.next_button:
                handleNext();
                break;

            case R.id.cancel_button:
                finish();
                break;
        }
    }

    /**
     * Returns the error message to be displayed if the entered password isn't
     * acceptable, or <code>null</code> if it is.
     */
    private String validatePassword(String password) {

        // Checks length first, then per character. Any character at or below space (including
        // space itself) or above 127 fails immediately. Digits count as numbers and non-letters,
        // ASCII letters as letters, and other printable ASCII as symbols. For example, "12a4"
        // under NUMERIC quality has letters=1 and fails with the non-digits error; "1234" under
        // ALPHABETIC has letters=0 and fails because a letter is required.
        String error = null;
        if (password.length() < mMinLength) {
            error = getString(mIsAlphaPassword ?
                    R.string.lockpassword_password_too_short
                    : R.string.lockpassword_pin_too_short,
                    mMinLength);
        } else if (password.length() > mMaxLength) {
            error = getString(mIsAlphaPassword ?
                    R.string.lockpassword_password_too_long
                    : R.string.lockpassword_pin_too_long,
                    (mMaxLength + 1));
        } else {
            int letters = 0;
            int uppercase = 0;
            int lowercase = 0;
            int numbers = 0;
            int symbols = 0;
            int nonletter = 0;

            for (int i = 0; i < password.length(); i++) {
                char c = password.charAt(i);
                if (c <= ' ' || c > 127) {
                    error = getString(R.string.lockpassword_illegal_character);
                    return error;
                } else if (c >= '0' && c <= '9') {
                    numbers++;
                    nonletter++;
                } else if (c >= 'A' && c <= 'Z') {
                    uppercase++;
                    letters++;
                } else if (c >= 'a' && c <= 'z') {
                    lowercase++;
                    letters++;
                } else {
                    symbols++;
                    nonletter++;
                }
            }

            if (DevicePolicyManager.PASSWORD_QUALITY_NUMERIC == mRequestedQuality
                    && (letters > 0 || symbols > 0)) {
                error = getString(R.string.lockpassword_pin_contains_non_digits);
            } else {
                final boolean alphabetic = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == mRequestedQuality;
                if (alphabetic && letters == 0) {
                    error = getString(R.string.lockpassword_password_requires_alpha);
                }
            }
        }
        return error;
    }

    private void handleNext() {

        final String pin = mPasswordEntry.getText().toString();

        // An empty field is ignored in every stage.
        if (TextUtils.isEmpty(pin)) {
            return;
        }

        String errorMsg = null;
        // Only the Introduction stage produces an error message. In ConfirmWrong neither branch
        // runs, so Next does nothing until an edit moves the stage back to NeedToConfirm.
        if (mUiStage == PasswordStage.Introduction) {
            errorMsg = validatePassword(pin);
            if (errorMsg == null) {
                mFirstPin = pin;
                updateStage(PasswordStage.NeedToConfirm);
                // Clearing the field fires afterTextChanged, which redraws the confirm header with
                // Next disabled.
                mPasswordEntry.setText("");
            }
        } else if (mUiStage == PasswordStage.NeedToConfirm) {
            if (mFirstPin.equals(pin)) {
                // The old lock is cleared before the new hash is saved along with the requested
                // quality.
                mLockPasswordStorage.clearLock();
                mLockPasswordStorage.saveLockPassword(new String(mLockPasswordStorage.hashPassword(pin)), mRequestedQuality);
                // Alphabetic maps to level 3 and numeric to level 2; any other quality is logged
                // and sets no level.
                if (DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == mRequestedQuality) {
                    mLockPasswordStorage.setPasswordLevel(3);
                } else if (DevicePolicyManager.PASSWORD_QUALITY_NUMERIC == mRequestedQuality) {
                    mLockPasswordStorage.setPasswordLevel(2);
                } else {
                    Log.e("ChooseLockPassword", "unknwon mRequestedQuality");
                }

                int lockType = mLockPasswordStorage.getLockType();
                VirtualSettingsChannel channel =
                    (VirtualSettingsChannel) VirtualDeviceManager.getInstance(this)
                    .getDeviceByName(VirtualSettingsChannel.getChannelName());
                if (null != channel) {
                    // The plain entry goes to the channel and the cache, while only the hash and
                    // salt go to LoginManager.
                    channel.syncPassword(pin, lockType);
                }

                LockSettings.updateCachedPassword(pin, lockType);
                LoginManager.getInstance(getApplicationContext()).reportLockPassword(
                        mLockPasswordStorage.getLockType(),
                        new String(mLockPasswordStorage.hashPassword(pin)),
                        mLockPasswordStorage.getSalt());

                Intent intent = new Intent();
                intent.putExtra("password", pin);

                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Selecting all the text lets the next keystroke replace the wrong entry. That
                // edit returns the stage to NeedToConfirm through afterTextChanged.
                updateStage(PasswordStage.ConfirmWrong);
                CharSequence text = mPasswordEntry.getText();
                if (text != null) {
                    Selection.setSelection((Spannable) text, 0, text.length());
                }
            }
        }

        if (errorMsg != null) {
            showMessage(errorMsg, mUiStage);
        }
    }

    /**
     * Message 1 carries the stage to restore in obj. updateStage redraws the header, replacing the
     * error text.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: // restores the stage after an error message was shown
                    updateStage((PasswordStage)msg.obj);
                    break;
            }
        }
    };

    /**
     * Removing earlier messages first means only the latest error's three-second timer is live.
     */
    private void showMessage(String errMsg, PasswordStage stage) {

        mHeaderText.setText(errMsg);

        Message msg = mHandler.obtainMessage(1, stage);

        mHandler.removeMessages(1);
        mHandler.sendMessageDelayed(msg, 3000);
    }

    /**
     * For a non-empty entry in Introduction, the header shows the too-short or validation error,
     * or the continue prompt, and Next is enabled only when the entry is valid. For example, with
     * mMinLength 4, "12" shows the too-short text and disables Next. In every other case the stage
     * header is shown and Next is enabled when any text is present.
     */
    private void refreshUi() {

        final String pin = mPasswordEntry.getText().toString();
        final int length = pin.length();
        if (mUiStage == PasswordStage.Introduction &&  length > 0) {
            if (length < mMinLength) {
                String msg = getString(mIsAlphaPassword ?
                        R.string.lockpassword_password_too_short
                        : R.string.lockpassword_pin_too_short,
                        mMinLength);
                mHeaderText.setText(msg);
                mNextButton.setEnabled(false);
            } else {
                String error = validatePassword(pin);
                if (error != null) {
                    mHeaderText.setText(error);
                    mNextButton.setEnabled(false);
                } else {
                    mHeaderText.setText(R.string.lockpassword_press_continue);
                    mNextButton.setEnabled(true);
                }
            }
        } else {
            mHeaderText.setText(mIsAlphaPassword ?
                  mUiStage.alphaHint
                  : mUiStage.numericHint);
            mNextButton.setEnabled(length > 0);
        }

        mNextButton.setText(mUiStage.buttonText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        // Does nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Does nothing
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Any edit after a mismatch returns to the confirm stage, so its normal header replaces
        // the mismatch text.
        if (mUiStage == PasswordStage.ConfirmWrong) {
            mUiStage = PasswordStage.NeedToConfirm;
        }

        refreshUi();
    }

    protected void updateStage(PasswordStage stage) {

        mUiStage = stage;
        refreshUi();
    }

    @Override
    public void finish() {

        // Hides the soft keyboard before closing. Any exception is printed and ignored, so
        // super.finish always runs.
        try {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.mPasswordEntry.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 58:
                // A failed or cancelled confirmation closes this screen with RESULT_FIRST_USER.
                // ChooseLockGeneric treats that like any other non-OK result for request 101. On
                // RESULT_OK, entry continues in the current stage.
                if(resultCode != RESULT_OK) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int action, KeyEvent event) {

        boolean result = false;

        // Enter (IME_NULL), Done and Next on the keyboard all act like the Next button, and the
        // event is reported as consumed.
        if (action == EditorInfo.IME_NULL || action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_NEXT) {
            handleNext();
            result = true;
        }

        return result;
    }
}

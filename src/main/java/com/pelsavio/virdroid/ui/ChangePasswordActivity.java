/*
 * A screen for changing the password. It takes the user name and server address from the launching
 * intent and re-checks the three fields on every edit. On submit it checks the fields locally,
 * then calls LoginManager.performChangePassword behind a network check. The callback hides the
 * spinner. On success, a dialog finishes with RESULT_OK and an intent holding the new password and
 * a "login" flag. Errors are mapped by result code to messages or a certificate prompt, and
 * onCertAccepted runs the same submit again. Text watchers are attached only between onResume and
 * onPause.
 */
package com.pelsavio.virdroid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.util.CustomBrandingUtil;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.vmi.android.R;

public class ChangePasswordActivity
        extends LoginBaseActivity
        implements TextWatcher
{
    private String userName;
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private String serverAddress;

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button changeButton;

    private TextView errorView;

    /**
     * Every path in this callback hides the spinner first, so the form is shown again whatever the
     * outcome.
     */
    private LoginManager.PasswordListener callback = new LoginManager.PasswordListener()
    {
        @Override
        public void onSuccess(String newPassword)
        {
            hideProgress();
            // Both buttons return RESULT_OK with the new password. OK sets login to true and
            // Cancel sets it to false. setCancelable(false) makes the user pick one of them.
            final Intent intent = new Intent();
            intent.putExtra("password", newPassword);

            (new AlertDialog.Builder(ChangePasswordActivity.this))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(R.string.password_changed)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            intent.putExtra("login", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            intent.putExtra("login", false);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        @Override
        public void onError(int resultCode, String errorInfo)
        {
            ChangePasswordActivity.this.hideProgress();
            showError(resultCode, errorInfo);
        }

        @Override
        public void onCancel()
        {
            ChangePasswordActivity.this.hideProgress();
        }
    };

    /**
     * Result code 0 opens the certificate fragment, only if it is not already shown, and
     * onCertAccepted later retries the submit. Codes 6, 9, 4037 and 4038 map to fixed messages.
     * Any other code gets its text from Utils.getErrorMessage.
     */
    private void showError(int resultCode, String errorInfo)
    {
        switch (resultCode)
        {
            case 0:
                CertErrorFragment.showIfAbsent(this);
                break;
            case 6:
                showErrorMessage(true, getString(R.string.network_error));
                break;
            case 9:
                showErrorMessage(true, getString(R.string.ldap_cannot_change_password));
                break;
            // Code 4013 shows the same password-changed dialog as success, but the intent has
            // login set to false whichever button is pressed.
            case 4013:
                final Intent intent = new Intent();
                intent.putExtra("password", newPassword);
                intent.putExtra("login", false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.password_changed)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
                break;
            case 4037:
                showErrorMessage(true, CustomBrandingUtil.getFormattedString(getApplicationContext(), R.string.err_no_ac));
                break;
            case 4038:
                showErrorMessage(true, CustomBrandingUtil.getFormattedString(getApplicationContext(), R.string.err_ac_expired));
                break;
            default:
                showErrorMessage(true, Utils.getErrorMessage(this, resultCode, errorInfo));
                break;
        }
    }

    private void showErrorMessage(boolean show, String error)
    {
        // Calls made before onCreate sets errorView return without doing anything.
        if (errorView == null)
        {
            return;
        }
        if (show)
        {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(error);
        }
        else
        {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the trimmed values that validateInputs last stored. The button calls this method
     * directly, so onResume must have run validateInputs first to fill those fields.
     */
    private void attemptChange()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
        // The checks run in order: mismatch first, then length, then reuse of the old password.
        // For example, "abc"/"abc" fails the length check because it is under 4 characters after
        // trimming.
        if (!newPassword.equals(confirmPassword))
        {
            showErrorMessage(true, getString(R.string.new_password_do_not_match));
        }
        else if (newPassword.length() < 4 || confirmPassword.length() < 4)
        {
            showErrorMessage(true, getString(R.string.at_least_4_chars));
        }
        else if (oldPassword.equals(newPassword))
        {
            showErrorMessage(true, getString(R.string.use_diff_password));
        }
        else
        {
            // The first Runnable shows the spinner and sends the request. The third Runnable shows
            // the network-unavailable message. The null slots pass no action.
            Utils.runWithNetworkCheck(this,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showProgress();
                            loginManager.performChangePassword(serverAddress, userName, oldPassword, newPassword, callback);
                        }
                    },
                    null,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showErrorMessage(true, getString(R.string.network_unavailable));
                        }
                    },
                    null);
        }
    }

    /**
     * The button is disabled first, so every failed check leaves it disabled. The method also
     * stores the trimmed field values that attemptChange uses. All three fields must be non-empty
     * and serverAddress must pass Utils.isValidUrl. A missing server extra therefore keeps the
     * button off.
     */
    private boolean validateInputs()
    {
        changeButton.setEnabled(false);
        oldPassword = oldPasswordEdit.getText().toString().trim();
        newPassword = newPasswordEdit.getText().toString().trim();
        confirmPassword = confirmPasswordEdit.getText().toString().trim();
        if (oldPassword == null || oldPassword.length() == 0
                || newPassword == null || newPassword.length() == 0
                || confirmPassword == null || confirmPassword.length() == 0
                || !Utils.isValidUrl(serverAddress))
        {
            return false;
        }
        changeButton.setEnabled(true);
        return true;
    }

    /**
     * The version name is appended after the logo is applied. If the package lookup fails, only
     * the stack trace is printed and an empty string is appended.
     */
    private void showAppVersion()
    {
        TextView version = (TextView) findViewById(R.id.versionView);
        CustomBrandingUtil.applyLogo(getApplicationContext(), version);
        String versionName = "";
        try
        {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        version.append(versionName);
    }

    /**
     * Replaces the form with the progress layout. It plays the scale animation, and when that ends
     * it starts the rotate animation on the same circle.
     */
    private void showProgress()
    {
        findViewById(R.id.ll_password).setVisibility(View.GONE);
        findViewById(R.id.layout_progress).setVisibility(View.VISIBLE);

        final View circle = findViewById(R.id.iv_circle);
        Animation spinningAnimation = AnimationUtils.loadAnimation(this, R.anim.login_scale);
        spinningAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                Animation rotateAnimation = AnimationUtils.loadAnimation(ChangePasswordActivity.this, R.anim.login_rotate);
                circle.startAnimation(rotateAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                //do nothing
            }
        });
        circle.startAnimation(spinningAnimation);
    }

    /**
     * The reverse of showProgress. clearAnimation stops whichever of the two animations is
     * running.
     */
    private void hideProgress()
    {
        findViewById(R.id.iv_circle).clearAnimation();
        findViewById(R.id.layout_progress).setVisibility(View.GONE);
        findViewById(R.id.ll_password).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's contents out of screenshots and off non-secure displays
        // while passwords are typed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.change_password);
        CustomBrandingUtil.applyBannerWithTitle(this, getString(R.string.change_password_title));

        Intent intent = getIntent();
        // These two values come only from the launching intent and stay fixed for the life of the
        // activity.
        userName = intent.getStringExtra("com.pelsavio.virdroid.UserName");
        serverAddress = intent.getStringExtra("com.pelsavio.virdroid.ServerAddress");

        errorView = (TextView) findViewById(R.id.tv_error_message);
        showErrorMessage(false, "");

        oldPasswordEdit = (EditText) findViewById(R.id.old_password_edit_text);
        oldPasswordEdit.requestFocus();
        newPasswordEdit = (EditText) findViewById(R.id.new_password_edit_text);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_new_password_edit_text);
        changeButton = (Button) findViewById(R.id.change_password_button);

        confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard's Done action submits only when validation passes. Returning false
                // leaves the action to the default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE && validateInputs())
                {
                    attemptChange();
                }
                return false;
            }
        });

        // Unlike the Done action, a click does not re-validate. It relies on the button being
        // enabled only when validateInputs last passed.
        changeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptChange();
            }
        });

        newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Places the cursor at the end of the existing text when the field gains focus.
                if (hasFocus)
                {
                    ((EditText) v).setSelection(((EditText) v).length());
                }
            }
        });

        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    ((EditText) v).setSelection(((EditText) v).length());
                }
            }
        });

        showAppVersion();
    }


    @Override
    public void afterTextChanged(Editable s)
    {
        // Every edit in any of the three fields runs the checks again. This toggles the button and
        // refreshes the stored values.
        validateInputs();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        //do nothing
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        //do nothing
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Validating before the watchers are attached sets the first state of the button and fills
        // the fields attemptChange reads.
        validateInputs();
        oldPasswordEdit.addTextChangedListener(this);
        newPasswordEdit.addTextChangedListener(this);
        confirmPasswordEdit.addTextChangedListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The watchers are removed here and added again in onResume, so they are never registered
        // twice.
        oldPasswordEdit.removeTextChangedListener(this);
        newPasswordEdit.removeTextChangedListener(this);
        confirmPasswordEdit.removeTextChangedListener(this);
    }

    @Override
    public void onCertAccepted()
    {
        // Called after the certificate prompt from result code 0 is accepted. It repeats the whole
        // submit with the stored values.
        attemptChange();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // The Up button finishes without setting a result, so the caller sees the default
            // cancelled result.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}

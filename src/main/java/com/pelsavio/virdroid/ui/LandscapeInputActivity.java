/*
 * Serves as the landscape input screen: a local text field that mirrors the remote field's text
 * and selection, forwards keys to the HybridActivity instance and sends stored credentials through
 * VirtualImeChannel. The launching intent and later config-change broadcasts both set inputType,
 * IME options with the extract UI turned off, and any extracted text. The credential button keeps
 * the local field and the remote side in step. Enter finishes the screen after a short delay and
 * Back finishes it at once, as does a rotate broadcast received while resumed. isActive tracks the
 * span from onCreate to onDestroy.
 */
package com.pelsavio.virdroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.network.InputListener;
import com.pelsavio.virdroid.util.SoftKeyboardResizer;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.vds.misc.VirtualImeChannel;
import com.pelsavio.vmi.android.R;

public class LandscapeInputActivity extends BaseActivity implements InputListener {
    private static final String TAG = "LandscapeInputActivity";
    private static final String IME_ACTION_HIDE_VIME = "com.pelsavio.virdroid.HIDE_VIME";
    private static final String IME_ACTION_CONFIG_CHANGE = "com.pelsavio.vmi.action.IME_CONFIG_CHANGE";

    /**
     * Read through isActive(); true from the start of onCreate until onDestroy, and shared by all
     * instances.
     */
    private static boolean isActive = false;
    private VmiInputHandleView inputHandler;
    private View ssoLayout;
    private TextView ssoText;
    private int inputType;
    private BroadcastReceiver rotateReceiver;
    private boolean showPrimaryText = true;

    /**
     * Every config-change broadcast is applied here, even when the type and options are unchanged.
     */
    private BroadcastReceiver imeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Receive action:" + action);
            if (IME_ACTION_HIDE_VIME.equals(action)) {
                finish();
            } else if (IME_ACTION_CONFIG_CHANGE.equals(action)) {
                // Remote text lets the local field mirror it; an empty or missing value means a
                // blank field, and the credential button is offered.
                String text = intent.getStringExtra("extractedText");
                inputType = intent.getIntExtra("inputType",
                        InputType.TYPE_CLASS_TEXT);
                if (TextUtils.isEmpty(text)) {
                    updateSsoText();
                }
                inputHandler.setInputType(inputType);
                // IME_FLAG_NO_EXTRACT_UI is OR-ed into whatever options arrive, so the IME does
                // not open its full-screen extract editor.
                inputHandler.setImeOptions(
                        intent.getIntExtra("imeOptions", 0) | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                if (text != null && text.length() > 0) {
                    inputHandler.setText(text);
                    // Both selection extras default to the text's length, so e.g. "abc" with no
                    // selection extras puts the cursor at 3, after the last character.
                    inputHandler.setSelection(intent.getIntExtra("selectionStart", text.length()),
                            intent.getIntExtra("selectionEnd", text.length()));
                }
            }
        }
    };

    public static boolean isActive() {
        return isActive;
    }

    private void initViews() {
        inputHandler = (VmiInputHandleView) findViewById(R.id.inputHandler);
        inputHandler.setInputListener(this);
        // Marks the input view as landscape.
        inputHandler.setOrientation(Configuration.ORIENTATION_LANDSCAPE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(IME_ACTION_HIDE_VIME);
        filter.addAction(IME_ACTION_CONFIG_CHANGE);
        LocalBroadcastManager.getInstance(getApplicationContext()).
            registerReceiver(imeReceiver, filter);

        // Initial state comes from the launching intent, set the same way the config-change
        // broadcast sets it.
        if (getIntent() != null) {
            String text = getIntent().getStringExtra("extractedText");
            inputType = getIntent().getIntExtra("inputType",
                    InputType.TYPE_CLASS_TEXT);
            inputHandler.setInputType(inputType);
            inputHandler.setImeOptions(
                    getIntent().getIntExtra("imeOptions", 0) | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            if (text != null && text.length() > 0) {
                inputHandler.setText(text);
                inputHandler.setSelection(getIntent().getIntExtra("selectionStart", text.length()),
                        getIntent().getIntExtra("selectionEnd", text.length()));
            }
        }

        ssoLayout = findViewById(R.id.sso_layout);
        ssoText = (TextView) findViewById(R.id.sso_text);

        if (TextUtils.isEmpty(getIntent().getStringExtra("extractedText"))) {
            updateSsoText();
        }

        ssoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials come from a static field on the application; without them a click
                // does nothing.
                CryptoUtil cu = SafeMobileApplication.credentials;
                if (cu == null) {
                    Log.e(TAG, "cryptoUtil is null");
                    return;
                }
                boolean isPasswordInput = ((inputType & InputType.TYPE_MASK_VARIATION) == InputType
                        .TYPE_TEXT_VARIATION_PASSWORD)
                        || ((inputType & InputType.TYPE_MASK_VARIATION) == InputType
                        .TYPE_TEXT_VARIATION_WEB_PASSWORD);

                 // The cursor position and the editable are read before anything changes, so
                 // inserted values land where the cursor was.
                 int startPos = inputHandler.getSelectionStart();
                 Editable etext = inputHandler.getText();
                 VirtualImeChannel.getInstance().finishComposingText();
                // For password fields the password is inserted locally and committed remotely, and
                // the button stays visible.
                if (isPasswordInput) {
                    etext.insert(startPos, cu.getPassword());
                    VirtualImeChannel.getInstance().commitPassword
                            (cu.getPassword(), 1);
                } else {
                    // Without a short name the username is inserted locally and committed remotely
                    // once, and the button is hidden.
                    if (cu.getShortName() == null) {
                        etext.insert(startPos, cu.getUsername());
                        VirtualImeChannel.getInstance().commitPassword
                                (cu.getUsername(), 1);
                        ssoLayout.setVisibility(View.GONE);
                    }else {
                        // Each click replaces the whole local text with the other form and puts
                        // the cursor at its end. On the remote side it first deletes as many
                        // characters before the cursor as the previous form had. E.g. with a
                        // 5-character short name and an 11-character username, the first click
                        // deletes 5 remotely and leaves 11 characters locally.
                        if (showPrimaryText) {
                            VirtualImeChannel.getInstance().deleteSurroundingText(cu.getShortName().length(), 0);
                            inputHandler.setText(cu.getUsername());
                            inputHandler.setSelection(cu.getUsername().length());
                            VirtualImeChannel.getInstance().commitText(cu.getUsername(), 1);
                            ssoText.setText(cu.getShortName());
                            showPrimaryText = false;
                        } else {
                            VirtualImeChannel.getInstance().deleteSurroundingText(cu.getUsername().length(), 0);
                            inputHandler.setText(cu.getShortName());
                            inputHandler.setSelection(cu.getShortName().length());
                            VirtualImeChannel.getInstance().commitText(cu.getShortName(), 1);
                            ssoText.setText(cu.getUsername());
                            showPrimaryText = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Finish current activity as a delay which usually done after inputHandler process
     * the event of user pressing Enter.
     */
    private void finishDelayed() {
        // Posted to the input view, so finish runs on the UI thread after the key-up handling has
        // returned rather than inside it.
        inputHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    /**
     * The layout is shown first, then labelled with six asterisks for password fields or with the
     * username; with no credentials it stays shown with its previous label.
     */
    private void updateSsoText() {
        // Guards calls made before initViews has looked the two views up.
        if (ssoText != null && ssoLayout != null) {
            ssoLayout.setVisibility(View.VISIBLE);
                          boolean isPasswordInput = ((inputType & InputType.TYPE_MASK_VARIATION) == InputType
                                .TYPE_TEXT_VARIATION_PASSWORD)
                                || ((inputType & InputType.TYPE_MASK_VARIATION) == InputType
                                .TYPE_TEXT_VARIATION_WEB_PASSWORD);
            CryptoUtil cu = SafeMobileApplication.credentials;
            if (cu == null) {
                Log.e(TAG, "cryptoUtil is null");
                return;
            }
           if (isPasswordInput) {
                ssoText.setText("******");
            } else {
                ssoText.setText(cu.getUsername());
            }
        } else {
            Log.d(TAG, "SsoText is null");
        }
    }

    @Override
    public void hideSsoLayout() {
        if (ssoLayout != null) {
            ssoLayout.setVisibility(View.GONE);
        }
    }

    // Once the user types, the stored-value button is no longer offered.
    @Override
    public void onInputChanged() {
        hideSsoLayout();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated, so isActive() reports true during setup.
        isActive = true;
        setContentView(R.layout.activity_landscape_input);

        SoftKeyboardResizer.assistActivity(this);

        initViews();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "LandscapeInputActivity onDestroy.");
        // Cleared before the receiver is unregistered and the remote keyboard hidden.
        isActive = false;
        LocalBroadcastManager.getInstance(getApplicationContext()).
            unregisterReceiver(imeReceiver);
        VirtualImeChannel.getInstance().hideSoftInput();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        Log.d(TAG, "onKeyDown keyCode " + keyCode);
        HybridActivity hybridActivity = HybridActivity.getInstance();
        if (hybridActivity != null) {
            switch (keyCode) {
                // MENU skips local handling but is still forwarded after the switch.
                case KeyEvent.KEYCODE_MENU:
                    break;
                case KeyEvent.KEYCODE_DEL:
                    // When Utils.isHtcImeDefault is true, delete is sent as a down-and-up pair and
                    // consumed; otherwise control falls through to default.
                    if (Utils.isHtcImeDefault(this)) {
                        hybridActivity.onKeyDown(keyCode, event);
                        hybridActivity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                        return true;
                    }
                default:
                    super.onKeyDown(keyCode, event);
                    break;
            }
            Log.d(TAG, "onKeyDown keyCode, event: " + event);
            ret = hybridActivity.onKeyDown(keyCode, event);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean ret = false;
        HybridActivity hybridActivity = HybridActivity.getInstance();
        if (hybridActivity != null) {
            ret = super.onKeyLongPress(keyCode, event);
            // The local long-press result is replaced by HybridActivity's.
            ret = hybridActivity.onKeyLongPress(keyCode, event);
        } else {
            ret = super.onKeyLongPress(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        HybridActivity hybridActivity = HybridActivity.getInstance();
        if (hybridActivity != null) {
            switch (keyCode) {
                // Enter is forwarded, reported as handled, and the screen finishes after
                // finishDelayed's 100 ms pause.
                case KeyEvent.KEYCODE_ENTER:
                    hybridActivity.onKeyUp(keyCode, event);
                    Log.d(TAG,
                            "Get KEYCODE_ENTER, the activity will be finished soon.");
                    finishDelayed();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    Log.d(TAG,
                            "Get KEYCODE_BACK, the activity will be finished at once.");
                    // finish only schedules teardown, so the Back release still reaches
                    // HybridActivity.
                    finish();
                    ret = hybridActivity.onKeyUp(keyCode, event);
                    break;
                // A MENU release is consumed without forwarding.
                case KeyEvent.KEYCODE_MENU:
                    break;
                default:
                    // For every other key, HybridActivity's result replaces the local one.
                    ret = super.onKeyUp(keyCode, event);
                    ret = hybridActivity.onKeyUp(keyCode, event);
                    break;
            }
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onPause() {

        // Pairs with the registration in onResume, so rotate broadcasts finish the screen only
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rotateReceiver);
        rotateReceiver = null;
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        rotateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action.ROTATE".equals(action)) {
                    finish();
                }
            }
        };

         LocalBroadcastManager.getInstance(this).
            registerReceiver(rotateReceiver, new IntentFilter(
            "action.ROTATE"));
    }
}

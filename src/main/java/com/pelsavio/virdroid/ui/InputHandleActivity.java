/*
 * Hosts a portrait text field that serves as the phone-side keyboard target for a remote session,
 * passing keys and touches to the HybridActivity instance and sending keyboard state through
 * VirtualImeChannel. initViews wires up three inputs. A layout resize listener turns large height
 * changes into hide-keyboard or keyboard-height messages, a local broadcast receiver finishes the
 * screen or changes the field's input type, and a button enters stored credentials. The inputType
 * field is shared by the receiver, the button and updateSsoText, which masks the label for
 * password fields. The screen lives only while visible: onStop finishes it, and a rotate broadcast
 * received while resumed does too.
 */
package com.pelsavio.virdroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.network.InputListener;
import com.pelsavio.virdroid.service.UniaManager;
import com.pelsavio.virdroid.util.SoftKeyboardResizer;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.vds.misc.VirtualImeChannel;
import com.pelsavio.vmi.android.R;

public class InputHandleActivity extends BaseActivity implements InputListener {
    private static final String TAG = "InputHandleActivity";
    private static final String IME_ACTION_HIDE_VIME = "com.pelsavio.virdroid.HIDE_VIME";
    private static final String IME_ACTION_CONFIG_CHANGE = "com.pelsavio.vmi.action.IME_CONFIG_CHANGE";

    private ResizeKeyboardLayout rootLayout;
    /**
     * Set true during initViews and cleared after super.onDestroy returns, so other code can tell
     * whether this screen is up; being static, it is shared by all instances.
     */
    public static boolean isActive = false;
    private VmiInputHandleView inputHandler;
    private View ssoLayout;
    private TextView ssoText;
    /**
     * Last input type taken from the launching intent or a config-change broadcast; its variation
     * bits decide whether the credential button shows a masked label and sends the password or the
     * username.
     */
    private int inputType;
    /**
     * Created in initViews on the thread running onCreate, so posted channel calls run on that
     * thread's looper; it is assigned before the resize listener is attached.
     */
    private Handler handler;
    /**
     * Non-null only between onResume and onPause.
     */
    private BroadcastReceiver rotateReceiver;

    /**
     * Flips on each credential click when a short name exists: true means the next click swaps the
     * short name for the full username, false means the reverse.
     */
    private boolean showPrimaryText = true;
    /**
     * Registered with the app's local broadcast manager in initViews and removed in onDestroy, so
     * it hears only broadcasts sent inside this process.
     */
    private BroadcastReceiver imeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Receive action:" + action);
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (IME_ACTION_HIDE_VIME.equals(action)) {
                Log.d(TAG,
                        "Get HIDE_VIME action, the activity will be finished.");
                finish();
            }else if (IME_ACTION_CONFIG_CHANGE.equals(action)) {
                int inputType = intent
                        .getIntExtra("inputType", InputType.TYPE_CLASS_TEXT);
                int imeOptions = intent.getIntExtra("imeOptions", 0);
                // The field is reset only when the input type or IME options really change; a
                // repeat of the same config is only logged.
                if (inputType != inputHandler.getInputType()
                        || imeOptions != inputHandler.getImeOptions()) {
                    // The local inputType shadows the field, so the outer instance is named
                    // explicitly to update it.
                    InputHandleActivity.this.inputType = inputType;

                     // The credential button is offered only when the remote field reports no
                     // existing text.
                     if (TextUtils.isEmpty(intent.getStringExtra("extractedText"))) {
                        updateSsoText();
                      }

                    // Clearing first keeps earlier local text from carrying over into a field of a
                    // different type.
                    inputHandler.setText("");
                    inputHandler.setInputType(inputType);
                    inputHandler.setImeOptions(imeOptions);
                    // Hiding and then showing the soft keyboard makes the IME pick up the new type
                    // and options; this restart is skipped when Utils.isHtcImeDefault returns
                    // true.
                    if (!Utils.isHtcImeDefault(context)) {
                        Log.d(TAG, "Hide keboard result:"
                                + imm.hideSoftInputFromWindow(
                                        inputHandler.getWindowToken(), 0));
                        Log.d(TAG,
                                "Reload keboard result:"
                                        + imm.showSoftInput(inputHandler, 0));
                    }
                }
            }else{
                Log.e(TAG, "unknown action: " + action);
            }
        }
    };

    /**
     * Scales density-independent pixels by the display density, e.g. 200 dp at density 2.0 gives
     * 400.0 px.
     */
    private float dpToPx(float dp) {
        return TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, dp,
                        getResources().getDisplayMetrics());
    }

    /**
     * Maps the raw pixel height change through UniaManager.getTransformedPointer with x fixed at
     * 0, then shifts the returned int right by 16 to keep its upper bits as the height; with no
     * HybridActivity instance it returns 0.
     */
    private int getSoftKeyboardHeight(Context context, int heightDiff) {
        HybridActivity hybridActivity = HybridActivity.getInstance();
        if (hybridActivity != null) {
            return UniaManager
                .getInstance(context)
                .getTransformedPointer(0, heightDiff) >> 16;
        }
        return 0;
    }

    /**
     * Posts rather than calling directly, so the channel is reached after the resize callback has
     * returned, on the handler's thread.
     */
    private void sendKeyboardHeight(final int keyboardHeight) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                VirtualImeChannel.getInstance().setKeyboardHeight(keyboardHeight);
            }
        });
    }

    private void initViews() {
        handler = new Handler();
        rootLayout = (ResizeKeyboardLayout) findViewById(R.id.rootLayout);
        inputHandler = (VmiInputHandleView) findViewById(R.id.inputHandler);
        inputHandler.setInputListener(this);
        rootLayout.setOnResizeListener(new ResizeKeyboardLayout.
                OnResizeListener() {
            @Override
            public void onResize(int newWidth, int newHeight,
                    int oldWidth, int oldHeight) {
                Log.d(TAG, "ImeLayout onResize:w:" + newWidth
                        + ",h:" + newHeight + ",oldw:" + oldWidth
                        + ",oldh:" + oldHeight);
                // A reported oldHeight of 0 has no earlier height to compare against, so no diff
                // is computed.
                if (oldHeight != 0) {
                    int diff = newHeight - oldHeight;
                    Log.d(TAG, "diff: " + diff);
                    // A growth or shrink of at least 200 dp counts as the keyboard closing or
                    // opening. E.g. at density 2.0, a layout going from 1800 to 1000 px gives diff
                    // -800, below -400, so 800 is passed on as the keyboard height. A 100 px
                    // change falls into the last branch and is ignored.
                    if (diff >= dpToPx(200)) {
                        // hide keyboard
                        Log.d(TAG, "hideKeyboard");
                        sendHideKeyboard();
                    } else if(diff <= -dpToPx(200)) {
                        int softKeyboardHeight = getSoftKeyboardHeight(
                            getApplicationContext(), Math.abs(diff));
                        
                        Log.d(TAG, "softKeyboardHeight:"
                            + softKeyboardHeight);
                        sendKeyboardHeight(softKeyboardHeight);
                    } else {
                        // virtual navBar? not adjust
                        Log.d(TAG, "virtual navBar?, not adjust");
                    }
                }
            }
        });
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(IME_ACTION_HIDE_VIME);
        filter.addAction(IME_ACTION_CONFIG_CHANGE);
        LocalBroadcastManager.getInstance(getApplicationContext()).
            registerReceiver(imeReceiver, filter);

        isActive = true;
        if (getIntent() != null) {
            // Missing extras default to plain text and no IME options.
            inputType = getIntent().getIntExtra("inputType",
                    InputType.TYPE_CLASS_TEXT);
            inputHandler.setInputType(inputType);
            inputHandler.setImeOptions(getIntent().getIntExtra("imeOptions", 0));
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
                // Masking off everything but the variation bits matches both plain and web
                // password fields, whatever flags are also set.
                boolean isPasswordInput = ((inputType & InputType.TYPE_MASK_VARIATION) == InputType
                        .TYPE_TEXT_VARIATION_PASSWORD)
                        || ((inputType & InputType.TYPE_MASK_VARIATION) == InputType
                        .TYPE_TEXT_VARIATION_WEB_PASSWORD);

                // Any pending remote composition is committed and the local field cleared before
                // the value goes in, so it is not merged with half-typed text.
                VirtualImeChannel.getInstance().finishComposingText();
                inputHandler.setText("");
                // Password fields get the password once, and the button is then hidden.
                if (isPasswordInput) {
                    VirtualImeChannel.getInstance().commitPassword
                            (cu.getPassword(), 1);
                    ssoLayout.setVisibility(View.GONE);
                } else {
                    // Without a short name there is nothing to toggle, so the username is sent
                    // once and the button hidden.
                    if (cu.getShortName() == null) {
                        VirtualImeChannel.getInstance().commitPassword
                                (cu.getUsername(), 1);
                        ssoLayout.setVisibility(View.GONE);
                    }else {
                        // Each click replaces the value the previous click sent: it deletes as
                        // many characters before the remote cursor as the other form has, commits
                        // this form, and relabels the button with the other form. E.g. with a
                        // 5-character short name and an 11-character username, the first click
                        // deletes 5 and commits the username, and the second deletes 11 and
                        // commits the short name.
                        if (showPrimaryText) {
                            VirtualImeChannel.getInstance().deleteSurroundingText(cu.getShortName().length(), 0);
                            VirtualImeChannel.getInstance().commitText(cu.getUsername(), 1);
                            ssoText.setText(cu.getShortName());
                            showPrimaryText = false;
                        } else {
                            VirtualImeChannel.getInstance().deleteSurroundingText(cu.getUsername().length(), 0);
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
     * Shows the credential button and labels it with six asterisks for password fields, else with
     * the username. The layout is made visible before the credential check, so with no credentials
     * it stays shown with its previous label.
     */
    private void updateSsoText() {
        // Guards calls made before initViews has looked the two views up; those calls only log.
        if (ssoLayout != null && ssoText != null) {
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

    private void sendHideKeyboard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VirtualImeChannel.getInstance().hideSoftInput();
            }
        });
    }
 
    @Override
    public void hideSsoLayout() {
        // Does nothing if called before the layout has been looked up.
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
        setContentView(R.layout.activity_input_handle);
        // This screen forwards input to the HybridActivity instance, so with none present it asks
        // to finish.
        HybridActivity hybridActivity = HybridActivity.getInstance();
        if (hybridActivity == null) {
            Log.w(TAG, "HybridActivity instance is null, stop.");
            finish();
        }

        SoftKeyboardResizer.assistActivity(this);

        // Orientation is locked to portrait on every release except API 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "InputHandleActivity onDestroy.");
        // Pairs with the registration in initViews; the remote soft keyboard is also told to hide
        // as the screen goes away.
        LocalBroadcastManager.getInstance(getApplicationContext()).
            unregisterReceiver(imeReceiver);
        VirtualImeChannel.getInstance().hideSoftInput();
        super.onDestroy();
        isActive = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Forwarding depends on the HybridActivity instance; without one the event gets normal
        // handling.
        boolean ret = true;
        HybridActivity hybridActivity = HybridActivity.getInstance();
        if (hybridActivity != null) {
            switch (keyCode) {
                // MENU skips local handling but still reaches the forwarding call below the
                // switch.
                case KeyEvent.KEYCODE_MENU:
                    break;
                case KeyEvent.KEYCODE_DEL:
                    // When Utils.isHtcImeDefault is true, delete goes to HybridActivity as a full
                    // down-and-up pair and is consumed here; otherwise control falls through to
                    // default.
                    if (Utils.isHtcImeDefault(this)) {
                        hybridActivity.onKeyDown(keyCode, event);
                        hybridActivity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                        return true;
                    }
                default:
                    super.onKeyDown(keyCode, event);
                    break;
            }
            Log.d(TAG, "onKeyDown event: " + event);
            // The value returned is HybridActivity's result, not the local one.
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
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        HybridActivity hybridActivity = HybridActivity.getInstance();
        if (hybridActivity != null) {
            ret = super.onTouchEvent(event);
            // The local field is cleared on every touch before the event is passed on, and
            // HybridActivity's result is returned.
            inputHandler.setText("");
            ret = hybridActivity
                    .handleTouchEvent(event);
        } else {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        HybridActivity hybridActivity = HybridActivity.getInstance();
        if (hybridActivity != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // Enter is forwarded and always reported as handled.
                    hybridActivity.onKeyUp(keyCode, event);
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

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the screen never stays in the back stack once it is hidden.
        finish();
    }
}

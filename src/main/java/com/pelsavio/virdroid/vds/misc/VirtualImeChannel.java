/*
 * Bridges between a remote input field and the local input activities. Incoming "set:vime:<json>"
 * shows InputHandleActivity, or LandscapeInputActivity in landscape. "set:vime:0" hides it through
 * a local broadcast, and "config:vime:<json>" broadcasts a config change. The remaining public
 * methods are called by the local input UI and send editing operations as "op:args" text through
 * sender on channelId, which records the channel of the last show or config message. Each of these
 * methods does nothing while HybridActivity has no instance. A show request made while that
 * instance is missing is kept in pendingIntent until launchPendingIntent runs or two seconds pass.
 */
package com.pelsavio.virdroid.vds.misc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.ui.HybridActivity;
import com.pelsavio.virdroid.ui.InRfbProtocolImpl;
import com.pelsavio.virdroid.ui.InputHandleActivity;
import com.pelsavio.virdroid.ui.LandscapeInputActivity;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualImeChannel extends AbstractVirtualDevice {
    private static VirtualImeChannel instance = null;
    /**
     * -1 means no remote field currently owns the keyboard; it is reset on hide from the owning
     * channel.
     */
    private int channelId = -1;
    /**
     * Static and shared, so a pending show request survives until launched, replaced or cleared by
     * hide, close or the 2 s timeout.
     */
    public static Intent pendingIntent;
    /**
     * Built during field initialization, so it receives whatever value context holds at
     * construction time.
     */
    private InRfbProtocolImpl sender = new InRfbProtocolImpl(context);

    private VirtualImeChannel() {

    }

    public static VirtualImeChannel getInstance() {
        if (instance == null) {
            instance = new VirtualImeChannel();
            Log.d("VirtualIME", "VirtualIME getInstance called.");
        }
        return instance;
    }

    public static String getChannelName() {
        return "vime";
    }

    /**
     * Missing keys fall back to text input, no IME options and portrait, and an inputType of 0 or
     * below is also replaced by text. For example {"orientation":2} selects the landscape
     * activity, because ORIENTATION_LANDSCAPE is 2. Returns null on invalid JSON.
     */
    private Intent buildImeIntent(String config) {
        // config data is a JSONObject
        Intent intent = null;
        try {
            JSONObject data = new JSONObject(config);
            int inputType = data.optInt("inputType", EditorInfo.TYPE_CLASS_TEXT);
            int imeOptions = data.optInt("imeOptions", 0);
            int orientation = data.optInt("orientation", Configuration.ORIENTATION_PORTRAIT);

            intent = new Intent();
            intent.putExtra("inputType", inputType > 0 ? inputType : EditorInfo.TYPE_CLASS_TEXT);
            intent.putExtra("imeOptions", imeOptions);
            intent.putExtra("extractedText", data.optString("extractedText", ""));
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int endPosition = data.optInt("selectionEnd", 0);
                int startPosition = data.optInt("selectionStart", 0);
                intent.putExtra("selectionEnd", endPosition);
                intent.putExtra("selectionStart", startPosition);
                intent.setAction("com.pelsavio.vmi.action.SHOW_IME_LAND");
                intent.setClass(context, LandscapeInputActivity.class);
                // The intent already holds the real text; masking the JSON copy keeps it out of
                // the log line below.
                data.put("extractedText", "******");
            } else {
                intent.setAction("com.pelsavio.vmi.action.SHOW_IME");
                intent.setClass(context, InputHandleActivity.class);
            }
            // NO_USER_ACTION keeps the current activity from treating this launch as the user
            // leaving it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            Log.d("VirtualIME", "configuration data:" + data);
        } catch (JSONException e) {
            Log.e("VirtualIME", "Failed to parse vime configs.", e);
            return null;
        }
        return intent;
    }

    /**
     * The pending request is cleared even when it could not be launched, so it runs at most once.
     */
    public static void launchPendingIntent() {
        if (pendingIntent != null && HybridActivity.getInstance() != null) {
            HybridActivity.getInstance().startActivity(pendingIntent);
        }
        pendingIntent = null;
    }

    @Override
    public void onOpen(int channelId) {

    }

    public void setComposingRegion(int start, int end) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to setComposingRegion");
            return;
        }
        // For example, start 3 and end 7 give "setComposingRegion:3:7".
        String msg = String.format("setComposingRegion:%d:%d", start, end);
        sender.sendText(channelId, msg);
    }

    public void commitText(CharSequence text, int newCursorPosition) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to commitText");
            return;
        }
        // The text is Base64-encoded so a ':' in it cannot break the colon-separated fields;
        // Base64.DEFAULT output can contain line breaks.
        String msg = String.format("commitText:%s:%d", Base64.encodeToString(text.toString().getBytes(), Base64.DEFAULT), newCursorPosition);
        sender.sendText(channelId, msg);
    }

    @Override
    public boolean handleMessage(int channel, String message) {
        boolean result = false;

        Log.d("VirtualIME", "channel=" + channel + ", mChannel=" + this.channelId + ", msg=" + message);
        if (this.context == null) {
            Log.e("VirtualIME", "mContext == null");
            return result;
        }
        // Blocks the calling thread for up to 10 × 100 ms = 1 s waiting for InputHandleActivity to
        // become active, then hides regardless of the outcome.
        if (message.matches("^set:vime:0$") && !InputHandleActivity.isActive) {//need to wait inputHandlerActivity init done
            for (int i = 0; i < 10; i++) {
                if (InputHandleActivity.isActive) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // A hide is honored only from the channel that last showed or configured the keyboard; a
        // pending show is dropped in every case.
        if (message.matches("^set:vime:0$")) {
            pendingIntent = null;
            if (channelId == channel) {
                channelId = -1;
                if (HybridActivity.getInstance() != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.pelsavio.virdroid.HIDE_VIME");
                    intent.setPackage(this.context.getPackageName());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    result = true;
                } else {
                    Log.e("VirtualIME", "HybridActivity.getInstance() is null. So failed to hide soft keyboard.");
                }
            } else {
                Log.w("VirtualIME", "receive msg for diff channel");
            }
        } else if (message.startsWith("set:vime:")) {
            // "set:vime:0" was handled above, so what remains here is a JSON configuration.
            String config = message.substring("set:vime:".length());
            channelId = channel;

            Intent intent = buildImeIntent(config);
            if (intent != null) {
                if (HybridActivity.getInstance() != null) {
                    HybridActivity.getInstance().startActivity(intent);
                    result = true;
                    Log.d("VirtualIME", "start virtual ime hanlder activity.");
                } else {
                    Log.w("VirtualIME", "pending start VIME intent due to HybridActivity null.");
                    pendingIntent = intent;
                    // new Handler() binds to the calling thread's Looper, so this path needs a
                    // thread that has one; after 2 s a stale request is discarded.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pendingIntent = null;
                        }
                    }, 2000L);
                }
            }
        } else if (message.startsWith("config:vime:")) {
            String config = message.substring("config:vime:".length());
            channelId = channel;

            Intent intent = buildImeIntent(config);
            if (HybridActivity.getInstance() != null && intent != null) {
                // Reuses the built intent's extras but replaces its action and broadcasts it
                // locally instead of starting an activity.
                intent.setAction("com.pelsavio.vmi.action.IME_CONFIG_CHANGE");
                result = true;
                Log.d("VirtualIME", "update virtual ime config.");
                intent.setPackage(this.context.getPackageName());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Log.e("VirtualIME", "Failed to config vime because HybridActivity.getInstance() or intent is null.");
            }
        } else {
            Log.e("VirtualIME", "unknown msg: " + message);
        }
        return result;
    }

    @Override
    public void onClose(int channel) {
        pendingIntent = null;
    }

    public void deleteSurroundingText(int beforeLength, int afterLength) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to commitText");
            return;
        }
        String msg = String.format("deleteSurroundingText:%d:%d", beforeLength, afterLength);
        sender.sendText(channelId, msg);
    }

    public void commitPassword(CharSequence password, int newCursorPosition) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to commitText");
            return;
        }

        // The password is AES-encrypted instead of Base64-encoded; without a key nothing is sent,
        // and the caller is not told.
        String key = CryptoUtil.getVncKey();
        if (key == null) {
            return;
        }

        String msg = String.format("commitPassword:%s:%d", CryptoUtil.encryptAes(password.toString(), key), newCursorPosition);
        sender.sendText(channelId, msg);
    }

    public void performContextMenuAction(int actionId) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null.");
            return;
        }
        // Sends the action id together with the raw clipboard text, which is not encoded, so any
        // ':' it contains appears unescaped; nothing is sent when the clipboard is empty.
        ClipboardManager clipboardManager = (ClipboardManager) HybridActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null && clipboardManager.getText() != null) {
            String message = String.format(Locale.getDefault(), "performContextMenuAction:%d:%s", actionId, clipboardManager.getText().toString());
            sender.sendText(channelId, message);
        }
    }

    public void setSelection(int start, int end) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null.");
            return;
        }

        String message = String.format(Locale.getDefault(), "setSelection:%d:%d", start, end);
        sender.sendText(channelId, message);
    }

    public void setComposingText(CharSequence text, int newCursorPosition) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to setComposingText");
            return;
        }
        String msg = String.format("setComposingText:%s:%d", Base64.encodeToString(text.toString().getBytes(), Base64.DEFAULT), newCursorPosition);
        sender.sendText(channelId, msg);
    }

    public void clearMetaKeyStates(int states) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to clearMetaKeyStates");
            return;
        }
        String msg = String.format(Locale.getDefault(), "clearMetaKeyStates:%d", states);
        sender.sendText(channelId, msg);
    }

    public void sendKeyEvent(int keyCode, int action) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to sendKeyEvent");
            return;
        }
        String msg = String.format(Locale.getDefault(), "sendKeyEvent:%d:%d", keyCode, action);
        sender.sendText(channelId, msg);
    }

    public void finishComposingText() {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to finishComposingText");
            return;
        }
        String msg = "finishComposingText";
        sender.sendText(channelId, msg);
    }

    public void setKeyboardHeight(int height) {
        if (HybridActivity.getInstance() == null) {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null. Failed to clearMetaKeyStates");
            return;
        }
        String msg = String.format(Locale.getDefault(), "setKeyboardHeight:%d", height);
        sender.sendText(channelId, msg);
    }

    public void hideSoftInput() {
        if (HybridActivity.getInstance() != null) {
            // Sends the remote side the same "set:vime:0" text that this class receives as a hide
            // request.
            sender.sendText(channelId, "set:vime:0");
        } else {
            Log.e("VirtualIME", "HybridActivity.getInstance() is null so failed to hide soft input.");
        }
    }
}

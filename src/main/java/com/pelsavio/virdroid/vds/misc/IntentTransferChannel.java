/*
 * Receives intents from the remote side as text and replays them on this device. handleMessage
 * tries three decoders in turn (VmiIntent JSON, Utils.deserializeIntent, intent URI) and keeps the
 * first that yields an Intent. It then drops intents addressed to this app unless they are one of
 * two allowed actions, and clears the selector and URI grant flags. Finally it routes the intent:
 * image capture goes to VirtualCameraActivity after a delay, the receive-data-finish action is
 * broadcast, and everything else starts an activity. It returns true whenever the message was
 * consumed, including dropped intents, and false only without a context or on an exception.
 */
package com.pelsavio.virdroid.vds.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.virdroid.lockscreen.ChooseLockGeneric;
import com.pelsavio.virdroid.ui.VirtualCameraActivity;
import com.pelsavio.virdroid.util.Utils;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;
import com.pelsavio.vmi.VmiIntent;

import org.json.JSONException;

public class IntentTransferChannel extends AbstractVirtualDevice {
    private static final String TAG = IntentTransferChannel.class.getSimpleName();

    public static String getChannelName() {
        return "intent_transfer";
    }

    @Override
    public void onOpen(int channel) {
    }

    @Override
    public void onClose(int channel) {
    }

    /**
     * True when the explicit package or the component's package equals this app's package; an
     * implicit intent with neither set returns false.
     */
    private boolean targetsOwnPackage(Intent intent) {
        String ownPackage = this.context.getPackageName();
        ComponentName component = intent.getComponent();
        return ownPackage.equals(intent.getPackage())
                || (component != null && ownPackage.equals(component.getPackageName()));
    }

    @Override
    public boolean handleMessage(int channel, String message) {
        if (this.context == null) {
            return false;
        }
        // Any exception thrown below, including from startActivity, ends in the catch and returns
        // false.
        try {
            VmiIntent vmiIntent = null;
            // A JSONException here is not fatal: vmiIntent stays null and the other two formats
            // are tried.
            try {
                vmiIntent = new VmiIntent(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = null;
            if (vmiIntent == null) {
                try {
                    // If deserializeIntent returns an object whose toIntent yields null, intent
                    // stays null and the URI parser below still gets a chance.
                    vmiIntent = Utils.deserializeIntent(message);
                    if (vmiIntent != null) {
                        intent = vmiIntent.toIntent();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (intent == null) {
                    intent = Utils.parseIntentUri(message);
                }
            } else {
                intent = vmiIntent.toIntent();
            }

            // Returning true marks the message as consumed even though nothing is launched.
            if (intent == null) {
                Log.e(TAG, "Unable to handle null intent.");
                return true;
            }

            Log.d(TAG, "VmiIntent:" + vmiIntent);

            String requestedAction = intent.getAction();
            // Image capture and change-password are exempt because they are handled below by this
            // app's own activities; any other intent aimed at this package is dropped.
            if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(requestedAction)
                    && !"com.pelsavio.vmi.action.CHANGE_PASSWORD".equals(requestedAction)
                    && targetsOwnPackage(intent)) {
                Log.w(TAG, "Intent addressed to this application is not started: " + intent);
                return true;
            }
            // With the selector cleared, resolution follows the intent's own action and component,
            // and the grant flags are stripped so starting it passes on no URI permission grants.
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

            // Only the extras of the incoming intent are forwarded; its data and action are
            // replaced by an explicit intent for VirtualCameraActivity that also carries the
            // channel number.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                final Intent videoIntent = new Intent();
                videoIntent.putExtra("channel", channel);
                videoIntent.setClass(this.context, VirtualCameraActivity.class);
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    videoIntent.putExtras(bundle);
                }
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                //delay launch of camera activity to wait for surface view be ready.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread 500 ms later, after handleMessage has already
                        // returned true, so a failed launch here is not reported back.
                        context.startActivity(videoIntent);
                        Log.d(TAG, "Launch virtual camera.");
                    }
                }, 500);

            } else if ("com.pelsavio.vmi.action.RECEIVE_DATA_FINISH".equals(intent.getAction())) {
                // The decoded intent is broadcast unchanged.
                this.context.sendBroadcast(intent);
            } else {
                if ("com.pelsavio.vmi.action.CHANGE_PASSWORD".equals(intent.getAction())) {
                    // The intent is pinned to this package so that only this app resolves it,
                    // matching the exemption in the filter above.
                    ChooseLockGeneric.setActive(true);
                    intent.setPackage(this.context.getPackageName());
                }
                if (Intent.ACTION_CALL.equals(intent.getAction())) {
                    // CALL is turned into DIAL, so the dialer opens with the number instead of
                    // placing the call; without telephony the message is consumed and nothing
                    // starts.
                    intent.setAction(Intent.ACTION_DIAL);
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        Log.w(TAG, "device have no telephony module");
                        return true;
                    }
                }
                // NEW_TASK is required because the context here may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

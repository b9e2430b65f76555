/*
 * Connects local device settings to a remote session over the "settings" channel. Outgoing methods
 * build small JSON objects and hand them to the inherited listener's sendCommand; each one sends
 * nothing while listener is null. handleMessage goes the other way: it maps incoming plain-text
 * keywords to app-local broadcasts, a background watermark request, or a password-level change.
 * setContext holds the shared registrations: an observer on the accelerometer-rotation setting
 * that pushes the new auto-rotate value on every change, and a screen on/off receiver.
 */
package com.pelsavio.virdroid.vds.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.CryptoUtil;
import com.pelsavio.virdroid.network.RequestCallback;
import com.pelsavio.virdroid.network.RequestManager;
import com.pelsavio.virdroid.protocol.UsernameRequest;
import com.pelsavio.virdroid.protocol.WatermarkResponse;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualSettingsChannel extends AbstractVirtualDevice {

    public static String getChannelName() {
        return "settings";
    }


    /**
     * Wraps the int as {"mode": n}, so 1 becomes {"mode":1}. If put throws, the error is printed
     * and the object is returned without the key.
     */
    private JSONObject buildModeObject(int mode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * The Handler is bound to the looper of the thread that constructs this channel, so onChange
     * runs there. setContext registers it for the rotation setting, and each change resends the
     * current value.
     */
    private ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (listener != null) {
                sendAutoRotate();
            }

        }
    };

    /**
     * setContext registers this for screen-on and screen-off broadcasts; it logs the action it
     * receives.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("VirtualSettings", "action:" + action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {

            }
        }
    };

    private String getLocaleString() {
        Resources res = context.getResources();
        Locale locale = res.getConfiguration().locale;
        return locale.toString();
    }

    /**
     * format2445 gives the current local time in compact yyyyMMdd'T'HHmmss form. ":24" or ":12" is
     * appended to match the user's clock format, so a 12-hour device gets a string ending in
     * ":12".
     */
    private String getDateTimeString() {
        final Time time = new Time();
        time.setToNow();
        boolean is24hr = DateFormat.is24HourFormat(context);
        final String is24hr_s = is24hr ? "24" : "12";
        return time.format2445() + ":" + is24hr_s;
    }

    private String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Reads the setting, or 0 when it is absent, and sends it as a string value such as
     * {"auto-rotate":"1"}. syncSettings sends the same value under the same key.
     */
    private void sendAutoRotate() {
        if (listener != null) {
            final int value = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("auto-rotate", String.valueOf(value));
                listener.sendCommand(jsonObject.toString());
            } catch (JSONException e) {
                Log.e("VirtualSettings", "", e);
            }
        }
    }

    /**
     * Same read and default as sendAutoRotate, kept separate so syncSettings can put it into its
     * combined object instead of sending it alone.
     */
    private String getAutoRotateValue() {
        final int value = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        return String.valueOf(value);
    }

    public VirtualSettingsChannel() {
        super();
    }

    /**
     * Taken from the application context when the object is built, so it works before setContext;
     * launchApp stores the last launched name here.
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SafeMobileApplication.getAppContext());

    @Override
    public void onOpen(int channel) {

    }

    /**
     * Type 0 sends a package name with optional extras and type 1 sends a URL; any other type
     * returns without sending. The inner JSON is base64-encoded, so type 1 with name "x" sends
     * {"type":1,"webclip_url":"x"} encoded under "launch_app". Any exception is logged, and
     * current_app is then left unchanged.
     */
    public void launchApp(final int type, final String name, final JSONObject extras) {
        if (listener == null || TextUtils.isEmpty(name)) {
            Log.e("VirtualSettings", "mRfb or name is empty");
            return;
        }
        final JSONObject wrapper = new JSONObject();
        final JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            switch (type) {
                case 0: {
                    json.put("package_name", name);
                    if (extras != null) {
                        final String key = CryptoUtil.getVncKey();
                        if (null == key) {
                            // no key to encrypt the extras with
                            return;
                        }
                        // The extras travel as an encrypted string made from the object's JSON
                        // text, not as a nested JSON object.
                        json.put("extras", CryptoUtil.encryptAes(extras.toString(), key));
                    }
                    break;
                }
                case 1: {
                    json.put("webclip_url", name);
                    break;
                }
                default:
                    return;
            }
            // NO_WRAP keeps the encoded text on one line, so it sits inside the JSON string
            // without newline escapes.
            wrapper.put("launch_app", Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP));
            listener.sendCommand(wrapper.toString());
            // Recorded only after sendCommand returned without throwing.
            prefs.edit().putString("current_app", name).apply();
            Log.d("VirtualSettings", "Ready to launch " + json.toString());
        } catch (Exception e) {
            Log.e("VirtualSettings", "launch app fail", e);
        }
    }

    /**
     * Returns true when the message is recognised. Returns false for unknown text, or for the
     * broadcasts and the watermark fetch when no context is set.
     */
    @Override
    public boolean handleMessage(int channel, String message) {
        // Keywords are matched exactly and are case-sensitive; the message text is the whole
        // command and carries no payload.
        if ("policy_change".equals(message)) {
            if (context == null) {
                return false;
            }
            Log.d("VirtualSettings", "policy_change channel=" + channel + ",msg=" + message);
            Intent intent = new Intent("com.pelsavio.virdroid.action.POLICY_CHANGE");
            intent.setPackage(context.getPackageName());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        } else if ("app_change".equals(message)) {
            if (context == null) {
                return false;
            }
            Log.d("VirtualSettings", "app_change channel=" + channel + ",msg=" + message);
            Intent intent = new Intent("com.pelsavio.virdroid.action.APP_CHANGE");
            intent.setPackage(context.getPackageName());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        } else if ("wallpaper_change".equals(message)) {
            if (context == null) {
                return false;
            }
            Log.d("VirtualSettings", "wallpaper_change channel=" + channel + ",msg=" + message);
            Intent intent = new Intent("com.pelsavio.virdroid.action.WALLPAPER_CHANGE");
            intent.setPackage(context.getPackageName());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        } else if ("log_out".equals(message) || "back_launcher".equals(message)
                || "failed_launch_app".equals(message) || "failed_launch_installing_app".equals(message)) {
            if (context == null) {
                return false;
            }
            Log.d("VirtualSettings", message + " channel=" + channel + ",msg=" + message);
            // log_out -> LOG_OUT, back_launcher -> BACK_LAUNCHER, ...: the session screen acts on them
            Intent intent = new Intent("com.pelsavio.virdroid.action." + message.toUpperCase(Locale.US));
            intent.setPackage(context.getPackageName());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        } else if ("watermark_change".equals(message)) {
            if (context == null) {
                return false;
            }
            // update watermark
            Log.d("VirtualSettings", "watermark_change channel=" + channel + ", msg=" + message);
            // The request runs on an AsyncTask worker thread, so this returns true at once and
            // does not wait for the result.
            new WatermarkTask().execute();
        } else if ("password_level_change_to_none".equals(message)) {
            // The four password-level keywords map to 0 none, 1 pattern, 2 pin and 3 password.
            // They need no context, so they always return true.
            SafeMobileApplication.config.setPasswordLevel(0); // change password level
        } else if ("password_level_change_to_pattern".equals(message)) {
            SafeMobileApplication.config.setPasswordLevel(1); // change password level
        } else if ("password_level_change_to_pin".equals(message)) {
            SafeMobileApplication.config.setPasswordLevel(2); // change password level
        } else if ("password_level_change_to_password".equals(message)) {
            SafeMobileApplication.config.setPasswordLevel(3); // change password level
        } else {
            Log.e("VirtualSettings", "unknown message for settings channel");
            return false;
        }
        return true;
    }

    @Override
    public void onClose(int channel) {


    }

    /**
     * Sends the number as a string, for example {"launch_cover":"2"}. A JSON error is printed, and
     * the log line still runs.
     */
    public void notifyLaunchCover(int cover) {
        if (listener != null) {
            try {
                JSONObject wrapper = new JSONObject();
                wrapper.put("launch_cover", String.valueOf(cover));
                listener.sendCommand(wrapper.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("VirtualSettings", "Ready to send on pause message.");
        }
    }

    /**
     * Builds a snapshot with timezone, datetime, locale, auto-rotate and change_mode. change_mode
     * uses pref_optmize_mode, which defaults to 1 and so gives {"mode":1}. An exception stops the
     * remaining puts, and the partial object is still sent if a listener exists.
     */
    public void syncSettings() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timezone", getTimeZoneId());
            jsonObject.put("datetime", getDateTimeString());
            jsonObject.put("locale", getLocaleString());
            jsonObject.put("auto-rotate", getAutoRotateValue());
            jsonObject.put("change_mode", buildModeObject(PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_optmize_mode", 1)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.sendCommand(jsonObject.toString());
            Log.d("VirtualSettings", "Ready to send message:" + jsonObject.toString() + ", length=" + jsonObject.toString().length());
        }
    }

    /**
     * Unlike launch_cover, the flag goes out as a JSON number, for example
     * {"virdroid_is_background":1}.
     */
    public void sendBackgroundState(int isBackground) {
        if (listener != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("virdroid_is_background", isBackground);
                listener.sendCommand(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The old context must be unregistered before super replaces the field, because both
     * registrations belong to it. Registering afterwards binds them to the new context. Passing
     * null leaves nothing registered, and passing the same context again re-registers without
     * duplicates.
     */
    @Override
    public void setContext(Context context) {
        if (this.context != null) {
            this.context.getContentResolver().unregisterContentObserver(settingsObserver);
            this.context.unregisterReceiver(screenReceiver);
        }
        super.setContext(context);
        if (this.context != null) {
            // notifyForDescendants is true, so changes under the rotation setting's URI also reach
            // the observer.
            this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, settingsObserver);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.context.registerReceiver(screenReceiver, filter);
        }
    }

    /**
     * Sends {"action":"set","password":...,"password_quality":level} base64-encoded under
     * "screen_lock". If the inner object cannot be built, nothing is sent.
     */
    public void syncPassword(String password, int level) {
        Log.d("VirtualSettings", "syncPassword");
        if (listener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "set");
                jsonObject.put("password", password);
                jsonObject.put("password_quality", level);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                JSONObject wrapper = new JSONObject();
                // toString is evaluated here, before the password is masked below, so the sent
                // text holds the real value.
                wrapper.put("screen_lock", Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT));
                listener.sendCommand(wrapper.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Masks the password in the same object after sending, so only asterisks reach the
                // log.
                jsonObject.put("password", "******");
                Log.d("VirtualSettings", "syncInfo : " + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyLockscreenDoneDeprecated() {
        Log.e("VirtualSettings", "notifySetLockscreenDone NOT used anymore");
    }


    /**
     * Builds a username request and, on success, broadcasts "action.WATERMARK_CHANGE" locally; the
     * other callbacks do nothing. It uses the outer context, which handleMessage checks for null
     * before starting the task.
     */
    private class WatermarkTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            UsernameRequest request = new UsernameRequest();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // When pref_password_login is false, the request goes out with its username left
            // unset. When it is true, the stored username is used, or "" if there is none.
            final boolean passwordLogin = prefs.getBoolean("pref_password_login", true);
            if (passwordLogin) {
                request.username = prefs.getString("pref_username", "");
            }
            RequestManager.getInstance().send(request, new RequestCallback<WatermarkResponse>() {

                @Override
                public void onError() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(WatermarkResponse response) {
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                    manager.sendBroadcast(new Intent("action.WATERMARK_CHANGE"));
                }

                @Override
                public void onFailure(WatermarkResponse response) {

                }
            });
            return null;
        }

    }

}

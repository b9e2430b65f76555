/*
 * Keeps a single-app mode flag and a JSON description of that app in default shared preferences.
 * The one instance holds no state of its own, so every call reads or writes storage through the
 * context it is given. getPackageName parses the stored JSON again on each call.
 */
package com.pelsavio.virdroid.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class SingleAppPreferences {
    private static SingleAppPreferences instance = new SingleAppPreferences();

    private SingleAppPreferences() {
    }

    public static SingleAppPreferences getInstance() {
        return instance;
    }

    public void setPackageInfo(Context context, String settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("single_app_packageinfo", settings);
        // commit writes synchronously and returns only once the value is stored.
        editor.commit();
    }

    public void setSingleAppMode(Context context, boolean isSingleApp) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("single_app_mode", isSingleApp);
        // commit writes synchronously and returns only once the flag is stored.
        editor.commit();
    }

    public boolean isSingleAppMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("single_app_mode", false);
    }

    /**
     * With nothing stored, the empty string is not valid JSON, so the parse throws, the error is
     * printed and "" is returned. A JSON object without package_name also yields "" from
     * optString.
     */
    public String getPackageName(Context context) {
        String packageName = "";
        try {
            JSONObject jsonObject = new JSONObject(getPackageInfo(context));
            packageName = jsonObject.optString("package_name");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return packageName;
    }

    public String getPackageInfo(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("single_app_packageinfo", "");
    }
}

package com.pelsavio.vmi;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An intent as the remote VM describes it, turned into a local Intent by toIntent.
 *
 * JSON form: {"action": "...", "data": "<uri>", "type": "<mime>", "package": "...",
 * "component": "<package>/<class>", "categories": ["..."], "flags": n, "extras": {"key": value}}.
 * Every field is optional. Extras keep their JSON type: string, boolean, int, long, double; an
 * array becomes a string array.
 *
 * Parcel form (Base64 Parcel, read with Parcel.readValue): the same fields in that order, the
 * strings with writeString (null when absent), the categories as a string list, the flags as an
 * int and the extras as a Bundle.
 */
public class VmiIntent implements Parcelable {

    private String action;
    private String data;
    private String type;
    private String packageName;
    private String component;
    private ArrayList<String> categories = new ArrayList<String>();
    private int flags;
    private Bundle extras;

    public VmiIntent(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        action = jo.optString("action", null);
        data = jo.optString("data", null);
        type = jo.optString("type", null);
        packageName = jo.optString("package", null);
        component = jo.optString("component", null);
        JSONArray cats = jo.optJSONArray("categories");
        if (cats != null) {
            for (int i = 0; i < cats.length(); i++) {
                categories.add(cats.getString(i));
            }
        }
        flags = jo.optInt("flags", 0);
        JSONObject ex = jo.optJSONObject("extras");
        if (ex != null) {
            extras = new Bundle();
            for (Iterator<String> it = ex.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = ex.get(key);
                if (value instanceof Boolean) {
                    extras.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    extras.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    extras.putLong(key, (Long) value);
                } else if (value instanceof Number) {
                    extras.putDouble(key, ((Number) value).doubleValue());
                } else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    String[] strings = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        strings[i] = array.getString(i);
                    }
                    extras.putStringArray(key, strings);
                } else if (value != JSONObject.NULL) {
                    extras.putString(key, value.toString());
                }
            }
        }
    }

    protected VmiIntent(Parcel in) {
        action = in.readString();
        data = in.readString();
        type = in.readString();
        packageName = in.readString();
        component = in.readString();
        in.readStringList(categories);
        flags = in.readInt();
        extras = in.readBundle(getClass().getClassLoader());
    }

    public static final Creator<VmiIntent> CREATOR = new Creator<VmiIntent>() {
        @Override
        public VmiIntent createFromParcel(Parcel in) {
            return new VmiIntent(in);
        }

        @Override
        public VmiIntent[] newArray(int size) {
            return new VmiIntent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(data);
        dest.writeString(type);
        dest.writeString(packageName);
        dest.writeString(component);
        dest.writeStringList(categories);
        dest.writeInt(this.flags);
        dest.writeBundle(extras);
    }

    /**
     * Builds the local Intent. A component without "/" is a class name in the package field.
     */
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.setAction(action);
        Uri uri = data != null ? Uri.parse(data) : null;
        if (uri != null && type != null) {
            intent.setDataAndType(uri, type);
        } else if (uri != null) {
            intent.setData(uri);
        } else if (type != null) {
            intent.setType(type);
        }
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        if (component != null) {
            ComponentName cn = component.contains("/") ? ComponentName.unflattenFromString(component)
                    : (packageName != null ? new ComponentName(packageName, component) : null);
            if (cn != null) {
                intent.setComponent(cn);
            }
        }
        for (String category : categories) {
            intent.addCategory(category);
        }
        intent.setFlags(flags);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    @Override
    public String toString() {
        return "VmiIntent{action=" + action + ", data=" + data + ", type=" + type + ", package=" + packageName
                + ", component=" + component + ", categories=" + categories + ", flags=" + flags + ", extras="
                + extras + "}";
    }
}

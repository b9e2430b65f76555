/*
 * Holds the client's screen width, height and density in pixels and dpi, and converts them to and
 * from JSON under the keys x, y and density. The Context constructor caches the first measured
 * pixel size in default SharedPreferences and reuses it afterwards.
 */
package com.pelsavio.virdroid.protocol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDisplayInfo implements JsonMessage, Serializable {
	public int width;
	public int height;
	public int density;
	
	public ClientDisplayInfo(int width, int height, int density) {
		this.width = width;
		this.height = height;
		this.density = density;
	}
	
	public ClientDisplayInfo(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		int w = sp.getInt("client_width", 0);
		int h = sp.getInt("client_height", 0);
		// A stored zero in either key counts as nothing saved. Example: the first run measures
		// 1080x1920 and stores it. A later run whose metrics report 1920x1080 still uses the saved
		// 1080x1920.
		if (w == 0 || h == 0) {
			SharedPreferences.Editor e = sp.edit();
			width = dm.widthPixels;
			height = dm.heightPixels;
			e.putInt("client_width", width);
			e.putInt("client_height", height);
			// apply writes asynchronously. The values in the fields are already set, so this
			// constructor does not wait for the write.
			e.apply();
		} else {
			Log.d("ClientDisplayInfo", "use saved client metrics");
			width = w;
			height = h;
		}
		
		// Density is never cached, so it is re-read from the current metrics on every
		// construction.
		density = dm.densityDpi;
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("x", width);
		jo.put("y", height);
		jo.put("density", density);
		return jo;
	}

	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		// getInt throws JSONException if any of the three keys is missing or not numeric.
		width = jo.getInt("x");
		height = jo.getInt("y");
		density = jo.getInt("density");
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("ClientDisplayInfo: width=%d, height=%d, density=%d", width, height, density);
	}
}

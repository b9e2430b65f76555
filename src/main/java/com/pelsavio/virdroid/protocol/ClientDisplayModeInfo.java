/*
 * Adds a mode to the display info, limited to 0 or 1, and appends it to the JSON under "mode".
 */
package com.pelsavio.virdroid.protocol;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDisplayModeInfo extends ClientDisplayInfo {
	public int mode = 0;

	public ClientDisplayModeInfo(Context ctx, int mode) {
		super(ctx);
		setMode(mode);
	}

	/**
	 * Any other value, for example 2, throws RuntimeException out of the constructor. fromJson
	 * assigns mode directly, without this check.
	 */
	private void setMode(int mode) {
		if (mode == 0 || mode == 1) {
			this.mode = mode;
		} else {
			throw new RuntimeException("unkown mode");
		}
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = super.toJson();
		jo.put("mode", mode);
		return jo;
	}

	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		super.fromJson(jo);
		mode = jo.getInt("mode");
	}

	@Override
	public String toString() {
		return super.toString() + ", " + String.format("mode=%d", mode);
	}
}

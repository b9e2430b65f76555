/*
 * Reads a status code and a VNC token from a reply into public fields, which the getters also
 * return. An absent code becomes -1 and an absent token an empty string. toJson throws.
 */
package com.pelsavio.virdroid.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class VncTokenResponse implements JsonMessage {
	public int statusCode;
	public String vncToken;
	
	@Override
	public JSONObject toJson() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		if (jo == null) {
			throw new JSONException("null json object");
		}
		statusCode = jo.optInt("code", -1);
		vncToken = jo.optString("vnc_token");
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public String getVncToken() {
		return vncToken;
	}
}

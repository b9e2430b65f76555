/*
 * Sends a username to the watermark URL from SafeMobileApplication.server. The username is set
 * directly through the public field, since there is no setter. fromJson throws.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernameRequest implements Request {
	public String username;

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("username", username);
		return jo;
	}

	@Override
	public void fromJson(JSONObject jo) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getEndpoint() {
		return SafeMobileApplication.server.getWatermarkUrl();
	}
}

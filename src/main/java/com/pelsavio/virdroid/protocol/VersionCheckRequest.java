/*
 * Sends a username with a fixed version flag to the config URL from SafeMobileApplication.server.
 * fromJson throws, so this type only serializes.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckRequest implements Request {
	private String username;

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("username", username);
		// version_flag is the constant 5 for every instance and has no setter.
		jo.put("version_flag", 5);
		return jo;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	@Override
	public void fromJson(JSONObject jo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEndpoint() {
		return SafeMobileApplication.server.getConfigUrl();
	}
}

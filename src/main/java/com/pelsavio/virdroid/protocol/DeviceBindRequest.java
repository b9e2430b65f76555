/*
 * Builds a device-binding body holding username, token and device token, and names the
 * device-token URL from SafeMobileApplication.server as its endpoint. fromJson throws.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBindRequest implements Request {
	private String username;
	private String token;
	private String deviceToken;
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		// put with a null value drops the key, so any field left unset does not appear in the
		// body.
		jo.put("username", username);
		jo.put("token", token);
		jo.put("device_token", deviceToken);
		return jo;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	
	@Override
	public void fromJson(JSONObject jo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEndpoint() {
		return SafeMobileApplication.server.getDeviceTokenUrl();
	}
}

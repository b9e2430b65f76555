/*
 * Sends only a username to the ping URL from SafeMobileApplication.server, and fromJson throws.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class PingUniaRequest implements Request {
	private String username;

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		// If setUsername was never called, put with null leaves the body as an empty object.
		jo.put("username", username);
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
		return SafeMobileApplication.server.getPingUniaUrl();
	}
}

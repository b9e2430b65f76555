/*
 * Builds the JSON body for the stop-unia call; a null username or token leaves that key out, and
 * getEndpoint reads the URL from the application's shared server object on each call.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same body as TokenAuthRequest, username and token, but sent to the stop-unia URL.
 */
public class StopUniaRequest implements Request {
	private String username;
	private String token;
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("username", username);
		jo.put("token", token);
		return jo;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	public void setToken(String token) {
		this.token = token;
	}	
	/**
	 * Throws for any reply, so a response must not be parsed through this class.
	 */
	@Override
	public void fromJson(JSONObject jo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEndpoint() {
		return SafeMobileApplication.server.getStopUniaUrl();
	}
}

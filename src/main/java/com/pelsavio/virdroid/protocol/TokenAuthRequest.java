/*
 * Builds a body with a username and a token and sends it to the check URL from
 * SafeMobileApplication.server. fromJson throws, so this type only serializes. A field left unset
 * is dropped from the body by put.
 */
package com.pelsavio.virdroid.protocol;

import com.pelsavio.virdroid.SafeMobileApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenAuthRequest implements Request {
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
	@Override
	public void fromJson(JSONObject jo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEndpoint() {
		return SafeMobileApplication.server.getCheckUniaUrl();
	}
}

/*
 * Parses a token reply into a status code, detail text, token, salt and timestamp, and exposes
 * each through a getter. toJson throws, so this type only reads replies.
 */
package com.pelsavio.virdroid.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokenResponse implements JsonMessage {
	private int statusCode;
	private String detail;
	private String token;
	private String salt;
	private String timestamp;
	
	public AuthTokenResponse() {
	}
	
	@Override
	public JSONObject toJson() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		if (jo == null) {
			throw new JSONException("null json object");
		}
		// An absent code reads as -1, which keeps it apart from a real status 0. Absent string
		// keys become empty strings, not null.
		statusCode = jo.optInt("code", -1);
		detail = jo.optString("detail");
		token = jo.optString("token");
		salt = jo.optString("salt");
		timestamp = jo.optString("timestamp");
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public String getDetail() {
		return detail;
	}

	public String getToken() {
		return token;
	}

	public String getSalt() {
		return salt;
	}

	public String getTimestamp() {
		return timestamp;
	}
}

/*
 * Reads a reply's code into a private field, defaulting to -1 when absent, along with its detail
 * string. toJson throws, so instances only parse.
 */
package com.pelsavio.virdroid.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicResponse implements JsonMessage {
	private int statusCode;
	private String detail;
	
	public BasicResponse() {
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
		statusCode = jo.optInt("code", -1);
		detail = jo.optString("detail");
	}
}

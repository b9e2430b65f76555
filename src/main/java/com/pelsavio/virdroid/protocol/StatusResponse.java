/*
 * Parses one integer status from a reply, defaulting to 0 when absent. toJson throws and
 * getEndpoint returns null.
 */
package com.pelsavio.virdroid.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponse implements Request {
	private int status;

	@Override
	public JSONObject toJson() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		if (jo == null) {
			throw new JSONException("null json object");
		}
		status = jo.optInt("status");
	}

	@Override
	public String getEndpoint() {
		return null;
	}

	public int getStatus() {
		return status;
	}
}

/*
 * Reply type that ignores the body: fromJson does nothing and toJson throws.
 */
package com.pelsavio.virdroid.protocol;

import org.json.JSONObject;

public class EmptyResponse implements JsonMessage {
	@Override
	public JSONObject toJson() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fromJson(JSONObject jo) {
	}
}

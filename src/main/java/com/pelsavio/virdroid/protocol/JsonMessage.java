/*
 * Contract for converting a message to and from org.json objects.
 */
package com.pelsavio.virdroid.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonMessage {
	JSONObject toJson() throws JSONException;

	void fromJson(JSONObject jo) throws JSONException;
}

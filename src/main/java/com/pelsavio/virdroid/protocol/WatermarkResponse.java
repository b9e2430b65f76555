/*
 * Applies the watermark setting from a reply by writing the static HybridActivity.sWaterMark, the
 * same field LoginResponse sets. Nothing is kept in the instance, and toJson throws.
 */
package com.pelsavio.virdroid.protocol;

import android.util.Log;

import com.pelsavio.virdroid.ui.HybridActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkResponse implements JsonMessage {
	@Override
	public JSONObject toJson() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fromJson(JSONObject jo) throws JSONException {
		if (jo == null) {
			throw new JSONException("null json object");
		}
		// A missing or false flag clears the text to null. A true flag with no watermark_text
		// stores an empty string.
		if (jo.optBoolean("watermark_enable", false)) {
			Log.i("GetWatermarkResponse", "watermark enabled");
			HybridActivity.sWaterMark = jo.optString("watermark_text");
		} else {
			Log.i("GetWatermarkResponse", "watermark disabled");
			HybridActivity.sWaterMark = null;
		}
	}
}

package com.pelsavio.virdroid.protocol;

import org.json.JSONObject;

/**
 * Placeholder for replies with no body: any JSON is accepted and ignored, and it cannot be
 * serialized.
 */
public class NullPayload implements JsonMessage {

    @Override
    public JSONObject toJson() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void fromJson(JSONObject jo) {
    }

}

/*
 * Serializes a typed request to JSON and sends it through NetworkClient with JSON content headers.
 * The caller supplies a response object, which is filled from the reply before it goes to the
 * caller's callback. The same response instance is filled on both the success and the failure
 * path. Lifecycle events (error, finish, cancel, failed TLS handshake) pass straight through to
 * the caller's callback.
 */
package com.pelsavio.virdroid.network;

import com.pelsavio.virdroid.protocol.JsonMessage;
import com.pelsavio.virdroid.protocol.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class ApiRequester {
    /**
     * Returns NetworkClient's handle. It returns null when the request cannot be serialized or
     * when the send throws; in the second case the callback also gets onFailure(null).
     */
    protected <TReq extends Request, TResp extends JsonMessage> Cancelable sendRequest(TReq request, final TResp response,
            final RequestCallback<TResp> callback) {
        Cancelable result = null;
        JSONObject json = null;
        try {
            json = request.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }

        Map<String, String> requestHead = new HashMap<String, String>();
        requestHead.put("Content-Type", "application/json");
        requestHead.put("Accept", "application/json");

        try {
            // The wrapper callback is raw-typed because NetworkClient delivers JSONObject bodies,
            // which are cast before parsing.
            result = NetworkClient.requestJson(request.getEndpoint(), requestHead, json, new RequestCallback() {

                @Override
                public void onSuccess(Object resp) {
                    parseSuccess((JSONObject) resp);
                }

                @Override
                public void onFailure(Object resp) {
                    parseFailure((JSONObject) resp);
                }

                @Override
                public void onError() {
                    callback.onError();
                }

                @Override
                public void onFinish() {
                    callback.onFinish();
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }

                @Override
                public void onSslHandshakeFailed() {
                    callback.onSslHandshakeFailed();
                }

                // If the success body cannot be parsed, it goes through this wrapper's own
                // onFailure, so parseFailure then runs with a null body.
                public void parseSuccess(JSONObject json) {
                    try {
                        response.fromJson(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(null);
                        return;
                    }
                    callback.onSuccess(response);
                }

                // A parse error here reports onFailure(null), so callers must accept a null
                // response on failure.
                public void parseFailure(JSONObject json) {
                    try {
                        response.fromJson(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(null);
                        return;
                    }
                    callback.onFailure(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(null);
        }
        return result;
    }
}

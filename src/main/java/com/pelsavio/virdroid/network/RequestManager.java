/*
 * Single shared entry point for the app's API calls. Each send overload pairs a request type with
 * the response type its reply is parsed into, then hands both to ApiRequester.sendRequest. A fresh
 * response object is made on every call, so two requests never fill the same one. The compiler
 * picks the overload from the request's static type, and that choice also fixes the callback's
 * response type. Each overload returns whatever sendRequest returns, including null when the
 * request cannot be serialized or the send throws.
 */
package com.pelsavio.virdroid.network;

import com.pelsavio.virdroid.protocol.AppListResponse;
import com.pelsavio.virdroid.protocol.AuthTokenResponse;
import com.pelsavio.virdroid.protocol.BasicResponse;
import com.pelsavio.virdroid.protocol.ChangePasswordRequest;
import com.pelsavio.virdroid.protocol.ConfigResponse;
import com.pelsavio.virdroid.protocol.DeviceBindRequest;
import com.pelsavio.virdroid.protocol.EmptyResponse;
import com.pelsavio.virdroid.protocol.LockCredentials;
import com.pelsavio.virdroid.protocol.LocaleRequest;
import com.pelsavio.virdroid.protocol.LoginRequest;
import com.pelsavio.virdroid.protocol.LoginResponse;
import com.pelsavio.virdroid.protocol.PingUniaRequest;
import com.pelsavio.virdroid.protocol.NullPayload;
import com.pelsavio.virdroid.protocol.StatusResponse;
import com.pelsavio.virdroid.protocol.TokenAuthRequest;
import com.pelsavio.virdroid.protocol.StopUniaRequest;
import com.pelsavio.virdroid.protocol.UsernameRequest;
import com.pelsavio.virdroid.protocol.VersionCheckRequest;
import com.pelsavio.virdroid.protocol.VncTokenResponse;
import com.pelsavio.virdroid.protocol.WatermarkResponse;

public class RequestManager extends ApiRequester {
    /**
     * Built eagerly when the class loads, so getInstance needs no locking and always returns this
     * same object.
     */
    private static RequestManager instance = new RequestManager();

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return instance;
    }

    public Cancelable send(VersionCheckRequest request, RequestCallback<ConfigResponse> callback) {
        // The reply to a VersionCheckRequest is parsed as a ConfigResponse, not as a response
        // named after the request.
        return super.sendRequest(request, new ConfigResponse(), callback);
    }

    public Cancelable send(StopUniaRequest request, RequestCallback<BasicResponse> callback) {
        return super.sendRequest(request, new BasicResponse(), callback);
    }

    public Cancelable send(LoginRequest request, RequestCallback<LoginResponse> callback) {
        return super.sendRequest(request, new LoginResponse(), callback);
    }

    public Cancelable send(PingUniaRequest request, RequestCallback<StatusResponse> callback) {
        return super.sendRequest(request, new StatusResponse(), callback);
    }

    public Cancelable send(LocaleRequest request, RequestCallback<AppListResponse> callback) {
        return super.sendRequest(request, new AppListResponse(), callback);
    }

    public Cancelable send(DeviceBindRequest request, RequestCallback<EmptyResponse> callback) {
        return super.sendRequest(request, new EmptyResponse(), callback);
    }

    public Cancelable send(ChangePasswordRequest request, RequestCallback<AuthTokenResponse> callback) {
        return super.sendRequest(request, new AuthTokenResponse(), callback);
    }

    public Cancelable send(TokenAuthRequest request, RequestCallback<VncTokenResponse> callback) {
        return super.sendRequest(request, new VncTokenResponse(), callback);
    }

    public Cancelable send(UsernameRequest request, RequestCallback<WatermarkResponse> callback) {
        return super.sendRequest(request, new WatermarkResponse(), callback);
    }

    public Cancelable send(LockCredentials request, RequestCallback<NullPayload> callback) {
        // Even a NullPayload is filled from the reply body before onSuccess or onFailure gets it.
        return super.sendRequest(request, new NullPayload(), callback);
    }
}

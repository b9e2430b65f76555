package com.pelsavio.virdroid.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.network.LoginManager;
import com.pelsavio.virdroid.util.LogUtils;

/**
 * Firebase Instance ID service used to generate Firebase device token.
 * If the token is changed via e.g., app reinstallation, {@link
 * #onTokenRefresh} will be called to update user info on the server side.
 *
 */
public class VMIFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Runs when Firebase issues a new token. It stores the token in the shared static field first,
     * then asks LoginManager to register it with the server.
     */
    @Override
    public void onTokenRefresh() {
        SafeMobileApplication.fcmToken = FirebaseInstanceId.getInstance().getToken();
        LogUtils.debug("InstanceIDService", "Refreshed token: " + SafeMobileApplication.fcmToken);

        LoginManager loginManager = LoginManager.getInstance(getApplicationContext());
        loginManager.registerFcmToken();
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's FirebaseInstanceId: the real class (firebase-iid) can't be
 * had here, and there is no FCM service to issue a device token. This one makes a random token once
 * per process and hands out the same one after that.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}

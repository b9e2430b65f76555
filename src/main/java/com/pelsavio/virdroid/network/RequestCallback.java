package com.pelsavio.virdroid.network;

public interface RequestCallback<T> {
    public void onSuccess(T resp);

    public void onFailure(T resp);

    public default void onError() {}

    public default void onFinish() {}

    // A cancelled request, and a TLS handshake that failed on an untrusted certificate.
    public default void onCancelled() {}

    public default void onSslHandshakeFailed() {}
}

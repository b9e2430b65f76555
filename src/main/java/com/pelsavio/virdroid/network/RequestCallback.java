package com.pelsavio.virdroid.network;

public interface RequestCallback<T> {
    public void onSuccess(T resp);

    public void onFailure(T resp);

    public void onError();

    public void onFinish();
}

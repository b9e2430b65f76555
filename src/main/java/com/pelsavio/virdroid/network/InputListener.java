package com.pelsavio.virdroid.network;

public interface InputListener {
    void onComplete();
}

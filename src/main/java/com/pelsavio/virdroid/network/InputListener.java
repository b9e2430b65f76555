/*
 * Lets a screen be told that its input changed or that its SSO layout should be hidden.
 */
package com.pelsavio.virdroid.network;

public interface InputListener {
    void onInputChanged();

    void hideSsoLayout();
}

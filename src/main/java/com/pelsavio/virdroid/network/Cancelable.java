/*
 * Handle to an in-flight request that can be cancelled and asked whether it was.
 */
package com.pelsavio.virdroid.network;

public interface Cancelable {
    public boolean isCancelled();

    public boolean cancel();
}

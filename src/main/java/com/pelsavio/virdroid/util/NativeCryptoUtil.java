/*
 * Exposes native entry points that encrypt a string and decrypt bytes, given a mode and a key
 * string.
 */
package com.pelsavio.virdroid.util;

public class NativeCryptoUtil
{
    public static native String getTag();
    
    
    public static native byte[] encrypt(String input, int mode, String keyHex);
    public static native byte[] decrypt(byte[] input, int mode, String keyHex);
}

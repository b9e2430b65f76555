/*
 * Bridges audio encoding and decoding to native routines in the codecutil library, which the
 * static block loads when the class initializes. Each public method passes the input buffer, its
 * length and a caller-owned output buffer through and returns the native int result; every method
 * locks the class, so calls never overlap.
 */
package com.pelsavio.virdroid.util;

public class CodecUtil
{
    /**
     * Interface to native function.
     */
    private static synchronized native int nativeAudioEncode(byte[] input,
            int inputLength, byte[] output);

    /**
     * Interface to native function.
     */
    private static synchronized native int nativeAudioDecode(byte[] input,
            int inputLength, byte[] output);

    /**
     * Static constructor. Load the codec library.
     */
    static
    {
        System.loadLibrary("codecutil");
    }

    public static synchronized int encodeAudio(byte[] input, int length,
            byte[] output)
    {
        return nativeAudioEncode(input, length, output);
    }

    public static synchronized int decodeAudio(byte[] input, int length,
            byte[] output)
    {
        return nativeAudioDecode(input, length, output);
    }
}

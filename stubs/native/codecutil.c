/*
 * libcodecutil -- STAND-IN audio codec for com.pelsavio.virdroid.util.CodecUtil
 * (System.loadLibrary("codecutil")). A real, simple codec: ITU-T G.711 mu-law.
 *   nativeAudioEncode(input, inputLength, output): input is 16-bit little-endian PCM
 *     (AudioInDevice records 8 kHz mono); each sample becomes one mu-law byte.
 *     Returns the output length (inputLength / 2), or -1 if an array is missing/too small.
 *   nativeAudioDecode(input, inputLength, output): each mu-law byte becomes one 16-bit
 *     little-endian PCM sample. Returns the output length (inputLength * 2), or -1 on error.
 */
#include <jni.h>
#include <stdlib.h>

#define BIAS 0x84
#define CLIP 32635

static unsigned char linear_to_ulaw(int sample) {
    int sign = (sample >> 8) & 0x80;
    int exponent, mantissa, mask;
    if (sign) sample = -sample;
    if (sample > CLIP) sample = CLIP;
    sample += BIAS;
    exponent = 7;
    for (mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
    mantissa = (sample >> (exponent + 3)) & 0x0F;
    return (unsigned char) ~(sign | (exponent << 4) | mantissa);
}

static int ulaw_to_linear(unsigned char u) {
    int t;
    u = (unsigned char) ~u;
    t = ((u & 0x0F) << 3) + BIAS;
    t <<= (u & 0x70) >> 4;
    return (u & 0x80) ? (BIAS - t) : (t - BIAS);
}

JNIEXPORT jint JNICALL Java_com_pelsavio_virdroid_util_CodecUtil_nativeAudioEncode(JNIEnv *env,
        jclass cls, jbyteArray input, jint inputLength, jbyteArray output) {
    jsize inLen, outLen;
    jint samples, i;
    jbyte *in, *out;
    if (input == NULL || output == NULL || inputLength < 0) return -1;
    inLen = (*env)->GetArrayLength(env, input);
    outLen = (*env)->GetArrayLength(env, output);
    if (inputLength > inLen) return -1;
    samples = inputLength / 2;
    if (samples > outLen) return -1;
    in = (*env)->GetByteArrayElements(env, input, NULL);
    out = (*env)->GetByteArrayElements(env, output, NULL);
    for (i = 0; i < samples; i++) {
        int s = (short) (((unsigned char) in[2 * i]) | (((unsigned char) in[2 * i + 1]) << 8));
        out[i] = (jbyte) linear_to_ulaw(s);
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return samples;
}

JNIEXPORT jint JNICALL Java_com_pelsavio_virdroid_util_CodecUtil_nativeAudioDecode(JNIEnv *env,
        jclass cls, jbyteArray input, jint inputLength, jbyteArray output) {
    jsize inLen, outLen;
    jint i;
    jbyte *in, *out;
    if (input == NULL || output == NULL || inputLength < 0) return -1;
    inLen = (*env)->GetArrayLength(env, input);
    outLen = (*env)->GetArrayLength(env, output);
    if (inputLength > inLen || inputLength * 2 > outLen) return -1;
    in = (*env)->GetByteArrayElements(env, input, NULL);
    out = (*env)->GetByteArrayElements(env, output, NULL);
    for (i = 0; i < inputLength; i++) {
        int s = ulaw_to_linear((unsigned char) in[i]);
        out[2 * i] = (jbyte) (s & 0xFF);
        out[2 * i + 1] = (jbyte) ((s >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return inputLength * 2;
}

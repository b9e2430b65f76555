/*
 * Cipher for mode 0 that passes every value through unchanged, so the login password is sent
 * exactly as given to init.
 */
package com.pelsavio.virdroid.network;

public class PlainCipher extends CryptoUtil {
    public String getEncryptedPassword() {
        return this.password;
    }

    public String encryptNewPassword(String newPassword) {
        return newPassword;
    }

    public String encrypt(String str) {
        return str;
    }

    public String decrypt(String str) {
        return str;
    }
}

package com.pelsavio.virdroid.network;

public class PlainCipher extends CryptoUtil {
    public String getEncryptedName() {
        return this.password;
    }

    public String encryptName(String name) {
        return name;
    }

    public String encrypt(String str) {
        return str;
    }

    public String decrypt(String str) {
        return str;
    }
}

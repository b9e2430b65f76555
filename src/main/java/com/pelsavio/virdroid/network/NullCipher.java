/*
 * Name-keyed Blowfish cipher that sends no password: both password methods return null, while
 * encrypt and decrypt still work.
 */
package com.pelsavio.virdroid.network;

public class NullCipher extends NamedCipher {
    @Override
    public String getEncryptedPassword() {
        return null;
    }

    @Override
    public String encryptNewPassword(String newPassword) {
        return null;
    }
}

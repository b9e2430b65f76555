package com.pelsavio.virdroid.network;

public class NullCipher extends NamedCipher {
    @Override
    public String getEncryptedName() {
        return null;
    }

    @Override
    public String encryptName(String name) {
        return null;
    }
}

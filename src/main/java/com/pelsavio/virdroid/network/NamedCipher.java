package com.pelsavio.virdroid.network;

import java.util.Locale;

public class NamedCipher extends BlowfishCipher {
    @Override
    public CryptoUtil init(String name, String domain, String secret, String suffix) {
        // The key is derived from the bare user name: strip a "DOMAIN\" prefix or an "@host" suffix
        int indexLeft = name.indexOf('\\');
        String splittedName;
        if (indexLeft == -1) {
            int indexAt = name.indexOf('@');
            if (indexAt == -1)
                splittedName = name;
            else
                splittedName = name.substring(0, indexAt);
        } else {
            splittedName = name.substring(indexLeft + 1);
        }
        super.init(name, splittedName.toLowerCase(Locale.US), secret, suffix);
        this.domain = domain;
        return this;
    }

    @Override
    public String getEncryptedName() {
        return encrypt(domain + "$" + suffix);
    }
}

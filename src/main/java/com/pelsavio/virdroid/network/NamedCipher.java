/*
 * Blowfish variant whose key comes from the lower-cased bare user name rather than the password,
 * while the real password is still encrypted for login.
 */
package com.pelsavio.virdroid.network;

import java.util.Locale;

public class NamedCipher extends BlowfishCipher {
    @Override
    public CryptoUtil init(String name, String password, String salt, String timestamp) {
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
        // The bare name goes into the password slot, so BlowfishCipher hashes salt plus name;
        // "CORP\Alice" yields "alice".
        super.init(name, splittedName.toLowerCase(Locale.US), salt, timestamp);
        // Set again after super.init so the real password is the one encrypted and returned.
        this.password = password;
        return this;
    }

    @Override
    public String getEncryptedPassword() {
        return encrypt(password + "$" + timestamp);
    }
}

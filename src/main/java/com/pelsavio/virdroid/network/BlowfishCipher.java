/*
 * Derives a Blowfish key from the salt and password and uses it to encrypt and decrypt strings as
 * Base64. SafeMobileApplication.useNativeCrypto picks between the JCE Blowfish cipher and the
 * native library. init must run first, since it sets key, keyBase64 and keyHex. Each plaintext
 * gets a random "$"-separated salt before encryption and loses everything from its last "$" after
 * decryption, so equal inputs give different ciphertexts. The login password sent is the encrypted
 * Base64 key joined to the timestamp.
 */
package com.pelsavio.virdroid.network;

import android.util.Base64;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.util.NativeCryptoUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishCipher extends CryptoUtil {
    private static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private SecretKeySpec key;
    private String keyBase64;
    private String keyHex;

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so {0x0A, 0xFF} gives "0aff".
     * The mask first maps negative bytes into 0-255.
     */
    public static String toHex(byte[] data) {
        char[] hexChars = new char[(data.length * 2)];
        int j = 0;
        int length = data.length;
        int i = 0;
        while (i < length) {
            int v = data[i] & 255;
            int ii = j + 1;
            hexChars[j] = HEX_CHARS[v >>> 4];
            j = ii + 1;
            hexChars[ii] = HEX_CHARS[v & 15];
            i++;
        }
        return new String(hexChars);
    }

    /**
     * Gives the same output as toHex, but builds it with Integer.toHexString and pads single
     * digits, so 0x05 becomes "05".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String sTemp = Integer.toHexString(bytes[i] & 255);
            if (sTemp.length() == 1) {
                sBuilder.append("0");
            }
            sBuilder.append(sTemp);
        }
        return sBuilder.toString();
    }

    // Appends "$" and 16 random bytes as hex
    private String appendSalt(String plainText) {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return plainText + "$" + toHex(bytes);
    }

    private String stripSalt(String plainText) {
        // Cuts at the last "$", so a plaintext that itself contains "$" comes back whole. Text
        // with no "$" makes substring throw, and decrypt catches that and returns null.
        return plainText.substring(0, plainText.lastIndexOf("$"));
    }

    public CryptoUtil init(String name, String password, String salt, String timestamp) {
        super.init(name, password, salt, timestamp);
        try {
            MessageDigest digest;
            // The digest must match the path encrypt and decrypt take. Native mode gets a 32-byte
            // SHA-256 key (64 hex digits); the JCE path gets a 20-byte SHA-1 key.
            if (SafeMobileApplication.useNativeCrypto) {
                digest = MessageDigest.getInstance("SHA-256");
            } else {
                digest = MessageDigest.getInstance("SHA-1");
            }
            // The salt comes before the password, and getBytes uses the platform default charset.
            byte[] keyBytes = digest.digest((salt + password).getBytes());
            this.key = new SecretKeySpec(keyBytes, "Blowfish");
            this.keyBase64 = Base64.encodeToString(keyBytes, Base64.DEFAULT);
            this.keyHex = bytesToHex(keyBytes);
            if (this.keyHex.isEmpty() || this.keyHex.length() != 64) {
                Log.e("CryptoUtil", "ERROR!THE LENGTH OF KEY IS NOT 16!");
            }
        } catch (NoSuchAlgorithmException e) {
            Log.d("CryptoUtil", "", e);
            // A null result here makes CryptoUtil.create return null as well.
            return null;
        }
        return this;
    }

    public String getEncryptedPassword() {
        // Sends the encrypted Base64 key, not the password itself, joined to the server timestamp
        // with "$". The Base64.DEFAULT output ends in a newline, which is encrypted along with the
        // rest.
        return encrypt(this.keyBase64 + "$" + this.timestamp);
    }

    public String encryptNewPassword(String newPassword) {
        return encrypt(newPassword + "$" + this.timestamp);
    }

    public String encrypt(String str) {
        String encrypted = null;
        try {
            // Null or empty input only logs and returns null, and any exception below is logged
            // and also gives null.
            if (str == null || str.isEmpty()) {
                Log.d("CryptoUtil", "encrypt str is null or empty");
            } else if (SafeMobileApplication.useNativeCrypto) {
                // Native mode takes the key as hex, and decrypt passes the same argument 2 and
                // key.
                encrypted = Base64.encodeToString(NativeCryptoUtil.encrypt(appendSalt(str), 2, this.keyHex), Base64.DEFAULT);
            } else {
                Cipher cipher = Cipher.getInstance("Blowfish");
                cipher.init(Cipher.ENCRYPT_MODE, this.key);
                encrypted = Base64.encodeToString(cipher.doFinal(appendSalt(str).getBytes()), Base64.DEFAULT);
            }
        } catch (Exception e) {
            Log.d("CryptoUtil", "", e);
        }
        return encrypted;
    }

    public String decrypt(String ctext) {
        String str = null;
        try {
            if (ctext == null || ctext.isEmpty()) {
                Log.d("CryptoUtil", "decrypt str is null or empty");
            } else {
                // A failure in Base64 decoding, the cipher or stripSalt is caught below, and the
                // method returns null.
                byte[] cipherText = Base64.decode(ctext, Base64.DEFAULT);
                if (SafeMobileApplication.useNativeCrypto) {
                    byte[] decryptText = NativeCryptoUtil.decrypt(cipherText, 2, this.keyHex);
                    str = stripSalt(new String(decryptText));
                } else {
                    Cipher cipher = Cipher.getInstance("Blowfish");
                    cipher.init(Cipher.DECRYPT_MODE, this.key);
                    str = stripSalt(new String(cipher.doFinal(cipherText)));
                }
            }
        } catch (Exception e) {
            Log.d("CryptoUtil", "", e);
        }
        return str;
    }
}
